/*
 * Detail screen for one extra page identified by the intent's id and type, which together name the
 * page and its picture. Those two entries are extracted from a zip on external storage, then the
 * picture fills the fading header and the page is loaded into a WebView, with link clicks ignored
 * and an error message shown on load failure. The title, replaced by the page text when the file
 * can be read, is what text-to-speech reads once the engine is ready. The remaining click handlers
 * load comment pages into the same WebView, or hand the coordinates to a maps or photo view, the
 * dialer, or a share chooser.
 */
package globe.trotter.bike.milano.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelper;

import globe.trotter.bike.milano.R;
import globe.trotter.graphics.BitmapLoader;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.Decompress;
import globe.trotter.utils.MySharedPreferences;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;

public class Extra extends SherlockActivity implements TextToSpeech.OnInitListener

{

	private WebView browser = null;

	/**
	 * Stays null until Parla is first called, so the speech engine is only created on demand.
	 */
	private TextToSpeech talker;
	private FadingActionBarHelper helper;
	/**
	 * Concatenated to form file names: id "12" with type "a" gives "12a.html" and "12a.JPG".
	 */
	private String type, id;

	private MySharedPreferences prefs;
    private Context ctx=this;
	
	
	private String lat = "";
	private String lng = "";

	/**
	 * Starts as a placeholder, then becomes the title, then the page text if that can be read.
	 */
	private String parlato="testo";
	

	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);	
		
	       
		this.prefs = new MySharedPreferences(this);

		int colorBar =  prefs.getColorBar();
		// The header fades from the colour stored in preferences as content scrolls; createView
		// builds the combined view and must come before initActionBar.
		this.helper = new FadingActionBarHelper()
        .actionBarBackground(colorBar)
        .headerLayout(R.layout.header_light)
        .contentLayout(R.layout.activity_extra);
		
		setContentView(this.helper.createView(this));
		
		this.helper.initActionBar(this);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        getSupportActionBar().setIcon(R.drawable.ic_home_free);
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			getSupportActionBar().setTitle(extras.getString("titolo"));	
			parlato = extras.getString("titolo");
			
			// passato l'id di riferimento
			this.id = extras.getString("id");
			
			// latitudine e longitudine POI: the callers put the place's longitude under "lat" and
			// its latitude under "lng" (getLatPOI() is the Longitude column).
			this.lat = extras.getString("lng");
			this.lng = extras.getString("lat");

			this.type = extras.getString("type");
			

			Log.e("PAGINA", "file:///android_asset/extras/" + this.id + this.type + ".html");

			Log.e("PAGINA", "file:///android_asset/extras/" + this.id + type + ".html");
	        Log.e("lat", this.lat+"");
	        Log.e("lng", this.lng+"");
		}
		
		ImageView immagine_off=(ImageView) findViewById(R.id.image_header);
		
		 browser = (WebView)findViewById(R.id.webview);
		 
	      
		 // This page's entry and its picture are first pulled out of extras-milano.zip so that the
		 // header and the file URL below can find them; extraction has to happen before the load.
		 Decompress dec = new Decompress(Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB+"extras-milano.zip",
	      			Environment.getExternalStorageDirectory()+CostantStrings.PATH_DB);
	         
	     // Entries are looked up by their path inside the archive.
	     dec.searchIntoZip("extras/"+this.id+this.type+".html");
	     dec.searchIntoZip("extras/"+this.id+this.type+".JPG");

	     String page = Environment.getExternalStorageDirectory().getPath() + CostantStrings.PATH_EXTRA + id+type+".html";
	     // Ascolta speaks the page's text without its tags, or the title when there is no page.
	     try {
	    	 // Using "\\A" as the delimiter makes next() return the whole file as one token; an
	    	 // empty or missing file throws and is caught, leaving the title as the text to speak.
	    	 Scanner text = new Scanner(new File(page), "UTF-8").useDelimiter("\\A");
	    	 // Html.fromHtml drops the markup so only readable text is spoken.
	    	 parlato = Html.fromHtml(text.next()).toString().trim();
	    	 text.close();
	     } catch (Exception e) {
	    	 Log.w("PAGINA", "no page to speak: " + e);
	     }

	      loadFromExtras(immagine_off, id+type+".JPG");

		 
		 browser.loadUrl("file:///" + page);
		
		browser.setWebViewClient(new MyWebViewClient());

		browser.setWebChromeClient(new MyWebChromeClient());

		
	}
	@Override
    public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

             switch (item.getItemId()) {
             case android.R.id.home:
                     
            	 finish();
                     
                     
                     return false;
             default:
                     return super.onOptionsItemSelected(item);
             }
     }
	
	public void Parla(View v)
	{
		// After the first call creates the engine, which then speaks through onInit, any later
		// call only stops speech and does not restart it.
		if(talker!=null)
			talker.stop();
		else
			talker = new TextToSpeech(this, this);
		
	}
	
	public void leggi(View v)
	{
		// The remote page is keyed by lat, lng and type joined with no separator, e.g. "45.4",
		// "9.1" and "a" give "45.4" + "9.1" + "a".
		browser.loadUrl(
				"http://comments.example/mobile/commenti/connessione.php?pg="
						+ lat+lng+type);
		
	}
	
	public void commenta(View v)
	{
		browser.loadUrl(
				"http://comments.example/mobile/commenti/inserisci.php?cm=ciaos&ut=user01&pg="
						+ lat+lng+type);
	}
	
	
	public void Foto(View v)
	{
		// Opens a photo map at the coordinates in whichever app handles the web link.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.panoramio.com/map/#lt%3D"+lat+"%26ln%3D"+lng+"%26z%3D0%26k%3D2%26a%3D1%26tab%3D1"));
		ctx.startActivity(browserIntent);
	}
	
	public void Mappa(View v)
	{
		// The map query uses the device's default language so results come back localised.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?hl="+Locale.getDefault().getLanguage()+"&pwst=1&q="+lat+"+"+lng+""));
		ctx.startActivity(browserIntent);
	}
	
	public void Chiama(View v)
	{
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:N° Telefono"));
        ctx.startActivity(callIntent);
	}
	
	public void Share(View v)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.look_this));

        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://maps.google.it/maps/place?q="+lat+"+"+lng+"&hl="+Locale.getDefault().getLanguage());

        // The chooser lets the user choose the target app each time, even if a default exists.
        startActivity(Intent.createChooser(shareIntent, "Share"));
	    
	}

	public void say(String text2say)
	{
		// QUEUE_FLUSH drops anything still being spoken, so only this text is heard.
		this.talker.speak(text2say, TextToSpeech.QUEUE_FLUSH, null);
		
	}
			
	public void onInit(int status) {

		// Runs once the engine created in Parla is ready, so the first tap on Parla is what starts
		// speech.
		this.say(parlato);
	}
	
	@Override
	public void onDestroy() {
		
		// The engine exists only if Parla was used, so it is shut down only in that case.
		if (talker != null) {
			talker.stop();
			talker.shutdown();
		}
		super.onDestroy();
		System.gc();

	}
	
	 private void loadFromExtras(ImageView image,String file) {
			String imagePath;
			
			// Read from the folder the page file is also loaded from, built with the same
			// id-plus-type name.
			imagePath = Environment.getExternalStorageDirectory().getPath()
					+ CostantStrings.PATH_EXTRA + file;
			Bitmap bmImg = BitmapLoader.loadBitmap(imagePath,
					60, 100);
			// CENTER_CROP fills the header area and trims whatever overflows.
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Log.w("IMAGE", imagePath); 
			image.setImageBitmap(bmImg);
			
		}
	
	private class MyWebViewClient extends WebViewClient {
		
		 // links inside the page are never followed
		 @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
         
         @Override        
         
         public void onReceivedError(WebView view, int errorCode, String description,
         String failingUrl) {                 
        	 
        	 // A failed load is replaced by a short localised message inside the same WebView.
        	 browser.loadData("<h2>"+ getResources().getString(R.string.browser_conn_fail) + "</h2>" +
							"<h3>"+getResources().getString(R.string.browser_conn_check)+"</h3>", "text/html",
							"utf-8");
        	 
         }
	}  
 
         private class MyWebChromeClient extends WebChromeClient {
 
             public void onProgressChanged(WebView view, int progress) {     
                 // The action-bar spinner shows during loading and is hidden when progress reaches
                 // 100.
                 setSupportProgressBarIndeterminateVisibility(true);
                 if(progress == 100)
                 {
                      setSupportProgressBarIndeterminateVisibility(false);
                }
             }
         }    
}
