/*
 * Finds Wikipedia article names and image links for a place by scraping web search results and
 * Wikipedia pages. googleParser and yahooParser each fetch a results page for the query plus the
 * city, restricted to wikipedia.org, and return the text after "wiki/" in the first matching link,
 * or null. When the request throws ClientProtocolException, which BasicResponseHandler raises for
 * a status of 300 or above, each hands the same arguments to the other. getMessage reads a JSON
 * search reply, and getImage pulls the first Commons JPG address from page text.
 */
package globe.trotter.utils;

import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTMLParser {
	
		public static String googleParser(String query, String lang, String città){
			// group(0) is the whole match, so the extracted link still holds the tag text before
			// it and the closing quote and bracket after it.
			final String GOOGLEPARSER="<h3 class=\"r\"><a href=\"(.*?)\">";
			DefaultHttpClient httpclient = new DefaultHttpClient();		 
			HttpGet httpget = new HttpGet("http://www.google.com/search?q=site:wikipedia.org%20"+query+"%20"+città+"&hl="+lang);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = "";
			try {
				response = httpclient.execute(httpget, responseHandler);
			} catch (ClientProtocolException e) {
				Log.i("ERRORE", e.getMessage());				
				// yahooParser falls back here on the same exception, so the two methods keep
				// calling each other for as long as both requests fail this way.
				return yahooParser(query,lang,città);
			} catch (IOException e) {
				// On any other IOException the response stays empty, nothing matches, and the
				// method returns null.
				e.printStackTrace();
			}
			
			Pattern p = Pattern.compile(GOOGLEPARSER);
		    Matcher m = p.matcher(response);
		    int i=0;
		    String ris=null;
		    while (m.find()) {
		    	String link=m.group(0);
		    	// Example: a match ending in "wiki/Duomo_di_Milano&amp;sa=U\">" has its first ';'
		    	// after "&amp", so cutting four characters before it yields "Duomo_di_Milano".
		    	if(i==0){
		    		// Keeps the text after "wiki/" (five characters) and stops four characters
		    		// before the first ';' in the match, or at the closing quote when it has none.
		    		ris=link.substring(link.indexOf("wiki/")+5, link.contains(";") ? link.indexOf(";")-4 : link.length()-2);
		    	}
		    	// Only the first match sets ris; later matches just advance the counter.
		    	i++;
		    }
		    return ris;			
		}
		
		public static String yahooParser(String query, String lang, String città){
			// The slug ends at the first character outside the class, such as a quote or '&'; for
			// example "wikipedia.org/wiki/Castello_Sforzesco\"" yields "Castello_Sforzesco".
			final String YAHOOPARSER="wikipedia.org/wiki/[a-zA-Z_()'%0-9]*";
			DefaultHttpClient httpclient = new DefaultHttpClient();		 
			// Unlike the Google request, lang here picks the search subdomain rather than a query
			// parameter.
			HttpGet httpget = new HttpGet("http://"+lang+".search.yahoo.com/search?p=site:wikipedia.org%20"+query+"%20"+città);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = "";
			try {
				response = httpclient.execute(httpget, responseHandler);
			} catch (ClientProtocolException e) {
				Log.i("ERRORE", e.getMessage());				
				return googleParser(query,lang,città);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Pattern p = Pattern.compile(YAHOOPARSER);
		    Matcher m = p.matcher(response);
		    int i=0;
		    String ris=null;
		    while (m.find()) {
		    	String link=m.group(0);
		    	if(i==0){
		    		ris=link.substring(link.indexOf("wiki/")+5);
		    	}
		    	i++;
		    }
		    return ris;

		}
	
	    /**
	     * Walks the "search" array inside the "query" object and returns the title of the last
	     * element. It returns null when the array is empty or the JSON fails to parse. The search
	     * argument appears only in the log line.
	     */
	    public String getMessage(String value,String search){
	    	String lastTitle = null;
		    try {
		    	JSONObject jsnobject = new JSONObject(value);
			    JSONObject jsnobjectquery = (JSONObject)jsnobject.get("query"); 
			    JSONArray jsonArray = jsnobjectquery.getJSONArray("search");
			    for (int i = 0; i < jsonArray.length(); i++) {
				   JSONObject explrObject = jsonArray.getJSONObject(i); 
				   	String title = explrObject.optString("title");
				   	lastTitle=title;
				   	Log.e("DEBUG"+i, search+" =? "+title);
				}
		    } catch (JSONException e) {
				e.printStackTrace();
			}
		      return lastTitle;
	    }
	    
	    public static String getImage(String pagina){
	    	String img="";
	    	// The "(?i)" flag makes the JPG suffix match in any letter case; the result is a
	    	// protocol-relative address beginning with "//".
	    	Pattern pattern = Pattern.compile("//upload.wikimedia.org/wikipedia/commons[a-zA-Z_()'%0-9/.-]*.(?i)JPG");
		    Matcher match = pattern.matcher(pagina);
		    boolean first = true;
		    // Clearing first ends the loop after the first match, so img holds the earliest
		    // address, or "" when there is none.
		    while (match.find() && first) {
		      Log.e("Sottosequenza : ", match.group());
		      img=match.group();
		      first = false;
		    }     
		    return img;
	    }		
	

}
