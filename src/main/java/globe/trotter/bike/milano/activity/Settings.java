/*
 * Shows the settings and about screen as three groups of ViewSetting rows (settings, information,
 * and libraries with credits), built in onCreate after the stored theme is applied. Leaving by the
 * home button or by back sets result code 100 with an empty intent and then finishes, so the
 * launching activity gets the same result either way.
 */
package globe.trotter.bike.milano.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import globe.trotter.bike.milano.R;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.graphics.ViewSetting;
import globe.trotter.utils.MySharedPreferences;

public class Settings extends SherlockActivity {
	
	/**
	 * Containers from the layout that each group of rows is added to.
	 */
	private LinearLayout impostazioni, info,librerie, premiumView;
	private ActionBar actionBar;
	private MySharedPreferences prefs;
	/**
	 * Stays empty if the package lookup fails, so the version row then shows no text.
	 */
	private String version = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = new MySharedPreferences(this);
		// The theme must be set before setContentView so that it applies to the inflated layout.
		setTheme(prefs.getTheme());
		
		setContentView(R.layout.activity_impostazioni);

		actionBar = SetActionBarThemed.setActionBar(getSupportActionBar(),this,prefs);
		
	    actionBar.setIcon(R.drawable.ic_home_settings);		
		
		impostazioni = (LinearLayout) findViewById(R.id.impostazioni);	
		info = (LinearLayout) findViewById(R.id.informazioni);
		librerie = (LinearLayout) findViewById(R.id.librerie);
		premiumView = (LinearLayout) findViewById(R.id.premiumView);
		
		try {
			// Reads this app's own version name from the package manager for the version row.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ViewSetting item;
				
		// The subtitle is the string resource whose id prefs.getPrecision returns, so it reflects
		// the stored choice each time the screen opens.
		item = new ViewSetting(this,this,R.string.select_update_title, getResources().getString(prefs.getPrecision()));
        impostazioni.addView(item);
        
        item = new ViewSetting(this,this,R.string.select_theme_title, getResources().getString(R.string.select_theme_text));
        impostazioni.addView(item);
        
        item = new ViewSetting(this,this,R.string.m_delete_cache, getResources().getString(R.string.text_cache));
        impostazioni.addView(item);
             
        // The information rows pair a title resource with a fixed text, apart from the rate and
        // version rows.
        item = new ViewSetting(this,this,R.string.titolo_sviluppatore, "Alex Example");
        info.addView(item);
        
        item = new ViewSetting(this,this,R.string.titolo_rate, getResources().getString(R.string.titolo_rate_subtitle));
        info.addView(item);
        
        item = new ViewSetting(this, this, R.string.titolo_versione, version);
        info.addView(item);
        
        item = new ViewSetting(this,this,R.string.titolo_sito, "app.example");
        info.addView(item);
        
        item = new ViewSetting(this,this,R.string.titolo_mail, "info@app.example");
        info.addView(item);
		
        // Credits list libraries and content sources as plain title and text rows.
        item = new ViewSetting(this, this, R.string.libreria, "ActionBarSherlock");
        librerie.addView(item);
        
        item = new ViewSetting(this, this, R.string.libreria, "FadingActionBar");
        librerie.addView(item);
        
        item = new ViewSetting(this, this, R.string.immagini, "http://www.flickr.com/");
        librerie.addView(item);
        
        item = new ViewSetting(this, this, R.string.descrizioni, "http://www.wikipedia.org/");
        librerie.addView(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent returnIntent;
        switch (item.getItemId()) {
        case android.R.id.home:
        	returnIntent = new Intent();	
			// Uses the same result code and empty intent as onBackPressed.
			setResult(100,returnIntent);	
			finish();
			return false;
        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	public void onBackPressed() {
		// The back key closes the screen with result 100 instead of the default result.
		Intent returnIntent = new Intent();	
		setResult(100,returnIntent);	
		finish();
	}
}
