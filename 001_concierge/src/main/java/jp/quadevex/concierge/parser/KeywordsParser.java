/*
 * Stores a list of keywords as one text element per word under a DOM element and reads them back.
 * putToElement splits a string on ASCII or full-width commas and semicolons. The list and array
 * overloads then clear the element and add each trimmed, non-empty word through
 * addKeywordToElement. The getters read the words back, either joined with ", ", as a list,
 * filtered by a starting prefix, or as uppercase initials.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Element;

public class KeywordsParser implements ITypeParser {
	private static String NAMESPACE		= "http://concierge.quadevex.jp/ns/keywords";
	private static String PREFIX		= "kwd";
	private static String TAGNAME		= "word";
	/**
	 * The first entry is also the separator used by getSingleText.
	 */
	private static String[] DELIMITERS	= new String[]{",", ";", "\uff0c", "\uff1b"};

	private static String MESSAGE		=
        "Each word must be separate by a COMMA, e.g. \"word1, word2\".";

	public String getParserNS() {
		return NAMESPACE;
	}

	public String getParserNSPrefix() {
		return PREFIX;
	}

	/**
	 * Unlike getMultiText, this does not skip blank word elements.
	 */
	public String getSingleText(final Element data) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String out = "";
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			if (i == 0) {
				out = DataDomImpl.getElementText(e);
			}
			else {
				out += DELIMITERS[0] + " " + DataDomImpl.getElementText(e);
			}
		}
		return out;
	}

	public ArrayList<String> getMultiText(final Element data) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		final ArrayList<String> out = new ArrayList<String>();
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			final String text = DataDomImpl.getElementText(e);
			if (text.trim().length() > 0) {
				out.add(text);
			}
		}
		return out;
	}

	/**
	 * Keeps non-blank words that begin with index regardless of case, e.g. index "ja" matches
	 * "Java" but not "aja". The length check keeps substring in range, and a null index returns
	 * all non-blank words.
	 */
	public ArrayList<String> getIndexValues(final Element data, final String index) {
		final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		final ArrayList<String> out = new ArrayList<String>();
		for (int i=0; i<in.size(); i++) {
			final Element e = in.get(i);
			final String text = DataDomImpl.getElementText(e);
			if (text.trim().length() > 0) {
				if (index != null) {
					if (text.length() >= index.length()
						&& text.substring(0, index.length()).compareToIgnoreCase(index) == 0)
						out.add(text);
				}
                else {
					out.add(text);
				}
			}
		}
		return out;
	}

    public ArrayList<String> getIndexABC(Element data) {
        final ArrayList<Element> in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
        final ArrayList<String> out = new ArrayList<String>();
        for (int i=0; i<in.size(); i++) {
            final Element e = in.get(i);
            final String text = DataDomImpl.getElementText(e);

            if (text.trim().length() > 0) {
                // The initial is the first character of the stored text uppercased, one entry per
                // word with duplicates kept.
                final String initial = text.substring(0, 1).toUpperCase();
                out.add(initial);
            }
        }
        return out;
    }

	public void putToElement(final Element data, final String text) {
		if (text == null)
			return;

		// split the text by each delimiter in turn
		ArrayList<String> wordList = new ArrayList<String>();
		// Each pass splits every piece from the previous pass on one delimiter. For "a, b;c" the
		// comma pass gives "a" and " b;c", and the semicolon pass gives "a", " b" and "c".
		wordList.add(text);
		for (int i=0; i<DELIMITERS.length; i++) {
			// The iterator is taken before wordList is replaced, so it walks the previous pass's
			// pieces while the new list collects their splits.
			Iterator<String> iter = wordList.iterator();
			wordList = new ArrayList<String>();
			while (iter.hasNext()) {
				String[] tmp = iter.next().split(DELIMITERS[i]);
				wordList.addAll(Arrays.asList(tmp));
			}
		}

		// Empty pieces left by adjacent delimiters are dropped later by the length check in
		// addKeywordToElement.
		putToElement(data, wordList);
	}

	public void putToElement(final Element data, final ArrayList<String> wordList) {
		if (wordList == null)
			return;

		// Clearing happens only for a non-null list, so a null argument keeps the existing words.
		DataDomImpl.removeAllChildren(data);
		for (int i=0; i<wordList.size(); i++) {
			final String word = wordList.get(i).trim();
			addKeywordToElement(data, word);
		}
	}

	public void putToElement(final Element data, final String[] strList) {
		if (strList == null)
			return;

		DataDomImpl.removeAllChildren(data);
		for (int i=0; i<strList.length; i++) {
			final String word = strList[i].trim();
			addKeywordToElement(data, word);
		}
	}

	public void addKeywordToElement(final Element data, final String word) {
		if (   word != null && word.length() > 0) {
			final Element e = DataDomImpl.appendElement(data, TAGNAME, PREFIX);
			DataDomImpl.setElementText(e, word);
		}
	}

	public String getMessage() {
		return MESSAGE;
	}

}
