// Stand-in for the game's servers, the crash server (http://crash.example/...) and the upgrade
// server (http://upgrade.example/...): one HTTP server on this machine. It answers every request
// with the file at the request's path under its folder (404 when there is none) and prints
// "server <- METHOD uri body". The game reaches it through the JVM's proxy setting (Device).
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class Server {
	/** Starts the server on the loopback port (0: any free one) and returns it running. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(("server <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).trim());
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}
}
