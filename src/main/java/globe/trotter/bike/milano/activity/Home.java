/*
 * Shows the start screen: the tutorial opens on first run, the title and subtitle get the asset
 * font, and a four-picture slideshow with captions rotates. Each method taking a View starts one
 * screen, and the two NearGenericPlaces entries differ only by typeOfPlace 1 or 2. The slideshow
 * Timer fires on its own thread and posts to a main-thread handler; onDestroy cancels it.
 */
package globe.trotter.bike.milano.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.MySharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class Home extends SherlockActivity {

	private MySharedPreferences prefs;
	private TextView titolo;
	private TextView sottoTitolo;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new MySharedPreferences(this);
		setContentView(R.layout.activity_home);
		getSupportActionBar().hide();
		titolo = (TextView) findViewById(R.id.titoloApp);
		// The tutorial is started on top of this screen, which keeps setting itself up below it.
		if (prefs.firstTime()) {
			prefs.commit();
			Intent intent = new Intent(this, Tutorial.class);
			startActivity(intent);
		}
		titolo.setTypeface(Typeface.createFromAsset(getAssets(), "font/AeroviasBrasilNF.ttf"));
		sottoTitolo = (TextView) findViewById(R.id.sottotitolo);
		sottoTitolo.setTypeface(Typeface.createFromAsset(getAssets(), "font/AeroviasBrasilNF.ttf"));
		Carosello();
	}

	@Override
	protected void onDestroy() {
		// The slideshow timer was started in onCreate; it ends with the screen.
		timer.cancel();
		super.onDestroy();
	}

	public void Settings(View v) {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	public void BikeSharing(View v) {
		Intent intent = new Intent(this, NearGenericPlaces.class);
		intent.putExtra("typeOfPlace", 1);
		startActivity(intent);
	}

	public void BikeLane(View v) {
		Intent intent = new Intent(this, NearGenericPlaces.class);
		intent.putExtra("typeOfPlace", 2);
		startActivity(intent);
	}

	public void Start(View v) {
		Intent intent = new Intent(this, BeforeStart.class);
		startActivity(intent);
	}

	public void FreeTour(View v) {
		Intent intent = new Intent(this, FreeTour.class);
		startActivity(intent);
	}
	
	public void MyWorld(View v) {
		Intent intent = new Intent(this, MyWorld.class);
		startActivity(intent);
	}

	private int currentimageindex = 0; // You can pick any other index as your first index.

	/**
	 * Parallel to IMAGE_TEXT; both are indexed modulo this array's length, so IMAGE_TEXT needs at
	 * least as many entries.
	 */
	private int[] IMAGE_IDS = { 
			R.drawable.carosello_1, 
			R.drawable.carosello_2, 
			R.drawable.carosello_3, 
			R.drawable.carosello_5 };

	private String[] IMAGE_TEXT = { "Milano all'alba", "Parco Sempione ", "Navigli ", "Arco della pace " };

	// This handles the auto slide..
	private void Carosello() {
		// The handler is created on the main thread, so slide changes posted from the Timer thread
		// touch views only there. The first slide comes after 1 s, then one every 10 s at a fixed
		// rate.
		final Handler mHandler = new Handler();
		// Create runnable for posting
		final Runnable mUpdateResults = new Runnable() {
			public void run() {
				AnimateandSlideShow();
			}
		};

		int delay = 1000; // delay for 1 sec.

		int period = 10000; // repeat every 10 sec.

		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				mHandler.post(mUpdateResults);
			}
		}, delay, period);

	}

	private void AnimateandSlideShow() {

		ImageView slidingimage = (ImageView) findViewById(R.id.imageView1);
		// The index wraps: for example, 5 % 4 = 1 shows the second picture and its caption.
		slidingimage.setImageResource(IMAGE_IDS[currentimageindex % IMAGE_IDS.length]);
		sottoTitolo.setText(IMAGE_TEXT[currentimageindex % IMAGE_IDS.length]);
		currentimageindex++;
		// Below is animation for fading in the slide show images
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		// This is the time it takes for image to fade in. 500 is equal to 0.5 secs
		fadeIn.setDuration(500);
		slidingimage.startAnimation(fadeIn);
	}
}
