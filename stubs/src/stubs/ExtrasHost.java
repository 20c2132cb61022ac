package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replaces the extras host (http://downloads.example/mobile/extras/extras-milano.zip), which can't
 * be reached here. At each request it builds the archive from the files in stubs/extras/, each
 * stored as the entry extras/<file name> (a place's page <id><type>.html and picture <id><type>.JPG,
 * the names the place rows and the description screen read). Any other path: 404.
 */
public class ExtrasHost implements HttpHandler {

	private static final File FOLDER = new File("stubs/extras");

	public void handle(HttpExchange exchange) throws IOException {
		File[] files = FOLDER.listFiles();
		if (!exchange.getRequestURI().getPath().equals("/mobile/extras/extras-milano.zip") || files == null) {
			StubServer.send(exchange, 404, "text/plain", "no such archive".getBytes("UTF-8"));
			return;
		}
		Arrays.sort(files);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (File file : files) {
			out.putNextEntry(new ZipEntry("extras/" + file.getName()));
			out.write(Files.readAllBytes(file.toPath()));
			out.closeEntry();
		}
		out.close();
		StubServer.send(exchange, 200, "application/zip", zip.toByteArray());
	}
}
