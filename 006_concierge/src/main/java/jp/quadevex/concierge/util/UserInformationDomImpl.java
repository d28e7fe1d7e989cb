/*
 * Static helpers over a userinformation document: they fetch every document of that collection,
 * read or write the text of its username, organization and division elements through getText and
 * setText, and copy cv entries to and from CurriculumVitaeData, rewriting the whole curriculum
 * vitae on each update.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The user information document of collection "userinformation":
 * &lt;userinformation&gt;&lt;username/&gt;&lt;organization/&gt;&lt;division/&gt;
 * &lt;curriculumvitae&gt;&lt;cv title="" from="year-month" to="year-month"/&gt;...&lt;/curriculumvitae&gt;&lt;/userinformation&gt;
 */
public class UserInformationDomImpl extends DomImpl {
	public static final String COLLECTION = "userinformation";

	/**
	 * A null query result becomes an empty list, so callers can iterate without a null check.
	 */
	public static ArrayList<Document> getDocs() {
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(new Request(Request.CMD_XPATHQUERY, "/" + COLLECTION, COLLECTION));
		return docs != null ? docs : new ArrayList<Document>();
	}
	public static String getUserName(Document doc) {
		return getText(doc, "username");
	}
	public static String getOrganization(Document doc) {
		return getText(doc, "organization");
	}
	public static String getDivision(Document doc) {
		return getText(doc, "division");
	}
	public static void updateUserName(Document doc, String value) {
		setText(doc, "username", value);
	}
	public static void updateOrganization(Document doc, String value) {
		setText(doc, "organization", value);
	}
	public static void updateDivision(Document doc, String value) {
		setText(doc, "division", value);
	}
	/** Adds the stored entries to the given list. */
	public static void getCurriculumVitaeAL(Document doc, ArrayList<CurriculumVitaeData> al) {
		// Entries of every curriculumvitae element are appended in document order, and the given
		// list is not cleared first.
		for (Element cvs : getElements(doc, "curriculumvitae"))
			for (Element cv : getElements(cvs, "cv"))
				al.add(new CurriculumVitaeData(cv.getAttribute("title"), cv.getAttribute("from"), cv.getAttribute("to")));
	}
	/** Replaces the stored entries by those of the list. */
	public static void updateCurriculumVitae(Document doc, ArrayList<CurriculumVitaeData> al) {
		// Old containers are removed first, so the document keeps one curriculumvitae element; an
		// empty list leaves that element empty.
		removeElements(doc, "curriculumvitae", null);
		Element cvs = appendElement(doc, "curriculumvitae", null);
		for (CurriculumVitaeData data : al) {
			Element cv = appendElement(cvs, "cv");
			cv.setAttribute("title", data.getTitle());
			cv.setAttribute("from", data.getFrom());
			cv.setAttribute("to", data.getTo());
		}
	}
	private static String getText(Document doc, String name) {
		ArrayList<Element> elems = getElements(doc, name);
		// Only the first element of the name counts, and a missing one reads as the empty string.
		return elems.isEmpty() ? "" : getElementText(elems.get(0));
	}
	private static void setText(Document doc, String name, String value) {
		ArrayList<Element> elems = getElements(doc, name);
		// A missing element is appended before its text is set, so updates also work on a document
		// that lacks it.
		setElementText(elems.isEmpty() ? appendElement(doc, name, null) : elems.get(0), value);
	}
}
