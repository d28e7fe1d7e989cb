/*
 * Keeps an in-memory registry of type XML documents grouped by plugin ID, built by
 * initializeTypeXML from the stored "type" collection and from typeXML contributions in the
 * Eclipse extension registry. A contributed document replaces a stored one with the same plugin ID
 * and type name only when its version is newer. The replacement keeps the old ID and reaches the
 * store as a delete request followed by an add request. Contributions that declare an updater are
 * recorded along with whether they replaced a stored type, and updateDatabase later runs those
 * updaters over the "/mdata" documents of the "data" collection. initializeTypeXML must run before
 * any lookup, because both static tables start null.
 */
package jp.quadevex.concierge.mdocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.dataupdater.IDataUpdater;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;

public class TypeManager {
	
	/**
	 * Pairs a contribution's data updater with whether its type replaced an existing stored
	 * document during initialization.
	 */
	private static class DataUpdaterConfig {
		private boolean typeupdated=false;
		private IDataUpdater updater=null;
		public DataUpdaterConfig(boolean updated, IDataUpdater dataUpdater) {
			typeupdated=updated;
			updater=dataUpdater;
		}
		public boolean isTypeUpdated() {return typeupdated;}
		public void setTypeUpdated(boolean typeupdated) {this.typeupdated = typeupdated;}
		public IDataUpdater getUpdater() {return updater;}
		public void setUpdater(IDataUpdater updater) {this.updater = updater;}
	}
	
	/**
	 * Maps a plugin ID to its type documents; it stays null until initializeTypeXML runs, so every
	 * public lookup called earlier throws NullPointerException.
	 */
	private static Hashtable<String,ArrayList<Document>> typedocs=null;
	/**
	 * Maps a type name to its updater config; an entry exists only when the updater attribute is
	 * present and the executable extension was created.
	 */
	private static Hashtable<String,DataUpdaterConfig> updatedtypes=null;

	/**
	 * Does a linear search by type name and returns the first match or null; a null list, such as
	 * from an unknown plugin ID, throws NullPointerException.
	 */
	private static Document getTypeDocument(ArrayList<Document> docs, String type) {
		for (int i=0;i<docs.size();i++) {
			Document doc=docs.get(i);
			if (TypeDomImpl.getTypeName(doc).equals(type)) {
				return doc;
			}
		}
		return null;
	}
	
	/**
	 * Replaces both tables with new ones, so calling this again discards all earlier state.
	 */
	public static void initializeTypeXML() {
		typedocs=new Hashtable<String,ArrayList<Document>>();
		updatedtypes=new Hashtable<String,DataUpdaterConfig>();
		
		Request req=new Request();
		req.collection="type";
		req.command=Request.CMD_XPATHQUERY;
		req.options=0;
		req.data="/type";
		// Loads every stored type document first and groups it under its plugin ID.
		ArrayList<Document> tdocs=FrameworkPlugin.getDocumentsOfQuery(req);
		for (int i=0;i<tdocs.size();i++) {
			Document tdoc=tdocs.get(i);
			String pid=TypeDomImpl.getPluginID(tdoc);
			ArrayList<Document> tarray=typedocs.get(pid);
			if (tarray==null) {
				tarray=new ArrayList<Document>();
				typedocs.put(pid, tarray);
			}
			tarray.add(tdoc);
		}
		
		IExtensionRegistry registry=Platform.getExtensionRegistry();
		IExtensionPoint point=registry.getExtensionPoint("jp.quadevex.concierge.framework.typeXML");
		// Without the extension point, only the stored documents are kept.
		if (point==null) return;
		IExtension[] extensions=point.getExtensions();
		for (int i=0;i<extensions.length;i++) {
			IConfigurationElement[] elements=extensions[i].getConfigurationElements();
			for (int j=0;j<elements.length;j++) {
				if (elements[j].getName().equals("typeXML")) {
					// Each element has its own try block, so a failure in one contribution (a bad
					// path, bad XML or a malformed version) is printed and the loop continues with
					// the next.
					try {
						String xmlPath=elements[j].getAttribute("xml");
						if (xmlPath==null) continue;
						URL xmlUrl=Platform.getBundle(elements[j].getContributor().getName()).getEntry(xmlPath);
						Document ntdoc=DomImpl.loadDocument(FileLocator.toFileURL(xmlUrl).getPath());
						String pid=TypeDomImpl.getPluginID(ntdoc);
						String name=TypeDomImpl.getTypeName(ntdoc);
						ArrayList<Document> otdocs=typedocs.get(pid);
						Document otdoc=null;
						boolean updated=false;
						if (otdocs==null) {
							otdocs=new ArrayList<Document>();
							typedocs.put(pid,otdocs);
						}
						else {
							otdoc=getTypeDocument(otdocs, name);
							// When the stored version is equal or newer, the contribution's
							// document, icon and updater are all skipped.
							if (otdoc!=null && !isNewer(otdoc,ntdoc))
								continue;
						}
						if (otdoc!=null) {
							// Reusing the old ID keeps the type's identity in the store, while the
							// last-modified time gets a fresh unique value.
							DomImpl.setID(ntdoc,DomImpl.getID(otdoc));
							DomImpl.setLastModifiedTime(ntdoc, DomImpl.getUniqueID());
						}
						else {
							// A new type uses one unique value for both its ID and its modified
							// time.
							final long id=DomImpl.getUniqueID();
							DomImpl.setID(ntdoc,id);
							DomImpl.setLastModifiedTime(ntdoc,id);
						}
						// The icon file is named after the ID, so it is imported once the ID is set
						// and before the old document is removed.
						String iconPath=elements[j].getAttribute("icon");
						if (iconPath!=null) {
							URL iconUrl=Platform.getBundle(elements[j].getContributor().getName()).getEntry(iconPath);
							TypeDomImpl.setImage(ntdoc, FileLocator.toFileURL(iconUrl).getPath());
						}
						// The delete request is sent before the add request, and updated=true
						// tells updateDatabase that existing data may need converting.
						if (otdoc!=null) {
							otdocs.remove(otdoc);
							deleteodoc(otdoc);
							updated=true;
						}
						register(ntdoc);
						otdocs.add(ntdoc);
						if (elements[j].getAttribute("updater")!=null) {
							IDataUpdater du=(IDataUpdater)elements[j].createExecutableExtension("updater");
							if (du!=null) {
								updatedtypes.put(name, new DataUpdaterConfig(updated,du));
							}
						}
					} catch (Exception e) {e.printStackTrace();}
				}
			}
		}
	}
	
