/*
 * Serves a JSON data file over HTTP on localhost. Two vision endpoints look up a datasource or
 * worksheet by query parameter. getFilterRows checks the appKey against its sign in "apps" and
 * finds the worksheet among that appKey's datasources. It keeps the rows where each filter value
 * equals the row's value as text, then returns one page (pageIndex counts from 1). Each field
 * appears under its control id and, when set, its alias.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two servers the node talks to, serving a data file on localhost: the platform's vision
 * endpoints (app info and field list of a datasource) and the worksheet open API's getFilterRows.
 * The data file holds "apps" (appKey to the sign the API accepts) and "datasources" (id to appKey, the sign the
 * platform hands out, and worksheets, each with fields and rows keyed by control id).
 * Run: java standin.MDYunServer PORT DATA_FILE
 */
public class MDYunServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("stand-in listening on http://localhost:" + args[0] + "/");
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONObject datasources = data.getJSONObject("datasources");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		String address = "http://localhost:" + server.getAddress().getPort() + "/api";
		server.createContext("/vision/getMingdaoyunAppByDsId", exchange -> {
			JSONObject ds = datasources.optJSONObject(query(exchange).get("dsId"));
			reply(exchange, ds == null ? new JSONObject().put("code", 1).put("msg", "datasource not found")
					: new JSONObject().put("code", 0).put("result", new JSONObject().put("appKey", ds.get("appKey"))
							.put("sign", ds.get("sign")).put("address", address)));
		});
		server.createContext("/vision/getMingdaoyunFieldByDsIdAndWorksheet", exchange -> {
			Map<String, String> query = query(exchange);
			JSONObject ds = datasources.optJSONObject(query.get("dsId"));
			JSONObject ws = ds == null ? null : ds.getJSONObject("worksheets").optJSONObject(query.get("worksheetId"));
			reply(exchange, ws == null ? new JSONObject().put("code", 1).put("msg", "worksheet not found")
					: new JSONObject().put("code", 0).put("result", ws.getJSONArray("fields")));
		});
		server.createContext("/api/v2/open/worksheet/getFilterRows", exchange -> {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, getFilterRows(data, request));
		});
		server.start();
		return server;
	}

	private static JSONObject getFilterRows(JSONObject data, JSONObject request) {
		String appKey = request.optString("appKey");
		String sign = data.getJSONObject("apps").optString(appKey, null);
		if (sign == null || !sign.equals(request.optString("sign")))
			return new JSONObject().put("error_code", 10101).put("success", false).put("error_msg", "appKey or sign is invalid");
		JSONObject ws = null;
		JSONObject datasources = data.getJSONObject("datasources");
		for (String id : datasources.keySet()) {
			JSONObject ds = datasources.getJSONObject(id);
			if (ds.getString("appKey").equals(appKey) && ds.getJSONObject("worksheets").has(request.optString("worksheetId")))
				ws = ds.getJSONObject("worksheets").getJSONObject(request.getString("worksheetId"));
		}
		if (ws == null)
			return new JSONObject().put("error_code", 10007).put("success", false).put("error_msg", "worksheet not found");
		JSONArray filters = request.optJSONArray("filters");
		JSONArray fields = ws.getJSONArray("fields");
		JSONArray matching = new JSONArray();
		for (Object o : ws.getJSONArray("rows")) {
			JSONObject row = (JSONObject) o;
			boolean match = true;
			for (int i = 0; filters != null && i < filters.length(); i++) {
				JSONObject filter = filters.getJSONObject(i);
				match &= String.valueOf(row.opt(filter.getString("controlId"))).equals(String.valueOf(filter.opt("value")));
			}
			if (match)
				matching.put(row);
		}
		int pageSize = request.getInt("pageSize");
		int from = (request.getInt("pageIndex") - 1) * pageSize;
		JSONArray rows = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(from + pageSize, matching.length()); i++) {
			JSONObject row = new JSONObject();
			for (int j = 0; j < fields.length(); j++) {
				JSONObject field = fields.getJSONObject(j);
				Object value = matching.getJSONObject(i).opt(field.getString("controlId"));
				if (value == null)
					value = JSONObject.NULL;
				row.put(field.getString("controlId"), value);
				if (!field.optString("alias").isEmpty())
					row.put(field.getString("alias"), value);
			}
			rows.put(row);
		}
		return new JSONObject().put("error_code", 1).put("success", true)
				.put("data", new JSONObject().put("rows", rows).put("total", matching.length()));
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
