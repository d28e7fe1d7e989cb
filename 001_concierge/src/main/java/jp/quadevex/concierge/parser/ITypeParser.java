/*
 * Contract for a type parser: namespace and prefix, reading element values as text or index
 * entries, writing input back, and an input help message.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import org.w3c.dom.Element;

public interface ITypeParser {
	public String getParserNS();
	public String getParserNSPrefix();
	public String getSingleText(Element elem);
	public ArrayList<String> getMultiText(Element elem);
	public ArrayList<String> getIndexValues(Element elem, String abc);
	public ArrayList<String> getIndexABC(Element elem);
	public void putToElement(Element data, String str);
	public String getMessage();
}
