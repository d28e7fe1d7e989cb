/*
 * Declares a single public string constant named collection.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

public class MappingDataDomImpl {
	public static final String collection = "xoonipslink";
}
