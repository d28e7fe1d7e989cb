package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingDataDomImpl;

/**
 * <importmappingdata typename="..." dataname="...">のDOM操作クラス
 * 
 */
public class ImportMappingDataDomImpl extends MappingDataDomImpl {
	/**
	 * <importmappingdata>のタグ名
	 */
	public static final String toptagname = "importmappingdata";
}
