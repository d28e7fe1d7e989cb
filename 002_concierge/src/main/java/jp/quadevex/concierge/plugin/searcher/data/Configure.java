/*
 * Reads and writes the settings of a searcher configuration held in an XML Info element, and
 * builds a default one. Each accessor walks a fixed path from Info, for example Info → Search →
 * ModRange → OneDate → Calendar, and uses the first matching element wherever one is expected. It
 * turns attribute text into an enum, an int or a SearchCalendar, and each setter writes back the
 * same text form. The paths are only known to exist because setDefaultElement creates all of them,
 * so the asserts below hold for documents built by createConfigDocument or setDefaultElement.
 */
package jp.quadevex.concierge.plugin.searcher.data;

import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.searcher.SearchCalendar;
import jp.quadevex.concierge.plugin.searcher.SearcherConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Configure {
	/**
	 * Stored in the kind attribute of Info by constant name and parsed back with valueOf.
	 */
	public enum InfoType {
		BINDER, SEARCH
	};

	/**
	 * 設定ドキュメントから、その設定がBinderフォルダかSearcherかを抽出する
	 * @param info Element
	 * @return Binderフォルダ：BINDERフォルダ／それ以外：SEARCH
	 */
	public static InfoType getInfoType(Element info) {
		// valueOf throws IllegalArgumentException unless the attribute text is exactly BINDER or
		// SEARCH.
		return InfoType.valueOf(DomImpl.getAttribute(info, SearcherConstant.ATRB_KIND));
	}
	
	/**
	 * 設定ドキュメントのInfoノードに種類を埋め込む
	 * @param info Infoノード
	 * @param type 種類
	 */
	public static void setInfoType(Element info, InfoType type) {
		DomImpl.setAttribute(info, SearcherConstant.ATRB_KIND, type.toString());
	}
	
	/**
	 * Returns the first Name element under Info. The assert only runs with -ea; with assertions
	 * off, an Info without Name fails at get(0) with IndexOutOfBoundsException.
	 */
	private static Element getNameElement(Element info) {
		ArrayList<Element> elems = DomImpl.getElements(info, SearcherConstant.ITEM_NAME);
		assert (elems.size() > 0);
		
		return elems.get(0);
	}
	
	/**
	 * 設定ドキュメントのInfoノードから、名前を抽出する
	 * @param info
	 * @return 名前
	 */
	public static String getName(Element info) {
		Element ne = getNameElement(info);
		return DomImpl.getElementText(ne);
	}
	
	/**
	 * 設定ドキュメントのInfoノードに名前を埋め込む
	 * @param info Infoノード
	 * @param name 名前
	 */
	public static void setName(Element info, String name) {
		// Overwrites the text of the existing Name element instead of appending one, so the
		// document keeps a single name.
		Element ne = getNameElement(info); 
		DomImpl.setElementText(ne, name);
	}
	
	/**
	 * 設定ドキュメントのInfoノードから、DataInfo→Data要素をもとに対応するドキュメントを抽出する.
	 * Data要素のIDからXPathクエリを作り、該当するドキュメントがあれば返却する。
	 * @param info 設定ドキュメントのInfo
	 * @return ドキュメント
	 */
	public static ArrayList<Document> getBindedDocuments(Element info) {
		// Returned only when DataInfo has no Data children; otherwise the loop fills docs.
		ArrayList<Document> list = new ArrayList<Document>();
		
		ArrayList<Element> dinfos = DomImpl.getElements(info, SearcherConstant.ITEM_DATA_INFO);
		assert (dinfos != null);
		assert (dinfos.size() > 0);
		
		// Only the first DataInfo is read, the same one setBindedDocuments writes to.
		ArrayList<Element> idelems = DomImpl.getElements(dinfos.get(0), SearcherConstant.ITEM_DATA);
		if (idelems.size() == 0) {
			return list;
		}
		
		ArrayList<Document> docs = new ArrayList<Document>();
		for (int i = 0; i < idelems.size(); i++) {
			// For a Data element whose id is 42, this builds the query /mdata[@id='42'].
			String xpath = new StringBuilder("/mdata[@id='")
				.append(DomImpl.getAttribute(idelems.get(i), SearcherConstant.ATRB_DATA_ID))
				.append("']")
				.toString();
			Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
			ArrayList<Document> rdocs = FrameworkPlugin.getDocumentsOfQuery(req);
			// Keeps only the first hit for each id and skips ids with no hit. The result can
			// therefore be shorter than the list of Data elements, but it keeps their order.
			if (rdocs != null && rdocs.size() > 0) {
				docs.add(rdocs.get(0));
			}
		}
		return docs;
	}

	/**
	 * 設定ドキュメントのInfoノードにDataInfo→Dataをもとに対応するIDを埋め込む
	 * @param info 設定ドキュメントのInfo
	 * @param list ドキュメント
	 */
	public static void setBindedDocuments(Element info, ArrayList<Document> list) {
		ArrayList<Element> idelems = DomImpl.getElements(info, SearcherConstant.ITEM_DATA_INFO);
		assert (idelems != null);
		assert (idelems.size() > 0);
		
		Element ids = idelems.get(0);
		
		// Clearing DataInfo first makes this a full replacement: afterwards it holds exactly one
		// Data element per document in list, in list order, and an empty list leaves it empty.
		DomImpl.removeAllChildren(ids);
		for (int i = 0; i < list.size(); i++) {
			Document doc = list.get(i);
			// getBindedDocuments later puts this id into its XPath query, so the two methods
			// round-trip a list of bound documents.
			long id = DomImpl.getID(doc);
			
			Element data = DomImpl.appendElement(ids, SearcherConstant.ITEM_DATA);
			DomImpl.setAttribute(data, SearcherConstant.ATRB_DATA_ID, Long.toString(id));
		}
	}
	
	/**
	 * First Search element of Info. Every keyword, conjunction and date-range accessor starts from
	 * it.
	 */
	private static Element getSearchElement(Element info) {
		ArrayList<Element> list = 
			DomImpl.getElements(info, SearcherConstant.ITEM_SEARCH);
		assert (list.size() > 0);
		return list.get(0);
	}
	
	/**
	 * 設定ドキュメントのInfoノードから、キーワードのリストを抽出する
	 * @param info 設定ドキュメントのInfo
	 * @return キーワードのリスト（０件でも、nullはなし）
	 */
	public static ArrayList<WordCondition> getKeywords(Element info) {
		Element search = getSearchElement(info);
		// Created before any lookup so that an empty KeywordInfo gives an empty list, never null.
		ArrayList<WordCondition> list = new ArrayList<WordCondition>();
		ArrayList<Element> elems = DomImpl.getElements(search, SearcherConstant.ITEM_KEYWORD_INFO);
		assert (elems != null);
		assert (elems.size() > 0);
		
		ArrayList<Element> kwds = DomImpl.getElements(elems.get(0), SearcherConstant.ITEM_KEYWORD);
		if (kwds == null || kwds.size() == 0) {
			return list;
		}
		
		for (int i = 0; i < kwds.size(); i++) {
			Element kwd = kwds.get(i);
			WordCondition wc = new WordCondition();
			wc.text = DomImpl.getElementText(kwd);
			wc.type = DomImpl.getAttribute(kwd, SearcherConstant.ATRB_SEARCHTYPE);
			wc.item = DomImpl.getAttribute(kwd, SearcherConstant.ATRB_SEARCHITEM);
			// The condition attribute must hold a ConditionType name such as PHRASE. Any other
			// text makes valueOf throw IllegalArgumentException, which aborts the whole read.
			wc.condition = WordCondition.ConditionType.valueOf(DomImpl.getAttribute(kwd, SearcherConstant.ATRB_CONDITION));
			
			list.add(wc);
		}
		
		return list;
	}
	
	/**
	 * 設定ドキュメントのInfoノードにキーワードのリストを埋め込む．
	 * @param info 設定ドキュメントのInfo
	 * @param wcs キーワードのリスト
	 */
	public static void setKeywords(Element info, ArrayList<WordCondition> wcs) {
		Element search = getSearchElement(info);
		ArrayList<Element> elems = 
			DomImpl.getElements(search, SearcherConstant.ITEM_KEYWORD_INFO);
		assert (elems != null);
		assert (elems.size() > 0);
		// Removes every existing Keyword first, so the stored keywords become exactly wcs in
		// order. An empty wcs clears them.
		DomImpl.removeAllChildren(elems.get(0));
		
		for (int i = 0; i < wcs.size(); i++) {
			WordCondition wc = wcs.get(i);
			Element elemKey = DomImpl.appendElement(elems.get(0), SearcherConstant.ITEM_KEYWORD);
			DomImpl.setElementText(elemKey, wc.text);
			DomImpl.setAttribute(elemKey, SearcherConstant.ATRB_SEARCHTYPE, wc.type);
			DomImpl.setAttribute(elemKey, SearcherConstant.ATRB_SEARCHITEM, wc.item);
			// Each condition must be non-null, because toString is called on it.
			DomImpl.setAttribute(elemKey, SearcherConstant.ATRB_CONDITION, wc.condition.toString());
		}
	}
	

	/**
	 * 設定ドキュメントのSearch要素に条件（AND/OR）を埋め込む
	 * @param info Infoノード
	 * @param ct 条件
	 */
	public static void setConjunction(Element info, ConjunctionType ct) {
		Element search = getSearchElement(info);
		// Stored as AND or OR; getConjunction parses it back with valueOf.
		DomImpl.setAttribute(search, SearcherConstant.ATRB_CONJ, ct.toString());
	}
	
	/**
	 * 設定ドキュメントのSearch要素から条件（AND/OR）をとりだす
	 * @param info Infoノード
	 * @return 条件
	 */
	public static ConjunctionType getConjunction(Element info) {
		Element search = getSearchElement(info);
		return ConjunctionType.valueOf(DomImpl.getAttribute(search, SearcherConstant.ATRB_CONJ));
	}
	
	/**
	 * Resolves Info → Search → ModRange, the container of every date-range setting below.
	 */
	private static Element getModRangeElement(Element info) {
		Element search = getSearchElement(info);
		ArrayList<Element> elems = 
			DomImpl.getElements(search, SearcherConstant.ITEM_MOD_RANGE);
		assert (elems != null);
		assert (elems.size() > 0);
		return elems.get(0);
	}
	
	/**
	 * period pattern type
	 * @param info
	 * @return
	 */
	public static PeriodType getModRangePattern(Element info) {
		Element elem = getModRangeElement(info);
		// The attribute must hold a PeriodType name; the default document stores THIS_DAY.
		return PeriodType.valueOf(DomImpl.getAttribute(elem, SearcherConstant.ATRB_PATTERN));
	}
	
	/**
	 * search type (create date or mod date)
	 * @param info
	 * @return
	 */
	public static SearchType getModRangeStamp(Element info) {
		Element elem = getModRangeElement(info);
		// The attribute must hold a SearchType name; the default document stores CREATEDATE.
		return SearchType.valueOf(DomImpl.getAttribute(elem, SearcherConstant.ATRB_STAMP));
	}

	/**
	 * get interval set element
	 * @param info
	 * @return
	 */
	public static Element getModRangeIntervalElement(Element info) {
		// Path Info → Search → ModRange → Interval. Its StartDate and EndDate children each hold
		// one Calendar element.
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_INTERVAL);
		assert (elems != null);
		assert (elems.size() > 0);

		return elems.get(0);
	}

	/**
	 * get SinceDate item (データベースから＜＜で取得するための日付を取得する
	 * @param info 設定ドキュメント
	 * @return ＜＜で取得するためのX日前の日数を数値で返す
	 */
	public static int getModRangeSinceDate(Element info) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_DATE);
		assert (elems != null);
		assert (elems.size() > 0);

		// Integer.parseInt throws NumberFormatException if num is empty or not a decimal integer.
		// The default document stores "1".
		return Integer.parseInt(DomImpl.getAttribute(elems.get(0), SearcherConstant.ATRB_NUM));
	}

	/**
	 * get SinceWeek item (データベースから＜＜で取得するための日付を取得する
	 * @param info 設定ドキュメント
	 * @return ＜＜で取得するためのX週前の日数を数値で返す
	 */
	public static int getModRangeSinceWeek(Element info) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_WEEK);
		assert (elems != null);
		assert (elems.size() > 0);

		// Parsed the same way as SinceDate: decimal text, "1" by default.
		return Integer.parseInt(DomImpl.getAttribute(elems.get(0), SearcherConstant.ATRB_NUM));
	}
	
	/**
	 * get SinceMonth item (データベースから＜＜で取得するための日付を取得する
	 * @param info 設定ドキュメント
	 * @return ＜＜で取得するためのXヶ月前の日数を数値で返す
	 */
	public static int getModRangeSinceMonth(Element info) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_MONTH);
		assert (elems != null);
		assert (elems.size() > 0);

		// Parsed the same way as SinceDate: decimal text, "1" by default.
		return Integer.parseInt(DomImpl.getAttribute(elems.get(0), SearcherConstant.ATRB_NUM));
	}

	/**
	 * Reads the date under ModRange → OneDate → Calendar. An empty year, month or day falls back
	 * to today through getCalendar.
	 */
	public static SearchCalendar getOneDateCalendar(Element info) {
		Element elem = getModRangeElement(info);
		ArrayList<Element> cales = DomImpl.getElements(elem, SearcherConstant.ITEM_ONE_DATE);
		assert (cales != null);
		assert (cales.size() > 0);
		
		ArrayList<Element> odelems = DomImpl.getElements(cales.get(0), SearcherConstant.ITEM_CALENDAR);
		assert (odelems != null);
		assert (odelems.size() > 0);
		
		return getCalendar(odelems.get(0));
	}

	public static PeriodType getOneDatePeriodType(Element info) {
		Element elem = getModRangeElement(info);
		ArrayList<Element> cales = DomImpl.getElements(elem, SearcherConstant.ITEM_ONE_DATE);
		assert (cales != null);
		assert (cales.size() > 0);
		
		// The unit attribute of OneDate holds a PeriodType name, EXACT_A_DAY by default.
		return PeriodType.valueOf(DomImpl.getAttribute(cales.get(0), SearcherConstant.ATRB_UNIT));
	}
	
	/**
	 * Builds a SearchCalendar from the year, month and day attributes of a Calendar element. The
	 * calendar starts at the current moment, so an empty attribute keeps today's value for that
	 * field. For example, if only year is filled in, the result has today's month and day in that
	 * year. The time of day stays at the current time; setBeginTime or setEndTime can move it to a
	 * day boundary.
	 */
	public static SearchCalendar getCalendar(Element calelem) {
		SearchCalendar cal = new SearchCalendar();
		String s = DomImpl.getAttribute(calelem, SearcherConstant.ATRB_YEAR);
		if ("".equals(s)) {
			s = String.valueOf(cal.get(Calendar.YEAR));
		}
		int year = Integer.parseInt(s);
		
		s = DomImpl.getAttribute(calelem, SearcherConstant.ATRB_MONTH);
		if ("".equals(s)) {
			// Calendar.MONTH is zero-based, and so is the stored text: "0" is January and "11" is
			// December.
			s = String.valueOf(cal.get(Calendar.MONTH));
		}
		int month = Integer.parseInt(s);
		
		s = DomImpl.getAttribute(calelem, SearcherConstant.ATRB_DAY);
		if ("".equals(s)) {
			s = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		}
		int day = Integer.parseInt(s);
		// set does no range check. A day of 31 in a 30-day month rolls into the next month once
		// any field is read with get. checkDate reads the fields as they were set and can reject
		// such a date first.
		cal.set(year, month, day);
		
		return cal;
	}
	
	/**
	 * get IntervalSet Start Date Element in ModRange
	 * @param info
	 * @return
	 */
	public static SearchCalendar getModIntervalRangeStartDate(Element info) {
		// Path Info → Search → ModRange → Interval → StartDate → Calendar.
		Element elem = getModRangeIntervalElement(info);
		ArrayList<Element> ss = DomImpl.getElements(elem, SearcherConstant.ITEM_START_DATE);
		assert (ss != null);
		assert (ss.size() > 0);
		
		ArrayList<Element> calelems = DomImpl.getElements(ss.get(0), SearcherConstant.ITEM_CALENDAR);
		assert (calelems != null);
		assert (calelems.size() > 0);
		
		return getCalendar(calelems.get(0));
	}
	
	/**
	 * get IntervalSet End Date Element in ModRange
	 * @param info
	 * @return
	 */
	public static SearchCalendar getModIntervalRangeEndDate(Element info) {
		Element elem = getModRangeIntervalElement(info);
		// Same path as the start date, but through EndDate.
		ArrayList<Element> ss = DomImpl.getElements(elem, SearcherConstant.ITEM_END_DATE);

		ArrayList<Element> calelems = DomImpl.getElements(ss.get(0), SearcherConstant.ITEM_CALENDAR);
		assert (calelems != null);
		assert (calelems.size() > 0);
		
		return getCalendar(calelems.get(0));
	}

	/**
	 * set period type in period container(ModRange)
	 * @param info
	 * @param pattern
	 */
	public static void setModRangePattern(Element info, PeriodType pattern) {
		Element elem = getModRangeElement(info);
		DomImpl.setAttribute(elem, SearcherConstant.ATRB_PATTERN, pattern.toString());
	}

	/**
	 * set search type in period container(ModRange)
	 * @param info
	 * @param stamp
	 */
	public static void setModRangeStamp(Element info, SearchType stamp) {
		Element elem = getModRangeElement(info);
		DomImpl.setAttribute(elem, SearcherConstant.ATRB_STAMP, stamp.toString());
	}

	/**
	 * set since date in period unit (ModRange) of current configure document
	 * @param info current configure document
	 * @param num number of since
	 */
	public static void setModRangeSinceDate(Element info, int num) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_DATE);
		assert (elems != null);
		assert (elems.size() > 0);

		DomImpl.setAttribute(elems.get(0), SearcherConstant.ATRB_NUM, Integer.toString(num));
	}

	/**
	 * set since week in period unit (ModRange) of current configure document
	 * @param info current configure document
	 * @param num number of since
	 */
	public static void setModRangeSinceWeek(Element info, int num) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_WEEK);
		assert (elems != null);
		assert (elems.size() > 0);

		DomImpl.setAttribute(elems.get(0), SearcherConstant.ATRB_NUM, Integer.toString(num));
	}

	/**
	 * set since month in period unit (ModRange) of current configure document
	 * @param info current configure document
	 * @param num number of since
	 */
	public static void setModRangeSinceMonth(Element info, int num) {
		Element range = getModRangeElement(info);
		ArrayList<Element> elems = DomImpl.getElements(range, SearcherConstant.ITEM_SINCE_MONTH);
		assert (elems != null);
		assert (elems.size() > 0);

		DomImpl.setAttribute(elems.get(0), SearcherConstant.ATRB_NUM, Integer.toString(num));
	}

	/**
	 * set unit in one period (ModRange) of current configure document
	 * @param info current configure document
	 * @param type period unit
	 */
	public static void setOneDatePeriodType(Element info, PeriodType type) {
		Element elem = getModRangeElement(info);
		ArrayList<Element> cales = DomImpl.getElements(elem, SearcherConstant.ITEM_ONE_DATE);
		assert (cales != null);
		assert (cales.size() > 0);
		DomImpl.setAttribute(cales.get(0), SearcherConstant.ATRB_UNIT, type.toString());
	}
	
	/**
	 * set Calendar in one period (ModRange) of current configure document
	 * @param info current configure document
	 * @param cal SearchCalendar to set
	 */
	public static void setOneDateCalendar(Element info, SearchCalendar cal) {
		Element elem = getModRangeElement(info);
		ArrayList<Element> ss = DomImpl.getElements(elem, SearcherConstant.ITEM_ONE_DATE);
		assert (ss != null);
		assert (ss.size() > 0);
		
		setCalendar(ss.get(0), cal);
	}

	/**
	 * set Calendar in the Calendar child element of the given element
	 * @param calelem element containing the Calendar element
	 * @param cal SearchCalendar to set
	 */
	public static void setCalendar(Element calelem, SearchCalendar cal) {
		// Looks up the Calendar child of the given container, such as OneDate, StartDate or
		// EndDate. If there is none, the call returns without writing anything.
		ArrayList<Element> ss = DomImpl.getElements(calelem, SearcherConstant.ITEM_CALENDAR);
		if (ss.size() == 0) {
			return;
		}
		
		Element e = ss.get(0);
		
		// cal.get normalizes lenient fields first. A calendar set to day 31 of a 30-day month is
		// therefore written as day 1 of the next month.
		int num = cal.get(Calendar.YEAR);
		e.setAttribute(SearcherConstant.ATRB_YEAR, Integer.toString(num));
		
		// Written zero-based, the form getCalendar expects when it reads the value back.
		num = cal.get(Calendar.MONTH);
		e.setAttribute(SearcherConstant.ATRB_MONTH, Integer.toString(num));

		num = cal.get(Calendar.DAY_OF_MONTH);
		e.setAttribute(SearcherConstant.ATRB_DAY, Integer.toString(num));
	}
	
	/**
	 * set interval start date to current configure document
	 * @param info current configure document
	 * @param cal SearchCalendar to set
	 */
	public static void setModIntervalRangeStartDate(Element info, SearchCalendar cal) {
		Element elem = getModRangeIntervalElement(info);
		ArrayList<Element> ss = DomImpl.getElements(elem, SearcherConstant.ITEM_START_DATE);
		assert (ss != null);
		assert (ss.size() > 0);
		// setCalendar writes into the Calendar child of StartDate, not into StartDate itself.
		setCalendar(ss.get(0), cal);
	}
	
	/**
	 * set interval end date to current configure document
	 * @param info current configure document
	 * @param cal SearchCalendar to set
	 */
	public static void setModIntervalRangeEndDate(Element info, SearchCalendar cal) {
		Element elem = getModRangeIntervalElement(info);
		ArrayList<Element> ss = DomImpl.getElements(elem, SearcherConstant.ITEM_END_DATE);
		assert (ss != null);
		assert (ss.size() > 0);
		setCalendar(ss.get(0), cal);
	}
	
	/**
	 * 指定されたタイプに応じたデフォルトの設定ドキュメントを作成する
	 * @param type タイプ（BINDER/SEARCH）
	 * @return デフォルト設定ドキュメント
	 */
	public static Document createConfigDocument(InfoType type) {
		// Root element ccgconfig carries TYPENAME as its name and gets one Info child, filled by
		// setDefaultElement.
		Document doc = DomImpl.createDocument("ccgconfig");
		Element docnode = DomImpl.getRootElement(doc);
		DomImpl.setAttribute(docnode, "name", SearcherConstant.TYPENAME);

		Element info = DomImpl.appendElement(docnode, SearcherConstant.ITEM_INFO);
		setDefaultElement(info, type);
		return doc;
	}
	
	/**
	 * Appends the full default skeleton under info: a Name of "Untitled" and a Search with
	 * conjunction AND. Search holds a ModRange (THIS_DAY, CREATEDATE, each Since count at 1,
	 * Interval and OneDate calendars set to today, unit EXACT_A_DAY) and an empty KeywordInfo; an
	 * empty DataInfo follows. Existing children are not removed, so on a filled Info this adds a
	 * second set, which the first-match getters ignore.
	 */
	public static Element setDefaultElement(Element info, InfoType type) {
		DomImpl.setAttribute(info, SearcherConstant.ATRB_KIND, type.toString());
		Element nameElem = DomImpl.appendElement(info, SearcherConstant.ITEM_NAME);
		DomImpl.setElementText(nameElem, "Untitled");

		Element searchElem = DomImpl.appendElement(info, SearcherConstant.ITEM_SEARCH);
		DomImpl.setAttribute(searchElem, SearcherConstant.ATRB_CONJ, ConjunctionType.AND.toString());
		Element modRange = DomImpl.appendElement(searchElem, SearcherConstant.ITEM_MOD_RANGE);
		DomImpl.setAttribute(modRange, SearcherConstant.ATRB_PATTERN, PeriodType.THIS_DAY.toString());
		DomImpl.setAttribute(modRange, SearcherConstant.ATRB_STAMP, SearchType.CREATEDATE.toString());
		Element sDate = DomImpl.appendElement(modRange, SearcherConstant.ITEM_SINCE_DATE);
		DomImpl.setAttribute(sDate, SearcherConstant.ATRB_NUM, "1");
		Element sWeek = DomImpl.appendElement(modRange, SearcherConstant.ITEM_SINCE_WEEK);
		DomImpl.setAttribute(sWeek, SearcherConstant.ATRB_NUM, "1");
		Element sMonth = DomImpl.appendElement(modRange, SearcherConstant.ITEM_SINCE_MONTH);
		DomImpl.setAttribute(sMonth, SearcherConstant.ATRB_NUM, "1");

		Element interval = DomImpl.appendElement(modRange, SearcherConstant.ITEM_INTERVAL);
		Element start = DomImpl.appendElement(interval, SearcherConstant.ITEM_START_DATE);
		Element sCal = DomImpl.appendElement(start, SearcherConstant.ITEM_CALENDAR);
		// One calendar read supplies year, month and day for all three Calendar elements, so they
		// hold the same date, with the month zero-based.
		SearchCalendar calToday = new SearchCalendar();
		int year = calToday.get(Calendar.YEAR);
		int month = calToday.get(Calendar.MONTH);
		int day = calToday.get(Calendar.DAY_OF_MONTH);
		DomImpl.setAttribute(sCal, SearcherConstant.ATRB_YEAR, Integer.toString(year));
		DomImpl.setAttribute(sCal, SearcherConstant.ATRB_MONTH, Integer.toString(month));
		DomImpl.setAttribute(sCal, SearcherConstant.ATRB_DAY, Integer.toString(day));
		
		Element end = DomImpl.appendElement(interval, SearcherConstant.ITEM_END_DATE);
		Element eCal = DomImpl.appendElement(end, SearcherConstant.ITEM_CALENDAR);
		DomImpl.setAttribute(eCal, SearcherConstant.ATRB_YEAR, Integer.toString(year));
		DomImpl.setAttribute(eCal, SearcherConstant.ATRB_MONTH, Integer.toString(month));
		DomImpl.setAttribute(eCal, SearcherConstant.ATRB_DAY, Integer.toString(day));

		Element oneDay = DomImpl.appendElement(modRange, SearcherConstant.ITEM_ONE_DATE);
		DomImpl.setAttribute(oneDay, SearcherConstant.ATRB_UNIT, PeriodType.EXACT_A_DAY.toString());
		Element oCal = DomImpl.appendElement(oneDay, SearcherConstant.ITEM_CALENDAR);
		DomImpl.setAttribute(oCal, SearcherConstant.ATRB_YEAR, Integer.toString(year));
		DomImpl.setAttribute(oCal, SearcherConstant.ATRB_MONTH, Integer.toString(month));
		DomImpl.setAttribute(oCal, SearcherConstant.ATRB_DAY, Integer.toString(day));
		
		// Left empty so that getKeywords returns an empty list. The empty DataInfo below likewise
		// makes getBindedDocuments return an empty list.
		DomImpl.appendElement(searchElem, SearcherConstant.ITEM_KEYWORD_INFO);
		DomImpl.appendElement(info, SearcherConstant.ITEM_DATA_INFO);
		
		return info;
	}

	/**
	 * copy configure data
	 * @param in source element
	 * @return copied element
	 */
	public static Element copyInfo(Element in) {
		// cloneNode(true) copies the whole subtree with its attributes. The copy has no parent and
		// still belongs to the same owner document.
		return (Element) in.cloneNode(true);
	}
}
