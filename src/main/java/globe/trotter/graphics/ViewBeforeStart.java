/*
 * A themed row showing a title, a subtitle and an icon. Its click action is chosen by the title
 * string resource. Most titles start NearGenericPlaces or WayPointsRoute for a result, with
 * request codes 1 to 4. The walk/ride row instead toggles the trip mode, animates a sibling panel
 * and the icon, and saves the mode in preferences. Results come back through the ViewCommunicator
 * methods, which rewrite the subtitle.
 */
package globe.trotter.graphics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import globe.trotter.anim.DropDownAnim;
import globe.trotter.anim.FlipAnimator;
import globe.trotter.bike.milano.R;
import globe.trotter.bike.milano.activity.NearGenericPlaces;
import globe.trotter.bike.milano.activity.WayPointsRoute;
import globe.trotter.interfaces.ViewCommunicator;
import globe.trotter.utils.MySharedPreferences;

import java.util.ArrayList;

/**
 * Clickable view with a title, a subtitle and an icon;
 * on click it starts the activity matching its title
 */
public class ViewBeforeStart extends LinearLayout implements ViewCommunicator{
	
	private Context context;
	private Activity act;
	private int titolo;
	private int subTitolo;
	private TextView titoloTV;
	private TextView testoTV;
	private TextView numberTV;
	private ImageView icon;
	private ImageView iconWalk;
	private LinearLayout imageLayout;
	private int size;
	private RelativeLayout thisView;
    protected ActionBar actionBar;
	private LinearLayout thisLayout = this;
	
	OnClickListener MyOnClickListener = new OnClickListener() {
			
			// Per-listener flag so the sibling panel's height is measured only on the first
			// toggle, while it still has its full size; later toggles reuse that height.
			private boolean first = true;
			@Override
			public void onClick(View v) {

				switch(titolo) {
				
				case R.string.find_bike_sharing:
					Intent intent = new Intent(context, NearGenericPlaces.class);
					intent.putExtra("closeWhenTap", true);
					intent.putExtra("typeOfPlace", 1);
					ViewBeforeStart.this.act.startActivityForResult(intent, 1);
					break;
					
				case R.string.find_bike_lane:
					intent = new Intent(context, NearGenericPlaces.class);
					intent.putExtra("closeWhenTap", true);
					intent.putExtra("typeOfPlace", 2);
					ViewBeforeStart.this.act.startActivityForResult(intent, 2);
					break;
					
				case R.string.select_poi_to_view:
					intent = new Intent(context, WayPointsRoute.class);
					intent.putExtra("distance", 10.0);
					intent.putExtra("call", true);
					ViewBeforeStart.this.act.startActivityForResult(intent, 3);
					break;
				
				case R.string.walk_or_ride:
					FlipAnimator animator = null;
					DropDownAnim expand = null;
					AnimationSet animSet = new AnimationSet(false);
					AlphaAnimation fade = null;
					
					if(first) {
						// Assumes the parent is a LinearLayout whose child at index 1 is the panel
						// being animated.
						size = ((LinearLayout) thisLayout.getParent()).getChildAt(1).getHeight();
						first = false;
					}
					
					// From walk to ride, DropDownAnim gets true and the panel fades from 0 to 1,
					// and the flip goes from iconWalk to icon. From ride to walk, it gets false,
					// the fade runs 1 to 0, and the icons swap back.
					switch(subTitolo) {
					case R.string.walk:
						subTitolo = R.string.ride;
						expand = new DropDownAnim(((LinearLayout) thisLayout.getParent()).getChildAt(1),size,true);
						animator = new FlipAnimator(iconWalk, icon, imageLayout.getWidth() / 2, imageLayout.getHeight() / 2);
						fade = new AlphaAnimation(0.0F , 1.0F);
						break;
						
					case R.string.ride:
						subTitolo = R.string.walk;
						expand = new DropDownAnim(((LinearLayout) thisLayout.getParent()).getChildAt(1),size,false);
						animator = new FlipAnimator(icon, iconWalk, imageLayout.getWidth() / 2, imageLayout.getHeight() / 2);
						fade = new AlphaAnimation(1.0F , 0.0F);
						break;
					}
					
					expand.setDuration(300);

					fade.setDuration(300);
					// Keeps the final alpha, so after a fade-out the panel stays invisible.
					fade.setFillAfter(true);
					
					animSet.addAnimation(expand);
					animSet.addAnimation(fade);
					
					((LinearLayout) thisLayout.getParent()).getChildAt(1).startAnimation(animSet);

					imageLayout.startAnimation(animator);
					
					// subTitolo now holds the new mode, and that resource id is what gets stored
					// as the trip mode.
					testoTV.setText(subTitolo);
					
					MySharedPreferences prefs = new MySharedPreferences(act);
					prefs.setTripMode(subTitolo);
					
					break;
					
				case R.string.select_destination:
					prefs = new MySharedPreferences(act);
					
					intent = null;
					
					// Compares the stored mode id: walk sends typeOfPlace 4, anything else sends
					// 3, and both use request code 4.
					if(prefs.getTripMode() == R.string.walk) {
						intent = new Intent(context, NearGenericPlaces.class);
						intent.putExtra("closeWhenTap", true);
						intent.putExtra("typeOfPlace", 4);
						intent.putExtra("distance", 10.0);
						intent.putExtra("start", true);
						ViewBeforeStart.this.act.startActivityForResult(intent, 4);
					}
					
					else {
						intent = new Intent(context, NearGenericPlaces.class);
						intent.putExtra("closeWhenTap", true);
						intent.putExtra("typeOfPlace", 3);
						intent.putExtra("distance", 10.0);
						intent.putExtra("start", true);
						ViewBeforeStart.this.act.startActivityForResult(intent, 4);
					}
					
					break;

				default:
					break;
				}
			}
		};
	
