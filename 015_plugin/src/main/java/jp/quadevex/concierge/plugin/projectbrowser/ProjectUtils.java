/*
 * Queries the framework for stored data documents with XPath requests and returns them sorted by
 * file name. getProjects finds Project data and keeps only those whose file path is an existing
 * directory; getProjectFiles finds documents whose filepath starts with a project's path plus the
 * separator, then removes the project document itself.
 */
package jp.quadevex.concierge.plugin.projectbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.XPathString;

import org.w3c.dom.Document;

public class ProjectUtils {

	public static ArrayList<Document> getProjects(){
	
		String xpath = "/mdata/data[" + 
		XPathString.getAttributeEqualsPredicate("name", "Project") + 
		"]";
	
		Request r = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(r);
				
		//keep only projects whose path is an existing directory
		ArrayList<Document> ndocs = new ArrayList<Document>();
		for(int i = 0; i < docs.size(); i++){
			String p = DataDomImpl.getFilePath(docs.get(i));
			File fp = new File(p);
			// File.isDirectory is false for a missing path, so projects whose folder no longer
			// exists drop out.
			if(fp.isDirectory())
				ndocs.add(docs.get(i));
		}
		
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(ndocs, new Comparator<Document>(){
			public int compare(Document o1, Document o2) {
				String p1 = DataDomImpl.getFileName(o1);
				String p2 = DataDomImpl.getFileName(o2);
				return p1.compareTo(p2);
			}});
		
		return ndocs;
	}
	
	/**
	 * Returns documents whose filepath lies under the project's folder ("/a/b/", not "/a/bc/x"),
	 * sorted by file name.
	 */
	public static ArrayList<Document> getProjectFiles(Document pdoc){
		
		String ppath = DataDomImpl.getFilePath(pdoc);
		String xpath = "/mdata[" + 
			XPathString.getAttributeStartsWithPredicate("filepath", ppath + File.separator)+
			"]";
	
		Request r = new Request(Request.CMD_XPATHQUERY, xpath, "data");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(r);
		
		// The project's own document can come back from the query; it is found by ID and removed,
		// and the break assumes it appears once.
		long pdid = DomImpl.getID(pdoc);
		for(int i = 0; i < docs.size(); i++){
			long did = DomImpl.getID(docs.get(i));
			if(did == pdid) {
	   			docs.remove(i);
			    break;
		    }
		}	
		
		Collections.sort(docs, new Comparator<Document>(){
			public int compare(Document o1, Document o2) {
				String p1 = DataDomImpl.getFileName(o1);
				String p2 = DataDomImpl.getFileName(o2);
				return p1.compareTo(p2);
			}});
	
		return docs;
	}
}
