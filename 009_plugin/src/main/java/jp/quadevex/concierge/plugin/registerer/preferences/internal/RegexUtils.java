package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class RegexUtils {

	/**
	 * Round-trips the string through Shift_JIS, replacing characters that
	 * the charset cannot represent.
	 */
	public static String convert(String regex) {
		// Shift_JIS is not a charset every Java runtime must support, so forName can throw
		// UnsupportedCharsetException.
		Charset charset = Charset.forName("Shift_JIS");
		ByteBuffer byteBuffer = charset.encode(regex);
		CharBuffer charBuffer = charset.decode(byteBuffer);
		return charBuffer.toString();
	}
}
