/*
 * Stand-in for the REST back end that HttpCommunicator talks to, which is another program and not
 * part of this library. It binds to localhost and answers every request with one line: its method,
 * its URI (path and query) and its body, e.g. "PUT / name=kim".
 *
 * Run it alone with: java stubs/backend/EchoServer.java 8080
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EchoServer {
	/** Starts the server on localhost at the given port (0 picks a free one) and returns it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + "\n";
			byte[] reply = line.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("EchoServer listening on localhost:" + server.getAddress().getPort());
	}
}