	/**
	 * Keeps only the digits, so "v1.2b3" gives "123"; isNewer uses the result only to test whether
	 * a version has any digits.
	 */
	private static String getVersionNumber(String text) {
		String v="";
		for (int i=0;i<text.length();i++) {
			Character c=text.charAt(i);
			if (Character.isDigit(c)) {
				v+=c;
			}
		}
		return v;
	}
	
	/**
	 * Compares the numeric parts of each version in order, a missing part counting as zero: "1.10"
	 * is newer than "1.2". An empty old version loses to any non-empty new one; a part of more
	 * than nine digits or so makes parseInt throw NumberFormatException.
	 */
	private static boolean isNewer(Document olddoc, Document newdoc) {
		String oldv=getVersionNumber(TypeDomImpl.getVersion(olddoc));
		String newv=getVersionNumber(TypeDomImpl.getVersion(newdoc));
		int oldlen=oldv.length();
		int newlen=newv.length();
		if (oldlen==0 && newlen>0) {
			return true;
		}
		// Stripping leading non-digits prevents an empty first part, so "v1.10" splits to
		// ["1","10"] and "1.2" splits to ["1","2"]; at the second part 10 > 2, so the new version
		// wins.
		String[] oldparts=TypeDomImpl.getVersion(olddoc).replaceAll("^\\D+","").split("\\D+");
		String[] newparts=TypeDomImpl.getVersion(newdoc).replaceAll("^\\D+","").split("\\D+");
		for (int i=0;i<Math.max(oldparts.length,newparts.length);i++) {
			int oldvnum=(i<oldparts.length && oldparts[i].length()>0)?Integer.parseInt(oldparts[i]):0;
			int newvnum=(i<newparts.length && newparts[i].length()>0)?Integer.parseInt(newparts[i]):0;
			if (newvnum!=oldvnum) return newvnum>oldvnum;
		}
		// Equal versions, including "1" and "1.0", return false, so the stored document is kept.
		return false;
	}
	
	/**
	 * Wraps the document in a single delete request on the "type" collection, built the same way
	 * as register.
	 */
	private static void deleteodoc(Document odoc) {
		Request req=new Request();
		req.collection="type";
		req.command=Request.CMD_DELDOCUMENT;
		req.options=0;
		req.data=odoc;
		ArrayList<Request> reqs=new ArrayList<Request>();
		reqs.add(req);
		FrameworkPlugin.updateDocuments(reqs, true, null);
	}
	
	private static void register(Document tdoc) {
		Request req=new Request();
		req.collection="type";
		req.command=Request.CMD_ADDDOCUMENT;
		req.options=0;
		req.data=tdoc;
		ArrayList<Request> reqs=new ArrayList<Request>();
		reqs.add(req);
		FrameworkPlugin.updateDocuments(reqs, true, null);
	}
	
	public static Document getTypeDocument(String pluginid, String name) {
		ArrayList<Document> docs=typedocs.get(pluginid);
		return getTypeDocument(docs, name);
	}
	
	/**
	 * Returns the first match across plugins; Hashtable enumeration order is unspecified, so when
	 * two plugins share a type name the result is not fixed.
	 */
	public static Document getTypeDocument(String name) {
		for (Enumeration<ArrayList<Document>> en=typedocs.elements();en.hasMoreElements();) {
			ArrayList<Document> docs=en.nextElement();
			Document doc=getTypeDocument(docs, name);
			if (doc!=null) return doc;
		}
		return null;
	}
	
