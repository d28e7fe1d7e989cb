package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Document;

/** Second start: the document DatabaseTest kept is still there, and deleting it removes it. */
public class RestartTest {

	@Test
	public void documentSurvivesRestartAndDeletes() {
		String xpath = "/mdata[fileinfo/title='" + DatabaseTest.KEPT + "']";
		ArrayList<Document> docs = DatabaseTest.query(xpath);
		assertEquals(1, docs.size());
		DatabaseTest.send(2, docs.get(0));
		assertEquals(0, DatabaseTest.query(xpath).size());
	}
}
