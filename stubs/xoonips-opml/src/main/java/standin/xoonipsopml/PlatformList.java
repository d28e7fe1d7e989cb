// Stand-in for the platform list of www.neuroinf.jp (/modules/platforms/?mode=opml&ml_lang=..): an
// OPML outline of the neuroinformatics platforms, which the XooNIps Client platform page (005) loads.
// It is written from the small list below: each platform in English or Japanese (ml_lang), its
// system and address; a heading outline marked isComment comes first.
package standin.xoonipsopml;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer;

public class PlatformList implements StandInServer.Site {

	/** English name, Japanese name, system, address. */
	private static final String[][] PLATFORMS = {
		{ "Visiome Platform", "ビジオーム プラットフォーム", "xoonips", "http://visiome.neuroinf.jp/" },
		{ "Brain Machine Interface Platform", "BMI プラットフォーム", "xoonips", "http://bmi.neuroinf.jp/" },
		{ "Cerebellar Platform", "小脳プラットフォーム", "xoonips", "http://cerebellum.neuroinf.jp/" },
		{ "Neuroinformatics Portal", "ニューロインフォマティクス ポータル", "portal", "http://www.neuroinf.jp/" },
	};

	public boolean serves(String host) {
		return "www.neuroinf.jp".equals(host);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		var q = StandInServer.query(exchange.getRequestURI().getRawQuery());
		if (!path.startsWith("/modules/platforms") || !"opml".equals(q.get("mode"))) {
			StandInServer.reply(exchange, 404, "text/plain", "not found: " + path);
			return;
		}
		boolean ja = "ja".equals(q.get("ml_lang"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n");
		sb.append("<head><title>").append(ja ? "プラットフォーム一覧" : "Platforms").append("</title></head>\n<body>\n");
		sb.append("<outline isComment=\"true\" text=\"").append(ja ? "日本ノード" : "Japan Node").append("\"/>\n");
		for (String[] p : PLATFORMS) {
			sb.append("<outline text=\"").append(ja ? p[1] : p[0]).append("\" system=\"").append(p[2])
					.append("\" url=\"").append(p[3]).append("\"/>\n");
		}
		StandInServer.reply(exchange, 200, "text/xml; charset=UTF-8", sb.append("</body>\n</opml>\n").toString());
	}
}
