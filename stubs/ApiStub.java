/* Stand-in for the video API that VideoWorkflow reads, which can't be had here: a small working
 * replacement on the JDK's own HTTP server at 127.0.0.1. GET <root><table>?<column>=<value> answers
 * {"data": [...]} with the rows of that table in api.json, beside this file, whose column equals
 * the value (all rows when no filter is given). */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStub {

	/* Starts the stand-in on a free port and returns the root to read it from. */
	public static String start() throws Exception {
		JSONObject tables = new JSONObject(new String(ApiStub.class.getResourceAsStream("/api.json").readAllBytes(), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String table = exchange.getRequestURI().getPath().substring(1);
			String query = exchange.getRequestURI().getQuery();
			String[] filter = query == null ? null : query.split("=");
			JSONArray rows = new JSONArray();
			try {
				JSONArray all = tables.optJSONArray(table);
				for (int i = 0; all != null && i < all.length(); i++) {
					JSONObject row = all.getJSONObject(i);
					if (filter == null || String.valueOf(row.opt(filter[0])).equals(filter[1])) {
						rows.put(row);
					}
				}
				byte[] body = new JSONObject().put("data", rows).toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
