package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replaces the encyclopedia's image host (http://upload.wikimedia.org/wikipedia/commons/<h>/<hh>/<file>),
 * which can't be reached here. It serves the pictures that the articles in stubs/wiki/ link, kept in
 * stubs/wiki/commons/ under their file names. Any other file: 404.
 */
public class ImageHost implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Only the last path segment picks the file, and the hash folders in the path are ignored.
		File picture = new File(new File(WikiHost.FOLDER, "commons"), path.substring(path.lastIndexOf('/') + 1));
		if (!path.startsWith("/wikipedia/commons/") || !picture.isFile()) {
			StubServer.send(exchange, 404, "text/plain", "no such file".getBytes("UTF-8"));
			return;
		}
		StubServer.send(exchange, 200, "image/jpeg", Files.readAllBytes(picture.toPath()));
	}
}
