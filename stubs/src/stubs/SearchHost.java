package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replaces the search engines through which the extras download finds encyclopedia pages
 * (http://<lang>.search.yahoo.com/search?p=... and http://www.google.com/search?q=...&hl=<lang>),
 * which can't be reached here. It searches the articles WikiHost holds in stubs/wiki/<lang>/: an
 * article is a result when all the words of its title are among the query's words (operators such
 * as site:wikipedia.org left out), the longest title first. The result page has each engine's form:
 * Yahoo's plain links to the article, Google's <h3 class="r"> links through /url?q=.
 */
public class SearchHost implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		boolean yahoo = host(exchange).endsWith("search.yahoo.com");
		String lang = yahoo ? host(exchange).replaceFirst("\\..*", "") : params.get("hl");
		String query = params.get(yahoo ? "p" : "q");
		if (lang == null || query == null) {
			StubServer.send(exchange, 400, "text/plain", "no query".getBytes("UTF-8"));
			return;
		}
		Set<String> words = new HashSet<String>(words(query.replaceAll("\\S+:\\S+", " ")));
		List<String> titles = new ArrayList<String>();
		String[] files = new File(WikiHost.FOLDER, lang).list();
		for (String file : files == null ? new String[0] : files) {
			String title = file.replaceFirst("\\.html$", "");
			if (words.containsAll(words(title)))
				titles.add(title);
		}
		Collections.sort(titles, new Comparator<String>() {
			public int compare(String a, String b) {
				return words(b).size() - words(a).size();
			}
		});
		// Every matching article goes on one page, whereas real engines split their results into
		// pages.
		StringBuilder page = new StringBuilder("<html><body><ol>\n");
		for (String title : titles) {
			String url = "http://" + lang + ".wikipedia.org/wiki/" + URLEncoder.encode(title, "UTF-8");
			String text = title.replace('_', ' ') + " - Wikipedia";
			if (yahoo)
				page.append("<li><h3><a href=\"").append(url).append("\">").append(text).append("</a></h3></li>\n");
			else
				page.append("<li class=\"g\"><h3 class=\"r\"><a href=\"/url?q=").append(url)
						.append("&amp;sa=U\">").append(text).append("</a></h3></li>\n");
		}
		page.append("</ol></body></html>");
		StubServer.send(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
	}

	/** The request's Host name, without the port. */
	static String host(HttpExchange exchange) {
		return exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}
}
