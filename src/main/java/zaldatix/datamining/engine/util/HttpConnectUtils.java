/*
 * Sends GET requests through one shared HttpClient and wraps the body text in Response.
 */
package zaldatix.datamining.engine.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

public class HttpConnectUtils {

	/**
	 * This is package-visible so HttpsUtils sends through the same client, which is built once and
	 * reused.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * A GET's response; its content is the body text.
	 */
	public static class Response {

		private final String content;

		Response(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}
	}

	/**
	 * Blocks until the whole body arrives and returns it whatever the status code.
	 */
	public static Response httpGet(String url) throws IOException, InterruptedException {
		return new Response(client.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString()).body());
	}

}
