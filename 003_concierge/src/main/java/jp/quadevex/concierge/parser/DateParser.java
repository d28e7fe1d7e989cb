/*
 * Normalizes free-form date text into a single date:body element holding year-month-day,
 * optionally followed by T and a time. makeAddString does the cleanup, and addToElement stores its
 * result in place of all existing children. getViewForm and getIndexes read the stored text back,
 * and getScheme returns an empty template with the one body element.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DateParser implements ITypeParser {

	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/date";

	private static final String PARSERNSPREFIX = "date";

	private static final String ELEMENTTAGNAME = "body";

	/**
	 * Builds the normalized string from the first comma-separated value only. Numbers lose padding
	 * and leading zeros, so "2020-03-05T07:08:09" becomes "2020-3-5T7:8:9". Null or empty input
	 * gives an empty string.
	 */
	protected String makeAddString(final String srcStr) {
		StringBuffer strDateBuf = new StringBuffer();
		StringBuffer strTimeBuf = new StringBuffer();

		if (srcStr != null && srcStr.length() > 0) {

			String [] values = srcStr.split(",");

			// only the first comma-separated value is used
			if (values.length > 0) {
				String [] YearAndDay = values[0].split("T");

				if (YearAndDay.length > 0) {
					String yyyy ="";
					String MM ="";
					String dd ="";

					if ( YearAndDay[0].length() > 0 ) {
						String [] yyyyMMdd = YearAndDay[0].split("-");

						// A non-numeric part throws and skips every later part of the date, and
						// those parts default to 1: "2020-x-05" gives "2020-1-1". The day is
						// clamped to 1 to 31 whatever the month.
						try {
							if (yyyyMMdd.length > 0) {
								int number = Integer.valueOf(yyyyMMdd[0]).intValue();
								yyyy = String.valueOf(number);
							}
							if (yyyyMMdd.length > 1) {
								int number = Integer.valueOf(yyyyMMdd[1]).intValue();
								// The month is clamped into 1 to 12, so 13 becomes 12 and 0
								// becomes 1.
								if (number < 1) {
									number = 1;
								}
								if (number > 12) {
									number = 12;
								}
								MM = String.valueOf(number);
							}
							if (yyyyMMdd.length > 2) {
								int number = Integer.valueOf(yyyyMMdd[2]).intValue();
								if (number < 1) {
									number = 1;
								}
								if (number > 31) {
									number = 31;
								}
								dd = String.valueOf(number);
							}
						} catch (NumberFormatException e) {
						}

						if (yyyy.length() > 0 ){
							strDateBuf.append(yyyy);
						} else {
							strDateBuf.append("1");
						}				
						strDateBuf.append("-");
						
						if (MM.length() > 0 ){
							strDateBuf.append(MM);
						} else {
							strDateBuf.append("1");
						}				
						strDateBuf.append("-");
						
						if (dd.length() > 0 ){
							strDateBuf.append(dd);
						} else {
							strDateBuf.append("1");
						}
					}
				}

				// A time part exists only after a T; without one the result is the date alone.
				if (YearAndDay.length > 1) {
					String HH = "";
					String mm = "";
					String ss = "";

					if ( YearAndDay[1].length() > 0 ) {
						String [] HHmmss = YearAndDay[1].split(":");

						try {
							if (HHmmss.length > 0) {
								int number = Integer.valueOf(HHmmss[0]).intValue();
								// An hour of 24 maps to 0 before being clamped into 0 to 23;
								// minutes and seconds likewise map 60 to 0 and clamp into 0 to 59.
								if (number == 24){
									number = 0;
								}
								if (number < 0) {
									number = 0;
								}
								if (number > 23) {
									number = 23;
								}
								HH = String.valueOf(number);
							}
							if (HHmmss.length > 1) {
								int number = Integer.valueOf(HHmmss[1]).intValue();
								if (number == 60){
									number = 0;
								}
								if (number < 0) {
									number = 0;
								}
								if (number > 59) {
									number = 59;
								}
								mm = String.valueOf(number);
							}
							if (HHmmss.length > 2) {
								int number = Integer.valueOf(HHmmss[2]).intValue();
								if (number == 60){
									number = 0;
								}
								if (number < 0) {
									number = 0;
								}
								if (number > 59) {
									number = 59;
								}
								ss = String.valueOf(number);
							}
						} catch (NumberFormatException e) {
						}

						// Missing or unparsable time parts default to 0, so "2020-1-1T10" gives
						// the time 10:0:0.
						if (HH.length() > 0 ){
							strTimeBuf.append(HH);
						} else {
							strTimeBuf.append("0");
						}				
						strTimeBuf.append(":");
						
						if (mm.length() > 0 ){
							strTimeBuf.append(mm);
						} else {
							strTimeBuf.append("0");
						}				
						strTimeBuf.append(":");
						
						if (ss.length() > 0 ){
							strTimeBuf.append(ss);
						} else {
							strTimeBuf.append("0");
						}
					}
				}
			}
		}

		// The T is added only when a time was built, so an input with nothing before the T, such
		// as "T10:00", yields "T10:0:0" with no date.
		if (strTimeBuf.length() > 0) {
			strDateBuf.append("T");
			strDateBuf.append(strTimeBuf);
		}

		return new String(strDateBuf);
	}

	public String getParserNS() {
		return PARSERNS;
	}

	public String getParserNSPrefix() {
		return PARSERNSPREFIX;
	}

	public String getViewForm(final Element data) {

		ArrayList elems = DataDomImpl.getElements(data, ELEMENTTAGNAME,
				PARSERNSPREFIX);

		String str = "";

		for (int i = 0; i < elems.size(); i++) {
			// Stored values are joined with a bare comma and no space.
			if (i > 0) {
				str += ",";
			}
			Element e = (Element) elems.get(i);

			str += DomImpl.getElementText(e);
		}
		return str;
	}

	public ArrayList getIndexes(final Element data) {
		ArrayList al = new ArrayList();
		ArrayList elems = DomImpl.getElements(data, ELEMENTTAGNAME,
				PARSERNSPREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			String str = DomImpl.getElementText(e);
			if (str.length() > 0) {
				al.add(str);
			}
		}
		return al;
	}

	public void addToElement(final Element data, final String str) {

		if ( str != null ){
			
			String addStr = makeAddString(str);
			
			// A blank result leaves the existing children untouched; otherwise all children are
			// replaced by exactly one body element.
			if (addStr != null && addStr.trim().length() > 0) {
				DomImpl.removeChildElements(data);
	
				Element elem = DomImpl.appendElement(data,
						ELEMENTTAGNAME, PARSERNSPREFIX);
	
				DomImpl.setElementText(elem, addStr
						.trim());
			}
		}
	}

	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		DomImpl.appendElement(doc, ELEMENTTAGNAME,
				PARSERNSPREFIX);
		return doc;
	}
}
