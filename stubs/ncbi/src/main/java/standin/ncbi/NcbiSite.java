// Stand-in for NCBI's E-utilities (eutils.ncbi.nlm.nih.gov) and the publisher sites of its
// citations, answering from the small set of citations in citations.txt:
//   esearch.fcgi (db=pubmed: a subset of the PubMed query language - words, field tags [au] [ti]
//   [ta] [tw] [pt] [dp] [edat] [vi] [pg] [uid] [language], date ranges, AND/OR/NOT and brackets,
//   usehistory=y; db=journals: the journals by [TA]), efetch.fcgi (by id or query_key/WebEnv),
//   esummary.fcgi (db=journals), elink.fcgi (cmd=prlinks: redirects to the publisher's page),
//   the SOAP service (soap_adapter: eSearchRequest, eFetchRequest, eSummaryRequest, answered
//   with the same XML in a SOAP envelope), and the publishers' article pages and PDFs.
package standin.ncbi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer;

/**
 * Answers proxied requests for the NCBI E-utilities and for publisher hosts from citations loaded
 * once from citations.txt into lists that every request only reads. handle picks the service by
 * path: esearch turns the term into a predicate through Query and, with usehistory=y, keeps all
 * matched ids under "WebEnv#1" for a later efetch; elink redirects to the page that publisher then
 * serves, whose link leads to a generated PDF. Journal ids are 1000 plus the journal's index in
 * first-seen order, given by esearch on db=journals and read back by esummary.
 */
public class NcbiSite implements StandInServer.Site {

	/** One citation of the data set. */
	static class Citation {
		String pmid, authors, title, ta, journal, volume, issue, pages, year, published, entered, language, type, doi, publisher, abst;

		String field(String tag) {
			switch (tag) {
			case "au": return authors;
			case "ti": return title;
			case "ta": return ta + " " + journal;
			case "tw": return title + " " + abst;
			case "pt": return type;
			case "la": case "language": return language;
			default: return String.join(" ", authors, title, ta, journal, abst, type);
			}
		}

		/** The article page's path on the publisher's host, and the PDF's. */
		String page() {
			return publisher.contains("nature") ? "/" + ta.toLowerCase() + "/journal/v" + volume + "/n" + issue + "/abs/" + pmid + ".html"
					: "/cgi/content/abstract/" + volume + "/" + issue + "/" + pages.split("-")[0];
		}

		String pdf() {
			return publisher.contains("nature") ? "/" + ta.toLowerCase() + "/journal/v" + volume + "/n" + issue + "/pdf/" + pmid + ".pdf"
					: "/cgi/reprint/" + volume + "/" + issue + "/" + pages.split("-")[0] + ".pdf";
		}
	}

	private final List<Citation> citations = new ArrayList<>();
	private final List<String> journals = new ArrayList<>();
	private final Map<String, List<String>> history = new ConcurrentHashMap<>();

