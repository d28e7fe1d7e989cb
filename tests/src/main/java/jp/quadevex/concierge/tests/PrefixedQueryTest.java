package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * XPath naming the parsers' elements by the prefixes the documents declare (txt:body), as iBooks
 * asks whether a book is registered.
 */
public class PrefixedQueryTest {

	@Test
	public void prefixedElementsMatchByTheirDeclaredNamespace() {
		Document doc = DatabaseTest.newData("prefixed title");
		DatabaseTest.send(1, doc);
		ArrayList<Document> found = DatabaseTest.query("/mdata/fileinfo/title[txt:body='prefixed title']");
		assertEquals(1, found.size());
		assertEquals(DomImpl.getID(doc), DomImpl.getID(found.get(0)));
		assertEquals(0, DatabaseTest.query("/mdata/fileinfo/title[txt:body='other title']").size());
	}
}
