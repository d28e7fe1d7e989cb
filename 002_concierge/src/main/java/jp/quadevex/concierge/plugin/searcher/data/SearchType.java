/*
 * Stored by constant name in the stamp attribute of ModRange; CREATEDATE by default.
 */
package jp.quadevex.concierge.plugin.searcher.data;

public enum SearchType {
	CREATEDATE, MODIFIEDDATE
}
