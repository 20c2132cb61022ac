/*
 * Keeps the app's settings in one private SharedPreferences file. The settings cover first-run and
 * SD flags, the storage path, premium text, theme ids, GPS precision, profile image, trip mode and
 * the user's names. Most setters open a fresh editor and commit at once, so a value is stored when
 * the call returns. Premium text takes two steps: setPremium holds it in memory and savePremium
 * writes it, so they must run in that order. Many int settings and their defaults are resource
 * ids, not plain numbers.
 */
package globe.trotter.utils;

import android.content.Context;
import android.content.SharedPreferences;

import globe.trotter.bike.milano.R;

public class MySharedPreferences {
	
	SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * premium exists only in memory until savePremium writes it. getPathPDI reads the stored
	 * value, not pdi_path.
	 */
	private String premium;
	private String pdi_path;
	
	private String MY_PREFERENCES = "MY_SHARED_PREF";
	private String DOVE_SALVO_PDI = "DOVE_SALVO_PDI";
	private String PREMIUM_TEXT = "PREMIUM_TEXT";
	private String FIRST_TIME = "FIRST_TIME";
	private String FIRST_FOR_SD = "FIRST_FOR_SD";
	private String PROFILE_IMAGE = "PROFILE_IMAGE";
	private String GPS = "GPS";
	
	private String THEME_BAR_COLOR = "THEME_BAR_COLOR";
	private String THEME = "THEME";
	private String THEME_INDEX = "THEME_INDEX";
	private String THEME_DRAWABLE = "THEME_ID";
	
	private String TRIP_MODE = "TRIP_MODE";
	private String COGNOME = "COGNOME";
	private String NOME = "NOME";
	
	/**
	 * The position in this array is the stored theme index; for example, index 2 gives
	 * R.color.holo_blue_selected.
	 */
	private int[] selectedColors = {
			R.color.holo_gray_selected,
			R.color.holo_dark_blue_selected,
			R.color.holo_blue_selected,
			R.color.holo_green_selected,
			R.color.holo_orange_selected,
			R.color.holo_purple_selected,
			R.color.holo_red_selected,
			R.color.holo_yellow_selected
			};
	
	public MySharedPreferences(Context ctx){
		prefs = ctx.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
	}
	public boolean firstTime() {
		// Stays true until commit() has run once.
		return prefs.getBoolean(FIRST_TIME, true);
	}
	/**
	 * Despite its name this only records that the first launch is over; the other setters commit
	 * their own values.
	 */
	public void commit() {
		editor = prefs.edit();
		editor.putBoolean(FIRST_TIME, false);
		editor.commit();    
	}
	public void savePremium(){
		editor = prefs.edit();
		// Writes whatever setPremium last held, which is null if it was never called on this
		// instance.
		editor.putString(PREMIUM_TEXT, premium);
		editor.commit();		
	}
	public String getPathPDI() {
		return prefs.getString(DOVE_SALVO_PDI, ""); 
	}
	public void setPathPDI(String path) {
		this.pdi_path= path;   
		editor = prefs.edit();
		editor.putString(DOVE_SALVO_PDI, path);
		editor.commit();
	}
	public int getTheme() {
		// The default is a style resource id, matching what setTheme is expected to store.
		return prefs.getInt(THEME, R.style.Theme_Black); 
	}
	public void setTheme(int id) {
		editor = prefs.edit();
		editor.putInt(THEME, id); 
		editor.commit();
	}	
	public int getColorBar() {
		return prefs.getInt(THEME_BAR_COLOR, R.color.holo_gray); 
	}
	public void setColorBar(int id) {
		editor = prefs.edit();
		editor.putInt(THEME_BAR_COLOR, id);
		editor.commit();
	}
	/**
	 * The stored theme index must lie in 0..7, the bounds of selectedColors; setThemeIndex does not check
	 * it.
	 */
	public int getColorSelect() {
		int index = prefs.getInt(THEME_INDEX, 0);
		return selectedColors[index]; 
	}
	public int getThemeIndex() {
		return prefs.getInt(THEME_INDEX,0); 
	}
	public void setThemeIndex(int id) {
		editor = prefs.edit();
		editor.putInt(THEME_INDEX, id);
		editor.commit();
	}
	public int getThemeDrawable() {
		return prefs.getInt(THEME_DRAWABLE,R.drawable.pressed_theme_1); 
	}
	public void setThemeDrawable(int id) {
		editor = prefs.edit();
		editor.putInt(THEME_DRAWABLE, id);
		editor.commit();
	}
	public String getPremium() {
		return prefs.getString(PREMIUM_TEXT, ""); 
	}
	public void setPremium(String text) {
		this.premium=text;   
	}
	public void setFirstForSD(){
		editor = prefs.edit();
		// Nothing in this class sets the flag back to false, so it records a one-time event.
		editor.putBoolean(FIRST_FOR_SD, true);
		editor.commit();		
	}
	public boolean getFirstForSD() {
		return prefs.getBoolean(FIRST_FOR_SD, false);
	}
	public void setPrecision(int id) {
		editor = prefs.edit();
		editor.putInt(GPS, id);
		editor.commit();		
	}
	public int getPrecision() {
		// The GPS key holds a string resource id, with R.string.normale when nothing is stored.
		return prefs.getInt(GPS, R.string.normale);
	}
	public void setProfileImage(String filePath) {
		editor = prefs.edit();
		editor.putString(PROFILE_IMAGE, filePath);
		editor.commit();		
	}
	public String getProfileImage() {
		// The text "none" marks that no profile image has been chosen.
		return prefs.getString(PROFILE_IMAGE, "none");
	}
	public void setTripMode(int subTitolo) {
		editor = prefs.edit();
		editor.putInt(TRIP_MODE, subTitolo);
		editor.commit();
	}
	public int getTripMode() {
		return prefs.getInt(TRIP_MODE, R.string.ride);
	}
	
	public CharSequence getCognome() {
		// When nothing is stored, the placeholder word itself is returned as the surname, and
		// likewise for the first name below.
		return prefs.getString(COGNOME, "Cognome");
	}
	public CharSequence getNome() {
		return prefs.getString(NOME, "Nome");
	}
	public void setCognome(String text) {
		editor = prefs.edit();
		editor.putString(COGNOME, text);
		editor.commit();
	}
	public void setNome(String text) {
		editor = prefs.edit();
		editor.putString(NOME, text);
		editor.commit();
	}
	
}
