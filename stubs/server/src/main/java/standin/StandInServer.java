// Stand-in for the outside web services the program calls, none of which can be reached here:
// one HTTP server on this machine that the program uses as its HTTP proxy (Window > Preferences >
// Proxy). A proxied request names its real host in the request line; the Site that serves that
// host answers it. Sites are found with ServiceLoader (META-INF/services/standin.StandInServer$Site
// in each stubs/<site> jar).
//   java -cp "<stubs jars>" standin.StandInServer [port]      (default port 8088)
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/** One outside service: the hosts it stands in for, and its answers. */
	public interface Site {
		boolean serves(String host);

		void handle(HttpExchange exchange) throws IOException;
	}

	public static HttpServer start(int port) throws IOException {
		List<Site> sites = new ArrayList<>();
		ServiceLoader.load(Site.class, StandInServer.class.getClassLoader()).forEach(sites::add);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				URI uri = exchange.getRequestURI();
				String host = uri.getHost() != null ? uri.getHost()
						: String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				Site site = sites.stream().filter(s -> s.serves(host)).findFirst().orElse(null);
				if (site == null) reply(exchange, 502, "text/plain", "no stand-in for " + host);
				else site.handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
		server.start();
		return server;
	}

	/** The query string's parameters, decoded (the first value of each name). */
	public static Map<String, String> query(String rawQuery) {
		Map<String, String> out = new LinkedHashMap<>();
		if (rawQuery == null) return out;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			out.putIfAbsent(key, eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	public static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) exchange.getResponseBody().write(data);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port);
		System.out.println("Stand-in server on 127.0.0.1:" + port + ": set it as the HTTP proxy (Window > Preferences > Concierge > Proxy)");
	}
}
