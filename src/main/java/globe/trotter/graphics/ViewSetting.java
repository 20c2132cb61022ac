/*
 * A single settings row whose click action is chosen by the title string resource passed to the
 * constructor: mail, website, rating, cache clearing, theme selection or location-precision
 * update. Each case installs one OnClickListener on the row, and a later installer call replaces
 * it. The theme dialog writes the chosen colour, style, index and pressed drawable into
 * MySharedPreferences, and its button restarts the activity so the new theme is applied. The
 * precision dialog stores a string resource id and shows it as the row text. The constructor
 * installs no listener for any other title.
 */
package globe.trotter.graphics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.devspark.appmsg.AppMsg;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.ClearCache;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.MySharedPreferences;

import java.io.File;

public class ViewSetting extends LinearLayout {
	private TextView titoloTV, testoTV;
	private Activity act;
	private View divider;
	private AlertDialog alert;
	private AppMsg.Style style;
	/**
	 * Position of the checked item in the precision dialog: 0 high, 1 normal, 2 low, matching the
	 * order of action.
	 */
	private int select = 0;
	protected ActionBar actionBar;

	/**
	 * Resolved once, when the class loads, from the external storage root plus the extras suffix.
	 */
	private static String EXTRAS_PATH_SD = Environment
			.getExternalStorageDirectory() + CostantStrings.PATH_EXTRA;

	/**
	 * color, theme, swatchIds and drawable are parallel arrays: index i of each describes the same
	 * theme. They must keep the same length and order, because showDialog and select_color loop to
	 * color.length and index the others with it.
	 */
	private int[] color = { R.color.holo_gray, R.color.holo_dark_blue,
			R.color.holo_blue, R.color.holo_green, R.color.holo_orange,
			R.color.holo_purple, R.color.holo_red, R.color.holo_yellow };

	private int[] theme = { R.style.Theme_Black, R.style.Theme_Dark_Blue,
			R.style.Theme_Blue, R.style.Theme_Green, R.style.Theme_Orange,
			R.style.Theme_Purple, R.style.Theme_Red, R.style.Theme_Yellow };

	private int[] swatchIds = { R.id.theme1, R.id.theme2, R.id.theme3, R.id.theme4,
			R.id.theme5, R.id.theme6, R.id.theme7, R.id.theme8 };

	private int[] drawable = { R.drawable.pressed_theme_1,
			R.drawable.pressed_theme_2, R.drawable.pressed_theme_3,
			R.drawable.pressed_theme_4, R.drawable.pressed_theme_5,
			R.drawable.pressed_theme_6, R.drawable.pressed_theme_7,
			R.drawable.pressed_theme_8 };

	private ImageView swatch;
	private Context context;
	/**
	 * Precision labels in the order the update listener maps to positions 0, 1 and 2.
	 */
	private CharSequence[] action = { getResources().getString(R.string.alto),
			getResources().getString(R.string.normale),
			getResources().getString(R.string.basso) };

	public ViewSetting(Activity act, Context context, int idRaw, String stringa) {
		super(context);
		this.context = context;
		this.act = act;
		View.inflate(context, R.layout.view_setting_bk, this);
		MySharedPreferences prefs = new MySharedPreferences(act);
		style = new AppMsg.Style(AppMsg.LENGTH_SHORT, prefs.getColorBar());

		setBackgroundResource(prefs.getThemeDrawable());
		setClickable(true);
		titoloTV = (TextView) findViewById(R.id.titolo);
		testoTV = (TextView) findViewById(R.id.testo);
		divider = findViewById(R.id.divider_impostazioni);
		// idRaw is a string resource id, so it sets the title and also selects the click behaviour
		// below.
		titoloTV.setText(idRaw);
		testoTV.setText(stringa);
		switch (idRaw) {
		case R.string.titolo_mail:
			mail();
			break;
		case R.string.titolo_sito:
			sito();
			break;
		case R.string.titolo_rate:
			reviews();
			break;
		case R.string.m_delete_cache:
			cache();
			break;

		case R.string.select_theme_title:
			select_theme();
			break;
		case R.string.select_update_title:
			update();
			break;
		}

	}

