/*
 * STAND-IN, not the real server. The licence server that com.cyrilia.keygensh.ProductLicense talks
 * to cannot be had here. This is a tiny HTTP server on this machine that REFUSES EVERY REQUEST:
 * whatever the path or method, it answers 403 with a JSON:API body whose meta says "not valid" and
 * whose errors hold one refusal. The client reads that as an invalid licence, a failed activation,
 * and so on. Run it with
 *     java licenceserver.LicenceServerStandIn [port]      (default port 8089)
 * and point the licence server setting at http://localhost:<port>. With nothing listening at the
 * configured address the client is refused as well (connection error).
 */
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenceServerStandIn {

	public static final int DEFAULT_PORT = 8089;

	static final String REFUSAL = "{\"meta\":{\"valid\":false,\"code\":\"LICENSE_REFUSED\","
			+ "\"detail\":\"The licence server refuses this request.\"},"
			+ "\"errors\":[{\"title\":\"Licence refused\",\"detail\":\"The licence server refuses this request.\","
			+ "\"code\":\"LICENSE_REFUSED\"}]}";

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * Listens on the loopback address; port 0 takes a free port (see getPort).
	 */
	public LicenceServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				in.readAllBytes();
			}
			requests.incrementAndGet();
			byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.api+json");
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public LicenceServerStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Number of requests refused so far. */
	public int getRequestCount() {
		return requests.get();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		LicenceServerStandIn standIn = new LicenceServerStandIn(port).start();
		System.out.println("Licence server stand-in refusing every request on http://localhost:" + standIn.getPort());
	}
}
