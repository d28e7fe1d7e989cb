/*
 * Detects the host OS from the os.name property and, on Mac OS X only, re-reads a string's
 * default-charset bytes as UTF-8.
 */
package jp.quadevex.concierge.util;

/**
 * システムに関するユーティリティクラス
 *
 */
public class SystemUtil {

	public static final int WINDOWS      = 0;
	public static final int MACOSX       = 1;
	public static final int LINUX        = 2;
	public static final int OTHERS       = 3;

	/**
	 * システムのＯＳタイプを取得する
	 * @return WINDOWS, MACOSX, LINUX, OTHERSのいずれか
	 */
	public static int GetOSType(){

		String osname = System.getProperty("os.name");
		// Case-sensitive substring tests in this order, so "Mac OS X" yields MACOSX.
		if (osname.indexOf("Win") >= 0){
			return WINDOWS;
		} else if (osname.indexOf("Mac") >= 0){
			return MACOSX;
		} else if (osname.indexOf("Linux") >= 0){
			return LINUX;
		} else {
			return OTHERS;
		}

	}

	/**
	 * Mac OS X の場合、デフォルトエンコーディングのバイト列を UTF-8 として読み直した文字列を返す。
	 * 変換に失敗した場合やその他のＯＳでは元の文字列を返す。
	 */
	public static String convert( String s ) {
		if ( GetOSType() == MACOSX ) {
			try {
				// s is reassigned only if decoding succeeds.
				s = new String( s.getBytes(), "UTF-8" );
			}
			catch ( Exception e ) {;}
		}

		return s;
	}

}
