/*
 * Downloads offline extras for a city the user types. The name is geocoded to coordinates, and the
 * nearby tourist places come from the first local POI database that has any. Each place name is
 * turned into a page title by a search parser, fetched as a rendered Wikipedia page and saved as
 * HTML, with an optional image, under external storage. searchCity checks the coordinates and the
 * network, EseguiRicerca takes a wake lock and shows the progress dialog, and ScaricaExtra does
 * the downloads and then tears both down. lat, lng and searchEngine are set before the tasks
 * start, while percentuale and finito carry progress and completion between them.
 */
package globe.trotter.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.devspark.appmsg.AppMsg;

import globe.trotter.bike.milano.R;
import globe.trotter.database.ObjectDB;
import globe.trotter.database.POIDatabase;
import globe.trotter.interfaces.ActivityCommunicator;
import globe.trotter.utils.CheckNetwork;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.GetLatLngFromName;
import globe.trotter.utils.HTMLParser;
import globe.trotter.utils.MySharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * fragment che è responsabile per il download delle risorse. Per trovare le pagine
 * di wikipedia da scaricare usa servizi di ricerca come yahoo e google.
 *
 */
public class FragmentExtra extends SherlockFragment {
	
	private ActivityCommunicator activityCommunicator;
	private FragmentActivity context;
	private Button cerca;
	private EditText input;
	private ProgressDialog progressDialogBar;
	/**
	 * Places processed so far: processHttp adds one per place and writes it to the dialog, and
	 * onPostExecute resets it to 0.
	 */
	private int percentuale;
	private double lat,lng;
	/**
	 * In processHttp, 0 selects HTMLParser.yahooParser and 1 selects googleParser.
	 */
	private int searchEngine;
	private CheckBox checkText,checkImage,checkMap;
	/**
	 * Device language code, such as "it". It goes to the parsers and is also the Wikipedia
	 * subdomain, so "it" fetches from it.wikipedia.org.
	 */
	private String lang = Locale.getDefault().getLanguage();
	
