/*
 * Turns bibliographic data documents into formatted reference strings, as plain text, RTF or HTML,
 * using per-type format definitions. A format (ReferenceFormatData) is an ordered tag list of
 * literal String separators and item objects; it is read from the "referenceformat" collection by
 * getNewFormatDataFromXMLDB, or generated from the type document's elements by
 * createDefaultNewFormatData. The static formatdatalist table caches one format per type ID:
 * initializeFormatDataList fills it, setFormatData overrides entries and getFormatData reads it.
 * The getNew*Text methods look up the data document's type ID, fetch its format and walk the tag
 * list. Each item is resolved through getItemText, getItemAuthors or getItemIdentifiers, which
 * read values by way of the parser plugin's scheme.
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
 * リファレンス形式を制御するDomImplクラス
 * @see DomImpl
 */
public class ReferenceFormatDomImpl
{
	/**
	 * Cache of formats keyed by the decimal string of a type ID. Null means no table exists yet,
	 * which makes getFormatData build a default format on each call; once any method creates the
	 * table, lookups use only this table.
	 */
	private static Hashtable<String,ReferenceFormatData> formatdatalist=null;
	
	/**
	 * Name of the collection that holds the stored format documents, which are matched by their
	 * typeid attribute.
	 */
	public static final String collection="referenceformat";

	/**
	 * Reads the stored format for one type document and falls back to the generated default format
	 * when nothing usable is found, so it never returns null.
	 */
	private static ReferenceFormatData getNewFormatDataFromXMLDB(Document typedoc)
	{
		ReferenceFormatData fodt=null;
		
		// Builds an XPath such as /format[@typeid='42'] for a type document whose ID is 42. Only
		// the first matching document is used.
		String xpath=new String("/format[@typeid='");
		xpath+=String.valueOf(DomImpl.getID(typedoc));
		xpath+="']";
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,collection);
		ArrayList docs=FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		if(docs.size()>0)
		{
			Document doc = (Document)docs.get(0);
			Element root_elem=doc.getDocumentElement();
			// The root's select attribute is a zero-based index over the root's element children
			// and chooses the active format among several stored ones; a missing or empty value
			// means the first. It must be a decimal integer for Integer.valueOf.
			String selectString = root_elem.getAttribute("select");
			if(selectString==null||selectString.length()==0){selectString="0";}
			int select=Integer.valueOf(selectString);
			// count advances only for element nodes, so whitespace text and comments between
			// formats don't shift the index. With select="1" the second element child is chosen.
			int count=0;
			for (Node rfnd_node = root_elem.getFirstChild(); rfnd_node != null; rfnd_node = rfnd_node.getNextSibling())
			{
			    if (rfnd_node.getNodeType() == Node.ELEMENT_NODE)
			    {
			    	if(count==select)
			    	{
			    		// The chosen element's formatname names the format. fontsize is applied
			    		// only when present and must then be numeric; otherwise the size set by
			    		// the ReferenceFormatData constructor stays.
			    		fodt = new ReferenceFormatData(((Element)rfnd_node).getAttribute("formatname"));
			    		fodt.setFontname(((Element)rfnd_node).getAttribute("fontname"));
			    		String fontsize=((Element)rfnd_node).getAttribute("fontsize");
			    		if(fontsize!=null&&fontsize.length()>0){fodt.setFontSize(Integer.valueOf(fontsize));}
				    	for (Node rftid_node = rfnd_node.getFirstChild(); rftid_node != null; rftid_node = rftid_node.getNextSibling())
				    	{
				    		if (rftid_node.getNodeType() == Node.ELEMENT_NODE)
						    {
				    			// The class attribute picks which kind of tag-list entry the child
				    			// becomes. Matching ignores case, and children with any other
				    			// class are skipped.
				    			String classname=((Element)rftid_node).getAttribute("class");
				    			// Two class names map to the plain item kind. The item is added
				    			// only if the type document has an element with the same name;
				    			// items naming no element of the type are dropped from the format.
				    			if(classname.equalsIgnoreCase("ReferenceFormatTypeItemData")||classname.equalsIgnoreCase("ReferenceFormatItem"))
				    			{
				    				String name = ((Element)rftid_node).getAttribute("name");
				    				
				        			ArrayList typeelems=TypeDomImpl.getAllElements(typedoc);
				        			
				        			for(int i=0;i<typeelems.size();i++)
				        			{
				        				Element typeelem=(Element)typeelems.get(i);
				        				String itemname=TypeDomImpl.getElementName(typeelem);
				        				if(itemname.equals(name))
				        				{
				        					ReferenceFormatItem foit =  new ReferenceFormatItem(name);
				        					// A style counts as set only for the exact lowercase
				        					// string "true". A missing attribute reads as an empty
				        					// string under DOM rules and so as false.
				        					foit.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
							    			foit.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
							    			foit.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
				        					fodt.addTagList(foit);
				        					break;
				        				}
				        			}
				    			}
				    			else if(classname.equalsIgnoreCase("ReferenceFormatAuthorsItemData"))
				    			{
				    				String name = ((Element)rftid_node).getAttribute("name");
				    				
				        			ArrayList typeelems=TypeDomImpl.getAllElements(typedoc);
				        			for(int i=0;i<typeelems.size();i++)
				        			{
				        				Element typeelem=(Element)typeelems.get(i);
				        				String itemname=TypeDomImpl.getElementName(typeelem);
				        				if(itemname.equals(name))
				        				{
				        					ReferenceFormatAuthorsItemData rfaid = new ReferenceFormatAuthorsItemData(name);
				        					fodt.addTagList(rfaid);
				        					rfaid.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
						    				rfaid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
						    				rfaid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
						    				// The index attribute selects the author naming rule
						    				// used by getItemAuthors; a missing or non-numeric
						    				// value falls back to rule 0.
						    				String indexStr=((Element)rftid_node).getAttribute("index");
						    				int index=0;
						    				try
						    				{
						    					index=Integer.valueOf(indexStr);
						    				}catch(Exception e){}
						    				rfaid.setIndex(index);
						    				break;
				        				}
				        			}
				    			}
				    			else if(classname.equalsIgnoreCase("ReferenceFormatIdentifiersItemData"))
				    			{
				    				String name = ((Element)rftid_node).getAttribute("name");
				    				
				        			ArrayList typeelems=TypeDomImpl.getAllElements(typedoc);
				        			
				        			for(int i=0;i<typeelems.size();i++)
				        			{
				        				Element typeelem=(Element)typeelems.get(i);
				        				String itemname=TypeDomImpl.getElementName(typeelem);
				        				if(itemname.equals(name))
				        				{
				        					ReferenceFormatIdentifiersItemData rfiid = new ReferenceFormatIdentifiersItemData(name);
				        					fodt.addTagList(rfiid);
				        					rfiid.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
						    				rfiid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
						    				rfiid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
						    				// idtype is stored as the identifier type to pick, and
						    				// getItemIdentifiers later matches it against each
						    				// identifier element's type attribute.
						    				String idtype=((Element)rftid_node).getAttribute("idtype");
						    				rfiid.setItem(idtype);
				        					
						    				break;
				        				}
				        			}
				    			}
				    			else if(classname.equalsIgnoreCase("String"))
				    			{
				    				// Literal separators are added as they stand, without any
				    				// check against the type, and every renderer outputs them
				    				// unencoded.
				    				String name = ((Element)rftid_node).getAttribute("name");
				    				
				    				fodt.addTagList(new String(name));
				    			}
						    }
				    	}
				    	// Stops after the selected format, so later format elements are never
				    	// read.
				    	break;
			    	}
					count++;
			    }
			}
		}
		// Reached when no stored document exists or when the select index is past the last format
		// element.
		if(fodt==null){fodt=createDefaultNewFormatData(typedoc);}
		
