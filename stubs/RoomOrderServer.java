/*
 * Stand-in for the room order server, which can't be had here: a small working replacement that
 * holds its orders in memory. On 127.0.0.1 at the port given on the command line it serves
 * /back/b_send_message.php: a GET answers {"Item":[...]} with every order held (id, title,
 * description, datetime as yyyy-MM-dd HH:mm:ss); a POST of the form fields title and description
 * adds an order with the next id and the current time, and answers the same.
 * Run: java stubs/RoomOrderServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomOrderServer {

	public static void main(String[] args) throws Exception {
		List<String> orders = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/back/b_send_message.php", exchange -> {
			byte[] body;
			synchronized (orders) {
				if ("POST".equals(exchange.getRequestMethod())) {
					Map<String, String> form = new HashMap<>();
					for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
						String[] pair = field.split("=", 2);
						form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
								pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
					}
					orders.add("{\"id\":" + (orders.size() + 1) + ",\"title\":" + quote(form.get("title"))
							+ ",\"description\":" + quote(form.get("description")) + ",\"datetime\":"
							+ quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "}");
				}
				body = ("{\"Item\":[" + String.join(",", orders) + "]}").getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** A JSON string; all but printable ASCII is written as \\uXXXX, so any client charset reads it. */
	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char ch : (text == null ? "" : text).toCharArray()) {
			json.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 || ch > 0x7e ? String.format("\\u%04x", (int) ch) : ch);
		}
		return json.append('"').toString();
	}
}
