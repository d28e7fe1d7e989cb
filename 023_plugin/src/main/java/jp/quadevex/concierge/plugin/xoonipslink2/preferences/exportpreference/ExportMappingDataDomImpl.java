/*
 * Export variant of the mapping-data DOM helper, adding only the top tag name "exportmappingdata".
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingDataDomImpl;

public class ExportMappingDataDomImpl extends MappingDataDomImpl {

	public final static String toptagname = "exportmappingdata";

}
