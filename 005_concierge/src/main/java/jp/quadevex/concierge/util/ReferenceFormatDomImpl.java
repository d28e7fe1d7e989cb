/*
 * Builds reference formats for typed data documents and renders data documents through them as
 * plain text, RTF or HTML. A format is read from a referenceformat document found by XPath query
 * for a type id; when none matches, a default is built that lists every item of the type document.
 * Formats are cached in a static table keyed by the type id as a decimal string. The renderers
 * read a data document's tid attribute and look up its format. They then replace each item's tag
 * in the format string with the item's text, taken through getItemText and escaped by rtfEncode or
 * htmlEncode.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceFormatDomImpl {
    /**
     * Maps a type id string to its ReferenceFormatNameData. While it is null,
     * getReferenceFormatTable builds a default from the type document instead of doing a table
     * lookup.
     */
    private static  Hashtable   referenceformattable = null;
    
    /**
     * Returns the reference format currently selected for the given type.
     */
    public static ReferenceFormatNameData  getCurrentReferenceFormatNameData(Document  typedoc ){
        // Stays null unless a format element is found at the selected position; null at the end
        // leads to the default format.
        ReferenceFormatNameData rfnd = null;

        //  Select name
        String  xpath = new StringBuffer("/referenceformat[@typeid='").
        append(DomImpl.getID(typedoc)).append("']").toString();
        
System.out.println(new StringBuffer("xpath = ").append(xpath).toString());
        // Queries referenceformat documents whose root typeid equals the type document's id; only
        // the first result is used.
        Request req = new Request(Request.CMD_XPATHQUERY, xpath, "referenceformat");
        ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
System.out.println(new StringBuffer("Result size = ").append(docs.size()).toString());
        if( docs.size() > 0 ){
            Document  doc = (Document)docs.get(0);
            //  get select
            Element root_elem = doc.getDocumentElement();
            // The select attribute is the zero-based position of the active format among the
            // root's element children; missing or empty means the first.
            String  selectString = root_elem.getAttribute("select");
            if( selectString == null || selectString.length() == 0 )
                selectString = "0";
            int  select = Integer.valueOf(selectString).intValue();
            int     count = 0;
            // Counts element children only; text nodes are skipped without counting. Example: with
            // select 1 and children <A/> <B/>, A raises count to 1 and B matches. If select is
            // past the last element child, nothing is built and the default is returned.
            for(Node    rfnd_node = root_elem.getFirstChild(); rfnd_node != null;  rfnd_node = rfnd_node.getNextSibling() ){
                if( rfnd_node.getNodeType() == Node.ELEMENT_NODE ){
                    if( count != select ){
                        count++;
                    }
                    else{
                        //  set name
                        rfnd = new ReferenceFormatNameData(rfnd_node.getNodeName());
                        //  set type item
                        ArrayList   typeelems = TypeDomImpl.getAllElements(typedoc);
                        // Starts from every item of the type document in type order, so items not
                        // named in the format element still appear in the list.
                        for(int i = 0; i < typeelems.size(); i++ ){
                            Element typeelem = (Element)typeelems.get(i);
                            String  itemname = TypeDomImpl.getElementName(typeelem);
                            rfnd.addTypeItem(itemname);
                        }
                        //  Initialize format string
                        rfnd.initializeFormatString();
                        //  set font name
                        //  set font size
                        //  Set a format string
                        rfnd.setFontname(((Element)rfnd_node).getAttribute("fontname"));
                        String  fontsize = ((Element)rfnd_node).getAttribute("fontsize");
                        // The fontsize attribute is parsed as an integer point size, which the RTF
                        // output later doubles.
                        rfnd.setFontSize(Integer.valueOf(fontsize).intValue());
                        // The format string is the text content of the format element, holding the
                        // tags that the renderers replace.
                        String  formatString = DomImpl.getElementText((Element)rfnd_node);
                        rfnd.setFormatString(formatString);
                        //  Move the listed items to the front, in the order of the format's child elements
                        int     location = 0;
                        // This is the live list held by rfnd, so the moves below reorder the
                        // format itself.
                        ArrayList   typeItemList = rfnd.getTypeItemList();
                        for(Node    rftid_node = rfnd_node.getFirstChild(); rftid_node != null; rftid_node = rftid_node.getNextSibling() ){
                            if( rftid_node.getNodeType() == Node.ELEMENT_NODE ){
                                // Searches only from location onward, so items already placed are
                                // not matched again; a child whose name matches no remaining item
                                // is ignored. Example: items a, b, c and children <c/>, <a/>. c
                                // moves to 0, giving c, a, b; a is found at 1 and stays; location
                                // ends at 2, so b is unchecked below.
                                for(int i = location; i < typeItemList.size(); i++ ){
                                    ReferenceFormatTypeItemData rftid =(ReferenceFormatTypeItemData)typeItemList.get(i);
                                    if( rftid.getItemName().equals(rftid_node.getNodeName()) ){
                                        //  same
                                        typeItemList.remove(rftid);
                                        typeItemList.add(location, rftid);
                                        // Each flag is true only when the attribute is exactly the
                                        // string true; any other or missing value gives false.
                                        rftid.setCheck(((Element)rftid_node).getAttribute("visible").equals("true") );
                                        rftid.setBold(((Element)rftid_node).getAttribute("bold").equals("true") );
                                        rftid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true") );
                                        rftid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true") );
                                        location++;
                                        break;
                                    }
                                }
                            }
                        }
                        //  set uncheck data
                        for(int i = location; i < typeItemList.size(); i++ ){
                            // Items that no child element names lie at location and after, and are
                            // marked not visible.
                            ReferenceFormatTypeItemData rftid =(ReferenceFormatTypeItemData)typeItemList.get(i);
                            rftid.setCheck(false);
                        }
                        // Stops after the selected format element; later siblings are not read.
                        break;
                    }
                }
            }
        }
        if( rfnd == null )
            rfnd = createDefaultReferenceFormatNameData(typedoc);
        return rfnd;
    }
    /**
     * Rebuilds the table of reference formats, keyed by type id.
     */
    public static void initializeReferenceFormatTable(){
        // Drops the previous table, so entries for types no longer returned by the query do not
        // survive the rebuild.
        if( referenceformattable != null ){
            referenceformattable.clear();
            referenceformattable = null;
        }
        referenceformattable = new Hashtable();
        //  get all type documents
        String  xpath = "/type";
System.out.println(new StringBuffer("xpath = ").append(xpath).toString());
        Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
        ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
System.out.println(new StringBuffer("Result size = ").append(list.size()).toString());
        // Every queried type gets its selected format or the default. Keys are the id as a decimal
        // string, the same form the long setter and the renderers' tid lookups use.
        for(int i = 0; i < list.size(); i++ ){
            Document    typedoc = (Document)list.get(i);
            ReferenceFormatNameData rfnd = getCurrentReferenceFormatNameData(typedoc);
            referenceformattable.put(String.valueOf(DomImpl.getID(typedoc)), rfnd );
        }
    }
    
    /**
     * Sets an entry of referenceformattable.
     */
    public static void setReferenceFormatTable(String tid, ReferenceFormatNameData rfnd ){
        // Once the table exists, getReferenceFormatTable stops falling back to defaults for ids it
        // lacks.
        if( referenceformattable == null )
            referenceformattable = new Hashtable();
        referenceformattable.put(tid, rfnd );
    }
    
    /**
     * Sets an entry of referenceformattable.
     */
    public static void setReferenceFormatTable(long typeid, ReferenceFormatNameData rfnd ){
        if( referenceformattable == null )
            referenceformattable = new Hashtable();
        // The id is stored as its decimal string so that lookups by the tid attribute text find
        // it.
        referenceformattable.put(String.valueOf(typeid), rfnd );
    }
    /**
     * Gets an entry of referenceformattable.
     */
    public static ReferenceFormatNameData  getReferenceFormatTable(String tid ){
        // With a table present, a missing id yields null, and the renderers then skip that
        // document or return an empty string; no default is built here.
        if( referenceformattable != null ){
            return (ReferenceFormatNameData)referenceformattable.get(tid);
        }
        else{
            //  Find the type document and build a default format from it
            String  xpath = new StringBuffer("/type[@id='").append(tid).append("']").toString();
System.out.println(new StringBuffer("xpath = ").append(xpath).toString());
            Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
            ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
System.out.println(new StringBuffer("Result size = ").append(docs.size()).toString());
            if( docs.size() > 0 ){
                Document    typedoc = (Document)docs.get(0);
                return createDefaultReferenceFormatNameData(typedoc);
            }
        }
        return null;
    }
    /**
     * Creates the default reference format from typedoc.
     */
    public static ReferenceFormatNameData  createDefaultReferenceFormatNameData(Document  typedoc ){
        // The default is named Default and, as constructed, uses font index 0 at size 12; its
        // format string comes from the items' check state through initializeFormatString.
        ReferenceFormatNameData rfnd = new ReferenceFormatNameData("Default");
        //  Initialize each item
        //  Set tag string
        ArrayList   typeelems = TypeDomImpl.getAllElements(typedoc);
        for(int i = 0; i < typeelems.size(); i++ ){
            Element typeelem = (Element)typeelems.get(i);
            String  itemname = TypeDomImpl.getElementName(typeelem);
            rfnd.addTypeItem(itemname);
        }
        //  Initialize format string
        rfnd.initializeFormatString();
        return rfnd;
    }
    
