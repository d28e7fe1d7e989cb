/*
 * Converts free-text log entries to and from XML in the log namespace. putToElement splits the
 * input on DELIMITER and passes each piece to parse, which separates a bracketed leading date from
 * the body. It then writes one comment element per piece, with date and body children.
 * getSingleText reads those elements back into one display line.
 */
package jp.quadevex.concierge.parser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Element;

public class LogParser implements ITypeParser{
	
    private static final String PARSERNS = "http://concierge.quadevex.jp/ns/log";
    private static final String PARSERNSPREFIX = "log";
    private static final String ELEMENTTAGNAME = "comment";
    private static final String DATETAGNAME = "date";
    private static final String BODYTAGNAME = "body";
    
    
    public static final String DELIMITER ="\n\t\t\t\t\n";
    public static final String LS = "\r";
    
    public static final String MESSAGE = "...";
    
    /**
     * Returns a table keyed "date" and "body"; when no date is recognised, date is empty and body
     * is the whole trimmed entry.
     */
    private Hashtable<String,String> parse(String str){
    	Hashtable<String,String> vals = new Hashtable<String,String>();
    	str = str.trim();
		int fbpos = str.indexOf("[");
		int lbpos = str.indexOf("]");
    	// The entry must start with "[" and the first "]" must be at least 7 positions later; a
    	// missing "]" gives -1, which also fails this test.
    	if(fbpos!=0||lbpos-fbpos<7){
    		vals.put("date","");
    		vals.put("body",str);
    		return vals;
    	}
		try{
			String datestr = str.substring(fbpos+1,lbpos);
			DateFormat df = DateFormat.getInstance();
			// The parse only validates the text: its result is discarded and the bracket text is
			// stored as written, so text the default-locale format rejects falls back to body
			// only.
			df.parse(datestr);
			vals.put("date",datestr);
			// The body after "]" is not trimmed, so a trailing " note" keeps its leading space.
			vals.put("body",(lbpos+1)==str.length()?"":str.substring(lbpos+1));
		}catch(Exception e){
    		vals.put("date","");
    		vals.put("body",str);
		}
		return vals;
    }
    
    
	
	public String getParserNS(){
		return PARSERNS;
	}
	public String getParserNSPrefix(){
		return PARSERNSPREFIX;
	}


	public String getSingleText(Element data){
		String str = "";
		ArrayList<Element> elems = DomImpl.getElements(data,ELEMENTTAGNAME,getParserNSPrefix());
		for(int i=0;i<elems.size();i++){
			Element e = elems.get(i);
			// Entries are joined as "[date](body) / [date](body)"; a comment without a body child
			// adds only its bracketed date.
			if(str.length()>0){
				str += " / ";
			}
			ArrayList<Element> dates = DataDomImpl.getElements(e,DATETAGNAME,getParserNSPrefix());
			if(dates.size()>0){
				str += "["+DataDomImpl.getElementText(dates.get(0))+"]";
			}else{
				str += "[unknown date]";
			}
			ArrayList<Element> comments = DataDomImpl.getElements(e,BODYTAGNAME,getParserNSPrefix());
			if(comments.size()>0){
				str += "("+DataDomImpl.getElementText(comments.get(0));
				str += ")";
			}
		}
		return str;
	}
	public ArrayList<String> getMultiText(Element data){
		return null;
	}
	public ArrayList<String> getIndexValues(Element data,String abc){
		return null;
	}
	public ArrayList<String> getIndexABC(Element data){
		return null;
	}
	public void putToElement(Element elem,String str){
		// A null argument leaves the existing content alone, while an empty string clears it and
		// writes nothing.
		if(str==null)return;
		DomImpl.removeAllChildren(elem);
		if(str.length()==0)return;
		// split drops trailing empty pieces, but an empty piece between two delimiters still
		// yields a comment with empty date and body.
		String[] comments = str.split(DELIMITER);
		for(int i=0;i<comments.length;i++){
			Hashtable<String,String> v = parse(comments[i]);
			Element e = DomImpl.appendElement(elem,ELEMENTTAGNAME,getParserNSPrefix());
			Element de = DomImpl.appendElement(e,DATETAGNAME,getParserNSPrefix());
			DomImpl.setElementText(de,v.get("date"));
			Element ce = DomImpl.appendElement(e,BODYTAGNAME,getParserNSPrefix());
			DomImpl.setElementText(ce,v.get("body"));
		}
	}

	public String getMessage(){
		return MESSAGE;
	}

}
