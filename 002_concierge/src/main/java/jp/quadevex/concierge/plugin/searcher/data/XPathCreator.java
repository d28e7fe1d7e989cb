/*
 * Turns search settings read from a DOM Element into an XPath string that selects /mdata records.
 * getXPath joins a keyword predicate and a date-range predicate. The keyword predicate comes from
 * getWordXPath(Element), which builds one fragment per keyword condition and joins them with the
 * configured conjunction. Each fragment is routed by its condition name to one of four builders
 * that share one shape: an optional type filter, then a test on the filename attribute, on
 * fileinfo, on data, or on a named child of data. The class keeps no mutable state.
 */
package jp.quadevex.concierge.plugin.searcher.data;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.searcher.SearchCalendar;
import jp.quadevex.concierge.util.XPathString;

import org.w3c.dom.Element;

public class XPathCreator
{
	/**
	 * These labels are compared with equals against the type and element arguments. ALL_TYPES
	 * drops the type filter; any element value other than the three item labels is used as a child
	 * element name under data.
	 */
	private static final String ALL_TYPES = "All type";
	private static final String ALL_ITEMS = "All item";
	private static final String ONLY_FILE = "File name";
	private static final String ONLY_FILEINFO = "File information";
	
	private String getTypePredicate(String type)
	{
		return "data[" + XPathString.getAttributeEqualsPredicate("name", type) + "]";
	}
		
	private String getAllWordsXPath(String str, String type, String element)
	{
		// A blank string returns "", which getWordXPath(Element) treats as no condition and skips.
		str = str.trim();
		if(str.length() == 0) return "";
		
		String pred = "";
		
		if(type.equals(ALL_TYPES)) pred = "";
		else pred = getTypePredicate(type) + " and ";
		
		// Splitting on a single space means repeated spaces produce empty words, for example "a
		// b" gives "a", "", "b", and all of them are passed to the helpers.
		String[] words = str.split(" ");
		ArrayList<String> ws = new ArrayList<String>();
		for(int i=0; i<words.length; i++)
		{
			ws.add(words[i]);
		}
		// Joining with " and " requires every word to match.
		String predstr = "[" + XPathString.getElementContainsPredicate(ws, " and ", true, false) + "]";
		
		if(element.equals(ONLY_FILE))
		{
			pred += XPathString.getAttributeContainsPredicate("filename", ws, " and ", false);
		}
		else if(element.equals(ONLY_FILEINFO))
		{
			pred += "fileinfo" + predstr;
		}
		else if(element.equals(ALL_ITEMS))
		{
			// XPath's and binds tighter than or, so a type filter placed in front of this applies
			// to the data branch alone.
			pred += "data" + predstr + " or " + "fileinfo" + predstr;
		}
		else
		{
			// For example, element "title" becomes data/title[...].
			pred += "data" + "/" + element + predstr;
		}
		
		return pred;
	}
	
	private String getPhraseXPath(String str, String type, String element)
	{
		str = str.trim();
		if(str.length() == 0) return "";
		
		String pred = "";
		
		if(type.equals(ALL_TYPES)) pred = "";
		else pred = getTypePredicate(type) + " and ";
		
		// A phrase is passed as one trimmed string and is not split into words.
		String predstr = "[" + XPathString.getElementContainsPredicate(str, true) + "]";
		
		if(element.equals(ONLY_FILE))
		{
			pred += XPathString.getAttributeContainsPredicate("filename", str);
		}
		else if(element.equals(ONLY_FILEINFO))
		{
			pred += "fileinfo" + predstr;
		}
		else if(element.equals(ALL_ITEMS))
		{
			pred += "data" + predstr + " or " + "fileinfo" + predstr;
		}
		else
		{
			pred += "data" + "/" + element + predstr;
		}
		
		return pred;
	}
	
	private String getAtLeastXPath(String str, String type, String element)
	{
		str = str.trim();
		if(str.length() == 0) return "";
		
		String pred = "";
		
		if(type.equals(ALL_TYPES)) pred = "";
		else pred = getTypePredicate(type) + " and ";
		
		String[] words = str.split(" ");
		ArrayList<String> ws = new ArrayList<String>();
		for(int i=0; i<words.length; i++)
		{
			ws.add(words[i]);
		}
		// Joining with " or " lets any single word satisfy the test.
		String predstr = "[" + XPathString.getElementContainsPredicate(ws, " or ", true, false) + "]";
				
		if(element.equals(ONLY_FILE))
		{
			pred += XPathString.getAttributeContainsPredicate("filename", ws, " or ", false);
		}
		else if(element.equals(ONLY_FILEINFO))
		{
			pred += "fileinfo" + predstr;
		}
		else if(element.equals(ALL_ITEMS))
		{
			pred += "data" + predstr + " or " + "fileinfo" + predstr;
		}
		else
		{
			pred += "data" + "/" + element + predstr;
		}
		
		return pred;
	}
	
	private String getNoneXPath(String str, String type, String element)
	{
		str = str.trim();
		if(str.length() == 0) return "";
		
		String pred = "";
		
		if(type.equals(ALL_TYPES)) pred = "";
		else pred = getTypePredicate(type) + " and ";
		
		String[] words = str.split(" ");
		ArrayList<String> ws = new ArrayList<String>();
		for(int i=0; i<words.length; i++)
		{
			ws.add(words[i]);
		}
		// This call differs from getAtLeastXPath only in its final flag, which is true here and in
		// the filename call below.
		String predstr = "[" + XPathString.getElementContainsPredicate(ws, " or ", true, true) + "]";
		
		if(element.equals(ONLY_FILE))
		{
			pred += XPathString.getAttributeContainsPredicate("filename", ws, " or ", true);
		}
		else if(element.equals(ONLY_FILEINFO))
		{
			pred += "fileinfo" + predstr;
		}
		else if(element.equals(ALL_ITEMS))
		{
			// Here the data and fileinfo tests are joined with " and ", so both must hold.
			pred += "data" + predstr + " and " + "fileinfo" + predstr;
		}
		else
		{
			pred += "data" + "/" + element + predstr;
		}
		
		return pred;
	}
		
