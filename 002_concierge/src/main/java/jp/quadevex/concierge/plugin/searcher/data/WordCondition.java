/*
 * One keyword entry, copied to and from a Keyword element by Configure's getKeywords and
 * setKeywords.
 */
package jp.quadevex.concierge.plugin.searcher.data;

/**
 * 検索条件
 *
 */
public class WordCondition {
	public String text;
	public String type;
	public ConditionType condition;
	public String item;
	
	public enum ConditionType {
		ALLWORDS, PHRASE, ATLEAST, NONE
	}
}
