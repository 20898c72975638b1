/*
 * Posts JSON through the HttpClient it shares with HttpConnectUtils and returns raw bytes, leaving
 * decoding to the caller.
 */
package zaldatix.datamining.engine.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

public class HttpsUtils {

	/**
	 * Posts body as UTF-8 JSON and gives the response body.
	 */
	public static byte[] doPost(String url, String body) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json; charset=UTF-8")
				.POST(BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		// Blocks for the reply and returns the body whatever the status code; IOException and
		// InterruptedException reach the caller.
		return HttpConnectUtils.client.send(request, BodyHandlers.ofByteArray()).body();
	}

}
