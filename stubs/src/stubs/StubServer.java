package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside hosts the app calls, none reachable here. One HTTP server on port 80 of
 * this machine; stubs/hosts points each host name at it and the handler for the request's Host
 * header answers. Started once per JVM by the tests and by the README's start command.
 */
public class StubServer {

	private static HttpServer server;

	/** Host name (or its ending, for names like it.search.yahoo.com) to the replacement answering it. */
	private static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<String, HttpHandler>();
	static {
		HOSTS.put("downloads.example", new ExtrasHost());
		HOSTS.put("maps.googleapis.com", new DirectionsHost());
		HOSTS.put("api.openweathermap.org", new WeatherHost());
		HOSTS.put("search.yahoo.com", new SearchHost());
		HOSTS.put("www.google.com", new SearchHost());
		HOSTS.put("wikipedia.org", new WikiHost());
		HOSTS.put("upload.wikimedia.org", new ImageHost());
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
				for (Map.Entry<String, HttpHandler> e : HOSTS.entrySet()) {
					if (host.equals(e.getKey()) || host.endsWith("." + e.getKey())) {
						e.getValue().handle(exchange);
						return;
					}
				}
				send(exchange, 404, "text/plain", ("no replacement for " + host).getBytes("UTF-8"));
			}
		});
		server.start();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
