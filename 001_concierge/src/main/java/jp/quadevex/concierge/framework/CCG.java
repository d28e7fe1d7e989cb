package jp.quadevex.concierge.framework;

public class CCG{
	public static final String VERSION="2.0";
	public static final String UserFileDirectory=".concierge";
	public static final String SystemFileDirectory=".import";
	public static final String ThumbnailFileDirectory=".thumbnail";
	/**
	 * Evaluates to ".db.v2.0".
	 */
	public static final String DBLABEL=".db."+"v"+VERSION;
	/**
	 * True only when the eclipse.product system property is set and starts with
	 * jp.quadevex.concierge.
	 */
	public static boolean isConciergeRCP(){

		String product=System.getProperty("eclipse.product");
		if(product==null)return false;
		return System.getProperty("eclipse.product").startsWith("jp.quadevex.concierge");
	}
}
