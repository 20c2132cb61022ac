package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A plain stand-in, not a weather service: replaces OpenWeatherMap's current weather
 * (http://api.openweathermap.org/data/2.5/weather), which can't be reached here. It answers that
 * service's JSON shape (coord, weather[0] id/main/description/icon, main temp in Kelvin and
 * humidity, cod) with one of the skies listed in stubs/weather/cielo.txt, picked by the request's
 * lat and lon, so one place always gets the same sky. Without readable coordinates: cod 400.
 */
public class WeatherHost implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		double lat, lon;
		try {
			String q = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			lat = Double.parseDouble(q.replaceFirst("^(.*&)?lat=([^&]*).*$", "$2"));
			lon = Double.parseDouble(q.replaceFirst("^(.*&)?lon=([^&]*).*$", "$2"));
		} catch (RuntimeException e) {
			StubServer.send(exchange, 400, "application/json",
					"{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}".getBytes("UTF-8"));
			return;
		}
		List<String[]> skies = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File("stubs/weather/cielo.txt").toPath()))
			if (!line.startsWith("#") && line.trim().length() > 0)
				skies.add(line.split("\\|"));
		String[] sky = skies.get((int) (Math.floor(Math.abs(lat + lon) * 100) % skies.size()));
		// Fields the real service sends, such as main.pressure, name, wind and sys, are left out
		// of this answer.
		String json = String.format(Locale.US, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
				+ "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
				+ "\"main\":{\"temp\":%s,\"humidity\":%s},\"cod\":200}",
				lon, lat, sky[0], sky[1], sky[2], sky[3], sky[4], sky[5]);
		StubServer.send(exchange, 200, "application/json", json.getBytes("UTF-8"));
	}
}
