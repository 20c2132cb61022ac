/*
 * Applies the user's chosen theme to an ActionBar. The theme index from the preferences picks a
 * background colour and a pressed-state drawable from two parallel arrays. The bar is painted with
 * that colour, and both resource ids are saved back to the preferences for views that theme
 * themselves from them. setActionBarHome does the same but leaves the Up affordance off.
 */
package globe.trotter.graphics;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;

import globe.trotter.bike.milano.R;
import globe.trotter.utils.MySharedPreferences;

/**
 * Set the color and the theme of ActionBar and the layout inside
 */

public class SetActionBarThemed {
	
	/**
	 * Parallel to drawable, so the same index selects matching entries; an index outside 0–7
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] colors = {R.color.holo_gray, R.color.holo_dark_blue, R.color.holo_blue, 
		R.color.holo_green, R.color.holo_orange, R.color.holo_purple, R.color.holo_red, R.color.holo_yellow};
	
	private static int[] drawable = {R.drawable.pressed_theme_1, R.drawable.pressed_theme_2, R.drawable.pressed_theme_3,
		R.drawable.pressed_theme_4, R.drawable.pressed_theme_5, R.drawable.pressed_theme_6, R.drawable.pressed_theme_7,
		R.drawable.pressed_theme_8};
	
	  /** To inherit settings and change theme*/

    public static ActionBar setActionBar(ActionBar supportedActionBar, Context context, MySharedPreferences prefs){

		
        supportedActionBar.setDisplayHomeAsUpEnabled(true);
        supportedActionBar.setIcon(R.drawable.ic_action_icon);
        

		int color = colors[prefs.getThemeIndex()];
		int theme = drawable[prefs.getThemeIndex()];
		
        supportedActionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(color)));
        
        // Stores resource ids, not resolved colour values.
        prefs.setColorBar(color);
        prefs.setThemeDrawable(theme);

        return supportedActionBar;
    }
    
    /**
     * Same as setActionBar minus setDisplayHomeAsUpEnabled, for the home screen.
     */
    public static ActionBar setActionBarHome(ActionBar supportedActionBar, Context context, MySharedPreferences prefs){
    	
        supportedActionBar.setIcon(R.drawable.ic_action_icon);
        
		int color = colors[prefs.getThemeIndex()];
		int theme = drawable[prefs.getThemeIndex()];
		
        supportedActionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(color)));
        
        prefs.setColorBar(color);
        prefs.setThemeDrawable(theme);

        return supportedActionBar;
    }
}
