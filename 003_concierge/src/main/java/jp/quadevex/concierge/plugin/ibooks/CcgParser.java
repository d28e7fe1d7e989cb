package jp.quadevex.concierge.plugin.ibooks;

import jp.quadevex.concierge.util.TypeDomImpl;

import org.w3c.dom.Element;

/**
 * Wraps a type element and reads its name and parser plugin name from it.
 */
public class CcgParser {
    
    /* Type Element which has this Parser */
    private Element typeElemParser = null;
    
    /*
     Constructor.
     */
    public CcgParser(Element eTypeParser) {
    	typeElemParser = eTypeParser;
    }
    
    /*
     Getter for the name of this Parser.
     */
    public String getParserName() {
        String name = null;
        try {
        	name = TypeDomImpl.getElementName(typeElemParser);
        } catch (Exception e) {
        }
        // Any exception from the lookup, or a null result, yields an empty string, so callers
        // never receive null.
        if (name == null) name = "";
    	return name;
    }

    /*
     Getter for the plugin name of this Parser.
     */
    public String getParserPluginName() {
        String name = null;
        try {
        	name = TypeDomImpl.getParser(typeElemParser);
        } catch (Exception e) {
        }
        // Same rule as the name getter: failures and null both become an empty string.
        if (name == null) name = "";
    	return name;
    }

}
