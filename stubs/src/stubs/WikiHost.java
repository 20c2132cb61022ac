/*
 * Serves a stored HTML file chosen by the host's first label and the title parameter (spaces as
 * underscores), or a 404 notice otherwise.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replaces the encyclopedia (http://<lang>.wikipedia.org/w/index.php?title=<title>&action=render),
 * which can't be reached here. It serves the articles kept in stubs/wiki/<lang>/<title>.html, a few
 * pages for places in the shipped database, as action=render does: the article's body alone, each
 * with its picture linked on upload.wikimedia.org (ImageHost). A title it doesn't hold gets
 * MediaWiki's answer for a missing page: 404 and the noarticletext notice.
 */
public class WikiHost implements HttpHandler {

	static final File FOLDER = new File("stubs/wiki");

	public void handle(HttpExchange exchange) throws IOException {
		String lang = SearchHost.host(exchange).replaceFirst("\\..*", "");
		String title = SearchHost.params(exchange).get("title");
		File article = new File(new File(FOLDER, lang), (title == null ? "" : title.replace(' ', '_')) + ".html");
		if (title == null || !article.isFile()) {
			StubServer.send(exchange, 404, "text/html; charset=UTF-8", ("<div class=\"noarticletext\"><p>"
					+ "Wikipedia does not have an article with this exact name.</p></div>").getBytes("UTF-8"));
			return;
		}
		StubServer.send(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(article.toPath()));
	}
}
