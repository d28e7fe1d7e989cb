/*
 * SAX handler that turns a product search XML response into a list of BookRegister records, plus
 * two static methods that build the request URL, open it and run the parse. startElement and
 * endElement keep a slash-joined path of the open element names. characters compares that path
 * with fixed paths under the root tag to choose which field of the current record gets the text. A
 * record starts at each root/Items/Item element and is added to the list when that element ends,
 * after its ISBN is looked up in the local database. Callers read getList, getTotalResults and
 * getTotalPages after parse returns; the static searches return null when they catch an exception.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AmazonXmlSAX extends DefaultHandler {

    /**
     * Slash-joined path of the open elements, for example ItemSearchResponse/Items/Item/ASIN. It
     * is null before the first element and an empty string after the root closes.
     */
    private String elementpath = null;
    private int totalPages_ = 0;
    private int totalResults_ = 0;
    /**
     * Created in startDocument, so getList returns null until a parse has begun.
     */
    private java.util.ArrayList<BookRegister> list = null;
    /**
     * The record for the Item being read. It is set when the Item starts and cleared when it ends.
     */
    private BookRegister br = null;
    private String rootTag = null;
    private IProgressMonitor monitor = null;
    /**
     * True only between the start of an Author element and its first text chunk.
     */
    private boolean newAuthor = false;

    public int getTotalPages() {
	return totalPages_;
    }

    public int getTotalResults() {
	return totalResults_;
    }


    /**
     * コンストラクタ
     */
    public AmazonXmlSAX() {
    }


    /**
     * Root tag for keyword search responses; SearchASIN passes ItemLookupResponse to the
     * two-argument constructor instead.
     */
    public AmazonXmlSAX(final IProgressMonitor monitor) 
    {
	rootTag = "ItemSearchResponse";
	this.monitor = monitor;
    }
    
    public AmazonXmlSAX(String rootTag, final IProgressMonitor monitor) 
    {
	this.rootTag = rootTag;
	this.monitor = monitor;
    }
    
    /**
     * ドキュメントの開始処理
     * ※ドキュメントの読み取り開始
     */
    @Override
    public void startDocument() 
    {
	System.out.println("iBooks ===>startDocument");

	// Reusing the handler for a second parse gives an empty list, but the totals keep their old
	// values until new ones are read.
	list = new ArrayList<BookRegister>();
    }


    /**
     * list取得メソッド
     * @return list
     */
    public ArrayList<BookRegister> getList() {
	return list;
    }



    /**
     * エレメント（タグのこと）開始時にハンドラメソッドが呼び出さ
     * れます。 
     * 
     * @param namespaceURI	the name space URI
     * @param localName		local name OR when namespace processing is not supported, an empty string
     * @param qName		qualified name
     * @param atts		raw attributes 
     */
    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)
    {
	
	if (elementpath == null) {
	    elementpath = qName;
	} else {
	    elementpath = elementpath + "/" + qName;
	}
	// Recomputed on every element start, so the opening of any other element resets it to false.
	newAuthor = elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/Author");

	if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item"))
	{
	    br = new BookRegister();

	    if (monitor != null) {
		// worked(0) adds zero units of work, so the monitor's progress does not advance.
		monitor.worked(0);
	    }
	    
	}
      
	if (monitor != null) {
	    monitor.worked(0);
	}

    }

    /**
     * エレメント（タグのこと）の間にあるテキスト($テキスト$部分)
     * を格納します。
     * 
     * @param ch 		the characters
     * @param start 	the start position in the character array 
     * @param length 	the number of characters to use from the character array
     */
    @Override
    public void characters(final char[] ch, final int start, final int length)
    {
		// Each test compares the full path without regard to case, so text in elements nested
		// deeper, such as below ItemAttributes/Title, matches nothing. SAX may split one text node
		// over several calls, which is why the string fields append to the text already held.
		if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/TotalResults")) {
			String value = new String(ch, start, length);
			// Each chunk is parsed on its own and overwrites the previous total.
			totalResults_ = Integer.valueOf(value);
		} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/TotalPages")) {
			String value = new String(ch, start, length);
			totalPages_ = Integer.valueOf(value);
		} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/MediumImage/URL")) {
			String value = br.getIMAGEURL();
			value += new String(ch, start, length);
			br.setIMAGEURL(value);
		} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ASIN")) {
			String value = br.getISBN();
			value += new String(ch, start, length);
			br.setISBN(value);
		} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/DetailPageURL")) {
			String value = br.getURL();
			value += new String(ch, start, length);
			br.setURL(value);
		} else if (elementpath.startsWith(rootTag + "/Items" + "/Item" + "/ItemAttributes")) {
			if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/Title")) {
				String value = br.getTitle();
				value += new String(ch, start, length);
				br.setTitle(value);
				if (monitor != null) {
					// The monitor's sub-task shows the title text gathered so far.
					monitor.subTask(value);
				}
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/Author")) {
				// The text of each new Author element is joined with ", " to any author text
				// already held for this item, so two Author elements give e.g. "A, B"; later
				// chunks of the same element are appended as they are.
				String value = br.getAuthor();
				if (value.length() == 0 || !newAuthor) {
					value += new String(ch, start, length);
				} else {
					value += ", " + new String(ch, start, length);
				}
				newAuthor = false;
				br.setAuthor(value);
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/Publisher")) {
				String value = br.getPublisher();
				value += new String(ch, start, length);
				br.setPublisher(value);
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/PublicationDate")) {
				// The full PublicationDate text goes into the Year field without being cut down to
				// a year.
				String value = br.getYear();
				value += new String(ch, start, length);
				br.setYear(value);
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/ISBN")) {
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/Binding")) {
				// The Binding text is stored as the category.
				String value = br.getCategory();
				value += new String(ch, start, length);
				br.setCategory(value);
			} else if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item" + "/ItemAttributes/ListPrice/Amount")) {
				// The Amount text is stored unchanged as the price.
				String value = br.getPrice();
				value += new String(ch, start, length);
				br.setPrice(value);
			}
		} 
    }

    /**
     *  エレメント（タグのこと）終了時に呼び出されます。
     * 
     * @param namespaceURI	the name space URI
     * @param localName		local name OR when namespace processing is not supported, an empty string
     * @param qName		qualified name
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName)
    {	
		if (elementpath.equalsIgnoreCase(rootTag + "/Items" + "/Item")) {
			// isEmpty is false for every record built by BookRegister's constructor, which
			// pre-fills all keys, so each finished Item is added even when no field text arrived.
			if (br != null && br.isEmpty() == false) {
				// One database query runs per Item, so lookup cost grows with the number of items
				// in the response.
				boolean hasBookData = hasBookDataIntoConciergeDatabase(br.getISBN()); 
				br.setRegist(hasBookData); // Concierge内部データベースにISBNが存在するのか判断する
				list.add(br); // 検索結果を登録
			}
		    br = null;
		}
    
	    // Drops the last segment: ItemSearchResponse/Items/Item becomes ItemSearchResponse/Items,
	    // and closing the root leaves an empty string.
	    String[] values = elementpath.split("/");
	    elementpath = "";
	    for (int i = 0; i < values.length - 1; i++) {
		if (elementpath.length() == 0) {
		    elementpath = values[i];
		} else {
		    elementpath = elementpath + "/" + values[i];
		}
	    }


	}


	/**
	 * ドキュメントの終了処理
	 */
	@Override
	public void endDocument() 
	{
	    System.out.println("iBooks ===>endDocument");
	}




    /**
     * Concierge内部データベースに指定したISBNの本が登録済みか判断する
     * @param value ISBN
     * @return 登録済みならtrue
     */
    protected boolean hasBookDataIntoConciergeDatabase(String value) 
    {
    	boolean retval = false;
    	// The ISBN passes through toXPathLiteral, so quote characters in it cannot end the string
    	// literal early.
    	String xpath = "/mdata/data[@name='Book']/ISBN[txt:body=" + toXPathLiteral(value) + "]"; 
    	
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		java.util.ArrayList<org.w3c.dom.Document> list = FrameworkPlugin.getDocumentsOfQuery(req);
		// A null result and an empty list both count as not registered.
		if (list != null && list.size() > 0) {
			retval = true;
		}
		return retval;
    }

    /**
     * 文字列をXPathの文字列リテラルとして表現する
     * @param value 文字列
     * @return XPath文字列リテラル
     */
    private static String toXPathLiteral(String value) {
    	if (value == null) {
    		value = "";
    	}
    	// Picks the simplest form of literal. The value it's has no double quote, so it becomes
    	// "it's". A value with both kinds, a'b"c, becomes concat('a', "'", 'b"c'). Null becomes
    	// ''.
    	if (value.indexOf('\'') < 0) {
    		return "'" + value + "'";
    	}
    	if (value.indexOf('"') < 0) {
    		return "\"" + value + "\"";
    	}
    	StringBuilder sb = new StringBuilder("concat(");
    	// The -1 limit keeps trailing empty parts, so a value ending in a single quote still gets
    	// its final piece: a'b"' gives concat('a', "'", 'b"', "'", '').
    	String[] parts = value.split("'", -1);
    	for (int i = 0; i < parts.length; i++) {
    		if (i > 0) {
    			sb.append(", \"'\", ");
    		}
    		sb.append('\'').append(parts[i]).append('\'');
    	}
    	sb.append(')');
    	return sb.toString();
    }
    
    
    
    /**
     * キーワード検索
     * ※URL接続後、XML解析処理
     * @return 解析結果、失敗時はnull
     */
    public static AmazonXmlSAX SearchKeyword(String query, String baseUrlAddress, final IProgressMonitor monitor, int page) 
    {
    	URL url = null;
		InputStream is = null;
		try {
			// The query is URL-encoded as UTF-8. baseUrlAddress must end with a slash because
			// onca/xml is appended directly.
			String en = URLEncoder.encode(query, "UTF-8");
			String urlAddress = baseUrlAddress;
			urlAddress += "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=";	
			// The subscription id comes from this plugin's preference store, so the plugin must be
			// started.
			urlAddress += iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=";
			urlAddress += en;
			urlAddress += "&ResponseGroup=Medium";	
			// Page 0 or below leaves ItemPage out of the request.
			if (page > 0) {
				urlAddress += "&ItemPage=" + String.valueOf(page);
			}
			System.out.println("iBooks URL:" + urlAddress);

			if (monitor != null) {
				monitor.worked(0);
			}
			url = new URL(urlAddress);
			is =  url.openStream();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Validation is on. External general and parameter entities are turned off, so the
			// response cannot pull in outside content.
			saxParserFactory.setValidating(true);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			AmazonXmlSAX xs = new AmazonXmlSAX(monitor);
			saxParser.parse(inputSource, xs);
			// Returned only when the parse finishes. Each caught exception falls through to the
			// null return after the stream is closed.
			return xs;
		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
    }

    
    /**
     * ASIN検索
     * ※ASINが正しい形式かチェック後、URL接続、XML解析処理
     * @return 解析結果、失敗時はnull
     */
    public static AmazonXmlSAX SearchASIN(String query, String baseUrlAddress, final IProgressMonitor monitor) 
    {
    	URL url = null;
		InputStream is = null;
		
		try {
			
			// ASINに間違いがないかチェックし、間違いがないのならＡＳＩＮ検索をする。
			// 数字のみを取り出し、'-'は読み飛ばす
    		String asin = "";
    		// Keeps digits, skips hyphens and rejects any other character. For example,
    		// 4-06-123456-7 gives 4061234567, while a query with a letter, or with only hyphens,
    		// returns null without sending a request.
    		for (int i = 0; i < query.length(); i++) {
    			char c = query.charAt(i);
    			if ('0' <= c && c <= '9') {
    				asin += c;
    			} else if (c != '-') {
    				return null;
    			}
    		}
    		if (asin.length() == 0) {
    			return null;
    		}

    		// ASIN検索の処理及び、URL接続、XML解析処理をする
			String en = URLEncoder.encode(asin, "UTF-8");
			String urlAddress = baseUrlAddress;
			urlAddress += "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=";
			urlAddress += iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemLookup&IdType=ASIN&ItemId=";
			urlAddress += en;
			urlAddress += "&ResponseGroup=Medium";
			System.out.println("iBooks URL:" + urlAddress);

			if (monitor != null) {
				monitor.worked(0);
			}
			url = new URL(urlAddress);
			is =  url.openStream();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setValidating(true);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			// ItemLookup responses have a different root, so the handler gets ItemLookupResponse
			// as its root tag.
			AmazonXmlSAX xs = new AmazonXmlSAX("ItemLookupResponse", monitor);
			saxParser.parse(inputSource, xs);
			return xs;
		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
    }
}