	public NcbiSite() throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				NcbiSite.class.getResourceAsStream("citations.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.isBlank()) continue;
				String[] f = line.split("\t", -1);
				Citation c = new Citation();
				c.pmid = f[0]; c.authors = f[1]; c.title = f[2]; c.ta = f[3]; c.journal = f[4]; c.volume = f[5]; c.issue = f[6];
				c.pages = f[7]; c.year = f[8]; c.published = f[9]; c.entered = f[10]; c.language = f[11]; c.type = f[12];
				c.doi = f[13]; c.publisher = f[14]; c.abst = f[15];
				citations.add(c);
				if (!journals.contains(c.ta)) journals.add(c.ta);
			}
		}
	}

	public boolean serves(String host) {
		return host.endsWith("ncbi.nlm.nih.gov") || citations.stream().anyMatch(c -> !c.publisher.isEmpty() && c.publisher.equals(host));
	}

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		Map<String, String> q = StandInServer.query(uri.getRawQuery());
		if (path.contains("soap")) {
			soap(ex);
		} else if (path.endsWith("esearch.fcgi")) {
			xml(ex, esearch(q));
		} else if (path.endsWith("efetch.fcgi")) {
			// This stub ignores db, rettype, retmode, retstart and retmax here and always returns
			// the full PubMed XML for every id, while the real efetch shapes its output by db and
			// rettype and pages through history results.
			List<String> ids = q.containsKey("WebEnv") ? history.getOrDefault(q.get("WebEnv") + "#" + q.get("query_key"), List.of())
					: List.of(q.getOrDefault("id", "").split(","));
			xml(ex, efetch(ids));
		} else if (path.endsWith("esummary.fcgi")) {
			xml(ex, esummary(q.getOrDefault("id", "")));
		} else if (path.endsWith("elink.fcgi")) {
			Citation c = byId(q.get("id"));
			if (c == null || c.publisher.isEmpty()) {
				StandInServer.reply(ex, 404, "text/plain", "no full text link for " + q.get("id"));
			} else {
				ex.getResponseHeaders().set("Location", "http://" + c.publisher + c.page());
				ex.sendResponseHeaders(302, -1);
			}
		} else {
			publisher(ex, uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host"), path);
		}
	}

	private void publisher(HttpExchange ex, String host, String path) throws IOException {
		for (Citation c : citations) {
			if (!host.startsWith(c.publisher) || c.publisher.isEmpty()) continue;
			if (path.equals(c.page())) {
				StandInServer.reply(ex, 200, "text/html", "<html><head><title>" + esc(c.title) + "</title></head><body>\n<h1>" + esc(c.title)
						+ "</h1>\n<p>" + esc(c.authors) + "</p>\n<p>" + esc(c.abst) + "</p>\n<a href=\"" + c.pdf() + "\">Download PDF</a>\n</body></html>\n");
				return;
			}
			if (path.equals(c.pdf())) {
				StandInServer.reply(ex, 200, "application/pdf", pdf(c.title + " / " + c.authors + " / " + c.ta + " " + c.year));
				return;
			}
		}
		StandInServer.reply(ex, 404, "text/html", "<html><body>Not found</body></html>");
	}

	private void soap(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		String request;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(ex).getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagNameNS("*", "Body").item(0);
			Element req = firstElement(body);
			request = req.getLocalName();
			for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) q.put(n.getLocalName().toLowerCase(), n.getTextContent());
		} catch (Exception e) {
			StandInServer.reply(ex, 500, "text/plain", "bad SOAP request: " + e);
			return;
		}
		String answer;
		if (request.equals("eSearchRequest")) {
			q.put("term", URLDecoder.decode(q.getOrDefault("term", ""), StandardCharsets.UTF_8));
			answer = esearch(q);
		} else if (request.equals("eFetchRequest")) {
			answer = efetch(List.of(q.getOrDefault("id", "").split(",")));
		} else if (request.equals("eSummaryRequest")) {
			answer = esummary(q.getOrDefault("id", ""));
		} else {
			StandInServer.reply(ex, 500, "text/plain", "unknown request " + request);
			return;
		}
		StandInServer.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>");
	}

	private String esearch(Map<String, String> q) {
		String term = q.getOrDefault("term", "");
		List<String> ids = new ArrayList<>();
		if ("journals".equalsIgnoreCase(q.getOrDefault("db", "pubmed"))) {
			String ta = term.replaceAll("(?i)\\[ta\\]", "").trim();
			for (int i = 0; i < journals.size(); i++)
				if (journals.get(i).equalsIgnoreCase(ta)) ids.add(String.valueOf(1000 + i));
		} else {
			Predicate<Citation> p = new Query(term).parse();
			for (Citation c : citations)
				if (p.test(c)) ids.add(c.pmid);
		}
		int max = Integer.parseInt(q.getOrDefault("retmax", "20").isEmpty() ? "20" : q.getOrDefault("retmax", "20"));
		List<String> shown = ids.subList(0, Math.min(max, ids.size()));
		// RetStart is always 0 and any retstart parameter is ignored, unlike the real esearch,
		// which starts the IdList at the requested offset.
		StringBuilder s = new StringBuilder("<eSearchResult><Count>" + ids.size() + "</Count><RetMax>" + shown.size() + "</RetMax><RetStart>0</RetStart>");
		if ("y".equals(q.get("usehistory"))) {
			// Each search makes a new WebEnv and uses query key 1, ignoring any WebEnv parameter,
			// whereas the real service can add the search to a given WebEnv under the next query
			// key.
			String webenv = "NCID_" + Long.toHexString(System.nanoTime());
			history.put(webenv + "#1", ids);
			s.append("<QueryKey>1</QueryKey><WebEnv>").append(webenv).append("</WebEnv>");
		}
		s.append("<IdList>");
		for (String id : shown) s.append("<Id>").append(id).append("</Id>");
		// This echoes the term as it was given, where the real service reports PubMed's own
		// translation with expanded terms.
		return s.append("</IdList><QueryTranslation>").append(esc(term)).append("</QueryTranslation></eSearchResult>").toString();
	}

	private String efetch(List<String> ids) {
		StringBuilder s = new StringBuilder("<PubmedArticleSet>");
		for (String id : ids) {
			Citation c = byId(id.trim());
			if (c == null) continue;
			s.append("<PubmedArticle><MedlineCitation><PMID>").append(c.pmid).append("</PMID><Article><Journal><JournalIssue><Volume>")
					.append(c.volume).append("</Volume><Issue>").append(c.issue).append("</Issue><PubDate><Year>").append(c.year)
					.append("</Year></PubDate></JournalIssue><Title>").append(esc(c.journal)).append("</Title></Journal><ArticleTitle>")
					.append(esc(c.title)).append("</ArticleTitle><Pagination><MedlinePgn>").append(c.pages)
					.append("</MedlinePgn></Pagination><Abstract><AbstractText>").append(esc(c.abst)).append("</AbstractText></Abstract><AuthorList>");
			for (String a : c.authors.split(";\\s*")) {
				int sp = a.lastIndexOf(' ');
				s.append("<Author><LastName>").append(esc(a.substring(0, sp))).append("</LastName><Initials>").append(a.substring(sp + 1))
						.append("</Initials></Author>");
			}
			s.append("</AuthorList><Language>").append(c.language).append("</Language><PublicationTypeList><PublicationType>").append(c.type)
					.append("</PublicationType></PublicationTypeList></Article><MedlineJournalInfo><MedlineTA>").append(esc(c.ta))
					.append("</MedlineTA></MedlineJournalInfo></MedlineCitation><PubmedData><ArticleIdList><ArticleId IdType=\"pubmed\">")
					.append(c.pmid).append("</ArticleId><ArticleId IdType=\"doi\">").append(c.doi).append("</ArticleId></ArticleIdList></PubmedData></PubmedArticle>");
		}
		return s.append("</PubmedArticleSet>").toString();
	}

	private String esummary(String id) {
		StringBuilder s = new StringBuilder("<eSummaryResult>");
		try {
			String ta = journals.get(Integer.parseInt(id.trim()) - 1000);
			Citation c = citations.stream().filter(x -> x.ta.equals(ta)).findFirst().get();
			s.append("<DocSum><Id>").append(id.trim()).append("</Id><Item Name=\"Title\" Type=\"String\">").append(esc(c.journal))
					.append(".</Item><Item Name=\"MedAbbr\" Type=\"String\">").append(esc(ta)).append("</Item></DocSum>");
		} catch (RuntimeException e) {
			// an unknown id gives an empty summary
		}
		return s.append("</eSummaryResult>").toString();
	}

	private Citation byId(String id) {
		return citations.stream().filter(c -> c.pmid.equals(id)).findFirst().orElse(null);
	}

	/** The query language, read left to right as PubMed does; words side by side are ANDed. */
	static class Query {
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Query(String term) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(|\\)|[^\\s()]+").matcher(term);
			while (m.find()) tokens.add(m.group());
		}

		Predicate<Citation> parse() {
			return expr();
		}

		private Predicate<Citation> expr() {
			Predicate<Citation> p = null;
			String op = "AND";
			while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
				String t = tokens.get(pos);
				if (t.equals("AND") || t.equals("OR") || t.equals("NOT")) {
					op = t;
					pos++;
					continue;
				}
				Predicate<Citation> next = term();
				if (p == null) p = op.equals("NOT") ? next.negate() : next;
				else if (op.equals("OR")) p = p.or(next);
				else if (op.equals("NOT")) p = p.and(next.negate());
				else p = p.and(next);
				op = "AND";
			}
			return p == null ? c -> true : p;
		}

		private Predicate<Citation> term() {
			String t = tokens.get(pos++);
			if (t.equals("(")) {
				Predicate<Citation> p = expr();
				pos++; // ")"
				return p;
			}
			String tag = "";
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*)\\[([^\\]]+)\\]$").matcher(t);
			if (m.matches()) {
				t = m.group(1);
				tag = m.group(2).toLowerCase();
			}
			String word = t.toLowerCase();
			switch (tag) {
			case "dp": case "pdat": return c -> inRange(c.published, word);
			case "edat": return c -> inRange(c.entered, word);
			case "vi": return c -> c.volume.equalsIgnoreCase(word);
			case "pg": return c -> c.pages.split("-")[0].equalsIgnoreCase(word);
			case "uid": case "pmid": return c -> c.pmid.equals(word);
			case "ta": return c -> c.ta.equalsIgnoreCase(word) || c.ta.toLowerCase().startsWith(word) || c.journal.toLowerCase().contains(word);
			default:
				final String f = tag;
				return c -> c.field(f).toLowerCase().contains(word);
			}
		}

		/** date like 2020/04/02, range like 2019/11/7:2020/1/1 or 2019:2020 or 1700:2019. */
		private static boolean inRange(String date, String range) {
			String[] r = range.split(":");
			String d = key(date, "00");
			return d.compareTo(key(r[0], "00")) >= 0 && d.compareTo(key(r.length > 1 ? r[1] : r[0], "99")) <= 0;
		}

		private static String key(String date, String fill) {
			String[] p = date.split("/");
			StringBuilder s = new StringBuilder(String.format("%4s", p[0]).replace(' ', '0'));
			for (int i = 1; i < 3; i++) s.append(i < p.length ? String.format("%2s", p[i]).replace(' ', '0') : fill);
			return s.toString();
		}
	}

	private static Element firstElement(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return (Element) c;
		return null;
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		StandInServer.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A one-page PDF showing text. */
	static byte[] pdf(String text) {
		String stream = "BT /F1 12 Tf 50 750 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder s = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.length; i++) {
			offsets.add(s.length());
			s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = s.length();
		s.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) s.append(String.format("%010d 00000 n \n", o));
		s.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return s.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
