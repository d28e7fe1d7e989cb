/*
 * Builds one CcgParser for each element that TypeDomImpl.getAllElements returns from a type
 * document, and exposes those parsers by index together with the document's ID and type name. The
 * constructor calls createCcgParsers at once. Parser names are built on first request and cached
 * until the next createCcgParsers call resets them.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.ArrayList;

import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingRegister {
	private Document typedoc = null;
	/**
	 * Starts at -1, the same value as INVALIDID, and keeps it until createCcgParsers runs.
	 */
	private long ccgID = -1;
	public static final long INVALIDID = -1;
	private String ccgType = null;
	private String[] ccgParserNames = null;
	/**
	 * Stays null rather than empty when the type document has no elements, so count gives 0 and
	 * the getters give null.
	 */
	private ArrayList ccgParsers = null;

	public MappingRegister(Document typedoc) {
		this.typedoc = typedoc;
		createCcgParsers();
	}

	public Document getTypeDoc() {
		return typedoc;
	}
	
	public long getCcgID() {
		return ccgID;
	}

	public String getCcgType() {
		return ccgType;
	}

	/**
	 * Hands out the cached array itself, so a caller's change to an entry shows up in later calls.
	 */
	public String[] getParserNames() {
		if ( ccgParsers == null ) return null;

        if( ccgParserNames == null  ){
            createParserNames();
        }

		return ccgParserNames;
	}

    private void createParserNames(){
        ccgParserNames = null;
        if( ccgParsers != null  ){
            ccgParserNames = new String[ccgParsers.size()];
            for( int i=0; i< ccgParserNames.length; i++ ){
                ccgParserNames[i] = ((CcgParser)ccgParsers.get(i)).getParserName();
            }
            return;    //createする時だけ。
        }
    }

	public String getParserName(int index){

        if( ccgParserNames == null )
            createParserNames();
        
        if( ccgParserNames == null ) return null;
            
        // An index outside 0..length-1 gives null instead of throwing.
        if( index<0 || ccgParserNames.length <= index ) return null;
        
        return ccgParserNames[index];
    }

    public CcgParser getCcgParser(int index){
        if( ccgParsers == null ) return null;
        if( index<0 || ccgParsers.size() <= index ) return null;
        
        return (CcgParser)ccgParsers.get(index);
    }
    
    public int count(){
        if ( ccgParsers == null ) return 0;
        return ccgParsers.size();
    }

	/**
	 * Safe to call again to rebuild; clearing ccgParserNames makes the next name lookup rebuild
	 * from the new parser list.
	 */
	public void createCcgParsers() {

		ccgID = DomImpl.getID(typedoc);
		ccgType = TypeDomImpl.getTypeName(typedoc);

		ArrayList elems = TypeDomImpl.getAllElements(typedoc);
		
		if ( ccgParsers != null ){
		  ccgParsers.clear();
		  ccgParsers = null;
		}
		ccgParserNames = null;
        
		for (int i = 0; i < elems.size(); i++) {
			Element elem = (Element) elems.get(i);
			// The list is created only on the first element, so a type document with zero elements
			// leaves ccgParsers null.
			if ( ccgParsers == null ){
				ccgParsers = new ArrayList();
			}
			ccgParsers.add(new CcgParser( elem ));
		}
	}
	
}
