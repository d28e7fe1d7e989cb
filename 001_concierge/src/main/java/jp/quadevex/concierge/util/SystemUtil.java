/*
 * Classifies the running operating system from the "os.name" property into one of four int
 * constants used across the utilities.
 */
package jp.quadevex.concierge.util;

public class SystemUtil {
	static public final int WINDOWS = 0;
	static public final int MACOSX = 1;
	static public final int LINUX = 2;
	static public final int OTHERS = 3;
	public SystemUtil() {
	}
	
	static public int GetOSType(){
		String osname = System.getProperty("os.name");
		// The checks run in order and are case-sensitive substring matches. Any name containing
		// none of "Win", "Mac" or "Linux" falls to OTHERS.
		if(osname.indexOf("Win") >= 0) return SystemUtil.WINDOWS;
		else if(osname.indexOf("Mac") >= 0) return SystemUtil.MACOSX;
		else if(osname.indexOf("Linux") >= 0) return SystemUtil.LINUX;
		else return SystemUtil.OTHERS;
	}
	/**
	 * Returns the string unchanged.
	 */
	static public String convert(String str){
		return str;
	}
}