	public void select_theme() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showDialog();
			}
		});

	}

	public void delete_extras() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only files directly in the extras folder are checked, and only names containing
				// "html" or "JPG" (case-sensitive) are deleted. listFiles returns null when the
				// folder is missing or unreadable; the loop is then skipped, but the message still
				// shows.
				File dir = new File(EXTRAS_PATH_SD);
				File[] filelist = dir.listFiles();
				if (filelist != null) {
					for (int i = 0; i < filelist.length; i++) {
						if (filelist[i].getName().contains("html")
								|| filelist[i].getName().contains("JPG")) {
							File extraFile = new File(filelist[i].getAbsolutePath());
							extraFile.delete();
						}
					}
				}
				AppMsg appMsg = AppMsg.makeText(act, "Extra deleted", style);
				appMsg.show();

			}
		});

	}

	public void delete_ads() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The hosting activity is finished before the store page opens.
				act.finish();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=globe.trotter.premium")));

			}
		});

	}

	public void reviews() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				context.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=globe.trotter.bike.milano")));
			}
		});

	}

	private void cache() {
		// The divider is hidden for the cache, premium-code and mail rows.
		divider.setVisibility(GONE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ClearCache.trimCache(context);
				AppMsg appMsg = AppMsg.makeText(act, "Chace deleted", style);
				appMsg.show();
			}
		});

	}

	private void premiumCode() {
		divider.setVisibility(GONE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Toast.makeText(context, "Coming soon", Toast.LENGTH_LONG).show();
			}
		});

	}

	private void sito() {

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.appsite.example"));
				context.startActivity(i);
			}
		});

	}

	private void update() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final MySharedPreferences prefs = new MySharedPreferences(act);
				// Translates the stored precision resource id into a list position. An
				// unrecognised value preselects normal, position 1.
				switch (prefs.getPrecision()) {
				case R.string.alto:
					select = 0;
					break;
				case R.string.normale:
					select = 1;
					break;
				case R.string.basso:
					select = 2;
					break;
				default:
					select = 1;
					break;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// The chosen position maps back to a resource id, which updates the row text,
				// select and preferences. The dialog is then closed through alert, which is
				// assigned just below, before any item can be clicked.
				builder.setSingleChoiceItems(action, select,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								int prec = R.string.normale;
								switch (item) {
								case 0:
									prec = R.string.alto;
									break;
								case 1:
									prec = R.string.normale;
									break;
								case 2:
									prec = R.string.basso;
									break;
								default:
									break;
								}
								testoTV.setText(prec);

								select = item;

								prefs.setPrecision(prec);

								alert.dismiss();
							}
						});
				alert = builder.create();
				alert.show();
			}
		});

	}

	private void mail() {
		divider.setVisibility(GONE);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// Only the recipient is filled in; subject and body are empty, and the chooser
				// lets the user pick the mail app.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				context.startActivity(Intent.createChooser(emailIntent,
						"Send mail..."));

			}
		});

	}

	private void showDialog() {
		final Dialog dialog = new Dialog(context);
		final MySharedPreferences prefs = new MySharedPreferences(act);

		dialog.setContentView(R.layout.dialog_theme);
		dialog.setTitle(R.string.select_theme_title);

		// Each swatch gets its colour as background, and a check mark only when its index equals
		// the saved theme index.
		for (int i = 0; i < color.length; i++) {
			// A final copy of i, so each listener keeps its own index.
			final int j = i;
			swatch = (ImageView) dialog.findViewById(swatchIds[i]);

			swatch.setBackgroundResource(color[i]);
			if (prefs.getThemeIndex() == i)
				swatch.setImageResource(R.drawable.ic_ok);
			else
				swatch.setImageResource(R.color.trasparent);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A click saves all four theme values at once and only moves the check mark;
					// the dialog stays open.
					prefs.setColorBar(color[j]);
					prefs.setTheme(theme[j]);
					prefs.setThemeIndex(j);
					prefs.setThemeDrawable(drawable[j]);
					select_color(swatchIds[j], dialog);
				}
			});

		}
		Button cancel = (Button) dialog.findViewById(R.id.button1);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The activity restarts with the same intent and no animation, so it is recreated
				// and reads the newly saved theme.
				dialog.dismiss();
				Intent intent = act.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				act.finish();
				act.startActivityForResult(intent, 0);
				act.overridePendingTransition(0, 0);

			}
		});

		dialog.show();

	}

	/**
	 * Clears every check mark, then marks only id. id must be one of the swatchIds inside dialog.
	 */
	private void select_color(int id, Dialog dialog) {
		for (int i = 0; i < color.length; i++) {
			swatch = (ImageView) dialog.findViewById(swatchIds[i]);
			swatch.setImageResource(R.color.trasparent);
		}
		swatch = (ImageView) dialog.findViewById(id);
		swatch.setImageResource(R.drawable.ic_ok);

	}

}
