/*
 * Loads lib/config.xml from the plugin's file path into the shared static table configmap. The
 * table maps an extension and element name to a list of target names. initialize has to run before
 * mapTo, since mapTo only reads the table and gives null for a key never filled.
 */
package jp.quadevex.concierge.plugin.dataextractor;

import org.apache.xerces.dom.DOMImplementationImpl;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.plugin.DataExtractorPlugin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

public class Configure {
	/**
	 * Keys are the extension, a hyphen and the element name; a type with extension doc holding a
	 * map named Title to x gives doc-Title → [x], and a second such map appends to that list.
	 */
	public static Hashtable<String, ArrayList<String>> configmap = new Hashtable<String, ArrayList<String>>();
	
	/**
	 * Parses the file synchronously; any exception gives null, and the stream is closed in every
	 * case.
	 */
	private static Document loadDocument(String file) {
		DOMImplementationLS dimpl = new DOMImplementationImpl();
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(file);
			LSInput lsin = dimpl.createLSInput();
			lsin.setByteStream(fin);
			LSParser parser = dimpl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
			return parser.parse(lsin);
		}catch(Exception e){
			return null;
		}finally{
			if(fin != null) try{ fin.close(); }catch(Exception e){}
		}
	}
	
	public static void initialize()
	{
		Document doc = loadDocument(DataExtractorPlugin.getFilePath("lib/config.xml"));
		// Each type's extension records only the map elements nested inside that type.
		NodeList typeelems = doc.getElementsByTagName("type");
		for(int i = 0 ; i < typeelems.getLength() ; i++)
		{
			String ext = ((Element)typeelems.item(i)).getAttribute("extension");
			NodeList mapelems = ((Element)typeelems.item(i)).getElementsByTagName("map");
			for(int j = 0 ; j < mapelems.getLength() ; j++)
			{
				Element te = (Element)mapelems.item(j);
				String elementname = te.getAttribute("name");
				String to = te.getAttribute("to");
				ArrayList<String> tolist = configmap.get(ext+"-"+elementname);
				if(tolist == null)
				{
					tolist = new ArrayList<String>();
					configmap.put(ext+"-"+elementname, tolist);
				}
				tolist.add(to);
			}
		}
	}
	
	/**
	 * Only the extension is lowercased, so extensions in the config must be lowercase to match;
	 * the element name must match exactly.
	 */
	public static ArrayList<String> mapTo(String ext, String elementname) {
		return configmap.get(ext.toLowerCase()+"-"+elementname);
	}

}
