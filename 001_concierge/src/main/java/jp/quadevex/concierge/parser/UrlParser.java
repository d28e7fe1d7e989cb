/*
 * Stores a URL-type value as an address element and reads back only the first address found. It
 * can return it as text, a one-item list, a prefix-filtered list, or an uppercased first
 * character. putToElement trims the value and replaces any previous children; a null argument
 * leaves them in place.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.w3c.dom.Element;

public class UrlParser implements ITypeParser{
	
    private static String NAMESPACE = "http://concierge.quadevex.jp/ns/url";
    private static String PREFIX = "url";
    private static String TAGNAME = "address";
    private static String MESSAGE = "...";

	public String getParserNS(){
		return NAMESPACE;
	}
	public String getParserNSPrefix(){
		return PREFIX;
	}

	public String getSingleText(Element data){
		ArrayList<Element> in = DataDomImpl.getElements(data,TAGNAME,PREFIX);
		String out = "";
		// Only the first address counts. With none the result is an empty string, and a blank
		// address is returned unchanged.
		if(in.size()>0){
			Element e = in.get(0);
			out = DataDomImpl.getElementText(e);
		}
		return out;
	}
	public ArrayList<String> getMultiText(Element data){
		ArrayList<Element> in = DataDomImpl.getElements(data,TAGNAME,PREFIX);
		ArrayList<String> out = new ArrayList<String>();
		if(in.size()>0){
			Element e = in.get(0);
			String str = DataDomImpl.getElementText(e);
			if(str.trim().length()>0){
				out.add(str);
			}
		}
		return out;
	}
	public ArrayList<String> getIndexValues(Element data,String abc){
		ArrayList<Element> in = DataDomImpl.getElements(data,TAGNAME,PREFIX);
		ArrayList<String> out = new ArrayList<String>();
		if(in.size()>0){
			Element e = in.get(0);
			String str = DataDomImpl.getElementText(e);
			if(str.trim().length()>0){
				if(abc!=null){
					// A case-insensitive prefix check; an abc longer than the address never
					// matches, and a null abc keeps any non-blank address.
					if(str.regionMatches(true,0,abc,0,abc.length())){
						out.add(str);
					}
				}else{
					out.add(str);
				}
			}
		}
		return out;
	}
	public ArrayList<String> getIndexABC(Element data){
		ArrayList<Element> in = DataDomImpl.getElements(data,TAGNAME,PREFIX);
		ArrayList<String> out = new ArrayList<String>();
		if(in.size()>0){
			Element e = in.get(0);
			String str = DataDomImpl.getElementText(e);
			if(str.trim().length()>0){
			    // Adds one uppercased character, so "abc" gives "A"; a blank address adds nothing.
			    String abc = str.substring(0,1).toUpperCase();
			    out.add(abc);
		    }
		}
		return out;
	}
	public void putToElement(Element data,String str){
		if(str!=null){
			DataDomImpl.removeAllChildren(data);
			Element e = DataDomImpl.appendElement(data,TAGNAME,PREFIX);
			DataDomImpl.setElementText(e,str.trim());
		}
	}

	public String getMessage(){
		return MESSAGE;
	}

}
