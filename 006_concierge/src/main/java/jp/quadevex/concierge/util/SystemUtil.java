/*
 * Classifies the running OS by searching the os.name system property for a substring, testing in
 * order for Windows, Mac and Linux, and returning OTHERS when none of them matches.
 */
package jp.quadevex.concierge.util;

public class SystemUtil {
	
	// 各種OSの種類
	public final static int WINDOWS = 0;
	public final static int MACOSX = 1;
	public final static int LINUX = 2;
	public final static int OTHERS = 3;
	
	public static int GetOSType() {
		// OSの種類を取得
		String osname = System.getProperty("os.name");
		// OSの種類を返す
		if (osname.indexOf("Win") >= 0) {
			return WINDOWS;
		}else if(osname.indexOf("Mac") >= 0) {
			return MACOSX;
		}else if(osname.indexOf("Linux")>= 0){
			return LINUX;
		}else{
			return OTHERS;
		}
	}
}
