/*
 * Checks state that must come back from disk after a restart: the smart search "kinase watch" with
 * its two conditions, the single history entry of that search, and the papers cached for it, which
 * CacheDB finds by the history entry's search time. The second test opens the data dialog on a new
 * Paper document whose file is named after a PubMed ID, and has it fill out the title.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.search.smart.CacheDB;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistory;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistoryList;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearchList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.w3c.dom.Document;

/** After a restart: the saved smart search, its history and cached papers (HSQLDB), and the Paper type. */
public class IPapersRestartTest {

	@Test
	public void smartSearchHistoryAndCacheSurviveARestart() {
		// The list holds plain objects, so each entry is cast to SmartSearch; get() fails if no
		// saved search has this name.
		SmartSearch smart = (SmartSearch) SmartSearchList.getInstance().getSmartSearchList().stream()
				.filter(s -> "kinase watch".equals(((SmartSearch) s).getName())).findFirst().get();
		assertEquals("Title", smart.get(0).getTarget());
		assertEquals("Garcia", smart.get(1).getKeyword());
		SearchHistoryList.getInstance().setHistory("kinase watch");
		assertEquals(1, SearchHistoryList.getInstance().getSearchHistoryList().size());
		SearchHistory h = (SearchHistory) SearchHistoryList.getInstance().getSearchHistoryList().get(0);
		// A TreeSet sorts the IDs, so the string compares the same whatever order the cache
		// returns.
		TreeSet<String> ids = new TreeSet<>();
		for (Object p : CacheDB.getInstance().getPapers(h.getSearchTime())) ids.add(((Paper) p).getId());
		assertEquals("[31000001, 31000005]", ids.toString());
	}

	@Test
	public void dataDialogFillsOutAPaperFromThePubMedIdOfItsFile() throws Exception {
		UI.useStandIn();
		File pdf = new File(Files.createTempDirectory("papers").toFile(), "pmid31000005.pdf");
		// The file holds only a PDF header, so the title can come only from the ID in its name.
		Files.writeString(pdf.toPath(), "%PDF-1.4\n");
		String title = UI.call(() -> {
			Document doc = DataDomImpl.createDocument((Document) null);
			DomImpl.setID(doc, DomImpl.getUniqueID());
			DataDomImpl.setFilePath(doc, pdf.getAbsolutePath());
			DataDialog dialog = new DataDialog(UI.window().getShell(), SWT.NONE);
			dialog.setNewDocument(doc, "Paper", this);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// The fill-out control is a toolbar item in the dialog's first ToolBar, found by its
			// tooltip.
			for (ToolItem ti : IPapersTest.all(dialog.getShell(), ToolBar.class, new ArrayList<>()).get(0).getItems())
				if ("Auto fill out".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
			// The filled title is picked out of all text fields by a word it contains; "" when
			// none matches, so a failure shows the empty result.
			String out = IPapersTest.all(dialog.getShell(), Text.class, new ArrayList<>()).stream().map(Text::getText)
					.filter(s -> s.contains("cascades")).findFirst().orElse("");
			dialog.close();
			return out;
		});
		assertEquals("Growth cone guidance by kinase cascades", title);
	}
}
