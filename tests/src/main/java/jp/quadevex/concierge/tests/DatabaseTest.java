/*
 * Exercises the data collection through FrameworkPlugin's static calls. Two new documents are sent
 * with one command number, then read back by ID and by an XPath that matches either ID. One
 * document is retitled and sent with a second command number, and the other is sent with a third.
 * Lookups must then find only the new title and no trace of the second document. The helpers build
 * a titled document with a fresh unique ID, and wrap each query or update in a Request on the data
 * collection.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.junit.Test;
import org.w3c.dom.Document;

/** Documents added, queried by XPath, updated and deleted through FrameworkPlugin's static API. */
public class DatabaseTest {

	/**
	 * Contains no apostrophe, so it can sit inside the single-quoted XPath literals used below.
	 */
	static final String KEPT = "kept across restart";

	static Document newData(String title) {
		Document doc = DataDomImpl.createDocument((Document) null);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		DataDomImpl.setTitle(doc, title);
		return doc;
	}

	static ArrayList<Document> query(String xpath) {
		return FrameworkPlugin.getDocumentsOfQuery(new Request(4, xpath, FrameworkPlugin.DATACOLLECTIONNAME));
	}

	static void send(int command, Document doc) {
		FrameworkPlugin.updateDocuments(new Request(command, doc, FrameworkPlugin.DATACOLLECTIONNAME), true, null);
	}

	@Test
	public void addQueryUpdateDelete() {
		Document kept = newData("first title");
		Document gone = newData("to be deleted");
		send(1, kept);
		send(1, gone);
		long id = DomImpl.getID(kept);
		assertEquals("first title",
				DataDomImpl.getTitle(FrameworkPlugin.getDocumentByID(FrameworkPlugin.DATACOLLECTIONNAME, id)));
		assertEquals(2, query("/mdata[@id='" + id + "' or @id='" + DomImpl.getID(gone) + "']").size());

		DataDomImpl.setTitle(kept, KEPT);
		send(3, kept);
		assertEquals(1, query("/mdata[fileinfo/title='" + KEPT + "']").size());
		assertEquals(0, query("/mdata[fileinfo/title='first title']").size());
		assertTrue(FrameworkPlugin.databaseUpdatedSince(0));

		send(2, gone);
		assertNull(FrameworkPlugin.getDocumentByID(FrameworkPlugin.DATACOLLECTIONNAME, DomImpl.getID(gone)));
		assertEquals(0, query("/mdata[@id='" + DomImpl.getID(gone) + "']").size());
	}
}
