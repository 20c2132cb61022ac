/*
 * A themed list row for one route step. The constructor inflates the layout, renders the HTML
 * title, shows the subtitle and picks an arrow icon from words found in the title. Callers then
 * push new detail text through the two ViewCommunicator methods, and switch the highlight with
 * selectedView and notSelectedView.
 */
package globe.trotter.graphics;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import globe.trotter.bike.milano.R;
import globe.trotter.interfaces.ViewCommunicator;
import globe.trotter.utils.MySharedPreferences;

import java.util.ArrayList;

public class ViewRoute extends LinearLayout implements ViewCommunicator {
	protected ActionBar actionBar;
	private RelativeLayout thisView;
	private Activity act;
	/**
	 * Default arrow, kept when the title contains neither direction word.
	 */
	private int image = R.drawable.ic_arrow_top;
	private Context context;
	private MySharedPreferences prefs;
	private TextView titoloTV, testoTV;
	private ImageView arrow;

	public ViewRoute(Activity act, Context context, int imgId, String titolo,
			String subTitolo) {
		super(context);
		this.context = context;
		this.act = act;
		View.inflate(context, R.layout.view_route, this);
		prefs = new MySharedPreferences(act);
		setBackgroundResource(prefs.getThemeDrawable());
		setClickable(true);
		titoloTV = (TextView) findViewById(R.id.title);
		testoTV = (TextView) findViewById(R.id.selected);
		arrow = (ImageView) findViewById(R.id.arrow);
		// Each "<div" opening becomes ". <span" before rendering, so text that followed a div tag
		// renders after a period.
		titoloTV.setText(Html.fromHtml(titolo.replaceAll("<div", ". <span")));
		testoTV.setText(subTitolo);
		thisView = (RelativeLayout) findViewById(R.id.linearLayout1);
		thisView.setClickable(true);
		thisView.setBackgroundResource(prefs.getThemeDrawable());

		// "destra" is tested first, so a title containing both words gets the right arrow.
		if (titolo.contains("destra")) {
			image = R.drawable.ic_arrow_right;
		} else if (titolo.contains("sinistra")) {
			image = R.drawable.ic_arrow_left;
		}

		arrow.setImageResource(image);

	}

	public String getName() {
		// Returns the rendered title, so the markup passed to the constructor is already stripped.
		return titoloTV.getText().toString();
	}

	public void selectedView() {
		thisView.setBackgroundResource(R.color.holo_blue_selected);
	}

	@Override
	public void passDataToView(String testo) {
		testoTV.setText(testo);

	}

	public void notSelectedView() {
		// Restores the theme drawable from preferences, the same background the constructor set.
		thisView.setBackgroundResource(prefs.getThemeDrawable());
	}

	@Override
	public void passDataToView(ArrayList<String> result) {
		String text = "";
		for (String string : result) {
			// Every item, the first included, is preceded by a line break. An empty list clears
			// the text.
			text += "<br/>" + string;
		}
		testoTV.setText(Html.fromHtml(text));
	}

}
