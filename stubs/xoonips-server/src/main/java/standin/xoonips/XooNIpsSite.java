// Stand-in for XooNIps repository sites and the platform list that names them: a site of the
// stand-in server (standin.StandInServer). <any site>/modules/xoonips/xoonipsapi.php answers the
// XML-RPC API through the served Apache XML-RPC server, over a Repository of its own per host;
// detail.php shows an item; www.neuroinf.jp answers the platform list (OPML) with the hosts served.
package standin.xoonips;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer;

public class XooNIpsSite implements StandInServer.Site {

	static final String LIST_HOST = "www.neuroinf.jp";
	/** The platforms the list names (each its own repository); localhost is served too. */
	static final String[][] PLATFORMS = { { "Stand-in Neuroscience Platform", "platform1.xoonips.test" },
			{ "Stand-in Visiome Platform", "platform2.xoonips.test" } };

	/** Name, system, address. */
	static final String[][] OLDER_PLATFORMS = { { "Visiome Platform", "xoonips", "http://visiome.neuroinf.jp/" },
			{ "Brain Machine Interface Platform", "xoonips", "http://bmi.neuroinf.jp/" },
			{ "Cerebellar Platform", "xoonips", "http://cerebellum.neuroinf.jp/" },
			{ "Neuroinformatics Portal", "portal", "http://www.neuroinf.jp/" } };

	private static final ThreadLocal<Repository> CURRENT = new ThreadLocal<Repository>();
	private final Map<String, Repository> repositories = new HashMap<String, Repository>();
	private final XmlRpcStreamServer server = new XmlRpcStreamServer() {
	};

	public XooNIpsSite() {
		try {
			PropertyHandlerMapping mapping = new PropertyHandlerMapping();
			mapping.setRequestProcessorFactoryFactory(type -> request -> CURRENT.get());
			mapping.addHandler("XooNIps", Repository.class);
			server.setHandlerMapping(mapping);
		} catch (XmlRpcException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean serves(String host) {
		if (host.equals(LIST_HOST) || host.equals("localhost") || host.equals("127.0.0.1")) {
			return true;
		}
		for (String[] p : PLATFORMS) {
			if (p[1].equals(host)) {
				return true;
			}
		}
		return false;
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = uri.getPath();
		if (host.equals(LIST_HOST)) {
			StandInServer.reply(exchange, 200, "text/xml; charset=UTF-8", opml());
			return;
		}
		Repository repo;
		synchronized (repositories) {
			repo = repositories.computeIfAbsent(host, h -> new Repository("http://" + h));
		}
		if (path.endsWith("/modules/xoonips/xoonipsapi.php") && exchange.getRequestMethod().equals("POST")) {
			rpc(exchange, repo);
		} else if (path.endsWith("/modules/xoonips/xoonipsapi.php")) {
			StandInServer.reply(exchange, 200, "text/plain", "XooNIps XML-RPC API");
		} else if (path.endsWith("/modules/xoonips/detail.php")) {
			String id = StandInServer.query(uri.getRawQuery()).get("item_id");
			String html = repo.detailPage(id == null ? 0 : Integer.parseInt(id));
			StandInServer.reply(exchange, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? "no item" : html);
		} else {
			StandInServer.reply(exchange, 200, "text/html", "<html><body>XooNIps stand-in site " + host + "</body></html>");
		}
	}

	private void rpc(HttpExchange exchange, Repository repo) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream in = exchange.getRequestBody();
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		CURRENT.set(repo);
		try {
			server.execute(config, new ServerStreamConnection() {
				public InputStream newInputStream() {
					return in;
				}

				public OutputStream newOutputStream() {
					return out;
				}

				public void close() {
				}
			});
		} catch (XmlRpcException e) {
			throw new IOException(e);
		} finally {
			CURRENT.remove();
		}
		StandInServer.reply(exchange, 200, "text/xml", out.toByteArray());
	}

	private static String opml() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.0\">\n"
				+ "<head><title>XooNIps platforms</title></head>\n<body>\n");
		b.append("<outline text=\"Platforms\" isComment=\"true\"/>\n");
		for (String[] p : PLATFORMS) {
			b.append("<outline text=\"").append(p[0]).append("\" url=\"http://").append(p[1])
					.append("/\" system=\"xoonips-3.4\" banner=\"\" description=\"").append(p[0]).append("\"/>\n");
		}
		// Platforms of older XooNIps (system "xoonips", the only ones 005's XooNIps Client page takes)
		// and a portal, which neither platform page takes; this stand-in serves none of them.
		for (String[] p : OLDER_PLATFORMS) {
			b.append("<outline text=\"").append(p[0]).append("\" url=\"").append(p[2]).append("\" system=\"")
					.append(p[1]).append("\"/>\n");
		}
		return b.append("</body>\n</opml>\n").toString();
	}
}
