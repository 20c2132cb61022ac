/*
 * Parses the whole answer in the constructor, so a missing field or an empty weather array throws
 * JSONException and no object is made. The getters only return the stored strings.
 */
package globe.trotter.open.map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a current weather answer of the weather web service: the sky's description and icon code
 * of its first "weather" entry, and the temperature (Kelvin) and humidity of "main".
 */
public class DecodeJSonWeather {

	private String weather;
	private String img;
	private String temp;
	private String umid;

	public DecodeJSonWeather(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject sky = root.getJSONArray("weather").getJSONObject(0);
		JSONObject main = root.getJSONObject("main");
		weather = sky.getString("description");
		img = sky.getString("icon");
		// Temperature and humidity are kept as the text getString returns, with no unit
		// conversion.
		temp = main.getString("temp");
		umid = main.getString("humidity");
	}

	public String getWeather() {
		return weather;
	}

	public String getImg() {
		return img;
	}

	public String getTemp() {
		return temp;
	}

	public String getUmid() {
		return umid;
	}
}
