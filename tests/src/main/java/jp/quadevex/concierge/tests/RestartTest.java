/*
 * Both checks read state that an earlier run left in the database and the preferences, so they
 * only pass after a restart that follows DatabaseTest and StartupTest.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.junit.Test;
import org.w3c.dom.Document;

/** Second start: the document DatabaseTest kept is still there, and deleting it removes it; the keyword StartupTest added is read back. */
public class RestartTest {

	@Test
	public void documentSurvivesRestartAndDeletes() {
		// The XPath picks mdata documents whose fileinfo title equals KEPT. Exactly one must exist
		// before it is sent with code 2, and none after.
		String xpath = "/mdata[fileinfo/title='" + DatabaseTest.KEPT + "']";
		ArrayList<Document> docs = DatabaseTest.query(xpath);
		assertEquals(1, docs.size());
		DatabaseTest.send(2, docs.get(0));
		assertEquals(0, DatabaseTest.query(xpath).size());
	}

	@Test
	public void keywordIsReadBackByItsPage() {
		assertTrue(UI.call(() -> {
			PreferenceDialog d = AccountPreferenceTest.open("KeywordPreferencePage");
			List<String> words = Arrays.asList(AccountPreferenceTest.find(AccountPreferenceTest.page(d).getControl(),
					org.eclipse.swt.widgets.List.class, new ArrayList<org.eclipse.swt.widgets.List>()).get(0).getItems());
			d.close();
			return words.contains(StartupTest.KEYWORD);
		}));
	}
}
