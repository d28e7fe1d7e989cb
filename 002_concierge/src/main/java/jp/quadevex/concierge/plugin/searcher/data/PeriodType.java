/*
 * Date-range kinds, stored by constant name in the ModRange pattern and OneDate unit attributes.
 */
package jp.quadevex.concierge.plugin.searcher.data;

public enum PeriodType {
	NONE, THIS_DAY, THIS_WEEK, THIS_MONTH, EXACT_YEAR, 
	
	DAYS_AFTER, DAYS_BEFORE,
	WEEKS_AFTER, WEEKS_BEFORE,
	MONTHS_AFTER, MONTHS_BEFORE,
	YEARS_AFTER, YEARS_BEFORE, 
	
	EXACT_A_DAY, BEFORE_A_DAY, AFTER_A_DAY,
	
	INTERVAL
}
