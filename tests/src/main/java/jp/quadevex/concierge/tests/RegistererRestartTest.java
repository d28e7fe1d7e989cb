package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.junit.Test;
import org.w3c.dom.Document;

/** After a restart the Registerer lists what the first run left in it (ccgconfig "Registerer"). */
public class RegistererRestartTest {

	@Test
	public void registererListIsKeptAcrossARestart() throws Exception {
		TableViewer files = RegistererTest.viewer(RegistererTest.view(RegistererTest.VIEW), "fileviewer");
		List<?> rows = UI.call(() -> (List<?>) files.getInput());
		assertTrue(rows.stream().anyMatch(d -> DataDomImpl.getFilePath((Document) d).endsWith("/two.txt")));
		// "Remove edited items" took alpha.txt off the list in the first run.
		assertFalse(rows.stream().anyMatch(d -> DataDomImpl.getFilePath((Document) d).endsWith("/alpha.txt")));
	}
}
