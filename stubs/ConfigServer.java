// A stand-in for the remote configuration server that RemoteConfigLoader talks to: not part of the library.
// Start: java stubs/ConfigServer.java PORT DATAFILE (JDK only; binds 127.0.0.1 alone).
// GET /plugin.txt answers the bootstrap properties, with cfgprefix and cfg1 pointing at this server;
// POST /config prints the posted JSON and answers next_interval, main_pack and main_action from
// DATAFILE's TYPE.KEY entries for the posted type; a type the file does not know gets {}.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {
	static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		Properties data = new Properties();
		try (FileInputStream in = new FileInputStream(args[1])) {
			data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		String self = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/plugin.txt", exchange -> answer(exchange, 200, "cfgprefix=" + self + "\ncfg1=" + self + "/plugin.txt\n"));
		server.createContext("/config", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("POST /config " + body);
			Matcher type = TYPE.matcher(body);
			String prefix = (type.find() ? type.group(1) : "") + ".";
			StringJoiner json = new StringJoiner(",", "{", "}");
			for (String key : new String[] {"next_interval", "main_pack", "main_action"}) {
				String value = data.getProperty(prefix + key);
				if (value != null) {
					json.add("\"" + key + "\":" + (key.equals("next_interval") ? Integer.parseInt(value.trim()) : "\"" + value + "\""));
				}
			}
			answer(exchange, 200, json.toString());
		});
		server.start();
		System.out.println("ConfigServer on " + self + "/plugin.txt with " + args[1]);
	}

	static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
