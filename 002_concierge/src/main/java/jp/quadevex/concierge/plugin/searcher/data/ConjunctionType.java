/*
 * AND or OR, stored by constant name in the conjunction attribute of Search.
 */
package jp.quadevex.concierge.plugin.searcher.data;

public enum ConjunctionType {
	AND, OR
}
