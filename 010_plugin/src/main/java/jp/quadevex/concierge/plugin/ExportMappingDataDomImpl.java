/*
 * Exposes the collection name string for export mapping data.
 */
package jp.quadevex.concierge.plugin;

public class ExportMappingDataDomImpl {
	public static final String collection = "exportmappingdata";
}
