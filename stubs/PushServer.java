/*
 * Stand-in for the push server, which can't be had here. It takes the feedback that the app posts
 * to /push/feedback (messageId, deviceId, form-encoded) and prints each report it gets.
 * Run: java stubs/PushServer.java [port]   (8080 by default)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/push/feedback", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> report = new LinkedHashMap<>();
			for (String pair : body.split("&")) {
				String[] parts = pair.split("=", 2);
				report.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			System.out.println("feedback: message id " + report.get("messageId") + ", device id " + report.get("deviceId"));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		System.out.println("push server listening on http://localhost:" + port);
	}
}