//  ---------------------------------------------------------------------------------------------
    
    /**
     * get an plain(ASCII) text
     */
    public static String getPlainText(Document  datadoc, ReferenceFormatNameData rfnd ){
        // Works on a copy of the format string, so rfnd itself is left unchanged.
        StringBuffer    strBuf = new StringBuffer(rfnd.getFormatString());
        ArrayList   typeItemList = rfnd.getTypeItemList();
        for(int i = 0; i < typeItemList.size(); i++ ){
            ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);
            String  value = getItemText(datadoc, rftid.getItemName());
            //  replace the tag string
            int index = strBuf.indexOf(rftid.getTag());
            if( index != -1 ){
                strBuf.replace(index, index + rftid.getTag().length(), value);
            }
        }
        return strBuf.toString();
    }
//  ---------------------------------------------------------------------------------------------
    
    /**
     * get an RTF-Text
     */
    public static String getRTFText(Document[] datadocs){
        // outBuf collects one paragraph group per document; fonttblBuf collects font table entries
        // across all documents, each entry added once.
        StringBuffer    outBuf = new StringBuffer();
        StringBuffer    fonttblBuf = new StringBuffer();
        for(int i = 0; i < datadocs.length; i++ ){
            Document    datadoc = datadocs[i];
            Element root_elem = datadoc.getDocumentElement();
            String  tid = root_elem.getAttribute("tid");
            if( tid == null || tid.length() == 0 )
                tid = "0";
            //  get the reference format for tid
            ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
            // Documents without a format produce no output.
            if( rfnd == null )
                continue;
            // Stays empty when the font index is -1, so that paragraph gets no font control words.
            String  font = new String();
            if( rfnd.getFontItemIndex() == 0 ){
                //  Helvetica
                if( fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;") == -1 )
                    fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
                // RTF \fs takes half-points, so a size of 12 becomes \f0\fs24.
                font = new StringBuffer("\\f0\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
            }
            else if( rfnd.getFontItemIndex() == 1 ){
                //  Times-Roman
                if( fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;") == -1 )
                    fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
                font = new StringBuffer("\\f1\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
            }
            else if( rfnd.getFontItemIndex() == 2 ){
                //  Courier
                if( fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;") == -1 )
                    fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
                font = new StringBuffer("\\f2\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
            }
            StringBuffer    strBuf = new StringBuffer(rfnd.getFormatString());
            ArrayList   typeItemList = rfnd.getTypeItemList();
            for(int j = 0; j < typeItemList.size(); j++ ){
                ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);
                //  replace the tag string
                int index = strBuf.indexOf(rftid.getTag());
                if( index != -1 ){
                    String  value = new String();
                    value = new StringBuffer(value).append("{").toString();
                    //  bold
                    if( rftid.getBold() )
                        value = new StringBuffer(value).append("\\b").toString();
                    else
                        value = new StringBuffer(value).append("\\b0").toString();
                    //  italic
                    if( rftid.getItalic() )
                        value = new StringBuffer(value).append("\\i").toString();
                    else
                        value = new StringBuffer(value).append("\\i0").toString();
                    //  underline
                    if( rftid.getUnderline() )
                        value = new StringBuffer(value).append("\\ul").toString();
                    else
                        value = new StringBuffer(value).append("\\ulnone").toString();
                    value = new StringBuffer(value).append(" ").toString();
                    // Only the item text goes through rtfEncode; the literal parts of the format
                    // string are copied as they are.
                    value = new StringBuffer(value).append(rtfEncode(getItemText(datadoc, rftid.getItemName()))).toString();
                    value = new StringBuffer(value).append("}").toString();
                    strBuf.replace(index, index + rftid.getTag().length(), value);
                }
            }
            // A non-empty result is wrapped as, for example, {\f0\fs24 ...\par}, which ends one
            // paragraph per document.
            if( strBuf.length() > 0 ){
                strBuf.insert(0, new StringBuffer("{").append(font).append(" ").toString());
                strBuf.append("\\par}");
            } 
            outBuf.append(strBuf);
        }
        //  font table
        if( fonttblBuf.length() > 0 ){
            // The font table group is built only when some document had a font index from 0 to 2.
            fonttblBuf.insert(0, "{\\fonttbl");
            fonttblBuf.append("}");
        }
        if( outBuf.length() > 0 ){
            // The header with the color and font tables and the closing brace are added only when
            // some document produced output; otherwise the result is an empty string.
            String  head = new StringBuffer("{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}").
            append(fonttblBuf.toString()).toString();
            outBuf.insert(0, head );
            outBuf.append("}");
        }
        return outBuf.toString();
    }
    /**
     * get an RTF-Text
     */
    public static String getRTFText(Document datadoc){
        // Renders one document the same way as the array form, returning an empty string when its
        // tid has no format.
        StringBuffer    outBuf = new StringBuffer();
        StringBuffer    fonttblBuf = new StringBuffer();
        Element root_elem = datadoc.getDocumentElement();
        String  tid = root_elem.getAttribute("tid");
        if( tid == null || tid.length() == 0 )
            tid = "0";
        //  get the reference format for tid
        ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
        if( rfnd == null )
            return "";
        String  font = new String();
        if( rfnd.getFontItemIndex() == 0 ){
            //  Helvetica
            if( fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;") == -1 )
                fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
            font = new StringBuffer("\\f0\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
        }
        else if( rfnd.getFontItemIndex() == 1 ){
            //  Times-Roman
            if( fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;") == -1 )
                fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
            font = new StringBuffer("\\f1\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
        }
        else if( rfnd.getFontItemIndex() == 2 ){
            //  Courier
            if( fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;") == -1 )
                fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
            font = new StringBuffer("\\f2\\fs").append(String.valueOf(rfnd.getFontSize() * 2)).toString();
        }
        StringBuffer    strBuf = new StringBuffer(rfnd.getFormatString());
        ArrayList   typeItemList = rfnd.getTypeItemList();
        for(int j = 0; j < typeItemList.size(); j++ ){
            ReferenceFormatTypeItemData rftid =(ReferenceFormatTypeItemData)typeItemList.get(j);
            //  replace the tag string
            int index = strBuf.indexOf(rftid.getTag());
            if( index != -1 ){
                String  value = new String();
                value = new StringBuffer(value).append("{").toString();
                //  bold
                if( rftid.getBold() )
                    value = new StringBuffer(value).append("\\b").toString();
                else
                    value = new StringBuffer(value).append("\\b0").toString();
                //  italic
                if( rftid.getItalic() )
                    value = new StringBuffer(value).append("\\i").toString();
                else
                    value = new StringBuffer(value).append("\\i0").toString();
                //  underline
                if( rftid.getUnderline() )
                    value = new StringBuffer(value).append("\\ul").toString();
                else
                    value = new StringBuffer(value).append("\\ulnone").toString();
                value = new StringBuffer(value).append(" ").toString();
                value = new StringBuffer(value).append(rtfEncode(getItemText(datadoc, rftid.getItemName()))).toString();
                value = new StringBuffer(value).append("}").toString();
                strBuf.replace(index, index + rftid.getTag().length(), value);
            }
        }
        if( strBuf.length() > 0 ){
            strBuf.insert(0, new StringBuffer("{").append(font).append(" ").toString());
            strBuf.append("\\par}");

        }
        outBuf.append(strBuf);
        //  font table
        if( fonttblBuf.length() > 0 ){
            fonttblBuf.insert(0, "{\\fonttbl");
            fonttblBuf.append("}");
        }
        if( outBuf.length() > 0 ){
            String  head = new StringBuffer("{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}").
            append(fonttblBuf.toString()).toString();
                    outBuf.insert(0, head );
            outBuf.append("}");
        }
        return outBuf.toString();
    }
    
//  ---------------------------------------------------------------------------------------------
    
    /**
     * get an HTML-Text
     */
    public static String getHTMLText(Document[] datadocs){
        // Each document's text is followed by <br>; unlike the RTF output, no font settings are
        // written.
        StringBuffer    outBuf = new StringBuffer();
        for(int i = 0; i < datadocs.length; i++ ){
            Document    datadoc = datadocs[i];
            Element root_elem = datadoc.getDocumentElement();
            String  tid = root_elem.getAttribute("tid");
            if( tid == null || tid.length() == 0 )
                tid = "0";
            //  get the reference format for tid
            ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
            if( rfnd == null )
                continue;
            StringBuffer    strBuf = new StringBuffer(rfnd.getFormatString());
            ArrayList   typeItemList = rfnd.getTypeItemList();
            for(int j = 0; j < typeItemList.size(); j++ ){
                ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);
                //  replace the tag string
                int index = strBuf.indexOf(rftid.getTag());
                if( index != -1 ){
                    String  value = getItemText(datadoc, rftid.getItemName());
                    // The item text is escaped before the style tags are wrapped round it, so the
                    // added markup is not escaped; the format string itself is not escaped.
                    value = htmlEncode(value);
                    //  bold
                    if( rftid.getBold() )
                        value = new StringBuffer("<b>").append(value).append("</b>").toString();
                    //  italic
                    if( rftid.getItalic() ){
                        // Tags nest in the order bold, italic, underline, so an item with all
                        // three gives <u><i><b>text</b></i></u>.
                        value = new StringBuffer("<i>").append(value).append("</i>").toString();
                    }
                    //  underline
                    if( rftid.getUnderline() )
                        value = new StringBuffer("<u>").append(value).append("</u>").toString();
                    //  keep at least one character
                    if( value == null || value.length()== 0 )
                        value = " ";
                    // As in the other renderers, only the first occurrence of the tag is replaced.
                    strBuf.replace(index, index + rftid.getTag().length(), value);
                }
            }
            outBuf.append(strBuf);
            outBuf.append("<br>");
        }
        //  Add
        if( outBuf.length() > 0 ){
            // The UTF-8 HTML wrapper is added only when some document produced output.
            outBuf.insert(0, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
            outBuf.append("</body></html>");
        }
        return outBuf.toString();
    }
    /**
     * get an HTML-Text
     */
    public static String getHTMLText(Document  datadoc){
        // Single-document form of getHTMLText; returns an empty string when the tid has no format.
        StringBuffer    outBuf = new StringBuffer();
            Element root_elem = datadoc.getDocumentElement();
            String  tid = root_elem.getAttribute("tid");
            if( tid == null || tid.length() == 0 )
                tid = "0";
            //  get the reference format for tid
            ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
            if( rfnd == null )
                return "";
            StringBuffer    strBuf = new StringBuffer(rfnd.getFormatString());
            ArrayList   typeItemList = rfnd.getTypeItemList();
            for(int j = 0; j < typeItemList.size(); j++ ){
                ReferenceFormatTypeItemData rftid =(ReferenceFormatTypeItemData)typeItemList.get(j);
                //  replace the tag string
                int index = strBuf.indexOf(rftid.getTag());
                if( index != -1 ){
                    String  value = getItemText(datadoc, rftid.getItemName());
                    value = htmlEncode(value);
                    //  bold
                    if( rftid.getBold() )
                        value = new StringBuffer("<b>").append(value).append("</b>").toString();
                    //  italic
                    if( rftid.getItalic() ){
                        value = new StringBuffer("<i>").append(value).append("</i>").toString();
                    }
                    //  underline
                    if( rftid.getUnderline() )
                        value = new StringBuffer("<u>").append(value).append("</u>").toString();
                    //  keep at least one character
                    if( value == null || value.length() == 0 )
                        value = " ";
                    strBuf.replace(index, index + rftid.getTag().length(), value);
                }
            }
            outBuf.append(strBuf);
            outBuf.append("<br>");
        //  Add
        if( outBuf.length() > 0 ){
            outBuf.insert(0, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
            outBuf.append("</body></html>");
        }
        return outBuf.toString();
    }
//  ---------------------------------------------------------------------------------------------
    /**
     * Gets the text of the named item from datadoc, using the item's parser scheme.
     */
    private static String getItemText(Document datadoc, String name ){
        String  value = null;
        // Only the first element named after the item is used.
        ArrayList   al1 = DomImpl.getElements(datadoc, name );
        if(al1.size() > 0 ){
            Element elem3 = (Element)al1.get(0);
            // The parser attribute names the plugin whose scheme tells which child element holds
            // the displayed text.
            String  typename = elem3.getAttribute("parser");
            IParserPlugin   pp = FrameworkPlugin.getParserPlugin(typename);
            if( pp != null ){
                // A new parser instance is created for each item only to read its scheme.
                ITypeParser p = pp.createInstance();
                Document    schemedoc = p.getScheme();
                Element s_root = schemedoc.getDocumentElement();
                //  only the first scheme element is looked up
                Node    s_node = s_root.getFirstChild();
                // The element is looked up by the node name of the scheme root's first child, and
                // all of its text is taken.
                ArrayList   al2 = DomImpl.getElements(elem3, s_node.getNodeName() );
                if( al2.size() > 0 ){
                    Element e = (Element)al2.get(0);
                    value = DomImpl.getAllText(e);
                }
                p = null;
            }
        }
        // A step that finds nothing, including an unknown parser name, yields an empty string
        // rather than null.
        if( value == null )
            value = "";
        return value;
    }
//  ---------------------------------------------------------------------------------------------
    /**
     * Encodes a string for RTF, writing Shift_JIS double-byte characters and other high bytes as
     * hex escapes.
     */
    public static String rtfEncode(String rtfStr){
        try{
            // Converts the string to Shift_JIS bytes and writes each byte as an ASCII char or a
            // hex escape; any exception makes the method return null.
            byte[]  data = rtfStr.getBytes("SJIS");
            StringBuffer    strBuf = new StringBuffer();
            for(int i = 0; i < data.length; i++ ){
                // Masking with 0xff turns the signed byte into 0 to 255 for the range tests.
                int c = data[i] & 0xff;
                //  Shift_JIS lead byte ranges
                if( 0x81 <= c && c <= 0x9f 
                        || 0xe0 <= c && c <= 0xef 
                        || 0xf0 <= c && c <= 0xfc ){
                    //  double-byte character
                    strBuf.append("\\");
                    strBuf.append("'");
                    // Lead and trail bytes are written as two \'hh escapes in lowercase hex.
                    // Example: bytes 0x82 0xa0 become \'82\'a0.
                    strBuf.append(Integer.toHexString(c));
                    i++;
                    c = data[i] & 0xff;
                    strBuf.append("\\");
                    strBuf.append("'");
                    strBuf.append(Integer.toHexString(c));
                }
                else if( c == '{'
                        || c == '}'
                        || c == '\\'){
                    // Braces and the backslash are RTF syntax, so each gets a leading backslash; {
                    // becomes \{.
                    strBuf.append("\\");
                    strBuf.append((char)data[i]);
                }
                else if( c >= 0x80 ){
                    //  single-byte half-width katakana
                    strBuf.append("\\");
                    strBuf.append("'");
                    // Remaining bytes of 0x80 and above, outside the lead-byte ranges, get one hex
                    // escape each.
                    strBuf.append(Integer.toHexString(c));
                }
                else{
                    // Bytes below 0x80 are copied unchanged.
                    strBuf.append((char)data[i]);
                }
            }
            return strBuf.toString();
        }
        catch(Exception e){
            return null;
        }
    }
    /**
     * Escapes only '{', '}' and '\' for RTF.
     */
    public static String rtfEncode_FormatStringOnly(String rtfStr){
        try{
            // Each output char holds one Shift_JIS byte value; returns null if the conversion
            // throws.
            byte[]  data = rtfStr.getBytes("SJIS");
            StringBuffer    strBuf = new StringBuffer();
            for(int i = 0; i < data.length; i++ ){
                int c = data[i] & 0xff;
                // Unlike rtfEncode, double-byte characters are not hex-escaped: both bytes are
                // copied as single chars, and other bytes except a brace or backslash likewise.
                if( 0x81 <= c && c <= 0x9f
                        || 0xe0 <= c && c <= 0xfc ){
                    strBuf.append((char)(data[i] & 0xff));
                    i++;
                    strBuf.append((char)(data[i] & 0xff));
                }
                else if( c == '{'
                        || c == '}'
                        || c == '\\'){
                    strBuf.append("\\");
                    strBuf.append((char)data[i]);
                }
                else{
                    strBuf.append((char)(data[i] & 0xff));
                }
            }
            return strBuf.toString();
        }
        catch(Exception e){
            return null;
        }
    }
//  ---------------------------------------------------------------------------------------------
    /**
     * Replaces HTML special characters with entity references.
     */
    public static String htmlEncode(String htmlStr ){
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
        htmlStr = htmlStr.replaceAll("&", "&amp;");
        htmlStr = htmlStr.replaceAll("<", "&lt;");
        htmlStr = htmlStr.replaceAll(">", "&gt;");
        htmlStr = htmlStr.replaceAll("\"", "&quot;");
        htmlStr = htmlStr.replaceAll("'", "&#39;");
        // Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        return htmlStr;
    }
}
