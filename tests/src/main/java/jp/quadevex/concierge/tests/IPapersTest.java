/*
 * Drives the iPapers view through its widgets, and checks the papers each search leaves in
 * PaperList. Tests run in name order and build on each other: c leaves the list that d expects
 * unchanged, h imports the paper that ia edits, and z runs last. Every search goes through
 * search(), which counts the done events of jobs whose class is named SearchJob and waits for a
 * new one. A job listener registered in open() collects those events.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.CannotGetPaperInfoException;
import jp.quadevex.concierge.plugin.ipapers.MetadataDialog;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperList;
import jp.quadevex.concierge.plugin.ipapers.download.downloadPDF;
import jp.quadevex.concierge.plugin.ipapers.search.smart.QueryComposeDialog;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SearchHistoryList;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;
import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearchList;
import jp.quadevex.concierge.plugin.ipapers.view.PDFProgressDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

/** The iPapers view against the stand-in NCBI: searches, smart search, import, fill out, PDF. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IPapersTest {
	static final String VIEW = "jp.quadevex.concierge.plugin.ipapers";
	static IViewPart view;
	static Shell shell;
	/**
	 * Done events of SearchJob jobs, in the order they end; the listener adds to it from job
	 * threads, so every access locks the list.
	 */
	static final List<IJobChangeEvent> searches = new ArrayList<>();

	@BeforeClass
	public static void open() {
		UI.useStandIn();
		// The listener is added before the view is shown, so no search end is missed.
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent e) {
				if (e.getJob().getClass().getSimpleName().equals("SearchJob")) synchronized (searches) { searches.add(e); }
			}
		});
		UI.sync(() -> {
			try {
				view = UI.window().getActivePage().showView(VIEW);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			shell = UI.window().getShell();
		});
	}

	static <T> List<T> all(Control c, Class<T> type, List<T> out) {
		if (type.isInstance(c)) out.add(type.cast(c));
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) all(k, type, out);
		return out;
	}

	/** The widgets of the iPapers view (under the sash that holds its "Basic" tab). */
	static <T> List<T> all(Class<T> type) {
		// The root is the parent of the CTabFolder whose first tab reads "Basic"; get() throws
		// when the view is not open.
		Composite root = all(shell, CTabFolder.class, new ArrayList<>()).stream()
				.filter(f -> f.getItemCount() > 0 && "Basic".equals(f.getItem(0).getText())).findFirst().get().getParent();
		return all(root, type, new ArrayList<>());
	}

	static Button button(Control root, String text, int n) {
		// Matches the exact text, ampersands included, and skips the first n matches, so n=1 is
		// the second button with that text.
		return all(root, Button.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText())).skip(n).findFirst().get();
	}

	static void click(Control root, String text, int n) {
		Button b = button(root, text, n);
		// Flipping the selection toggles check boxes such as "Limit by Publication Date" before
		// the listeners run; push buttons ignore the selection state.
		b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Chooses an entry of the control's context menu. */
	static void menu(Control c, String text) {
		// Show is sent first, so listeners that fill or enable the items run before the items are
		// looked up.
		c.getMenu().notifyListeners(SWT.Show, new Event());
		for (MenuItem m : c.getMenu().getItems()) if (text.equals(m.getText())) m.notifyListeners(SWT.Selection, new Event());
	}

	static Table results() {
		// The results table has at least ten columns, the tenth headed "PMID"; that column's text
		// is the paper's PubMed ID.
		return all(Table.class).stream().filter(t -> t.getColumnCount() > 9 && "PMID".equals(t.getColumn(9).getText())).findFirst().get();
	}

	/** Runs a search from the program's widgets and waits for its job; returns its result. */
	static IStatus search(Runnable start) throws Exception {
		int before;
		// The count is taken before the start runnable, so a job that ends quickly still counts as
		// new.
		synchronized (searches) { before = searches.size(); }
		UI.sync(start);
		assertTrue(UI.waitFor(() -> { synchronized (searches) { return searches.size() > before; } }));
		// The newest event is taken as this search's result.
		synchronized (searches) { return searches.get(searches.size() - 1).getResult(); }
	}

	static IStatus basic(String keyword) throws Exception {
		return search(() -> {
			all(Text.class).get(0).setText(keyword);
			// all(Composite.class).get(0) is the root itself, since all adds a control before its
			// children, so Search is looked for across the whole view.
			click(all(Composite.class).get(0), "Search", 0);
		});
	}

	static TreeSet<String> ids() {
		TreeSet<String> ids = new TreeSet<>();
		// Sorted, so toString gives a stable text to compare.
		for (Object p : PaperList.getInstance().getArticleList()) ids.add(((Paper) p).getId());
		return ids;
	}

	@Test
	public void a_basicSearchListsPapers() throws Exception {
		assertTrue(basic("kinase").isOK());
		assertEquals("[31000001, 31000003, 31000005]", ids().toString());
		// The table may lag behind PaperList, so its row count is polled.
		assertTrue(UI.waitFor(() -> UI.call(() -> results().getItemCount() == 3)));
		assertTrue(UI.call(() -> {
			// Column 2 holds the title: no row may show the circadian paper, and the first row
			// must mention a kinase.
			for (int i = 0; i < 3; i++) if ("Circadian control of hepatic metabolism".equals(results().getItem(i).getText(2))) return false;
			return results().getItem(0).getText(2).contains("inase");
		}));
	}

	@Test
	public void b_dateRangeAndPublicationType() throws Exception {
		assertTrue(search(() -> {
			// Combos 0 to 2 set the start date, 3 to 5 the end date, and 6 the publication type.
			List<Combo> c = all(Combo.class);
			all(Text.class).get(0).setText("kinase");
			click(all(Composite.class).get(0), "Limit by Publication Date", 0);
			c.get(0).setText("2020"); c.get(1).setText("1"); c.get(2).setText("1");
			c.get(3).setText("2020"); c.get(4).setText("12"); c.get(5).setText("31");
			c.get(6).setText("Randomized Controlled Trial");
			click(all(Composite.class).get(0), "Search", 0);
			// The date limit is switched off and the type cleared in the same block, so later
			// tests search without limits.
			click(all(Composite.class).get(0), "Limit by Publication Date", 0);
			c.get(6).setText("");
		}).isOK());
		assertEquals("[31000003]", ids().toString());
	}

	@Test
	public void ba_publicationTypeWithoutDateLimit() throws Exception {
		assertTrue(search(() -> {
			all(Text.class).get(0).setText("kinase");
			all(Combo.class).get(6).setText("Randomized Controlled Trial");
			click(all(Composite.class).get(0), "Search", 0);
			all(Combo.class).get(6).setText("");
		}).isOK());
		assertEquals("[31000003]", ids().toString());
	}

	@Test
	public void c_singleCitationMatch() throws Exception {
		assertTrue(search(() -> {
			List<Text> t = all(Text.class);
			// Text fields 1 to 3 take journal, volume and first page; the second Search button
			// starts the citation match.
			t.get(1).setText("Science"); t.get(2).setText("366"); t.get(3).setText("1002");
			click(all(Composite.class).get(0), "Search", 1);
		}).isOK());
		assertEquals("[31000002]", ids().toString());
		assertEquals("Circadian control of hepatic metabolism", ((Paper) PaperList.getInstance().getArticleList().get(0)).getPaperInfo().getTitle());
	}

	@Test
	public void d_queryWithNoHitsIsCancelledAndKeepsTheList() throws Exception {
		IStatus s = basic("okapi zebrafish");
		// A search with no hits ends as CANCEL, and the list keeps the single paper found by c.
		assertFalse(s.isOK());
		assertEquals(IStatus.CANCEL, s.getSeverity());
		assertEquals("[31000002]", ids().toString());
	}

	/** A search started while another still fills the list shows its own papers alone, after the other's. */
	@Test
	public void da_twoSearchesStartedQuicklyDoNotMix() throws Exception {
		int before;
		synchronized (searches) { before = searches.size(); }
		// The list object is fetched once and read after both searches.
		List<?> list = PaperList.getInstance().getArticleList();
		UI.sync(() -> {
			all(Text.class).get(0).setText("e");
			click(all(Composite.class).get(0), "Search", 0);
		});
		// The second search starts only once the first has put 31000001 at the head; an empty list
		// throws and counts as not yet.
		assertTrue(UI.waitFor(() -> { try { return "31000001".equals(((Paper) list.get(0)).getId()); } catch (IndexOutOfBoundsException e) { return false; } }));
		UI.sync(() -> {
			all(Text.class).get(0).setText("Garcia");
			click(all(Composite.class).get(0), "Search", 0);
		});
		// Both searches must have ended before the list is read.
		assertTrue(UI.waitFor(() -> { synchronized (searches) { return searches.size() >= before + 2; } }));
		List<String> ids = new ArrayList<>();
		for (Object p : list) ids.add(((Paper) p).getId());
		assertEquals("[31000003]", ids.toString());
	}

	@Test
	public void e_preferences() throws Exception {
		IPreferenceStore store = IPapersPlugin.getDefault().getPreferenceStore();
		assertEquals("100", store.getDefaultString("maximul retrieved"));
		assertTrue(store.getDefaultBoolean("English"));
		assertFalse(store.getDefaultBoolean("Japanese"));
		assertFalse(store.getDefaultBoolean("suppres dialog"));
		// Every change below is reset in finally, so later tests see the defaults checked above.
		try {
			store.setValue("maximul retrieved", "1");
			assertTrue(basic("kinase").isOK());
			// A limit of 1 leaves one of the kinase papers.
			assertEquals(1, ids().size());
			store.setValue("maximul retrieved", "100");
			store.setValue("English", false);
			store.setValue("Japanese", true);
			store.setValue("suppres dialog", true);
			assertTrue(basic("cancer").isOK());
			assertEquals("[31000006]", ids().toString());
			// With the dialog suppressed, the search job is expected not to be a user job.
			synchronized (searches) { assertFalse(searches.get(searches.size() - 1).getJob().isUser()); }
		} finally {
			for (String k : new String[] { "maximul retrieved", "English", "Japanese", "suppres dialog" }) store.setToDefault(k);
		}
	}

	@Test
	public void f_layoutActions() {
		UI.sync(() -> {
			// The toolbar action is found by its text and run directly; its effect shows both in
			// the preference flag and in the orientation of the SashForm holding the results
			// table.
			for (IContributionItem i : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (i instanceof ActionContributionItem && "Horizontal Layout".equals(((ActionContributionItem) i).getAction().getText()))
					((ActionContributionItem) i).getAction().run();
		});
		assertTrue(IPapersPlugin.getDefault().getPreferenceStore().getBoolean("orientation horizontal"));
		assertEquals(SWT.HORIZONTAL, (int) UI.call(() -> ((SashForm) results().getParent()).getOrientation()));
		UI.sync(() -> {
			for (IContributionItem i : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (i instanceof ActionContributionItem && "Vertical Layout".equals(((ActionContributionItem) i).getAction().getText()))
					((ActionContributionItem) i).getAction().run();
		});
		assertFalse(IPapersPlugin.getDefault().getPreferenceStore().getBoolean("orientation horizontal"));
		assertEquals(SWT.VERTICAL, (int) UI.call(() -> ((SashForm) results().getParent()).getOrientation()));
	}

	@Test
	public void g_smartSearchAndItsHistory() throws Exception {
		SmartSearch smart = new SmartSearch();
		UI.sync(() -> {
			QueryComposeDialog d = new QueryComposeDialog(shell, smart, 0);
			d.setBlockOnOpen(false);
			d.open();
			List<Text> t = all(d.getShell(), Text.class, new ArrayList<>());
			t.get(0).setText("kinase watch");
			// The date goes in as LONG date-time text in the default locale, and getSearchTime
			// must give back the same timestamp.
			t.get(1).setText(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.LONG)
					.format(new java.util.Date(java.sql.Timestamp.valueOf("2019-01-01 00:00:00").getTime())));
			List<CCombo> c = all(d.getShell(), CCombo.class, new ArrayList<>());
			// CCombos 1 to 3 form the first condition (target, keyword, Include) and 4 to 6 the
			// second; CCombo 0, the schedule set in z, is left as it is.
			c.get(1).setText("Title"); c.get(2).setText("kinase"); c.get(3).setText("Include");
			c.get(4).setText("Author"); c.get(5).setText("Garcia"); c.get(6).setText("Exclude");
			click(d.getShell(), "OK", 0);
		});
		assertTrue(SmartSearchList.getInstance().getSmartSearchList().contains(smart));
		assertEquals(java.sql.Timestamp.valueOf("2019-01-01 00:00:00"), smart.getSearchTime());
		UI.sync(() -> {
			// The smart search table is the one whose second column reads "Latest Search Date";
			// the new search is its last row.
			Table t = all(Table.class).stream().filter(x -> "Latest Search Date".equals(x.getColumn(1).getText())).findFirst().get();
			t.setSelection(t.getItemCount() - 1);
			menu(t, "Search now");
		});
		assertEquals(1, SearchHistoryList.getInstance().getSearchHistoryList().size());
		// picking the history entry shows the papers cached by that search
		IStatus s = search(() -> {
			// The history table has one column, "History"; selecting its first entry starts a
			// search job, which search() waits for.
			Table t = all(Table.class).stream().filter(x -> x.getColumnCount() == 1 && "History".equals(x.getColumn(0).getText())).findFirst().get();
			t.setSelection(0);
			t.notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(s.isOK());
		assertEquals("[31000001, 31000005]", ids().toString());
		// imported from there, a paper keeps its PubMed ID
		String id = UI.call(() -> results().getItem(0).getText(9));
		// The IDs element of the imported Paper must hold "pubmed:=" followed by the first row's
		// PMID, compared in lower case.
		String ids = DataDomImpl.getElementContent(DataDomImpl.getElement(importFirst(), "IDs", "Paper"));
		assertTrue(ids, ids.toLowerCase().contains("pubmed:=" + id));
	}

	/** Built with the shell alone, the smart search dialog opens for a new search. */
	@Test
	public void ga_smartSearchDialogWithTheShellAloneOpensForANewSearch() {
		assertEquals("Search From", UI.call(() -> {
			QueryComposeDialog d = new QueryComposeDialog(shell);
			d.setBlockOnOpen(false);
			d.open();
			String label = all(d.getShell(), Label.class, new ArrayList<>()).get(1).getText();
			d.close();
			return label;
		}));
	}

	/** Imports the first listed paper (Import, then Save in its editor); returns its stored document. */
	static Document importFirst() throws Exception {
		// The PMID is read before the import, so the stored document can be found by its text
		// afterwards.
		String id = UI.call(() -> results().getItem(0).getText(9));
		UI.sync(() -> {
			results().setSelection(0);
			// The Save click is queued ahead of the Import menu choice, so it runs only when the
			// UI thread takes up queued work again, by which time Import has opened the editor.
			shell.getDisplay().asyncExec(() -> {
				for (Shell s : shell.getDisplay().getShells())
					if (s.getText().startsWith("Metadata Editor for iPapers")) click(s, "Save", 0);
			});
			menu(results(), "Import");
		});
		Document[] doc = new Document[1];
		// Polls the stored Paper documents until one contains the PMID; the assignment keeps that
		// match for the return.
		assertTrue(UI.waitFor(() -> (doc[0] = papers().stream().filter(d -> DataDomImpl.getAllText(d).contains(id)).findFirst().orElse(null)) != null));
		return doc[0];
	}

	@Test
	public void h_importFoundPaperAsPaperDocument() throws Exception {
		assertTrue(basic("circadian").isOK());
		Document doc = importFirst();
		// After an import, the "Paper" type document exists.
		assertNotNull(FrameworkPlugin.getTypeDocument("Paper"));
		assertTrue(DataDomImpl.getAllText(doc).contains("Circadian control of hepatic metabolism"));
		assertEquals("Science", DataDomImpl.getElementContent(DataDomImpl.getElement(doc, "Journal", "Paper")).trim());
		assertTrue(DataDomImpl.getElementContent(DataDomImpl.getElement(doc, "IDs", "Paper")).contains("31000002"));
	}

	/** The stored documents that hold Paper data. */
	/** The Paper documents imported from the stand-in's citations (other tests add papers of their own). */
	static List<Document> papers() {
		List<Document> out = new ArrayList<>();
		// Every data document is read, and kept only if it has Paper data and its text contains
		// "3100000", the prefix the test IDs share.
		for (Document d : FrameworkPlugin.getDocumentsOfQuery(new jp.quadevex.concierge.framework.Request(4, "/mdata", "data")))
			if (DataDomImpl.hasTypeOf(d, "Paper") && DataDomImpl.getAllText(d).contains("3100000")) out.add(d);
		return out;
	}

	@Test
	public void i_metadataDialogFillsOutFromThePubMedIdOfTheFile() throws Exception {
		File dir = Files.createTempDirectory("papers").toFile();
		// The file name is the bare PubMed ID with ".pdf"; its content is only a PDF header.
		File pdf3 = new File(dir, "31000003.pdf");
		Files.writeString(pdf3.toPath(), "%PDF-1.4\n");
		String fields = UI.call(() -> {
			Document doc = DataDomImpl.createDocument(FrameworkPlugin.getTypeDocument("Paper"));
			DataDomImpl.setFilePath(doc, pdf3.getAbsolutePath());
			MetadataDialog d = new MetadataDialog(shell, 0);
			d.setDocument(doc, this);
			d.setBlockOnOpen(false);
			d.open();
			StringBuilder s = new StringBuilder();
			// Fields are joined with '|', so the title check needs a whole field to end with that
			// text.
			for (Text t : all(d.getShell(), Text.class, new ArrayList<>())) s.append(t.getText()).append('|');
			d.close();
			return s.toString();
		});
		assertTrue(fields, fields.contains("Kinase inhibitors in breast cancer: a randomized trial|"));
		assertTrue(fields, fields.contains("Garcia"));
	}

	/** Edit in the item table opens the imported paper in the Paper form, which fills out from the PMID of its file. */
	@Test
	public void ia_itemTableEditOpensThePaperForm() throws Exception {
		// Relies on paper 31000002 imported by h; its file path is set to a new PDF named after
		// that ID and sent back with DatabaseTest.send before the form opens.
		Document doc = papers().stream().filter(d -> DataDomImpl.getAllText(d).contains("31000002")).findFirst().get();
		File pdf = new File(Files.createTempDirectory("papers").toFile(), "31000002.pdf");
		Files.writeString(pdf.toPath(), "%PDF-1.4\n");
		DataDomImpl.setFilePath(doc, pdf.getAbsolutePath());
		DatabaseTest.send(3, doc);
		String[] seen = TabulatorTest.edit("/mdata[contains(., 'Circadian control of hepatic')]", d -> {
			// The title is cleared first, so any title present after Auto fill out comes from the
			// fill-out.
			BookDialogTest.field(d, "Title").setText("");
			BookDialogTest.press(d, "Auto fill out");
			return new String[] { BookDialogTest.field(d, "IDs").getText(), BookDialogTest.field(d, "Title").getText() };
		});
		assertNotNull(seen);
		assertTrue(seen[0], seen[0].contains("31000002"));
		assertEquals("Circadian control of hepatic metabolism", seen[1]);
	}

	@Test
	public void j_pdfDownloadThroughPublisherHandlers() throws Exception {
		File dir = Files.createTempDirectory("pdf").toFile();
		for (String id : new String[] { "31000001", "31000002" }) {
			Paper paper = new Paper(id, "PubMed");
			// Each ID's paper URL is resolved to a PDF link, downloaded by PDFProgressDialog with
			// no parent shell, and checked for the "%PDF" header; ISO-8859-1 decodes any byte, so
			// reading cannot fail on binary content.
			String link = new downloadPDF(paper.getPaperInfo().getURL()).PDFLocation();
			assertNotNull(id, link);
			File file = new File(dir, id + ".pdf");
			new PDFProgressDialog(null, file.getAbsolutePath()).run(link, new NullProgressMonitor());
			assertTrue(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		}
		assertTrue(new downloadPDF(new Paper("31000004", "PubMed").getPaperInfo().getURL()).PDFLocation() == null);
	}

	/** A PubMed ID that PubMed does not know gives no paper information, not an empty one as if fetched. */
	@Test
	public void k_unknownPubMedIdIsNotFetchedAsAnEmptyPaper() {
		assertThrows(CannotGetPaperInfoException.class, () -> new Paper("31009999", "PubMed").getPaperInfo());
	}

	/** A smart search removed while its timer runs searches no more, and is not written back to the saved list. */
	@Test
	public void z_removedSmartSearchStopsItsTimer() throws Exception {
		SmartSearch smart = new SmartSearch();
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.LONG);
		// the last search a day ago less 10 s: the daily timer is due 10 s from now
		String last = df.format(new java.util.Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000 + 10000));
		UI.sync(() -> {
			QueryComposeDialog d = new QueryComposeDialog(shell, smart, 0);
			d.setBlockOnOpen(false);
			d.open();
			List<Text> t = all(d.getShell(), Text.class, new ArrayList<>());
			t.get(0).setText("removed watch");
			t.get(1).setText(last);
			List<CCombo> c = all(d.getShell(), CCombo.class, new ArrayList<>());
			c.get(0).setText("Daily");
			c.get(1).setText("Title"); c.get(2).setText("kinase"); c.get(3).setText("Include");
			click(d.getShell(), "OK", 0);
		});
		// The parsed text is compared, not the raw clock, because the formatted time carries no
		// milliseconds.
		java.sql.Timestamp searched = smart.getSearchTime();
		assertEquals(df.parse(last).getTime(), searched.getTime());
		assertTrue(UI.waitFor(() -> UI.call(() -> {
			Table t = all(Table.class).stream().filter(x -> "Latest Search Date".equals(x.getColumn(1).getText())).findFirst().get();
			// The row is matched by identity with this SmartSearch object and removed through the
			// context menu; the poll repeats until the row appears.
			for (org.eclipse.swt.widgets.TableItem i : t.getItems()) if (i.getData() == smart) {
				t.setSelection(i);
				menu(t, "Remove selected smart search");
				return true;
			}
			return false;
		})));
		assertFalse(SmartSearchList.getInstance().getSmartSearchList().contains(smart));
		// Sleeps until 15 s past the due time: searched + 86,400,000 is about now + 10,000 ms, so
		// right after removal the sleep is about 25,000 ms; Math.max keeps it from going negative.
		Thread.sleep(Math.max(0, searched.getTime() + 24L * 60 * 60 * 1000 + 15000 - System.currentTimeMillis()));
		// An unchanged search time shows the timer did not search again.
		assertEquals(searched, smart.getSearchTime());
		// The saved smart search list under the local database directory must not name the removed
		// search.
		File saved = new File(new File(FrameworkPlugin.getLocalDatabaseDirectory(), "ipapers"), "SmartSearch.txt");
		assertFalse(Files.readString(saved.toPath()).contains("removed watch"));
	}
}
