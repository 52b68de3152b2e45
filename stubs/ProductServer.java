// Stand-in for the product servers: serves the applinks manifest to its user and password.
// java stubs/ProductServer.java port user password; port 0 picks a free one.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Base64;

public class ProductServer {
	public static void main(final String[] args) throws Exception {
		final String auth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes());
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/rest/applinks/1.0/manifest", exchange -> {
			final boolean ok = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			final byte[] body = (ok ? "Manifest of " + exchange.getLocalAddress() + " for " + args[1] : "").getBytes();
			exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort());
	}
}