		return fodt;
	}
	
	/**
	 * Rebuilds the whole cache from every document in the "type" collection, replacing any earlier
	 * table and discarding formats added through setFormatData. Each type gets its stored format
	 * or, failing that, the default one.
	 */
	public static void initializeFormatDataList()
	{
		if(formatdatalist!=null)
		{
			formatdatalist.clear();
			formatdatalist=null;
		}
		formatdatalist=new Hashtable<String,ReferenceFormatData>();
		String xpath="/type";
		
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList list=FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		
		for(int i=0;i<list.size();i++)
		{
			Document typedoc=(Document)list.get(i);
			ReferenceFormatData fodt=getNewFormatDataFromXMLDB(typedoc);
			formatdatalist.put(String.valueOf(DomImpl.getID(typedoc)),fodt);
		}
	}
	
	/**
	 * Stores or replaces the format for a type ID string. The key must match the form getTypeID
	 * returns for data documents, because getFormatData looks formats up by that string.
	 */
	public static void setFormatData(String tid,ReferenceFormatData fodt)
	{
		// Creating the table here also switches getFormatData to table-only lookups, so any type
		// not put in afterwards returns null until initializeFormatDataList runs.
		if(formatdatalist==null){formatdatalist=new Hashtable<String,ReferenceFormatData>();}
		formatdatalist.put(tid,fodt);
	}
	
	/**
	 * Same as the String overload, with the ID turned into its decimal form, so type 7 is stored
	 * under "7".
	 */
	public static void setFormatData(long typeid,ReferenceFormatData fodt)
	{
		if(formatdatalist==null){formatdatalist=new Hashtable<String,ReferenceFormatData>();}
		formatdatalist.put(String.valueOf(typeid),fodt);
	}
	
	/**
	 * With a table present, a type without an entry gives null. Without a table, the type document
	 * is looked up by id and a default format is generated on each call; stored formats are not
	 * consulted and nothing is cached.
	 */
	public static ReferenceFormatData getFormatData(String tid)
	{
		if(formatdatalist!=null)
		{
    		return formatdatalist.get(tid);
		}else
		{
			String xpath="/type[@id='"+tid+"']";
			Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
			ArrayList docs=FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
			if(docs.size()>0)
			{
				Document typedoc=(Document)docs.get(0);
				return createDefaultNewFormatData(typedoc);
			}
		}
		return null;
	}
	
	/**
	 * Generates a format that lists every element of the type in order, separated by ", "
	 * literals, with each element's parser attribute choosing the item kind. For elements Title
	 * (another parser) and Creator (parser "authors") the tag list is [Title item, ", ", Creator
	 * authors item].
	 */
	private static ReferenceFormatData createDefaultNewFormatData(Document typedoc)
	{
		ReferenceFormatData fodt=new ReferenceFormatData("Default");
		
		ArrayList elems=TypeDomImpl.getAllElements(typedoc);
		for(int i=0;i<elems.size();i++)
		{
			// The separator goes before every element except the first, so no leading or trailing
			// comma appears.
			if(i > 0){fodt.addTagList(new String(", "));}
			Element elem=(Element)elems.get(i);
			
			String item = TypeDomImpl.getElementName(elem);
			String parser = TypeDomImpl.getParser(elem);
			if(parser.equalsIgnoreCase("identifiers"))
			{
				fodt.addTagList(new ReferenceFormatIdentifiersItemData(item));
			}else if(parser.equalsIgnoreCase("authors"))
			{
				fodt.addTagList(new ReferenceFormatAuthorsItemData(item));
			}else
			{
				fodt.addTagList(new ReferenceFormatItem(item));
			}
		}
		return fodt;
	}
	
	/**
	 * Returns the formatted reference without styling, or null when the data document has no type
	 * ID or no format exists for it. The bold, italic and underline flags are not used here.
	 */
	public static String getNewPlainText(Document datadoc)
	{
		String tid=DataDomImpl.getTypeID(datadoc);

		if(tid == null||tid.length()==0){return null;}

		ReferenceFormatData fodt=getFormatData(tid);
		if(fodt==null){return null;}

		StringBuffer strBuf=new StringBuffer();

		ArrayList tagList = fodt.getTagList();
		// Entries are handled by type. The identifiers and authors tests come before the plain
		// item test and the first matching branch wins; entries of any other type add nothing.
		for(int i=0;i<tagList.size();i++)
		{
			Object obj = tagList.get(i);
			if(obj instanceof String)
			{
				String value = (String)obj;
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatIdentifiersItemData)
			{
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				// The item's toString() is passed as the tag name looked up in the data document,
				// while getItemName() is used for the Title check.
				String value=getItemIdentifiers(datadoc,rfiid.toString(),rfiid.getItem());
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatAuthorsItemData)
			{
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				String value=getItemAuthors(datadoc,rfaid.toString(),rfaid.getIndex());
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatItem)
			{
				ReferenceFormatItem foit = (ReferenceFormatItem)obj;
				String text=getItemText(datadoc,foit.toString());
				// Removes one trailing ASCII or full-width full stop from the title, so "Deep
				// Learning." becomes "Deep Learning". Only a single character is removed.
				if(foit.getItemName().equalsIgnoreCase("Title"))
				{
					if(text.endsWith(".")){text=text.substring(0,text.length()-1);}
					else if(text.endsWith("．")){text=text.substring(0,text.length()-1);}
				}
				strBuf.append(text);
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * Builds one RTF document with one paragraph per data document. Documents without a type ID or
	 * format are skipped, and an empty string is returned if none remain. One font table serves
	 * all paragraphs.
	 */
	public static String getNewRTFText(Document[] datadocs)
	{
		StringBuffer outBuf=new StringBuffer();
		StringBuffer fonttblBuf=new StringBuffer();
		ArrayList<String> fonttbl=new ArrayList<String>();
		for(int i=0;i<datadocs.length;i++)
		{
			Document datadoc=datadocs[i];
			String tid=DataDomImpl.getTypeID(datadoc);
			if(tid == null||tid.length()<=0){continue;}
			ReferenceFormatData fodt=getFormatData(tid);
			if(fodt==null){continue;}
			// Font names are numbered in order of first use: fonts A, B, A give \f0, \f1, \f0, and
			// the table lists each name once.
			String font=new String();
			int index = fonttbl.indexOf(fodt.getFontname());
			if(index==-1)
			{
				fonttbl.add(fodt.getFontname());
				index=fonttbl.size()-1;
			}
			// RTF font sizes are in half-points, so a size of 10 becomes \fs20.
			font="\\f"+index+"\\fs"+String.valueOf((fodt.getFontSize()*2));
			StringBuffer strBuf=new StringBuffer();
			ArrayList tagList = fodt.getTagList();
			for(int j=0;j<tagList.size();j++)
			{
				Object obj = tagList.get(j);
				if(obj instanceof String)
				{
					String value = (String)obj;
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatIdentifiersItemData)
				{
					ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
					
					String value=new String();
					// Each item becomes its own group that turns every style explicitly on or off,
					// so styling does not carry into the next item or separator. The space ends
					// the last control word before the text.
					value+="{";
					if(rfiid.getBold()){value+="\\b";}else{value+="\\b0";}
					if(rfiid.getItalic()){value+="\\i";}else{value+="\\i0";}
					if(rfiid.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
					value+=" ";
					// Item text goes through rtfEncode, but literal separators are appended raw
					// and so must not contain braces or backslashes.
					value+=rtfEncode(getItemIdentifiers(datadoc,rfiid.toString(),rfiid.getItem()));
					value+="}";
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatAuthorsItemData)
				{
					ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
					
					String value=new String();
					value+="{";
					if(rfaid.getBold()){value+="\\b";}else{value+="\\b0";}
					if(rfaid.getItalic()){value+="\\i";}else{value+="\\i0";}
					if(rfaid.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
					value+=" ";
					value+=rtfEncode(getItemAuthors(datadoc,rfaid.toString(),rfaid.getIndex()));
					value+="}";
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatItem)
				{
					ReferenceFormatItem foit = (ReferenceFormatItem)obj;
					
					String value=new String();
					value+="{";
					if(foit.getBold()){value+="\\b";}else{value+="\\b0";}
					if(foit.getItalic()){value+="\\i";}else{value+="\\i0";}
					if(foit.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
					value+=" ";
					String text=getItemText(datadoc,foit.toString());
					if(foit.getItemName().equalsIgnoreCase("Title"))
					{
						if(text.endsWith(".")){text=text.substring(0,text.length()-1);}
						else if(text.endsWith("．")){text=text.substring(0,text.length()-1);}
					}
					value+=rtfEncode(text);
					value+="}";
					strBuf.append(value);
				}
			}
			// A format whose tag list produced nothing yields no paragraph at all rather than an
			// empty one.
			if(strBuf.length()>0)
			{
				strBuf.insert(0,"{"+font+" ");
				strBuf.append("\\par}");
			}
			outBuf.append(strBuf);
		}
		if(fonttbl.size() > 0)
		{
			// Entries follow the indices assigned above, for example {\fonttbl{\f0\fnil
			// A;}{\f1\fnil B;}}.
			fonttblBuf.append("{\\fonttbl");
			for(int i=0;i<fonttbl.size();i++)
			{
				String tmpString = "{\\f"+i+"\\fnil "+fonttbl.get(i)+";}";
				fonttblBuf.append(tmpString);
			}
			fonttblBuf.append("}");
		}
		
		if(outBuf.length()>0)
		{
			String head = "{\\rtf1\\ansi\\uc0\\deff0"+fonttblBuf.toString()+"{\\colortbl\\red0\\green0\\blue0;\\red255\\green255\\blue255;}";
			outBuf.insert(0,head);
			outBuf.append("}");
		}
		return outBuf.toString();
	}
	
	/**
	 * Single-document variant. Unlike the array form it returns null when the type ID or format is
	 * missing. Its font table has one font at index 0, and its header puts the color table first
	 * and has no \deff0.
	 */
	public static String getNewRTFText(Document datadoc)
	{
		StringBuffer outBuf=new StringBuffer();
		StringBuffer fonttblBuf=new StringBuffer();
		String tid=DataDomImpl.getTypeID(datadoc);
		if(tid == null||tid.length()==0){return null;}

		ReferenceFormatData fodt=getFormatData(tid);
		if(fodt==null){return null;}
		
		String font=new String();
		// The entry is written without braces of its own, which gives {\fonttbl\f0\fnil Name;}
		// after the wrapping below.
		fonttblBuf.append("\\f0\\fnil "+fodt.getFontname()+";");
		
		font="\\f0\\fs"+String.valueOf((fodt.getFontSize()*2));
		StringBuffer strBuf=new StringBuffer();
		ArrayList tagList = fodt.getTagList();
		for(int j=0;j<tagList.size();j++)
		{
			Object obj = tagList.get(j);
			if(obj instanceof String)
			{
				String value = (String)obj;
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatIdentifiersItemData)
			{
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				
				String value=new String();
				value+="{";
				if(rfiid.getBold()){value+="\\b";}else{value+="\\b0";}
				if(rfiid.getItalic()){value+="\\i";}else{value+="\\i0";}
				if(rfiid.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
				value+=" ";
				value+=rtfEncode(getItemIdentifiers(datadoc,rfiid.toString(),rfiid.getItem()));
				value+="}";
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatAuthorsItemData)
			{
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				
				String value=new String();
				value+="{";
				if(rfaid.getBold()){value+="\\b";}else{value+="\\b0";}
				if(rfaid.getItalic()){value+="\\i";}else{value+="\\i0";}
				if(rfaid.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
				value+=" ";
				value+=rtfEncode(getItemAuthors(datadoc,rfaid.toString(),rfaid.getIndex()));
				value+="}";
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatItem)
			{
				ReferenceFormatItem foit = (ReferenceFormatItem)obj;
				
				String value=new String();
				value+="{";
				if(foit.getBold()){value+="\\b";}else{value+="\\b0";}
				if(foit.getItalic()){value+="\\i";}else{value+="\\i0";}
				if(foit.getUnderline()){value+="\\ul";}else{value+="\\ulnone";}
				value+=" ";
				String text=getItemText(datadoc,foit.toString());
				if(foit.getItemName().equalsIgnoreCase("Title"))
				{
					if(text.endsWith(".")){text=text.substring(0,text.length()-1);}
					else if(text.endsWith("．")){text=text.substring(0,text.length()-1);}
				}
				value+=rtfEncode(text);
				value+="}";
				strBuf.append(value);
			}
		}
		if(strBuf.length()>0)
		{
			strBuf.insert(0,"{"+font+" ");
			strBuf.append("\\par}");
		}
		outBuf.append(strBuf);
		// Always true, because the entry was appended above.
		if(fonttblBuf.length() > 0)
		{
			fonttblBuf.insert(0,"{\\fonttbl");
			fonttblBuf.append("}");
		}
		if(outBuf.length()>0)
		{
			String head = "{\\rtf1\\ansi\\uc0{\\colortbl;\\red255\\green255\\blue255;}"+fonttblBuf.toString();
			outBuf.insert(0,head);
			outBuf.append("}");
		}
		return outBuf.toString();
	}
	
	/**
	 * Builds one UTF-8 HTML page with each formatted reference followed by <br>. Documents without
	 * a type ID or format are skipped, and an empty string is returned if none remain.
	 */
	public static String getNewHTMLText(Document[] datadocs)
	{
		StringBuffer outBuf=new StringBuffer();
		for(int i=0;i<datadocs.length;i++)
		{
			Document datadoc=datadocs[i];
			String tid=DataDomImpl.getTypeID(datadoc);
			if(tid == null||tid.length()<=0){continue;}
			ReferenceFormatData fodt=getFormatData(tid);
			if(fodt==null){continue;}

			StringBuffer strBuf=new StringBuffer();

			ArrayList tagList = fodt.getTagList();
			for(int j=0;j<tagList.size();j++)
			{
				Object obj = tagList.get(j);
				if(obj instanceof String)
				{
					String value = (String)obj;
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatIdentifiersItemData)
				{
					ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
					String value=getItemIdentifiers(datadoc,rfiid.toString(),rfiid.getItem());
					// Values are escaped before tags are added, so the tags stay markup. Tags nest
					// with bold innermost and underline outermost, as in
					// <u><i><b>text</b></i></u>, and an empty value gets no tags.
					value=htmlEncode(value);
					if(value!=null&&value.length()>0)
					{
						if(rfiid.getBold()){value="<b>"+value+"</b>";}
						if(rfiid.getItalic()){value="<i>"+value+"</i>";}
						if(rfiid.getUnderline()){value="<u>"+value+"</u>";}
					}
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatAuthorsItemData)
				{
					ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
					String value=getItemAuthors(datadoc,rfaid.toString(),rfaid.getIndex());
					value=htmlEncode(value);
					if(value!=null&&value.length()>0)
					{
						if(rfaid.getBold()){value="<b>"+value+"</b>";}
						if(rfaid.getItalic()){value="<i>"+value+"</i>";}
						if(rfaid.getUnderline()){value="<u>"+value+"</u>";}
					}
					strBuf.append(value);
				}else if(obj instanceof ReferenceFormatItem)
				{
					ReferenceFormatItem foit = (ReferenceFormatItem)obj;
					String value=getItemText(datadoc,foit.toString());
					// The title stop is removed before escaping, so the endsWith tests see the raw
					// text.
					if(foit.getItemName().equalsIgnoreCase("Title"))
					{
						if(value.endsWith(".")){value=value.substring(0,value.length()-1);}
						else if(value.endsWith("．")){value=value.substring(0,value.length()-1);}
					}
					value=htmlEncode(value);
					if(value!=null&&value.length()>0)
					{
						if(foit.getBold()){value="<b>"+value+"</b>";}
						if(foit.getItalic()){value="<i>"+value+"</i>";}
						if(foit.getUnderline()){value="<u>"+value+"</u>";}
					}
					strBuf.append(value);
				}
			}
			outBuf.append(strBuf);
			outBuf.append("<br>");
		}
		if(outBuf.length()>0)
		{
			outBuf.insert(0,"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}
		return outBuf.toString();
	}
	
	/**
	 * Single-document variant that returns null when the type ID or format is missing. Because
	 * "<br>" is always appended, the html wrapper is always added, even when the tag list produced
	 * no text.
	 */
	public static String getNewHTMLText(Document datadoc)
	{
		StringBuffer outBuf=new StringBuffer();
		String tid=DataDomImpl.getTypeID(datadoc);
		if(tid == null||tid.length()==0){return null;}

		ReferenceFormatData fodt=getFormatData(tid);
		if(fodt==null){return null;}

		StringBuffer strBuf=new StringBuffer();

		ArrayList tagList = fodt.getTagList();
		for(int j=0;j<tagList.size();j++)
		{
			Object obj = tagList.get(j);
			if(obj instanceof String)
			{
				String value = (String)obj;
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatIdentifiersItemData)
			{
				ReferenceFormatIdentifiersItemData rfiid = (ReferenceFormatIdentifiersItemData)obj;
				String value=getItemIdentifiers(datadoc,rfiid.toString(),rfiid.getItem());
				value=htmlEncode(value);
				if(value!=null&&value.length()>0)
				{
					if(rfiid.getBold()){value="<b>"+value+"</b>";}
					if(rfiid.getItalic()){value="<i>"+value+"</i>";}
					if(rfiid.getUnderline()){value="<u>"+value+"</u>";}
				}
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatAuthorsItemData)
			{
				ReferenceFormatAuthorsItemData rfaid = (ReferenceFormatAuthorsItemData)obj;
				String value=getItemAuthors(datadoc,rfaid.toString(),rfaid.getIndex());
				value=htmlEncode(value);
				if(value!=null&&value.length()>0)
				{
					if(rfaid.getBold()){value="<b>"+value+"</b>";}
					if(rfaid.getItalic()){value="<i>"+value+"</i>";}
					if(rfaid.getUnderline()){value="<u>"+value+"</u>";}
				}
				strBuf.append(value);
			}else if(obj instanceof ReferenceFormatItem)
			{
				ReferenceFormatItem foit = (ReferenceFormatItem)obj;
				String value=getItemText(datadoc,foit.toString());
				if(foit.getItemName().equalsIgnoreCase("Title"))
				{
					if(value.endsWith(".")){value=value.substring(0,value.length()-1);}
					else if(value.endsWith("．")){value=value.substring(0,value.length()-1);}
				}
				value=htmlEncode(value);
				if(value!=null&&value.length()>0)
				{
					if(foit.getBold()){value="<b>"+value+"</b>";}
					if(foit.getItalic()){value="<i>"+value+"</i>";}
					if(foit.getUnderline()){value="<u>"+value+"</u>";}
				}
				strBuf.append(value);
			}
		}
		outBuf.append(strBuf);
		outBuf.append("<br>");
		
		if(outBuf.length()>0)
		{
			outBuf.insert(0,"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			outBuf.append("</body></html>");
		}

		return outBuf.toString();
	}
	

	/**
	 * Returns the text of one identifier of the requested type, or an empty string. Only the first
	 * element named tagname is read, and only when its parser attribute is exactly "identifiers".
	 */
	private static String getItemIdentifiers(Document datadoc,String tagname,String identifiersType)
	{
		String value = null;
		ArrayList found=DomImpl.getElements(datadoc,tagname);
		
		if(found.size()>0)
		{
			Element elem3=(Element)found.get(0);
			String parsername=elem3.getAttribute("parser");
			if(parsername.equals("identifiers"))
			{
				IParserPlugin pp=FrameworkPlugin.getParserPlugin(parsername);
				if(pp!=null)
				{
					ITypeParser p=pp.createInstance();
					if(p!=null)
					{
						// The node name of the scheme root's first child is taken as the name of
						// the repeated identifier elements inside the data element.
						Document schemedoc=p.getScheme();
			        	Element s_root=schemedoc.getDocumentElement();
			    		Node s_node = s_root.getFirstChild();

				    	ArrayList schemeElems=DomImpl.getElements(elem3,s_node.getNodeName());
				    	for(int j=0;j<schemeElems.size();j++)
				    	{
				    		Element e=(Element)schemeElems.get(j);
				    		String type = e.getAttribute("type");
				    		// The first identifier whose type attribute equals identifiersType
				    		// wins. For example, identifiersType "doi" picks the child with
				    		// type="doi" and returns all of its text.
				    		if(type!=null&&identifiersType.equals(type)){value=DomImpl.getAllText(e);break;}
				    	}
				    	p=null;
					}
				}
			}
		}
		if(value==null){value="";}
		return value;
	}
	
	/**
	 * Formats the author list of the first element named tagname, using the parser named by that
	 * element's parser attribute. Returns an empty string when the element, the parser or its
	 * instance is missing.
	 */
	private static String getItemAuthors(Document datadoc,String tagname,int ruleIndex)
	{
		StringBuffer strBuf=new StringBuffer();
		ArrayList found=DomImpl.getElements(datadoc,tagname);
		if(found.size()>0)
		{
			Element elem3=(Element)found.get(0);
			String parsername=elem3.getAttribute("parser");
			
			IParserPlugin pp=FrameworkPlugin.getParserPlugin(parsername);
			if(pp!=null)
			{
				ITypeParser p=pp.createInstance();
				if(p!=null)
				{
					Document schemedoc=p.getScheme();
		        	Element s_root=schemedoc.getDocumentElement();
		    		Node s_node = s_root.getFirstChild();

			    	ArrayList schemeElems=DomImpl.getElements(elem3,s_node.getNodeName());
			    	// Rules: 0 and 1 give "Last, F.M." joined by "&" or "and"; 2 and 3 do the same
			    	// with the last name upper-cased; 4 and 5 give "Last, F. M."; 6 gives "Last, F
			    	// M" with "and"; 7 inverts only the first author; 8 gives "Last FM" all joined
			    	// by commas; 9 and 10 give "Last FM" with "&" or "and". Any other index adds
			    	// nothing.
			    	if(ruleIndex==0)
			    	{
			    		strBuf.append(getAuthors001(schemeElems,"&",false));
			    	}else if(ruleIndex==1)
			    	{
			    		strBuf.append(getAuthors001(schemeElems,"and",false));
			    	}else if(ruleIndex==2)
			    	{
			    		strBuf.append(getAuthors001(schemeElems,"&",true));
			    	}else if(ruleIndex==3)
			    	{
			    		strBuf.append(getAuthors001(schemeElems,"and",true));
			    	}else if(ruleIndex==9)
			    	{
			    		strBuf.append(getAuthors002(schemeElems,"&"));
			    	}else if(ruleIndex==10)
			    	{
			    		strBuf.append(getAuthors002(schemeElems,"and"));
			    	}else if(ruleIndex==8)
			    	{
			    		strBuf.append(getAuthors003(schemeElems,""));
			    	}else if(ruleIndex==4)
			    	{
			    		strBuf.append(getAuthors004(schemeElems,"&",false));
			    	}else if(ruleIndex==5)
			    	{
			    		strBuf.append(getAuthors004(schemeElems,"and",false));
			    	}else if(ruleIndex==6)
			    	{
			    		strBuf.append(getAuthors006(schemeElems,"and",false,""));
			    	}else if(ruleIndex==7)
			    	{
			    		strBuf.append(getAuthors005(schemeElems,"and",false));
			    	}
			    	
			    	p=null;
				}
			}
		}
		return strBuf.toString();
	}

	/**
	 * Joins, with ", ", the text of every data child that matches any top-level scheme element, in
	 * scheme order. For scheme children a then b, and data holding one a "X" and one b "Y", the
	 * result is "X, Y". Returns an empty string when nothing matches or no parser is found.
	 */
	private static String getItemText(Document datadoc,String tagname)
	{
		StringBuffer strBuf=new StringBuffer();
		ArrayList found=DomImpl.getElements(datadoc,tagname);
		if(found.size()>0)
		{
			Element elem3=(Element)found.get(0);
			String parsername=elem3.getAttribute("parser");
			
			IParserPlugin pp=FrameworkPlugin.getParserPlugin(parsername);
			if(pp!=null)
			{
				ITypeParser p=pp.createInstance();
				if(p!=null)
				{
					Document schemedoc=p.getScheme();
		        	Element s_root=schemedoc.getDocumentElement();
		    		
				    for (Node s_node = s_root.getFirstChild(); s_node != null; s_node = s_node.getNextSibling())
				    {
				    	ArrayList schemeElems=DomImpl.getElements(elem3,s_node.getNodeName());
				    	for(int j=0;j<schemeElems.size();j++)
				    	{
				    		if(strBuf.length()>0){strBuf.append(", ");}
				    		Element e=(Element)schemeElems.get(j);
				    		strBuf.append(DomImpl.getAllText(e));
				    	}
				    }
			    	p=null;
				}
			}
		}
		return strBuf.toString();
	}

	
	/**
	 * The RTF escaping used by every renderer above, so the encoding is chosen in this one place.
	 */
	public static String rtfEncode(String rtfStr)
	{
		return rtfUTFEncode(rtfStr);
	}
	
	/**
	 * Escapes text for RTF by way of its Shift_JIS bytes: non-ASCII bytes become \'hh hex escapes,
	 * and braces and backslashes get a backslash. Returns null if encoding fails, for example when
	 * the charset is not supported.
	 */
	public static String rtfShiftJISEncode(String rtfStr)
	{
		try
		{
			byte[] data=rtfStr.getBytes("SJIS");
			StringBuffer strBuf=new StringBuffer();
			
			for(int i=0;i<data.length;i++)
			{
				int c= data[i] & 0xFF;
				// Shift_JIS lead byte: emit it and the trail byte as hex escapes
				if((0x81<=c&&c<=0x9F)||(0xE0<=c&&c<=0xEF)||(0xF0<=c&&c<=0xFC))
				{
					strBuf.append("\\");
					strBuf.append("'");
					// c is at least 0x80 here, so toHexString always yields the two hex digits
					// that \'hh requires.
					strBuf.append(Integer.toHexString(c));
					
					// The next byte is consumed as the trail byte, so it is never read as a
					// character or lead byte in its own right.
					i++;
					c= data[i] & 0xFF;
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				}else if(c=='{'||c=='}'||c=='\\')
				{
					strBuf.append("\\");
					strBuf.append((char)data[i]);
				}else if(c>=0x80)
				{
					strBuf.append("\\");
					strBuf.append("'");
					strBuf.append(Integer.toHexString(c));
				}else
				{
					strBuf.append((char)data[i]);
				}
			}
			return strBuf.toString();
		}catch(Exception e)
		{
		}
		return null;
	}
	public static String rtfUTFEncode(String rtfStr)
	{
		try
		{
			StringBuffer strBuf=new StringBuffer();
			for(int i=0;i<rtfStr.length();i++)
			{
				char c= rtfStr.charAt(i);
				int u=c & 0xffff;
				strBuf.append("\\");
				strBuf.append("u");
				strBuf.append(Integer.toString(u));
				strBuf.append(' ');
			}
			return strBuf.toString();
		}catch(Exception e)
		{
		}
		return null;
	}

	/**
	 * Escapes the five HTML-special characters. Input must not be null. replaceAll takes regular
	 * expressions, and none of these characters is special in them.
	 */
	public static String htmlEncode(String htmlStr)
	{
		// The ampersand must be replaced first. Otherwise the entities added by the later
		// replacements would be escaped again, and "<" would become "&amp;lt;".
		htmlStr=htmlStr.replaceAll("&","&amp;");
		htmlStr=htmlStr.replaceAll("<","&lt;");
		htmlStr=htmlStr.replaceAll(">","&gt;");
		htmlStr=htmlStr.replaceAll("\"","&quot;");
		htmlStr=htmlStr.replaceAll("'","&#39;");
		return htmlStr;
	}

	/**
	 * Formats each author as the last name, a comma, then initials each followed by a period with
	 * no spaces, joined by ", " with the connector before the last author. Firstname "John",
	 * middlename "Ronald" and lastname "Smith" give "Smith, J.R."; adding a second author "Doe,
	 * A." with "&" gives "Smith, J.R. & Doe, A.".
	 */
	private static String getAuthors001(ArrayList schemeElems,String AndString,boolean UpperCase)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			// With two authors the second is already the last, so only the connector is used. A
			// single author gets no separator.
			if(j>0){if(j<schemeElems.size()-1){strBuf.append(", ");}else{strBuf.append(" "+AndString+" ");}}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			// Initials are the run of leading ASCII capitals in each name, stopping at the first
			// other character, so "JR" gives "JR" and "john" gives none. Missing name parts count
			// as empty strings.
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			if(UpperCase)
			{
				strBuf.append(lastname.toUpperCase());
			}else
			{
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k=0;k<initials.length();k++)
			{
				char c=initials.charAt(k);
				strBuf.append(c);
				strBuf.append(".");
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * Formats each author as the last name, a space and the bare initials, as in "Smith JR",
	 * joined by ", " with the connector before the last author.
	 */
	private static String getAuthors002(ArrayList schemeElems,String AndString)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			if(j>0){if(j<schemeElems.size()-1){strBuf.append(", ");}else{strBuf.append(" "+AndString+" ");}}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			strBuf.append(lastname+" "+initials);
		}
		return strBuf.toString();
	}

	/**
	 * Like getAuthors002, but joins every author with ", " and no connector, then appends
	 * TermString once at the end: "Smith JR, Doe A".
	 */
	private static String getAuthors003(ArrayList schemeElems,String TermString)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			if(j>0){strBuf.append(", ");}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			strBuf.append(lastname+" "+initials);
		}
		strBuf.append(TermString);
		return strBuf.toString();
	}
	

	/**
	 * Like getAuthors001, but separates the initials with spaces, giving "Smith, J. R.".
	 */
	private static String getAuthors004(ArrayList schemeElems,String AndString,boolean UpperCase)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			if(j>0){if(j<schemeElems.size()-1){strBuf.append(", ");}else{strBuf.append(" "+AndString+" ");}}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			if(UpperCase)
			{
				strBuf.append(lastname.toUpperCase());
			}else
			{
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k=0;k<initials.length();k++)
			{
				if(k>0)
				{
					strBuf.append(" ");
				}
				char c=initials.charAt(k);
				strBuf.append(c);
				strBuf.append(".");
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * Writes spaced initials without periods, as in "Smith, J R", and appends TermString once
	 * after the whole list.
	 */
	private static String getAuthors006(ArrayList schemeElems,String AndString,boolean UpperCase,String TermString)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			if(j>0){if(j<schemeElems.size()-1){strBuf.append(", ");}else{strBuf.append(" "+AndString+" ");}}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			if(UpperCase)
			{
				strBuf.append(lastname.toUpperCase());
			}else
			{
				strBuf.append(lastname);
			}
			strBuf.append(", ");
			for(int k=0;k<initials.length();k++)
			{
				if(k>0)
				{
					strBuf.append(" ");
				}
				char c=initials.charAt(k);
				strBuf.append(c);
			}
		}
		strBuf.append(TermString);
		return strBuf.toString();
	}

	
	/**
	 * Smith J R followed by Doe A B gives "Smith, J. R. and A. B. Doe". Each initial of a later
	 * author ends with ". ", so the last name follows after a space.
	 */
	private static String getAuthors005(ArrayList schemeElems,String AndString,boolean UpperCase)
	{
		StringBuffer strBuf=new StringBuffer();
		for(int j=0;j<schemeElems.size();j++)
		{
			if(j>0){if(j<schemeElems.size()-1){strBuf.append(", ");}else{strBuf.append(" "+AndString+" ");}}
			
			String firstname=null;
			String middlename=null;
			String lastname=null;
			
			Element e=(Element)schemeElems.get(j);
			ArrayList firstnames=DomImpl.getElements(e, "auth:firstname");
			firstname=(firstnames.size()>0)?DomImpl.getElementText((Element)firstnames.get(0)):"";
			ArrayList middlenames=DomImpl.getElements(e, "auth:middlename");
			middlename=(middlenames.size()>0)?DomImpl.getElementText((Element)middlenames.get(0)):"";
			ArrayList lastnames=DomImpl.getElements(e, "auth:lastname");
			lastname=(lastnames.size()>0)?DomImpl.getElementText((Element)lastnames.get(0)):"";
			
			StringBuffer initials=new StringBuffer();
			for(int k=0;k<firstname.length();k++)
			{
				char c = firstname.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			for(int k=0;k<middlename.length();k++)
			{
				char c = middlename.charAt(k);
				if('A'<=c&&c<='Z'){initials.append(c);}else{break;}
			}
			// first author "Last, F. M.", following authors "F. M. Last"
			if(j==0)
			{
				strBuf.append(lastname);
				strBuf.append(", ");
				for(int k=0;k<initials.length();k++)
				{
					if(k>0)
					{
						strBuf.append(" ");
					}
					char c=initials.charAt(k);
					strBuf.append(c);
					strBuf.append(".");
				}
			}else
			{
				for(int k=0;k<initials.length();k++)
				{
					char c=initials.charAt(k);
					strBuf.append(c);
					strBuf.append(". ");
				}
				strBuf.append(lastname);
			}
		}
		return strBuf.toString();
	}
}
