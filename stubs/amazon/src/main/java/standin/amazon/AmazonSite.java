// Stand-in for the Amazon product web service (AWSECommerceService, REST "onca/xml") that part 021
// (iBooks) calls, and for its book cover image host. It answers ItemSearch (SearchIndex=Books,
// Keywords, ItemPage) and ItemLookup (IdType=ASIN, ItemId) from the small book list below, in the
// XML elements AmazonXmlSAX reads, and draws each cover image. A page holds PAGE_SIZE items (the
// real service: 10), so that the small list spans several pages.
package standin.amazon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer;

public class AmazonSite implements StandInServer.Site {

	static final int PAGE_SIZE = 2;
	static final String IMAGE_HOST = "images.amazon.com";
	static final Pattern IMAGE_PATH = Pattern.compile("/images/P/(\\w+)\\.01\\.MZZZZZZZ\\.jpg");

	/** ASIN, title, authors (";"-separated), publisher, publication date, binding, list price. */
	static final String[][] BOOKS = {
		{ "4873110001", "Enzyme Kinetics for the Bench", "A. Okapi;B. Tanaka", "Lab Press", "2004-05-01", "Paperback", "3800" },
		{ "4873110002", "Protein Purification Notes", "C. Suzuki", "Lab Press", "2006-02-10", "Hardcover", "5200" },
		{ "4873110003", "Practical Enzyme Assays", "D. Miller", "North Field Books", "2003-09-15", "Paperback", "2900" },
		{ "4873110004", "Microscopy in Practice", "E. Sato;F. Kim", "North Field Books", "2007-11-20", "Hardcover", "6100" },
		{ "4873110005", "Statistics for Lab Notes", "G. Ito", "Lab Press", "2005-07-07", "Paperback", "2500" },
		{ "4873110006", "Cell Culture Handbook", "H. Weber", "Riverbank", "2002-03-03", "Paperback", "4400" },
		{ "4873110007", "Enzyme Structure and Function", "I. Yamada", "Riverbank", "2008-01-25", "Hardcover", "7300" },
	};

	public boolean serves(String host) {
		return host.equals("webservices.amazon.com") || host.equals("webservices.amazon.co.jp") || host.equals(IMAGE_HOST);
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (IMAGE_HOST.equals(host)) {
			Matcher m = IMAGE_PATH.matcher(uri.getPath());
			String[] book = m.matches() ? find(m.group(1)) : null;
			if (book == null) StandInServer.reply(exchange, 404, "text/plain", "no such image");
			else StandInServer.reply(exchange, 200, "image/jpeg", cover(book));
			return;
		}
		if (!"/onca/xml".equals(uri.getPath())) {
			StandInServer.reply(exchange, 404, "text/plain", "not found");
			return;
		}
		// Only Operation, Keywords, ItemPage and ItemId are read; AWSAccessKeyId, Signature and
		// ResponseGroup are ignored, so every request is answered with the same fixed set of
		// elements, unlike the real service, which rejects requests without a valid access key and
		// shapes each item by ResponseGroup.
		Map<String, String> q = StandInServer.query(uri.getRawQuery());
		String domain = host.substring("webservices.".length());
		String op = q.getOrDefault("Operation", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (op.equals("ItemSearch")) {
			String keywords = q.getOrDefault("Keywords", "").trim();
			xml.append("<ItemSearchResponse><Items><Request>");
			if (keywords.isEmpty()) {
				error(xml, "AWS.MissingParameters", "Your request is missing required parameters: Keywords.");
				xml.append("</Request></Items></ItemSearchResponse>");
			} else {
				List<String[]> hits = search(keywords);
				int page = Math.max(1, Integer.parseInt(q.getOrDefault("ItemPage", "1")));
				int pages = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
				xml.append("<IsValid>True</IsValid></Request><TotalResults>").append(hits.size())
						.append("</TotalResults><TotalPages>").append(pages).append("</TotalPages>");
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++)
					item(xml, hits.get(i), domain);
				xml.append("</Items></ItemSearchResponse>");
			}
		} else if (op.equals("ItemLookup")) {
			String[] book = find(q.getOrDefault("ItemId", ""));
			xml.append("<ItemLookupResponse><Items><Request>");
			if (book == null) {
				error(xml, "AWS.InvalidParameterValue", q.getOrDefault("ItemId", "") + " is not a valid value for ItemId.");
				xml.append("</Request>");
			} else {
				xml.append("<IsValid>True</IsValid></Request>");
				item(xml, book, domain);
			}
			xml.append("</Items></ItemLookupResponse>");
		} else {
			StandInServer.reply(exchange, 400, "text/plain", "unknown Operation " + op);
			return;
		}
		StandInServer.reply(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	static String[] find(String asin) {
		for (String[] b : BOOKS)
			if (b[0].equals(asin)) return b;
		return null;
	}

	/** Books whose ASIN, title, authors or publisher hold every keyword, ignoring case. */
	static List<String[]> search(String keywords) {
		List<String[]> hits = new ArrayList<>();
		for (String[] b : BOOKS) {
			String text = String.join(" ", b[0], b[1], b[2], b[3]).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : keywords.toLowerCase(Locale.ROOT).split("\\s+"))
				all &= text.contains(w);
			if (all) hits.add(b);
		}
		return hits;
	}

	static void error(StringBuilder xml, String code, String message) {
		xml.append("<IsValid>False</IsValid><Errors><Error><Code>").append(code).append("</Code><Message>")
				.append(esc(message)).append("</Message></Error></Errors>");
	}

	static void item(StringBuilder xml, String[] b, String domain) {
		xml.append("<Item><ASIN>").append(b[0]).append("</ASIN><DetailPageURL>http://www.").append(domain)
				.append("/dp/").append(b[0]).append("</DetailPageURL><MediumImage><URL>http://").append(IMAGE_HOST)
				.append("/images/P/").append(b[0]).append(".01.MZZZZZZZ.jpg</URL><Height Units=\"pixels\">160</Height>")
				.append("<Width Units=\"pixels\">113</Width></MediumImage><ItemAttributes>");
		for (String a : b[2].split(";"))
			xml.append("<Author>").append(esc(a)).append("</Author>");
		xml.append("<Binding>").append(b[5]).append("</Binding><ISBN>").append(b[0]).append("</ISBN><ListPrice><Amount>")
				.append(b[6]).append("</Amount><CurrencyCode>").append(domain.endsWith(".jp") ? "JPY" : "USD")
				.append("</CurrencyCode></ListPrice><PublicationDate>").append(b[4]).append("</PublicationDate><Publisher>")
				.append(esc(b[3])).append("</Publisher><Title>").append(esc(b[1])).append("</Title></ItemAttributes></Item>");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A 113x160 cover in a colour taken from the ASIN, with a band for the title. */
	static byte[] cover(String[] book) throws IOException {
		BufferedImage img = new BufferedImage(113, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(Math.floorMod(book[0].hashCode(), 12) / 12f, 0.6f, 0.75f));
		g.fillRect(0, 0, 113, 160);
		g.setColor(Color.WHITE);
		g.fillRect(8, 30, 97, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
