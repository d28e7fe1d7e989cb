/*
 * Builds per-type display settings ("reference formats") from stored XML documents and uses them
 * to render data documents as plain text, RTF or HTML. Each setting holds a format string with one
 * tag per type item, plus per-item visibility and style flags. Rendering replaces each tag with
 * the matching item's text from the data document. The shared static table maps type-id strings to
 * settings: initializeReferenceFormatTable fills it from every /type document, and once it exists,
 * lookups read only from it. The renderers pick a setting from the data document's root "tid"
 * attribute, using "0" when it is missing.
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

/**
 * All members are static, so every caller shares the one referenceformattable.
 */
public class ReferenceFormatDomImpl {

	/**
	 * Uses the first /referenceformat document whose typeid matches the type document's id. Within
	 * it, takes the element child whose position equals the root's "select" attribute. When no
	 * document matches or select is past the last child, a default is built instead.
	 */
	public static ReferenceFormatNameData getCurrentReferenceFormatNameData(Document typedoc){

		ReferenceFormatNameData rfnd=null;


		// search

		String xpath = "/referenceformat[@typeid='"+ DomImpl.getID(typedoc) +"']";
		System.out.println("ReferenceFormatDomImpl xpath = "+xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"referenceformat");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);

		System.out.println("ReferenceFormatDomImpl Result size = "+docs.size());

		if(docs.size()>0){

		Document doc = (Document)docs.get(0);

		Element root_elem = doc.getDocumentElement();

		String selectString = root_elem.getAttribute("select");
		// A missing attribute gives an empty string, so select becomes 0; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		if(selectString == null || selectString.length() == 0){
			selectString = "0";
		}
		int select = Integer.valueOf(selectString).intValue();