	/**
	 * Counts only pages actually written to disk, not places attempted.
	 */
	private int extras_scaricati;
	public int xtileMIN,xtileMAX,ytileMIN,ytileMAX;
	private int zoom;
	private String premium;
	private PowerManager.WakeLock wakeLock;
	private MySharedPreferences preferences;
	private AppMsg.Style style;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.fragment_extras, container, false);
		
		// Uses the context stored in onAttach, which the fragment lifecycle runs before
		// onCreateView. The maximum stays 0 until ScaricaExtra adds the number of places found.
		progressDialogBar = new ProgressDialog( context );
		progressDialogBar.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		progressDialogBar.setMessage( getResources().getString(R.string.dwn_progress) );
		progressDialogBar.setCancelable( false );
		progressDialogBar.setProgress(0);
		progressDialogBar.setMax(0);
		
		checkText = (CheckBox) view.findViewById(R.id.checkText);
		checkImage = (CheckBox) view.findViewById(R.id.checkImage);
		checkMap = (CheckBox) view.findViewById(R.id.checkMap);
		preferences = new MySharedPreferences(context);
		premium=preferences.getPremium();

	    style = new AppMsg.Style(AppMsg.LENGTH_SHORT,preferences.getColorBar());   

		cerca = (Button) view.findViewById(R.id.cerca_button);
		// input is assigned a few lines below, but the listener reads it only at click time, after
		// onCreateView has returned.
		cerca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String city = input.getText().toString();
				searchCity(city);
			}
		});

		input = (EditText) view.findViewById(R.id.input);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the keyboard search action starts a search; returning false for other
		        // actions leaves them to the default handling.
		        if (actionId==EditorInfo.IME_ACTION_SEARCH) {
		        	
					String city = input.getText().toString();
					searchCity(city);
					
		            handled = true;
		        }
		        return handled;
		    }
		});
	
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
	    activityCommunicator= (ActivityCommunicator) context;

	}
	
	@Override
	 public void onDestroyView() {
	     super.onDestroyView();
		 Log.w("FRAGMENT Extras","destroyed");
	     }

	/**
	 * Geocodes the typed name and starts the download only when both coordinates are non-zero. For
	 * example, 45.46, 9.19 proceeds, while any result with a 0 coordinate is reported as
	 * "Errore..".
	 */
	public void searchCity(String city){
		
		GetLatLngFromName latLngFinder = new GetLatLngFromName(context);
		double currentLatLng[] = latLngFinder.getLatLng(city);
		if(currentLatLng[0]!=0&&currentLatLng[1]!=0){
			AppMsg appMsg = AppMsg.makeText(context, "città trovata",style);
			appMsg.show();
			lat=currentLatLng[0];
			lng=currentLatLng[1];
			// Counters are reset for each search, and searchEngine = 0 selects the Yahoo parser.
			extras_scaricati=0;
			searchEngine=0;
			// processo tutta la lista di poi
			  if(!CheckNetwork.haveNetworkConnection(context)){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setMessage("attiva il wifi")
			    	       .setCancelable(false)
			    	       .setPositiveButton("Wi-Fi", new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	        	    dialog.cancel();
				    	        	    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				    	           }
				    	       } )
			    	       .setNeutralButton("3G", new DialogInterface.OnClickListener() {
				    	           public void onClick(DialogInterface dialog, int id) {
				    	        	   dialog.cancel();
				    	               new EseguiRicerca().execute();
				    	           }
				    	       } )
				    	       
			    	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   dialog.cancel();
			    	           }
			    	       });
			    	AlertDialog alert = builder.create();
			    	alert.show();
			    	}
			    	else{
			    		new EseguiRicerca().execute();
			    	}
		}
		else{
			AppMsg appMsg = AppMsg.makeText(context, "Errore..",style);
			appMsg.show();
			
		}
	}
	
	public class EseguiRicerca extends AsyncTask<String, Void,String > {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The screen-dim wake lock keeps the device awake while the download runs;
			// ScaricaExtra.onPostExecute releases it.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "myTag");
		    wakeLock.acquire();
			progressDialogBar.setMax(0);
			progressDialogBar.show();
			
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// No second download runs beside ScaricaExtra, so it closes the dialog when it
				// ends, also when nothing is ticked and it has nothing to download.
				finito = true;
				new ScaricaExtra().execute();

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}

	}
	
	
	public class ScaricaExtra extends AsyncTask<String, Void,String>{

		/**
		 * Number of places in the database that was chosen. It stays 0 when no database returns a
		 * place, and then the download loop is skipped.
		 */
		private int tot;
		private List<ObjectDB> obj;
		private POIDatabase dbPOI;
		
		
		@Override
		protected void onPostExecute(String result) {

			if (finito) {
				progressDialogBar.dismiss();
				progressDialogBar.setMax(0);
				input.setText("");
				percentuale = 0;
				try {
					wakeLock.release();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			else
				finito = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// With the text box unticked nothing is downloaded, but onPostExecute still runs and
			// closes the dialog.
			if (!checkText.isChecked())
				return null;
			List<String> dbPaths = FunctionForFile.create_list(context);
			int start,i;
			start=0;
			// Databases are tried in the order create_list returns them, and only the first one
			// with places within 10.0 of the city is used.
			for (int k = 0; k < dbPaths.size(); k++) {
				String actualDB = dbPaths.get(k);
				dbPOI = new POIDatabase(context,actualDB);
				
				obj = dbPOI.getTouristPlace(String.valueOf(lat),String.valueOf(lng),10.0);
								
				if(obj.size()>0){
					tot=obj.size();
					progressDialogBar.setMax(progressDialogBar.getMax() + tot);
					break;
				}
			}
			if(tot>0){
				for (i=start;i<obj.size(); i++) {
					String pagina = obj.get(i).getName().trim();
					// The file name joins the place ID and its type, so ID 12 with type "b" gives
					// "12b". The same name is used for both the .html and the .JPG file.
					String fileBaseName = String.valueOf(obj.get(i).getID())+obj.get(i).getType();
					// Each place's failure is caught here, so one bad page does not stop the
					// remaining places.
					try {
						processHttp(fileBaseName, pagina);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			return null;			
		}
		
	}
	/**
	 * ScaricaExtra.onPostExecute closes the dialog and releases the wake lock only when this is
	 * already true. Otherwise it sets it to true. EseguiRicerca sets it before ScaricaExtra starts.
	 */
	public boolean finito;
	/**
	 * Converts degrees to radians; for example, 90 gives about 1.5708.
	 */
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
//	METODO CHE SCARICA IMMAGINI	
	
	private void downloadFromUrl(String imageURL, String dirName, String fileBaseName,boolean esiste) {
			// Prepends "http:", so imageURL is expected to be a scheme-less address starting with
			// "//". By default the image goes to PATH_EXTRA + fileBaseName + ".JPG". With esiste
			// true, it creates dirName and writes to fileBaseName directly under the storage root.
			// IOExceptions are only logged.
			try {
				URL url = new URL("http:"+imageURL);
				File appDirPhoto = new File(Environment.getExternalStorageDirectory().toString(),dirName);
				File file = new File(Environment.getExternalStorageDirectory().toString(),CostantStrings.PATH_EXTRA+fileBaseName+".JPG");
				
				if(esiste){
				   if (!appDirPhoto.exists()) {
					   appDirPhoto.mkdirs();
				   }
					file = new File(Environment.getExternalStorageDirectory().toString(),fileBaseName);
				}

				/* Open a connection to that URL. */
				URLConnection ucon = url.openConnection();

				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/*
				 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Bytes are read one at a time into a buffer that starts at 50 bytes and grows,
				// and the stream is closed even if a read fails.
				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				/* Write the bytes read to the file. */
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}

			} catch (IOException e) {
				Log.d("ImageManager", "Error: " + e);
			}
		}
		
//	METODO CHE SCARICA HTML		
	public void processHttp(String fileBaseName, String pagina) throws Exception {
		// Saves one place's page in four steps: the parser turns the name into a title, the page
		// is fetched in render form, a disambiguation page is retried with a qualified title, and
		// HEADER plus the body is written to disk. Client errors, including the exception
		// BasicResponseHandler throws for non-success statuses, reach the caller.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// Prepended to the saved page so it declares UTF-8 and hides images, tables, edit links
		// and coordinates, leaving justified text.
		String HEADER = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">body {text-align:justify;}.editsection {display: none !important;}.thumb {display: none !important;}.noprint{display: none !important;}#coordinates {display: none !important;}h2 {font-size:20px !important;}a {text-decoration: none !important;color:#000000 !important}a .toctext {text-decoration: underline !important;color:#3366FF !important}.tocnumber {color:#3366FF !important;}img {display: none !important;}.toc {display:block; width:100% !important}table {display: none;width:100% !important}</style></head><body>";
		
		// Keeps the plain name for the disambiguation retry, because pagina is replaced by the
		// parser's result.
		String search = pagina;
		pagina = pagina.replaceAll(" ", "%20");
		
		// Progress counts places attempted, including ones that end up unsaved, against the
		// maximum set from tot.
		percentuale++;
		progressDialogBar.setProgress(percentuale);

		switch (searchEngine) {
		case 0:
			pagina = HTMLParser.yahooParser(pagina, lang, input.getText().toString());
			break;
		case 1:
			pagina = HTMLParser.googleParser(pagina, lang, input.getText().toString());
			break;
		default:
			pagina = null;
			break;
		}
		
		// Decoding repeats until no '%' is left, so a doubly encoded "A%2520B" becomes "A%20B" and
		// then "A B".
		while(pagina.contains("%"))
			pagina = URLDecoder.decode(pagina);
		
		// Results that point at a jpg are not fetched as pages.
		if (pagina != null&&!pagina.contains("jpg")) {

			HttpGet httpGet = new HttpGet("http://" + lang
					+ ".wikipedia.org/w/index.php?title="
					+ pagina 
					+ "&action=render");
			String response = httpClient.execute(httpGet, responseHandler);
			
			// A disambiguation page is recognised by its compass icon. The retry title is
			// "Name_(City)", so "Duomo" with typed city "Milano" gives "Duomo_(Milano)".
			if (response.contains("Disambigua_compass.svg")) {
				HttpGet httpGet1 = new HttpGet("http://" + lang
						+ ".wikipedia.org/w/index.php?title="
						+ (search).replaceAll(" ", "%20") + "_("
						+ input.getText().toString().replaceAll(" ", "%20")
						+ ")&action=render");
				response = httpClient.execute(httpGet1, responseHandler);
				
			}

			// Pages reporting noarticletext are not saved. The image address is taken from the raw
			// page before HEADER is prepended.
			if (!response.contains("noarticletext")) {
				if(checkImage.isChecked()){
					downloadFromUrl(HTMLParser.getImage(response), "", fileBaseName,false); // download image					
				}
				Log.e("PAGINA", response);
				response = HEADER + response;
				// Written beside the image as PATH_EXTRA + fileBaseName + ".html"; an existing
				// file with that name is overwritten.
				File file = new File(Environment.getExternalStorageDirectory()
						.toString(), CostantStrings.PATH_EXTRA+fileBaseName
						+ ".html");

				FileOutputStream outStream = new FileOutputStream(file);
				outStream.write(response.getBytes());
				outStream.close();
				extras_scaricati++;

			}

		}
	}
}
