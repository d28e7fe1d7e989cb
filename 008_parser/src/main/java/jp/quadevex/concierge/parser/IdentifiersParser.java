/*
 * Converts typed identifiers between a delimited string and identifier child elements of a DOM
 * element. addToElement replaces the element's identifiers from text, while getIndexes and
 * getViewForm read them back as "type:=id" strings, one by one or joined; getScheme supplies a
 * document holding one empty identifier element.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DataDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdentifiersParser implements ITypeParser{
	private static String NAMESPACE = "http://concierge.quadevex.jp/ns/identifiers";
	private static String PREFIX = "ids";
	
	private static String TAGNAME = "identifier";
	private static String ATTRIBUTE = "type";

	public static String DELIM_IDTYPE_ID = ":=";
	public static String DELIM_ID_ID = ",";

	
	// Input is a comma separated list of "type:=id" pairs; malformed pairs are skipped
	public void addToElement(Element data, Element type, String str){
		if(str != null){
			String idsets[] = str.split(DELIM_ID_ID);
			// A null string leaves existing children untouched, but any non-null one, even empty,
			// clears them first, so an empty string leaves no identifiers.
			DataDomImpl.removeChildElements(data);
			for(int i=0; i<idsets.length; i++){
				if(idsets[i].trim().length() > 0){
					String idset[] = idsets[i].split(DELIM_IDTYPE_ID);
					// Only pairs with exactly one ":=" are kept: "isbn:=123" yields type "isbn"
					// and text "123", while "a:=b:=c" splits into three parts and is dropped.
					if(idset.length == 2){
						String idtype = idset[0];
						String id = idset[1];
						Element e = DataDomImpl.appendElement(data, TAGNAME, PREFIX);
						e.setAttribute(ATTRIBUTE, idtype.trim());
						DataDomImpl.setElementText(e, id.trim());
					}
				}
			}
		}
	}
	
	public ArrayList getIndexes(Element data){
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		ArrayList out = new ArrayList();
		for(int i=0; i<in.size(); i++){
			Element e = (Element)in.get(i);
			String idtype = e.getAttribute(ATTRIBUTE);
			String id = DataDomImpl.getElementText(e);
			String idset = idtype + DELIM_IDTYPE_ID + id;
			out.add(idset);
		}
		return out;
	}
	
	public String getParserNS(){
		return NAMESPACE;
	}
	
	public String getParserNSPrefix(){
		return PREFIX;
	}

	public Document getScheme(){
		Document doc = DataDomImpl.createDocument("scheme", false);
		DataDomImpl.appendElement(doc, TAGNAME, PREFIX);
		return doc;
	}

	public String getViewForm(Element data, Element type){
		ArrayList in = DataDomImpl.getElements(data, TAGNAME, PREFIX);
		String out = "";
		for(int i=0; i<in.size(); i++){
			Element e = (Element)in.get(i);
			String idtype = e.getAttribute(ATTRIBUTE);
			String id = DataDomImpl.getElementText(e);
			String idset = idtype + DELIM_IDTYPE_ID + id;
			if(i == 0){
				out = idset;
			}else{
				// Items are joined with ", ", so two elements give "isbn:=123, doi:=x", which
				// addToElement can parse back because it trims each part.
				out = out + DELIM_ID_ID + " " + idset;
			}
		}
		return out;

	}

	

}
