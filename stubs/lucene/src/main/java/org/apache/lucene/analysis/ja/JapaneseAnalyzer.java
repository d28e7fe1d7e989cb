// Stand-in for the Japanese analyzer that sat beside lucene-core 2.4.1 and is not served.
// It needs no dictionary: runs of letters/digits become words, and Han, Hiragana, Katakana and
// Hangul text becomes overlapping two-character tokens (a lone character stays one token).
// Every token is lower-cased.
package org.apache.lucene.analysis.ja;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

public class JapaneseAnalyzer extends Analyzer {

	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new LowerCaseFilter(new BigramTokenizer(reader));
	}

	private static class BigramTokenizer extends Tokenizer {
		private String text;
		private int pos;

		BigramTokenizer(Reader in) {
			super(in);
		}

		private static boolean isCjk(char c) {
			if (c == '\u30FC') // prolonged sound mark inside Katakana words
				return true;
			Character.UnicodeScript s = Character.UnicodeScript.of(c);
			return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
					|| s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
		}

		public Token next(Token reusableToken) throws IOException {
			if (text == null) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				for (int n; (n = input.read(buf)) > 0;)
					sb.append(buf, 0, n);
				text = sb.toString();
			}
			int len = text.length();
			while (pos < len) {
				char c = text.charAt(pos);
				if (isCjk(c)) {
					boolean nextCjk = pos + 1 < len && isCjk(text.charAt(pos + 1));
					boolean prevCjk = pos > 0 && isCjk(text.charAt(pos - 1));
					int start = pos++;
					if (nextCjk)
						return reusableToken.reinit(text.substring(start, start + 2), start, start + 2);
					if (!prevCjk)
						return reusableToken.reinit(text.substring(start, start + 1), start, start + 1);
					// last character of a run: already covered by the previous bigram
				} else if (Character.isLetterOrDigit(c)) {
					int start = pos;
					while (pos < len && Character.isLetterOrDigit(text.charAt(pos)) && !isCjk(text.charAt(pos)))
						pos++;
					return reusableToken.reinit(text.substring(start, pos), start, pos);
				} else {
					pos++;
				}
			}
			return null;
		}

		public void reset(Reader in) throws IOException {
			super.reset(in);
			text = null;
			pos = 0;
		}
	}
}
