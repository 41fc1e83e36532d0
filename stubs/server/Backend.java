/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on the JDK
 * alone. It answers from apps.properties beside it (per app id: the app JSON, the promo
 * message, the users allowed to log in) and from what it is sent, which it keeps in the same
 * table and prints. Start it from the project's root: java stubs/server/Backend.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Backend {
	public static final int PORT = 8099;
	/** The data file's entries and what the backend kept */
	public static final Properties data = new Properties();
	public static HttpServer server;

	public static void main(String[] args) throws IOException {
		data.load(new InputStreamReader(new FileInputStream("stubs/server/apps.properties"), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// paths are /<action>/<app id>
				String[] path = (exchange.getRequestURI().getPath() + "/ ").split("/");
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String answer = answer(path[1], path[2].trim(), form);
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form + " -> " + answer);
				byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Backend stand-in on http://localhost:" + PORT + "/");
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static synchronized String answer(String action, String app, Map<String, String> form) {
		switch (action) {
		case "app":
			return data.getProperty(app + ".app");
		case "device":
			String device = "device." + form.get("device");
			if (data.getProperty(device) == null) {
				keep(device, "ab" + app + "-" + (count("device.") + 1));
			}
			return "{\"appsbuilderid\": " + quote(data.getProperty(device)) + "}";
		case "service":
			keep("service." + form.get("appsbuilderid") + "." + form.get("service"), form.get("id"));
			return "{\"success\": true}";
		case "promo":
			return "{\"message\": " + quote(data.getProperty(app + ".promo", "")) + "}";
		case "mailinglist":
			String list = data.getProperty(app + ".mailinglist");
			keep(app + ".mailinglist", list == null ? form.get("email") : list + "," + form.get("email"));
			return "{\"success\": true}";
		case "facebook":
			String token = "facebook." + form.get("token");
			if (data.getProperty(token) == null) {
				keep(token, "{\"id\": " + (count("facebook.") + 1) + ", \"app\": " + app + ", \"token\": " + quote(form.get("token")) + "}");
			}
			return "{\"user_profile\": " + data.getProperty(token) + "}";
		case "login":
			boolean allowed = Arrays.asList(data.getProperty(app + ".users", "").split(","))
					.contains(form.get("email") + ":" + form.get("password"));
			if (allowed) {
				keep("login." + app + "." + form.get("appsbuilderid"), form.get("email"));
			}
			return "{\"success\": " + allowed + "}";
		case "logout":
			Object email = data.remove("login." + app + "." + form.get("appsbuilderid"));
			System.out.println("forgot login." + app + "." + form.get("appsbuilderid") + " = " + email);
			return "{\"success\": " + (email != null) + "}";
		default:
			return null;
		}
	}

	private static void keep(String key, String value) {
		data.setProperty(key, value);
		System.out.println("kept " + key + " = " + value);
	}

	private static int count(String prefix) {
		int n = 0;
		for (Object key : data.keySet()) {
			n += key.toString().startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	private static String quote(String s) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
