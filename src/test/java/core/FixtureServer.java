package core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Started by surefire before the tests: serves the files under www/ by URL path on 127.0.0.1,
 * and is made the JVM's HTTP proxy, so the tests' http URLs reach it without the internet.
 */
public class FixtureServer extends RunListener implements HttpHandler {

	@Override
	public void testRunStarted(Description description) throws IOException {
		// Port 0 takes any free port, which is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		// Every http URL in the JVM now goes to this server, whatever its host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Only the path is used, so all hosts share one tree: "/dust/elladodelmal.xml" maps to
		// "www/dust/elladodelmal.xml".
		File file = new File("www" + exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
		// The text after the last dot; "jpg" is sent as image/jpeg, so Img reports the type as
		// "jpeg".
		exchange.getResponseHeaders().set("Content-Type", ext.equals("xml") ? "text/xml" :
				"image/" + (ext.equals("jpg") ? "jpeg" : ext));
		byte[] data = Files.readAllBytes(file.toPath());
		// The exact length is known, so the body is not chunked.
		exchange.sendResponseHeaders(200, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}
}