	public ViewBeforeStart(Activity act, Context context, int titolo, int subtitolo, int image) {

		super(context);
		this.context = context;
		this.act = act;
		this.titolo = titolo;
		this.subTitolo = subtitolo;
		View.inflate(context, R.layout.view_before, this);
		MySharedPreferences prefs = new MySharedPreferences(act);
		// Uses the theme drawable that SetActionBarThemed saved, so a theme must already have been
		// applied for it to match.
		setBackgroundResource(prefs.getThemeDrawable());
		setClickable(true);
		
		titoloTV = (TextView) findViewById(R.id.title);
		testoTV = (TextView) findViewById(R.id.selected);
		icon = (ImageView) findViewById(R.id.imageView1);
		iconWalk = (ImageView) findViewById(R.id.imageView2);
		imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		titoloTV.setText(titolo);
		testoTV.setText(subtitolo);
		icon.setImageDrawable(this.getResources().getDrawable(image));
		// The click listener goes on this inner RelativeLayout, not on the outer view.
		thisView = (RelativeLayout) findViewById(R.id.linearLayout1);
		thisView.setClickable(true);
		thisView.setBackgroundResource(prefs.getThemeDrawable());
		thisView.setOnClickListener(MyOnClickListener);
	}

	@Override
	public void passDataToView(String edit) {
		// Replaces the subtitle with plain text.
		testoTV.setText(edit);
		
	}

	@Override
	public void passDataToView(ArrayList<String> result) {
		// For ["A","B"] this builds "<br/> A<br/> B", and cutting 5 characters leaves " A<br/> B".
		// An empty list leaves text empty, so the subtitle is not changed.
		String text = "";
		
		for(String string : result) 
			text += "<br/> " + string;
		
		// Da eliminare il primo <br/>
		if(text.length() >= 5) {
			text = text.substring(5);
			testoTV.setText(Html.fromHtml(text));
		}
		
	}

}