	/**
	 * Runs the same search as above but returns the matching plugin ID key.
	 */
	public static String getPluginIDByType(String name) {
		for (Enumeration<String> en=typedocs.keys();en.hasMoreElements();) {
			String pid=en.nextElement();
			ArrayList<Document> docs=typedocs.get(pid);
			Document doc=getTypeDocument(docs, name);
			if (doc!=null) return pid;
		}
		return null;
	}
	
	/**
	 * Returns the list held in the table, so changes the caller makes alter the registry; it
	 * returns null for an unknown ID.
	 */
	public static ArrayList<Document> getTypeDocumentsByPluginID(String pluginid) {
		return typedocs.get(pluginid);
	}
	
	private static ArrayList<Document> filterTypeDocuments(ArrayList<Document> tdocs, boolean showunclassified, boolean shownodialog, boolean showfolder) {
		ArrayList<Document> ntdocs=new ArrayList<Document>();
		for (int i=0;i<tdocs.size();i++) {
			Document tdoc=tdocs.get(i);
			// Keeps a document only if all three hold: it is "Unclassified" only when
			// showunclassified is set, it is in dialog mode whenever shownodialog is set, and it
			// is a folder type only when showfolder is set.
			if ((!TypeDomImpl.getTypeName(tdoc).equals("Unclassified") || showunclassified) &&
				(TypeDomImpl.getDialogMode(tdoc) || !shownodialog) &&
				(!TypeDomImpl.getFolderType(tdoc) || showfolder))
				ntdocs.add(tdoc);
		}
		return ntdocs;
	}
	
	public static ArrayList<Document> getAllTypeDocuments(boolean showunclassified, boolean shownodialog, boolean showfolder) {
		ArrayList<Document> docs=new ArrayList<Document>();
		for (Enumeration<ArrayList<Document>> en=typedocs.elements();en.hasMoreElements();) {
			docs.addAll(en.nextElement());
		}
		return filterTypeDocuments(docs, showunclassified, shownodialog, showfolder);
	}
	
	public static ArrayList<Document> getSortedTypeDocuments(boolean showunclassified, boolean shownodialog, boolean showfolder) {
		ArrayList<Document> docs=getAllTypeDocuments(showunclassified, shownodialog, showfolder);
		
		
		// Sorts "Unclassified" first and the rest by case-sensitive String order of type name.
		Collections.sort(docs, new Comparator<Document>() {
			public int compare(Document doc1, Document doc2) {
				String t1=TypeDomImpl.getTypeName(doc1);
				if (t1.equals("Unclassified")) return -1;
				String t2=TypeDomImpl.getTypeName(doc2);
				if (t2.equals("Unclassified")) return 1;
				return t1.compareTo(t2);
			}
		});
		return docs;
	}
	
	public static ArrayList<String> getAllTypeNames(boolean showunclassified, boolean shownodialog, boolean showfolder) {
		ArrayList<String> names=new ArrayList<String>();
		ArrayList<Document> docs=getAllTypeDocuments(showunclassified, shownodialog, showfolder);
		for (int i=0;i<docs.size();i++) {
			names.add(TypeDomImpl.getTypeName(docs.get(i)));
		}
		return names;
	}
	
	public static ArrayList<String> getSortedTypeNames(boolean showunclassified, boolean shownodialog, boolean showfolder) {
		ArrayList<String> names=new ArrayList<String>();
		ArrayList<Document> docs=getSortedTypeDocuments(showunclassified, shownodialog, showfolder);
		for (int i=0;i<docs.size();i++) {
			names.add(TypeDomImpl.getTypeName(docs.get(i)));
		}
		return names;
	}
	
	/**
	 * Returns true if any recorded updater's type replaced a stored document during
	 * initialization.
	 */
	public static boolean isTypeUpdated() {
		for (Enumeration<DataUpdaterConfig> en=updatedtypes.elements();en.hasMoreElements();) {
			if (en.nextElement().isTypeUpdated())
				return true;
		}
		return false;
	}
	
	public static void updateDatabase() {
		// Nothing runs unless some type was replaced and at least one data document exists.
		if (!isTypeUpdated()) return;
		Request r=new Request(Request.CMD_XPATHQUERY, "/mdata", "data");
		ArrayList<Document> docs=FrameworkPlugin.getDocumentsOfQuery(r);
		if (docs==null || docs.size()==0) return;
		for (Enumeration<DataUpdaterConfig> en=updatedtypes.elements();en.hasMoreElements();) {
			DataUpdaterConfig duc=en.nextElement();
			boolean upd=duc.isTypeUpdated();
			IDataUpdater updr=duc.getUpdater();
			// Each qualifying updater edits the same shared list in place, and the whole list is
			// then written back as one update request.
			if (upd && updr!=null)
				updr.update(docs);
		}
		// The list was already known to be non-empty, so this check fails only if an updater
		// removed every document.
		if (docs.size()>0) {
			r=new Request(Request.CMD_UPDDOCUMENT, docs, "data");
			FrameworkPlugin.updateDocuments(r, true, null);
		}
	}
	
}
