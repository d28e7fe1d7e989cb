package jp.quadevex.concierge.plugin.ipapers;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedCore;

/**
 * Makes a Paper for a file by guessing its id from the file name: the first run of digits in the
 * base name is taken as a PubMed ID (e.g. "pmid12345.pdf").
 */
public class PaperFactory {
	private static final PaperFactory singleton = new PaperFactory();

	public static PaperFactory getInstance() {
		return singleton;
	}

	public Paper create(String filepath) throws CannotGuessIdtypeException {
		String name = new File(filepath).getName().replaceFirst("\\.[^.]*$", "");
		Matcher m = Pattern.compile("\\d+").matcher(name);
		if (!m.find()) throw new CannotGuessIdtypeException(filepath);
		return new Paper(m.group(), PubMedCore.IDTYPE);
	}
}
