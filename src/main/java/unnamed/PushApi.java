/*
 * Sends one feedback report per call as a form POST. The base address is read on every call, so it
 * can change between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the push server. Its base address is the system property "push.server"
 * (http://localhost:8080 when unset).
 */
public class PushApi {

	/**
	 * POSTs the report form-encoded to /push/feedback; absent values go as empty strings. Throws
	 * when the server can't be reached or answers other than 2xx.
	 */
	public void sendFeedback(String messageId, String deviceId) throws IOException {
		URL url = new URL(System.getProperty("push.server", "http://localhost:8080") + "/push/feedback");
		// E.g. a null messageId and device-7 give messageId=&deviceId=device-7.
		String body = "messageId=" + encode(messageId) + "&deviceId=" + encode(deviceId);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Closing the stream sends the body before getResponseCode waits for the answer.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			// Integer division keeps every 2xx: 204 / 100 is 2, while 404 / 100 is 4.
			if (code / 100 != 2) {
				throw new IOException("Push server answered " + code);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