	/**
	 * cond is matched against the enum constants' toString values; an unknown value yields "".
	 */
	private String getWordXPath(String str, String type, String element, String cond)
	{
		if(str.trim().length() == 0) return "";
		
		if(cond.equals(WordCondition.ConditionType.ALLWORDS.toString()))
		{
			return getAllWordsXPath(str, type, element);
		}
		else if(cond.equals(WordCondition.ConditionType.PHRASE.toString()))
		{
			return getPhraseXPath(str, type, element);
		}
		else if(cond.equals(WordCondition.ConditionType.ATLEAST.toString()))
		{
			return getAtLeastXPath(str, type, element);
		}
		else if(cond.equals(WordCondition.ConditionType.NONE.toString()))
		{
			return getNoneXPath(str, type, element);
		}
		
		return "";
	}
	
	private String getDateXPath(Element info)
	{
		PeriodType ptype = Configure.getModRangePattern(info);
		
		// PeriodType.NONE means no date filter, so getXPath uses the keyword part alone.
		if(ptype == PeriodType.NONE) return "";
		
        SearchType stype = Configure.getModRangeStamp(info);
        // CREATEDATE compares against the id attribute; every other stamp type uses lastmod.
        String stampName = (stype == SearchType.CREATEDATE) ? "id" : "lastmod";
        
		long st = 0;
		long et = 0;
		
		SearchCalendar cal = new SearchCalendar();
		
		// Each case places the calendar, reads st after setBeginTime and et after setEndTime.
		// THIS_WEEK and THIS_MONTH pass 0 to the same helpers that WEEKS_BEFORE and MONTHS_BEFORE
		// call with the configured count.
		switch(ptype)
		{
			case THIS_DAY:
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
			
			case THIS_WEEK:
				cal.setLastWeekStart(0);
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setLastWeekEnd(0);
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
				
			case THIS_MONTH:
				cal.setLastMonthStart(0);
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setLastMonthEnd(0);
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
			
			case DAYS_BEFORE:
				cal.setLastDay(Configure.getModRangeSinceDate(info));
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
				
			case WEEKS_BEFORE:
				cal.setLastWeekStart(Configure.getModRangeSinceWeek(info));
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setLastWeekEnd(Configure.getModRangeSinceWeek(info));
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
				
			case MONTHS_BEFORE:
				cal.setLastMonthStart(Configure.getModRangeSinceMonth(info));
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setLastMonthEnd(Configure.getModRangeSinceMonth(info));
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
						
			case EXACT_A_DAY:
				cal = Configure.getOneDateCalendar(info);
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
			
			case BEFORE_A_DAY:
				// A zero start leaves the range open before the chosen day.
				st = 0;
				cal = Configure.getOneDateCalendar(info);
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
				
			case AFTER_A_DAY:
				cal = Configure.getOneDateCalendar(info);
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				// Long.MAX_VALUE leaves the range open after the chosen day.
				et = Long.MAX_VALUE;
				break;
				
			case INTERVAL:
				cal = Configure.getModIntervalRangeStartDate(info);
				cal.setBeginTime();
				st = cal.getTimeInMillis();
				cal.setToday();
				cal = Configure.getModIntervalRangeEndDate(info);
				cal.setEndTime();
				et = cal.getTimeInMillis();
				break;
					
			default:
				// The assert fires only when assertions are enabled; otherwise st and et stay 0.
				assert false;
		}
		
		// Both bounds are sent as decimal epoch milliseconds, with the end value passed before the
		// start.
		return XPathString.getAttributeBetweenPredicate(stampName, String.valueOf(et), String.valueOf(st));
	}
	
	private String getWordXPath(Element info)
	{
		String xp = "";
		ConjunctionType conj = Configure.getConjunction(info);
		
		String jword = "";
		// Any conjunction other than AND is treated as " or ".
		if(conj == ConjunctionType.AND) jword = " and ";
		else jword = " or ";
		
		ArrayList<WordCondition> wcs = Configure.getKeywords(info);
		for(int i=0; i<wcs.size(); i++)
		{
			WordCondition wc = wcs.get(i);
			
			String pp = getWordXPath(wc.text, wc.type, wc.item, wc.condition.toString());
			if(pp.length() != 0)
			{
				// The joiner goes only between non-empty fragments, so with conditions p1 and p2
				// under OR the result is "(p1) or (p2)".
				if(xp.length() > 0)
				{
					xp += jword;
				}
				xp += "(" + pp + ")";
			}
		}
		return xp;
	}
	
	public String getXPath(Element info)
	{
		String kxp = getWordXPath(info);
		String dxp = getDateXPath(info);
		
		// When both parts are empty, the method returns "" and does not wrap it in /mdata[].
		if(kxp.length() == 0 && dxp.length() == 0)
		{
			return "";
		}
		
		String xpath = "";
		
		if(kxp.length() == 0) xpath = dxp;
		else if(dxp.length() == 0) xpath = kxp;
		else 
		{
			// With keywords K and a date range D, the result is "/mdata[(K) and (D)]".
			xpath = "(" + kxp + ")" + " and " + "(" + dxp + ")";
		}
		
		// The combined predicate is printed to standard error on every call.
		System.err.println(xpath);
		
		return "/mdata[" + xpath + "]";
	}	
}
