/*
 * Stores a single date or date-time value as one namespaced body element. addToElement normalizes
 * the user's text through makeAddString and replaces the element's children with the result.
 * getViewForm and getIndexes read the body text back, and getViewForm joins several bodies with
 * commas for display. getScheme declares one body element.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 日付を扱うクラス
 */
public class DateParser implements ITypeParser {

	private static final String PARSERNS = "http://concierge.quadevex.jp/ns/date";
	private static final String PARSERNSPREFIX = "date";
	private static final String ELEMENTTAGNAME = "body";

	/**
	 * Reads only the first comma-separated value and splits it at "T" into a date part
	 * (year-month-day) and an optional time part (hour:minute:second). It rebuilds both without
	 * zero padding. Month is clamped to 1..12 and day to 1..31. Hour maps 24 to 0 and then clamps
	 * to 0..23; minute and second map 60 to 0 and then clamp to 0..59. Missing or unparsable date
	 * fields become "1" and time fields become "0". For example, "7-13-0T24:5" gives
	 * "7-12-1T0:5:0", and null or empty input gives an empty string.
	 */
	protected String makeAddString( String srcStr ) {
	      StringBuffer strDateBuf = new StringBuffer();
	      StringBuffer strTimeBuf = new StringBuffer();
		if( srcStr != null && srcStr.length() > 0 ) {

			String [] values = srcStr.split(",");
			// 先頭の値のみを扱う
			int i = 0;
			if( i < values.length ) {
			      String [] YearAndDay = values[i].split("T");
			      if( YearAndDay.length > 0 ) {
			         String yyyy = "";
			         String MM   = "";
			         String dd   = "";
				 if( YearAndDay[0].length() > 0 ) {
				     String [] yyyyMMdd = YearAndDay[0].split("-");
				     // All three fields share one try block, so a non-numeric field leaves itself
				     // and every later field empty; "abc-5-5" therefore becomes "1-1-1".
				     try {

				        if( yyyyMMdd.length > 0 ) {
				             int number = Integer.valueOf( yyyyMMdd[0] );
				             yyyy = String.valueOf( number );
				         }

				        if( yyyyMMdd.length > 1 ) {
				             int number = Integer.valueOf( yyyyMMdd[1] );
				             if( number < 1 ) number = 1;
				             if( number > 12 ) number = 12;
				             MM = String.valueOf( number );
				        }

				        if( yyyyMMdd.length > 2 ) {
				             int number = Integer.valueOf( yyyyMMdd[2] );
				             if( number < 1 ) number = 1;
				             if( number > 31 ) number = 31;
				             dd = String.valueOf( number ) ;
				        }

				     } catch( NumberFormatException e ) {

				     }
				     if( yyyy.length() > 0 ) strDateBuf.append( yyyy ); else strDateBuf.append( "1" );
				     strDateBuf.append( "-" );
				     if( MM.length() > 0 ) strDateBuf.append( MM ); else strDateBuf.append( "1" );
				     strDateBuf.append( "-" );
				     if( dd.length() > 0 ) strDateBuf.append( dd ); else strDateBuf.append( "1" );
				 }
			}

				// An empty date part before "T" appends nothing to the date buffer, so "T10"
				// produces "T10:0:0" with no date.
				if( YearAndDay.length > 1 ) {
			         String HH = "";
			         String mm   = "";
			         String ss   = "";
				 if( YearAndDay[1].length() > 0 ) {
				     String [] HHmmss = YearAndDay[1].split(":");
				     try {

				        if( HHmmss.length > 0 ) {
				             int number = Integer.valueOf( HHmmss[0] );
				             if( number == 24 ) number = 0;
				             if( number < 0 ) number = 0;
				             if( number > 23 ) number = 23;
				             HH = String.valueOf( number );
				         }

				        if( HHmmss.length > 1 ) {
				             int number = Integer.valueOf( HHmmss[1] );
				             if( number == 60 ) number = 0;
				             if( number < 0 ) number = 0;
				             if( number > 59 ) number = 59;
				             mm = String.valueOf( number );
				        }

				        if( HHmmss.length > 2 ) {
				             int number = Integer.valueOf( HHmmss[2] );
				             if( number == 60 ) number = 0;
				             if( number < 0 ) number = 0;
				             if( number > 59 ) number = 59;
				             ss = String.valueOf( number ) ;
				        }

				     } catch( NumberFormatException e ) {

				     }
				     if( HH.length() > 0 ) strTimeBuf.append( HH ); else strTimeBuf.append( "0" );
				     strTimeBuf.append( ":" );
				     if( mm.length() > 0 ) strTimeBuf.append( mm ); else strTimeBuf.append( "0" );
				     strTimeBuf.append( ":" );
				     if( ss.length() > 0 ) strTimeBuf.append( ss ); else strTimeBuf.append( "0" );
				 }
				}
			}
		}
	      if( strTimeBuf.length() > 0 ) {
		  strDateBuf.append( "T" );
		  strDateBuf.append( strTimeBuf );
	      }

	      System.out.println( strDateBuf.toString() );
      	return strDateBuf.toString();
	}

