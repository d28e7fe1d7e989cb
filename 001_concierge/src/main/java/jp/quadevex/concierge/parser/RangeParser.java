/*
 * Stores a range-type value as body elements and reads them back in four forms: a comma-joined
 * string, a list of non-blank values, a prefix-filtered list, or first letters for an index.
 * putToElement always writes a single trimmed body, while every reader walks all the bodies it
 * finds.
 */
package jp.quadevex.concierge.parser;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Element;

public class RangeParser implements ITypeParser{
	
    private static final String PARSERNS = "http://concierge.quadevex.jp/ns/range";
    private static final String PARSERNSPREFIX = "range";
    private static final String ELEMENTTAGNAME = "body";

    private static final String MESSAGE = "...";

    
	
	public String getParserNS(){
		return PARSERNS;
	}
	public String getParserNSPrefix(){
		return PARSERNSPREFIX;
	}

	public String getSingleText(Element data){
		// Blank bodies are still joined here, so two bodies "a" and a blank one give "a,".
		ArrayList<Element> elems = DataDomImpl.getElements(data,ELEMENTTAGNAME,getParserNSPrefix());
		String str = "";
		for(int i=0;i<elems.size();i++){
			if(i>0)str += ",";
			Element e = elems.get(i);
			str += DomImpl.getElementText(e);
		}
		return str;
	}
	public ArrayList<String> getMultiText(Element data){
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DomImpl.getElements(data,ELEMENTTAGNAME,getParserNSPrefix());
		for(int i=0;i<elems.size();i++){
			Element e = elems.get(i);
			String str = DomImpl.getElementText(e);
			if(str.trim().length()>0){
				al.add(str);
			}
		}
		return al;
	}
	public ArrayList<String> getIndexValues(Element data,String abc){
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DomImpl.getElements(data,ELEMENTTAGNAME,getParserNSPrefix());
		for(int i=0;i<elems.size();i++){
			Element e = elems.get(i);
			String str = DomImpl.getElementText(e);
			if(str.trim().length()>0){
				if(abc!=null){
					// This is a case-insensitive prefix test: "ab" matches "Abc" but not "a". A
					// null abc keeps every non-blank value.
					if(str.regionMatches(true,0,abc,0,abc.length())){
						al.add(str);
					}
				}else{
					al.add(str);
				}
			}
		}
		return al;
	}
	public ArrayList<String> getIndexABC(Element data){
		ArrayList<String> al = new ArrayList<String>();
		ArrayList<Element> elems = DomImpl.getElements(data,ELEMENTTAGNAME,getParserNSPrefix());
		for(int i=0;i<elems.size();i++){
			Element e = elems.get(i);
			String str = DomImpl.getElementText(e);
			if(str.trim().length()>0){
			    // Duplicate letters are kept. Only the blank test trims, so a value that starts
			    // with a space yields " ".
			    String abc = str.substring(0,1).toUpperCase();
			    al.add(abc);
		    }
		}
		return al;
	}
	public void putToElement(Element data,String str){
		if(str!=null){
			// Replaces all existing children with one body, so a later read sees exactly one
			// value.
			DomImpl.removeAllChildren(data);
			Element elem = DomImpl.appendElement(data,ELEMENTTAGNAME,getParserNSPrefix());
			DomImpl.setElementText(elem,str.trim());
		}
	}

	public String getMessage(){
		return MESSAGE;
	}

}
