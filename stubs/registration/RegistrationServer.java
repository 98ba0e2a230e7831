// Stand-in for the registration server of purchase codes, which can't be had here. It takes
// UpgradeActivity's request (POST, form field "pcode") on 127.0.0.1 and refuses every code, so the
// app stays lite. Start it with: java -cp target/classes registration.RegistrationServer [port]
package registration;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {
	public static final int DEFAULT_PORT = 8765;
	public static final String REFUSAL = "This purchase code is not registered.";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				in.readAllBytes();
			}
			byte[] reply = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Registration stand-in on http://127.0.0.1:" + port + "/register, refusing every code");
	}
}
