package jp.quadevex.concierge.parser;

/**
 * Gives the type parsers built into the framework by name. A parser's name is the last segment of
 * its namespace, e.g. "text" for http://concierge.quadevex.jp/ns/text. Names match ignoring case.
 */
public class ParserManager {
	private static final String[] TYPES = {
		"text", "keywords", "authors", "date", "identifiers", "url", "log", "range", "htmldocument"
	};

	public static String[] getAllParserTypes() {
		return TYPES.clone();
	}

	public static boolean contains(String name) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/**
	 * Returns a new parser for the name, or null when no parser has that name.
	 */
	public static ITypeParser getInstance(String name) {
		if ("text".equalsIgnoreCase(name)) return new TextParser();
		if ("keywords".equalsIgnoreCase(name)) return new KeywordsParser();
		if ("authors".equalsIgnoreCase(name)) return new AuthorsParser();
		if ("date".equalsIgnoreCase(name)) return new DateParser();
		if ("identifiers".equalsIgnoreCase(name)) return new IdentifiersParser();
		if ("url".equalsIgnoreCase(name)) return new UrlParser();
		if ("log".equalsIgnoreCase(name)) return new LogParser();
		if ("range".equalsIgnoreCase(name)) return new RangeParser();
		if ("htmldocument".equalsIgnoreCase(name)) return new HTMLDocumentParser();
		return null;
	}
}