		// referenceformatname
		int count = 0;
		// count advances only on element nodes, so whitespace text nodes don't shift the index;
		// select=1 picks the second element child.
		for(Node rfnd_node=root_elem.getFirstChild();rfnd_node!=null;rfnd_node=rfnd_node.getNextSibling()){
			if(rfnd_node.getNodeType()==Node.ELEMENT_NODE){

				if(count==select){

					// The selected element's tag name becomes the format's name, and its
					// attributes and text supply the rest.
					rfnd = new ReferenceFormatNameData(rfnd_node.getNodeName());

					// init
					ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
					for(int i=0;i<typeelems.size();i++){
						Element typeelem = (Element)typeelems.get(i);
						String itemname = TypeDomImpl.getElementName(typeelem);

						rfnd.addTypeItem(itemname);
					}
					
					rfnd.initializeFormatString();

					rfnd.setFontname(((Element)rfnd_node).getAttribute("fontname"));

					String fontsize = ((Element)rfnd_node).getAttribute("fontsize");
					// The fontsize attribute must be numeric; an absent one is "" and makes
					// Integer.valueOf throw.
					rfnd.setFontSize(Integer.valueOf(fontsize).intValue());


					// The element's own text is the format string whose tags the renderers later
					// replace.
					String formatString = DomImpl.getElementText((Element)rfnd_node);
					rfnd.setFormatString(formatString);


					ArrayList typeItemList = rfnd.getTypeItemList();

					// fill type item data
					int location = 0;

					// Reorders items to follow the child elements. Items [a,b,c] with children
					// <c/><a/> go from [c,a,b] at location 1 to [c,a,b] at location 2, so b is
					// then unchecked.
					for(Node rftid_node=rfnd_node.getFirstChild();rftid_node!=null;rftid_node=rftid_node.getNextSibling()){
						if(rftid_node.getNodeType()==Node.ELEMENT_NODE){

							for(int i=location;i<typeItemList.size();i++){
								ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);
								// The search starts at location, so an item already placed is not
								// matched again, and a child naming no item is ignored without
								// advancing location.
								if(rftid.getItemName().equals(rftid_node.getNodeName())){
									// find node

									typeItemList.remove(rftid);
									typeItemList.add(location, rftid);


									// Each flag is true only for the exact string "true"; a
									// missing attribute reads as "" and gives false.
									rftid.setCheck( ((Element)rftid_node).getAttribute("visible").equals("true") );
									rftid.setBold( ((Element)rftid_node).getAttribute("bold").equals("true") );
									rftid.setItalic( ((Element)rftid_node).getAttribute("italic").equals("true") );
									rftid.setUnderline( ((Element)rftid_node).getAttribute("underline").equals("true") );

									location++;
									break;
								}
							}

						}
					}

					// set check false
					for(;location<typeItemList.size();location++){
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(location);
						rftid.setCheck(false);
					}

					// Stops scanning once the selected element has been processed.
					break;
				}


				count++;

			}
		}

		}

		if(rfnd==null){
			rfnd = createDefaultReferenceFormatNameData(typedoc);
		}

		return rfnd;
	}

	/**
	 * Keys are type ids as decimal strings. While this is null, getReferenceFormatTable queries
	 * the store and builds a default on every call.
	 */
	private static Hashtable referenceformattable = null;

	// from /type
	public static void initializeReferenceFormatTable(){
		// Each call discards the old table and rebuilds it from scratch.
		if(referenceformattable!=null){
			referenceformattable.clear();
			referenceformattable=null;
		}

		referenceformattable = new Hashtable();

		// search
		String xpath = "/type";
		System.out.println("ReferenceFormatDomImpl xpath = "+xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);

		System.out.println("ReferenceFormatDomImpl Result size = "+list.size());

		for(int i=0;i<list.size();i++){

			Document typedoc = (Document)list.get(i);

			ReferenceFormatNameData rfnd = getCurrentReferenceFormatNameData(typedoc);

			// String.valueOf gives the same key form as setReferenceFormatTable(long), so both
			// overloads address the same entries.
			referenceformattable.put(String.valueOf(DomImpl.getID(typedoc)),rfnd);
		}

	}

	public static void setReferenceFormatTable(String tid,ReferenceFormatNameData rfnd){

		// Creating the table here also switches getReferenceFormatTable to table-only lookups, so
		// ids never put are then answered with null.
		if(referenceformattable==null){
			referenceformattable = new Hashtable();
		}

		referenceformattable.put(tid,rfnd);
	}

	public static void setReferenceFormatTable(long typeid,ReferenceFormatNameData rfnd){

		if(referenceformattable==null){
			referenceformattable = new Hashtable();
		}

		referenceformattable.put(String.valueOf(typeid),rfnd);
	}

	/**
	 * With a table, returns its entry, which may be null. Without one, it builds an uncached
	 * default from the matching /type document, or returns null when none exists.
	 */
	public static ReferenceFormatNameData getReferenceFormatTable(String tid){
		if(referenceformattable!=null)
			return (ReferenceFormatNameData)referenceformattable.get(tid);

		String xpath = "/type[@id='"+tid+"']";
		System.out.println("ReferenceFormatDomImpl xpath = "+xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);

		System.out.println("ReferenceFormatDomImpl Result size = "+docs.size());

		if(docs.size()>0){
			Document typedoc = (Document)docs.get(0);

			return createDefaultReferenceFormatNameData(typedoc);
		}

		return null;
	}

	public static ReferenceFormatNameData createDefaultReferenceFormatNameData(Document typedoc){

		// The default is named "Default" and gets one item per type element, in element order.
		ReferenceFormatNameData rfnd = new ReferenceFormatNameData("Default");

		// init
		ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
		for(int i=0;i<typeelems.size();i++){
			Element typeelem = (Element)typeelems.get(i);
			String itemname = TypeDomImpl.getElementName(typeelem);

			rfnd.addTypeItem(itemname);
		}
		
		rfnd.initializeFormatString();

		return rfnd;
	}

	/**
	 * Each tag is replaced only at its first occurrence. Values are inserted as they are, and
	 * getItemText runs for every item even when its tag is absent.
	 */
	public static String getPlainText(Document datadoc,ReferenceFormatNameData rfnd){

		StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());

		ArrayList typeItemList = rfnd.getTypeItemList();

		for(int i=0;i<typeItemList.size();i++){
			ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);

			String value = getItemText(datadoc,rftid.getItemName());

			int index = strBuf.indexOf(rftid.getTag());
			if(index!=-1){
				strBuf.replace(index,index+rftid.getTag().length(),value);
			}
		}

		return strBuf.toString();
	}

	/**
	 * Renders each document as "{font text\par}" and joins them under one RTF header. The font
	 * table gathers each used font once across all documents. Documents whose tid has no setting
	 * are skipped.
	 */
	public static String getRTFText(Document[] datadocs){

		StringBuffer outBuf = new StringBuffer();

		StringBuffer fonttblBuf = new StringBuffer();//{\fonttbl{\f0\fswiss\fcharset77 Helvetica;}{\f1\froman\fcharset77 Times-Roman;}{\f2\fmodern\fcharset77 Courier;}}

		for(int i=0;i<datadocs.length;i++){

			Document datadoc = datadocs[i];

			Element root_elem = datadoc.getDocumentElement();

			String tid = root_elem.getAttribute("tid");
			if(tid == null || tid.length() == 0){
				tid = "0";
			}

			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if(rfnd==null){
				continue;
			}

			// font
			String font = new String();
			if(rfnd.getFontItemIndex()==0){
				//helvetica
				if(fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;")==-1){
					fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
				}

				// RTF \fs counts half-points, so a font size of 12 becomes \fs24. A font index
				// other than 0, 1 or 2 leaves font empty.
				font = "\\f0\\fs"+rfnd.getFontSize()*2;

			}else if(rfnd.getFontItemIndex()==1){
				//Times-Roman
				if(fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;")==-1){
					fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
				}

				font = "\\f1\\fs"+rfnd.getFontSize()*2;

			}else if(rfnd.getFontItemIndex()==2){
				//Courier
				if(fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;")==-1){
					fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
				}

				font = "\\f2\\fs"+rfnd.getFontSize()*2;

			}

			StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());

			ArrayList typeItemList = rfnd.getTypeItemList();

			for(int j=0;j<typeItemList.size();j++){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);

				// Each value sits in its own group with explicit on and off control words, so one
				// item's style cannot carry into the next.
				int index = strBuf.indexOf(rftid.getTag());
				if(index!=-1){

					String value = new String();

					// {
					value += "{";

					if(rftid.getBold()){
						value += "\\b";
					}else{
						value += "\\b0";
					}

					if(rftid.getItalic()){
						value += "\\i";
					}else{
						value += "\\i0";
					}

					if(rftid.getUnderline()){
						value += "\\ul";
					}else{
						value += "\\ulnone";
					}

					value += " ";

					// in
					value += rtfEncode( getItemText(datadoc,rftid.getItemName()) );

					// }
					value += "}";

					strBuf.replace(index,index+rftid.getTag().length(),value);
				}
			}

			// An empty format string adds nothing, so no empty paragraph is written.
			if(strBuf.length()>0){

				strBuf.insert(0,"{"+font+" ");

				strBuf.append("\\par}");
			}

			outBuf.append(strBuf);
		}

		// color |font table //

			if(fonttblBuf.length()>0){
				fonttblBuf.insert(0,"{\\fonttbl");
				fonttblBuf.append("}");
			}

			// When no document produced text, the result is "" with no RTF header.
			if(outBuf.length()>0){

			String head = "{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}"+fonttblBuf.toString();
			outBuf.insert(0,head);
			outBuf.append("}");// rtf end
			}

		return outBuf.toString();
	}

	/**
	 * Same steps as the array version for one document, returning "" when its tid has no setting.
	 */
	public static String getRTFText(Document datadoc){

		StringBuffer outBuf = new StringBuffer();

		StringBuffer fonttblBuf = new StringBuffer();//{\fonttbl{\f0\fswiss\fcharset77 Helvetica;}{\f1\froman\fcharset77 Times-Roman;}{\f2\fmodern\fcharset77 Courier;}}

		Element root_elem = datadoc.getDocumentElement();

			String tid = root_elem.getAttribute("tid");
			if(tid == null || tid.length() == 0){
				tid = "0";
			}

			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if(rfnd==null){
				return outBuf.toString();
			}

			// font
			String font = new String();
			if(rfnd.getFontItemIndex()==0){
				//helvetica
				if(fonttblBuf.indexOf("\\f0\\fswiss\\fcharset77 Helvetica;")==-1){
					fonttblBuf.append("\\f0\\fswiss\\fcharset77 Helvetica;");
				}

				font = "\\f0\\fs"+rfnd.getFontSize()*2;

			}else if(rfnd.getFontItemIndex()==1){
				//Times-Roman
				if(fonttblBuf.indexOf("\\f1\\froman\\fcharset77 Times-Roman;")==-1){
					fonttblBuf.append("\\f1\\froman\\fcharset77 Times-Roman;");
				}

				font = "\\f1\\fs"+rfnd.getFontSize()*2;

			}else if(rfnd.getFontItemIndex()==2){
				//Courier
				if(fonttblBuf.indexOf("\\f2\\fmodern\\fcharset77 Courier;")==-1){
					fonttblBuf.append("\\f2\\fmodern\\fcharset77 Courier;");
				}

				font = "\\f2\\fs"+rfnd.getFontSize()*2;

			}

			StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());

			ArrayList typeItemList = rfnd.getTypeItemList();

			for(int j=0;j<typeItemList.size();j++){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);

				int index = strBuf.indexOf(rftid.getTag());
				if(index!=-1){

					String value = new String();

					// {
					value += "{";

					if(rftid.getBold()){
						value += "\\b";
					}else{
						value += "\\b0";
					}

					if(rftid.getItalic()){
						value += "\\i";
					}else{
						value += "\\i0";
					}

					if(rftid.getUnderline()){
						value += "\\ul";
					}else{
						value += "\\ulnone";
					}

					value += " ";

					// in
					value += rtfEncode( getItemText(datadoc,rftid.getItemName()) );

					// }
					value += "}";

					strBuf.replace(index,index+rftid.getTag().length(),value);
				}
			}

			if(strBuf.length()>0){

				strBuf.insert(0,"{"+font+" ");

				strBuf.append("\\par}");
			}

			outBuf.append(strBuf);


		// color |font table //

			if(fonttblBuf.length()>0){
				fonttblBuf.insert(0,"{\\fonttbl");
				fonttblBuf.append("}");
			}

			if(outBuf.length()>0){

			String head = "{\\rtf1{\\colortbl;\\red255\\green255\\blue255;}"+fonttblBuf.toString();
			outBuf.insert(0,head);
			outBuf.append("}");// rtf end
			}

		return outBuf.toString();
	}

	/**
	 * Works on Shift_JIS bytes and escapes only braces and backslashes; other bytes become chars
	 * with codes 0–255. Returns null if getBytes throws.
	 */
	public static String rtfEncode_FormatStringOnly(String rtfStr) {
		try {
			byte[] data = rtfStr.getBytes("SJIS");

			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				// Masking gives the unsigned byte value, so range checks work on bytes above 0x7F.
				int c = (data[i] & 255);
				if (c == '{' || c == '}' || c == '\\') {
					strBuf.append("\\");
					strBuf.append((char)data[i]);
				} else {
					strBuf.append((char)c);
				}
			}

			return strBuf.toString();
		} catch (Exception e) {
		}

		return null;
	}

	// RTF //
	public static String rtfEncode(String rtfStr) {
		try {
			byte[] data = rtfStr.getBytes("SJIS");

			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < data.length; i++) {

				int c = (data[i] & 255);

				// For a lead byte, both it and the next byte become hex escapes. Bytes 0x82 0xA0
				// give \'82\'a0, and the i++ keeps the trail byte from being read as a brace or
				// backslash.
				if ((0x81 <= c && c <= 0x9F) // 0x81-0x9F
						|| (0xE0 <= c && c <= 0xEF) // 0xE0-0xEF
						|| (0xF0 <= c && c <= 0xFC)) // 0xF0-0xFC
				{
					// Shift_JIS lead byte: write it and its trail byte as \'hex escapes
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));

					i++;
					c = (data[i] & 255);

					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));

				} else if (c == '{' || c == '}' || c == '\\') {
					strBuf.append("\\");
					strBuf.append((char)data[i]);
				} else if (c >= 0x80) {
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				} else {
					strBuf.append((char)c);
				}

			}

			return strBuf.toString();
		} catch (Exception e) {
		}

		return null;
	}

	// HTML

	public static String getHTMLText(Document[] datadocs){

		StringBuffer outBuf = new StringBuffer();

		for(int i=0;i<datadocs.length;i++){

			Document datadoc = datadocs[i];

			Element root_elem = datadoc.getDocumentElement();

			String tid = root_elem.getAttribute("tid");
			if(tid == null || tid.length() == 0){
				tid = "0";
			}

			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if(rfnd==null){
				continue;
			}

			StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());

			ArrayList typeItemList = rfnd.getTypeItemList();

			for(int j=0;j<typeItemList.size();j++){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);

				int index = strBuf.indexOf(rftid.getTag());
				if(index!=-1){

					String value = getItemText(datadoc,rftid.getItemName());

					// Encoding happens before the style tags are added, so the tags stay markup.
					// With all three flags set, "v" becomes "<u><i><b>v</b></i></u>".
					value = htmlEncode(value);


					if(rftid.getBold()){
						value = "<b>"+value+"</b>";
					}
					if(rftid.getItalic()){
						value = "<i>"+value+"</i>";
					}
					if(rftid.getUnderline()){
						value = "<u>"+value+"</u>";
					}


					// An empty unstyled value becomes a single space.
					if(value==null||value.length()==0){
						value = " ";
					}

					strBuf.replace(index,index+rftid.getTag().length(),value);
				}
			}

			outBuf.append(strBuf);

			outBuf.append("<br>");
		}

		if(outBuf.length()>0){
			outBuf.insert(0,"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}

		return outBuf.toString();

	}

	/**
	 * Single-document version of the array method; returns "" when the tid has no setting.
	 */
	public static String getHTMLText(Document datadoc){

		StringBuffer outBuf = new StringBuffer();

		Element root_elem = datadoc.getDocumentElement();

			String tid = root_elem.getAttribute("tid");
			if(tid == null || tid.length() == 0){
				tid = "0";
			}

			ReferenceFormatNameData rfnd = getReferenceFormatTable(tid);
			if(rfnd==null){
				return outBuf.toString();
			}

			StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());

			ArrayList typeItemList = rfnd.getTypeItemList();

			for(int j=0;j<typeItemList.size();j++){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(j);

				int index = strBuf.indexOf(rftid.getTag());
				if(index!=-1){

					String value = getItemText(datadoc,rftid.getItemName());

					value = htmlEncode(value);


					if(rftid.getBold()){
						value = "<b>"+value+"</b>";
					}
					if(rftid.getItalic()){
						value = "<i>"+value+"</i>";
					}
					if(rftid.getUnderline()){
						value = "<u>"+value+"</u>";
					}


					if(value==null||value.length()==0){
						value = " ";
					}

					strBuf.replace(index,index+rftid.getTag().length(),value);
				}
			}

			outBuf.append(strBuf);

			outBuf.append("<br>");

		if(outBuf.length()>0){
			outBuf.insert(0,"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}

		return outBuf.toString();
	}

	/**
	 * Takes the first data element with the given name and reads its "parser" attribute to get a
	 * plugin. The tag name of the plugin's scheme root's first child is then looked up inside that
	 * element, and its text is returned. Any step that finds nothing yields "".
	 */
	private static String getItemText(Document datadoc,String name){
		String value = null;

		ArrayList al1 = DomImpl.getElements(datadoc,name);
		if(al1.size()>0){

			Element elem3 = (Element)al1.get(0);

			String typename = elem3.getAttribute("parser");
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
			if(pp!=null){
				ITypeParser p = pp.createInstance();

				Document schemedoc = p.getScheme();

				Element s_root = schemedoc.getDocumentElement();
				Node s_node = s_root.getFirstChild();//element

				ArrayList al2 = DomImpl.getElements(elem3,s_node.getNodeName());
				if(al2.size()>0){

					Element e = (Element)al2.get(0);

					value = DomImpl.getAllText(e);
				}

				p = null;
			}

		}

		if(value==null){
			value="";
		}

		return value;
	}

	/**
	 * "&" is replaced first so the entities added by later replacements are not escaped again;
	 * "a<b" becomes "a&lt;b".
	 */
	public static String htmlEncode(String htmlStr){
		htmlStr = htmlStr.replaceAll("&", "&amp;");
		htmlStr = htmlStr.replaceAll("<", "&lt;");
		htmlStr = htmlStr.replaceAll(">", "&gt;");
		htmlStr = htmlStr.replaceAll("\"", "&quot;");
		htmlStr = htmlStr.replaceAll("'", "&#39;");

		return htmlStr;
	}
}