	/**
	 * パーサーの名前空間を返す。
	 * @return パーサーの名前空間URI
	 */
	public String getParserNS() {
		return PARSERNS;
	}

	/**
	 * パーサーの名前空間のプレフィックスを返す。
	 * @return パーサーの名前空間プレフィックス
	 */
	public String getParserNSPrefix() {
		return PARSERNSPREFIX;
	}

	/**
	 * 表示用に変換する
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @return 変換後の表示用文字列。
	 */
	public String getViewForm(Element data, Element dtd) {

		ArrayList elems = DataDomImpl.getElements(data, ELEMENTTAGNAME, PARSERNSPREFIX);
		String str = "";
		// Bodies are joined with a bare comma, the same separator makeAddString splits on, though
		// addToElement keeps only the first such value.
		for (int i = 0; i < elems.size(); i++) {
			if(i>0){
				str+=",";
			}
			Element e = (Element) elems.get(i);
			str += DomImpl.getElementText(e);
		}
		return str;
	}

	/**
	 * Indexeに登録する変換後の文字列を返す。
	 * @param data 値
	 * @return ColumnList
	 */
	public ArrayList getIndexes(Element data) {
		ArrayList al = new ArrayList();
		ArrayList elems = DomImpl.getElements(data, ELEMENTTAGNAME, PARSERNSPREFIX);
		for (int i = 0; i < elems.size(); i++) {
			Element e = (Element) elems.get(i);
			String str = DomImpl.getElementText(e);
			// Empty bodies are skipped so that blank values add no index entry.
			if(str.length()>0){
				al.add(str);
			}
		}
		return al;
	}

	/**
	 * 現在配置されている値を枠に、目的のデータを含む要素を追加する。
	 * @param data 値
	 * @param dtd 値のデータタイプ(DTD)
	 * @param str 追加したい文字列
	 */
	public void addToElement(Element data, Element dtd, String str) {
		// Existing children are removed only when normalization produced non-blank text. Null
		// input or an empty result leaves the stored value unchanged; otherwise exactly one body
		// element remains.
		if (str != null) {
			String addStr = makeAddString(str);
			if (addStr != null && addStr.trim().length() > 0) {
				DomImpl.removeChildElements(data);
				Element elem = DomImpl.appendElement(data, ELEMENTTAGNAME, PARSERNSPREFIX);
				DomImpl.setElementText(elem, addStr.trim());
			}
		}
	}

	/**
	 * 要素に追加すべき内容のスキーマを返す。
	 * @return 要素内に追加するコンテンツのスキーマ。
	 */
	public Document getScheme() {
		Document doc = DomImpl.createDocument("scheme", false);
		DomImpl.appendElement(doc, ELEMENTTAGNAME, PARSERNSPREFIX);
		return doc;
	}
}
