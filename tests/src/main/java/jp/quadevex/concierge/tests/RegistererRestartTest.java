package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.RegistererPlugin;

import jp.quadevex.concierge.mdocument.DataDomImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * After a restart the Registerer lists what the first run left in it (ccgconfig "Registerer"), and
 * the Initializer job at start registers a file of a monitored folder that appeared meanwhile, once.
 */
public class RegistererRestartTest {

	@Test
	public void registererListIsKeptAcrossARestart() throws Exception {
		TableViewer files = RegistererTest.viewer(RegistererTest.view(RegistererTest.VIEW), "fileviewer");
		List<?> rows = UI.call(() -> (List<?>) files.getInput());
		assertTrue(rows.stream().map(d -> DataDomImpl.getFilePath((Document) d)).toList().toString(),
				rows.stream().anyMatch(d -> DataDomImpl.getFilePath((Document) d).endsWith("/two.txt")));
		// "Remove edited items" took alpha.txt off the list in the first run.
		assertFalse(rows.stream().anyMatch(d -> DataDomImpl.getFilePath((Document) d).endsWith("/alpha.txt")));
	}

	@Test
	public void initializerRegistersAtStartWhatAppearedMeanwhile() throws Exception {
		String dir = UI.call(() -> RegistererPlugin.getDefault().getPreferenceStore().getString("folder0"));
		File late = new File(dir, "report-9.txt");
		assertTrue(late.exists());
		assertTrue(UI.waitFor(() -> RegistererTest.registered(late)));
		// once, though both RegistererPlugin.start and the Registerer view start monitoring
		Thread.sleep(2000);
		assertEquals(1, FrameworkPlugin.getDocumentsByOriginalPath(late.getPath()).size());
		assertNotNull(DataDomImpl.getDataOfType(FrameworkPlugin.getDocumentByFilePath(late.getPath()), "Project"));
		assertEquals("Project", DataDomImpl.getDefaultType(FrameworkPlugin.getDocumentByFilePath(late.getPath())));
	}
}
