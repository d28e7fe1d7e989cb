/*
 * Converts date values between the text in `body` child elements of the date namespace and display
 * strings, and cleans user input before storing it. The reading methods fetch each body's text and
 * pass it through the private `getSingleText(String)`, which tries a full date-time pattern, then
 * date-only, then year-only. When no pattern parses, the caller falls back to the raw text.
 * `putToElement` works the other way: it pads and clamps the typed fields with `makeDateString`,
 * then replaces the element's children with a single body. No state is kept between calls; each
 * format object is built where it is used.
 */
package jp.quadevex.concierge.parser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Element;

public class DateParser implements ITypeParser {
	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/date";
	private static final String PARSERNSPREFIX = "date";
	private static final String ELEMENTTAGNAME = "body";
	/**
	 * Input help text; it describes the shapes that `makeDateString` and the three parse patterns
	 * accept.
	 */
	private static final String MESSAGE = "YYYY-MM-DDThh:mm:ss, "
			+"e.g. \"2007-01-01T12:34:56\", \"2007-02-03\", \"2003\", etc.";

	public String getParserNS(){ return PARSERNS; }
	public String getParserNSPrefix(){ return PARSERNSPREFIX; }
	/**
	 * Joins the display form of every body with commas. For bodies "2007-02-03" and "abc" the
	 * result is "2007-02-03,abc". A body whose text is null adds nothing but still gets its
	 * separating comma.
	 */
	public String getSingleText(Element data){
		String strBuf = "";
		ArrayList<Element> elems
				= DataDomImpl.getElements(data, ELEMENTTAGNAME, PARSERNSPREFIX);
		for(int i=0; i< elems.size(); i++){
			if( i > 0 ){
				strBuf += ",";
			}
			Element e = elems.get(i);
			String dateString = DomImpl.getElementText(e);
			String showString = getSingleText(dateString);
			if( showString != null && showString.length() > 0 ){
				strBuf += showString;
			}else if( dateString != null ){
				strBuf += dateString;
			}
		}
		return strBuf;
	}
	/**
	 * Returns the first pattern that parses, reformatted with a space in place of the `T`, or null
	 * if none parse.
	 */
	private String getSingleText(String dateString){
		String showString = null;
		Date theDate = null;
		// The most specific pattern must be tried first. `DateFormat.parse` reads only a leading
		// match, so "yyyy-MM-dd" would also accept "2007-01-01T12:34:56" and drop the time.
		if( dateString != null && showString == null ){
			theDate = getDateFromDateTimeFormat(dateString);
			if( theDate != null ){
				DateFormat mf = null;
				try{
					mf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					showString = mf.format(theDate);
					return showString;
				}catch(Exception e){
					showString = null;
				}
			}
		}
		if( dateString != null ){
			theDate = getDateFromDateFormat(dateString);
			if( theDate != null ){
				DateFormat mf = null;
				try{
					mf = new SimpleDateFormat( "yyyy-MM-dd" );
					showString = mf.format(theDate);
					return showString;
				}catch(Exception e){
					showString = null;
				}
			}
		}
		// This is the last resort. "2003" fails both earlier patterns and is shown as "2003".
		if( dateString != null ){
			theDate = getDateFromYearFormat(dateString);
			if( theDate != null ){
				DateFormat mf = null;
				try{
					mf = new SimpleDateFormat( "yyyy" );
					showString = mf.format(theDate);
					return showString;
				}catch(Exception e){
					showString = null;
				}
			}
		}
		return showString;
	}
	//ArrayListで返す
	public ArrayList<String> getMultiText(Element elem){
		// Same fallback as the single-text method, but one list entry per body. Empty or null raw
		// text is skipped instead of added.
		ArrayList<String> al = new ArrayList<String>();
		
		ArrayList<Element> elems
				= DomImpl.getElements(elem, "body", PARSERNSPREFIX);
		for(int i=0; i< elems.size(); i++){
			Element e = elems.get(i);
			String dateString = DomImpl.getElementText(e);
			try{
				String showString = getSingleText(dateString);
				if( showString != null && showString.length() > 0 ){
					al.add(showString);
				}else if( dateString != null && dateString.length() > 0 ){
					al.add(dateString);
				}
			}catch(Exception ex){
			}
		}
		return al;
	}
	/**
	 * Keeps only values whose leading characters match `abc`, ignoring case; a null `abc` keeps
	 * everything. A value shorter than `abc` makes `substring` throw, the catch swallows it, and
	 * that body is left out.
	 */
	public ArrayList<String> getIndexValues(Element elem, String abc){
		ArrayList<String> al = new ArrayList<String>();

		ArrayList<Element> elems
				= DomImpl.getElements(elem, "body", PARSERNSPREFIX);
		for(int i=0; i< elems.size(); i++){
			Element e = elems.get(i);
			String dateString = DomImpl.getElementText(e);
			try{
				String showString = getSingleText(dateString);
				if( showString != null && showString.length() > 0 ){
					if( abc != null ){
						if( showString.substring(0,abc.length())
								.compareToIgnoreCase(abc) == 0 ){
							al.add(showString);
						}
					}else{
						al.add(showString);
					}
				}else if( dateString != null && dateString.length() > 0 ){
					if( abc != null ){
						if( dateString.substring(0,abc.length())
								.compareToIgnoreCase(abc) == 0 ){
							al.add(dateString);
						}
					}else{
						al.add(dateString);
					}
				}
			}catch(Exception ex){
			}
		}
		return al;
	}
	/**
	 * Collects only the year of each body. Year parsing reads the leading digits, so "2007-02-03"
	 * yields "2007".
	 */
	public ArrayList<String> getIndexABC(Element elem){
		ArrayList<String> al = new ArrayList<String>();

		ArrayList<Element> elems
				= DomImpl.getElements(elem, "body", PARSERNSPREFIX);
		for(int i=0; i< elems.size(); i++){
			Element e = elems.get(i);
			String dateString = DomImpl.getElementText(e);
			try{
				DateFormat mf = null;
				mf = new SimpleDateFormat( "yyyy" );
				// When no year parses, formatting the null date fails and the catch drops that
				// body from the list.
				String showString = mf.format(getDateFromYearFormat(dateString));
				if( showString != null && showString.length() > 0 ){
					al.add(showString);
				}
			}catch(Exception ex){
			}
		}
		return al;
	}
	/**
	 * A null `str` leaves `data` untouched. An empty string still clears it and writes a single
	 * empty body, because `makeDateString("")` returns "".
	 */
	public void putToElement(Element data, String str){
		if( str != null ){
			String dateString = makeDateString(str);
			if( dateString != null ){
				DomImpl.removeAllChildren(data);
				Element elem = DomImpl.appendElement(data,
						ELEMENTTAGNAME, this.getParserNSPrefix());
				DomImpl.setElementText(elem, dateString.trim());
			}
		}
	}
	public String getMessage(){ return MESSAGE; }
	/**
	 * Rebuilds the input as zero-padded, range-clamped fields. "2007-13-40T9:5" becomes
	 * "2007-12-31T09:05:0". A missing date part is filled with "1" and a missing time part with
	 * "0", so "2003" becomes "2003-1-1". Any field that is not a number returns the input
	 * unchanged.
	 */
	protected String makeDateString(String srcStr){
		StringBuffer strDateBuf = new StringBuffer();
		StringBuffer strTimeBuf = new StringBuffer();
		
		if( srcStr != null && srcStr.length() > 0 ){
			String[] YearAndDay = srcStr.split("T");
			if( YearAndDay.length > 0 ){
				String yyyy = "";
				String MM = "";
				String dd = "";
				if( YearAndDay[0].length() > 0 ){
					String[] yyyyMMdd = YearAndDay[0].split("-");
					try{
						if( yyyyMMdd.length > 0 ){
							int number;
							{
								// The year is only normalized as a number, not clamped or padded,
								// so "007" becomes "7".
								number = Integer.valueOf(yyyyMMdd[0]);
								yyyy = String.valueOf(number);
							}
						}
						if( yyyyMMdd.length > 1 ){
							int number;
							{
								number = Integer.valueOf(yyyyMMdd[1]);
								if( number < 1 ) number = 1;
								if( number > 12) number = 12;
								MM = String.valueOf(number);
								if( MM.length() == 1 ) MM = "0"+MM;
							}
						}
						if( yyyyMMdd.length > 2 ){
							int number;
							{
								number = Integer.valueOf(yyyyMMdd[2]);
								if( number < 1 ) number = 1;
								if( number > 31) number = 31;
								dd = String.valueOf(number);
								if( dd.length() == 1 ) dd = "0"+dd;
							}
						}
					}catch(NumberFormatException e){
						// This also catches an empty field, such as "2007--03", because
						// `Integer.valueOf("")` throws.
						return srcStr;
					}
					if( yyyy.length() > 0) strDateBuf.append(yyyy);
					else                   strDateBuf.append("1");
					strDateBuf.append("-");
					if( MM.length() > 0) strDateBuf.append(MM);
					else                 strDateBuf.append("1");
					strDateBuf.append("-");
					if( dd.length() > 0) strDateBuf.append(dd);
					else                 strDateBuf.append("1");
				}
			}
			if( YearAndDay.length > 1 ){
				String HH = "";
				String mm = "";
				String ss = "";
				if( YearAndDay[1].length() > 0 ){
					String[] HHmmss = YearAndDay[1].split(":");
					try{
						if( HHmmss.length > 0 ){
							int number;
							{
								number = Integer.valueOf(HHmmss[0]);
								// An hour of 24 maps to 0 before clamping; a value of 60 is
								// treated the same way for minutes and seconds below.
								if( number == 24 ) number = 0;
								if( number < 0 ) number = 0;
								if( number > 23) number = 23;
								HH = String.valueOf(number);
								if( HH.length() == 1 ) HH = "0"+HH;
							}
						}
						if( HHmmss.length > 1 ){
							int number;
							{
								number = Integer.valueOf(HHmmss[1]);
								if( number == 60 ) number = 0;
								if( number < 0 ) number = 0;
								if( number > 59) number = 59;
								mm = String.valueOf(number);
								if( mm.length() == 1 ) mm = "0"+mm;
							}
						}
						if( HHmmss.length > 2 ){
							int number;
							{
								number = Integer.valueOf(HHmmss[2]);
								if( number == 60 ) number = 0;
								if( number < 0 ) number = 0;
								if( number > 59) number = 59;
								ss = String.valueOf(number);
								if( ss.length() == 1 ) ss = "0"+ss;
							}
						}
					}catch(NumberFormatException e){
						return srcStr;
					}
					if( HH.length() > 0) strTimeBuf.append(HH);
					else                  strTimeBuf.append("0");
					strTimeBuf.append(":");
					if( mm.length() > 0) strTimeBuf.append(mm);
					else                 strTimeBuf.append("0");
					strTimeBuf.append(":");
					if( ss.length() > 0) strTimeBuf.append(ss);
					else                 strTimeBuf.append("0");
				}
			}
			
		}
		// The `T` and time are added only when a time part was given.
		if( strTimeBuf.length() > 0){
			strDateBuf.append("T");
			strDateBuf.append(strTimeBuf);
		}

		return new String(strDateBuf);
	}
	/**
	 * Default `SimpleDateFormat` parsing is lenient, so out-of-range fields roll over rather than
	 * fail; only text that does not match the pattern returns null.
	 */
	private Date getDateFromDateTimeFormat(String str){
		if(str != null){
			try{
				DateFormat myformat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
				return myformat.parse(str);
			}catch(Exception e){
			}
		}
		return null;
	}
	private Date getDateFromDateFormat(String str){
		if(str != null){
			try{
				DateFormat myformat = new SimpleDateFormat( "yyyy-MM-dd" );
				return myformat.parse(str);
			}catch(Exception e){
			}
		}
		return null;
	}
	private Date getDateFromYearFormat(String str){
		if(str != null){
			try{
				DateFormat myformat = new SimpleDateFormat( "yyyy" );
				return myformat.parse(str);
			}catch(Exception e){
			}
		}
		return null;
	}
}
