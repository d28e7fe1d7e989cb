/*
 * Opens the Searcher perspective with a fresh Searcher view before each test, fills the search
 * widgets found by type in the window's widget tree, and runs the view's toolbar actions by label.
 * Results are read from a Tabulator view's input as a set of document ids. Documents are stored
 * through DatabaseTest.send with chosen ids. Export is driven by finding its name dialog among the
 * display's shells.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.Searcher;
import jp.quadevex.concierge.plugin.SearcherPlugin;
import jp.quadevex.concierge.plugin.searcher.SearchCalendar;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.widget.SearchComposite;
import jp.quadevex.concierge.widget.SimpleSearchComposite;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The Searcher view in its perspective: expert search (keyword and period), simple search (also
 * through the content cache) shown in the item table, and Export to SmartIndexer into SFolder2.
 */
public class SearcherTest {

	static final String TABULATOR = "jp.quadevex.concierge.plugin.tabulator";
	/**
	 * Set anew by openFreshView before each test.
	 */
	Searcher view;

	@Before
	public void openFreshView() {
		view = UI.call(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(
					"jp.quadevex.concierge.perspectives.SearcherPerspective", UI.window());
			for (IViewReference r : page.getViewReferences())
				if (r.getId().equals("jp.quadevex.concierge.plugin.searcher") || r.getSecondaryId() != null) page.hideView(r);
			// Naming the primary table "Tabulator" again makes it the one that takes results.
			primary().setPartProperty("TITLE", "Tabulator");
			return (Searcher) page.showView("jp.quadevex.concierge.plugin.searcher");
		});
	}

	/** The perspective's own item table. */
	static Tabulator primary() {
		return (Tabulator) UI.window().getActivePage().findView(TABULATOR);
	}

	static Document add(String title, long id, String path) {
		// The document gets the given id and, when path is not null, a file path before it is sent
		// with code 1.
		Document doc = DatabaseTest.newData(title);
		DomImpl.setID(doc, id);
		if (path != null) DataDomImpl.setFilePath(doc, path);
		DatabaseTest.send(1, doc);
		return doc;
	}

	static <T extends Control> T find(Control c, Class<T> type) {
		return find(c, type, t -> true);
	}

	static <T extends Control> T find(Control c, Class<T> type, Predicate<T> p) {
		// Depth first; returns the first control of the type that passes p, or null.
		if (type.isInstance(c) && p.test(type.cast(c))) return type.cast(c);
		if (c instanceof Composite) for (Control k : ((Composite) c).getChildren()) {
			T t = find(k, type, p);
			if (t != null) return t;
		}
		return null;
	}

	/** Runs the view's toolbar action of that text if it is enabled, as a click does; on the display thread. */
	void action(String text) {
		for (IContributionItem i : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			IAction a = i instanceof ActionContributionItem ? ((ActionContributionItem) i).getAction() : null;
			// Disabled actions are passed over, so clicking an unavailable button does nothing;
			// every enabled action with that text runs.
			if (a != null && text.equals(a.getText()) && a.isEnabled()) a.run();
		}
	}

	Set<Long> search(String words, int period) {
		return UI.call(() -> {
			Shell shell = UI.window().getShell();
			// A negative period means simple search; 0 and up index the period combo of expert
			// search.
			if (period < 0) {
				find(find(shell, SimpleSearchComposite.class), Text.class).setText(words);
			} else {
				SearchComposite sc = find(shell, SearchComposite.class);
				find(sc.getKeywordComposite(), Text.class).setText(words);
				// The period combo is the one whose first entry is "Not specify"; index 0 is no
				// period and index 1 is Today.
				Combo dates = find(sc.getPeriodComposite(), Combo.class, c -> c.indexOf("Not specify") == 0);
				dates.select(period);
				// select does not send a Selection event, so one is sent by hand for the view to
				// see the change.
				dates.notifyListeners(SWT.Selection, new Event());
			}
			action("Search");
			IViewReference r = UI.window().getActivePage().findViewReference(TABULATOR, "jp.quadevex.concierge.searcher");
			// The result table is the secondary one when it exists; otherwise it is the primary
			// one, which must then carry the result name.
			Tabulator t = r == null ? primary() : (Tabulator) r.getPart(false);
			assertEquals("Searcher's result", t.getPartName());
			Set<Long> ids = new HashSet<Long>();
			// The table's input is read as an ArrayList of documents.
			for (Object d : (ArrayList<?>) t.getTabulator().getView().getInput()) ids.add(DomImpl.getID((Document) d));
			return ids;
		});
	}

	static Set<Long> ids(Document... docs) {
		Set<Long> s = new HashSet<Long>();
		for (Document d : docs) s.add(DomImpl.getID(d));
		return s;
	}

	/** The perspective's item table, named Tabulator, takes the result. */
	@Test
	public void expertSearchByWordsAndPeriod() {
		Document today = add("quokka field notes", DomImpl.getUniqueID(), null);
		// The id is set 40 days back in milliseconds: 40 × 24 × 3600 × 1000 = 3,456,000,000, which
		// is past the int range, hence the long literal. The "Today" search is expected to leave
		// this document out.
		Document old = add("quokka survey", System.currentTimeMillis() - 40L * 24 * 3600 * 1000, null);
		add("wallaby notes", DomImpl.getUniqueID(), null);
		assertEquals(ids(today, old), search("quokka", 0));
		// No secondary table opened, because the primary one was named Tabulator.
		assertNull(UI.call(() -> UI.window().getActivePage().findViewReference(TABULATOR, "jp.quadevex.concierge.searcher")));
		assertEquals(ids(today), search("quokka", 1)); // Create date: Today
		assertEquals(ids(today), search(" ", 0)); // no condition: the query fails, the table stays
		assertEquals(ids(), search("bandicoot", 0));
	}

	/** A renamed item table is left alone: the result opens in a second one, id ...searcher. */
	@Test
	public void simpleSearchAlsoThroughContentCache() throws Exception {
		// The word "numbat" appears only inside the HTML body, so finding this document needs its
		// content, not its title.
		File html = File.createTempFile("page", ".html");
		html.deleteOnExit();
		try (FileWriter w = new FileWriter(html)) {
			w.write("<html><body><p>The numbat eats termites.</p></body></html>");
		}
		Document titled = add("numbat sighting", DomImpl.getUniqueID(), null);
		Document page = add("field page", DomImpl.getUniqueID(), html.getPath());
		UI.sync(() -> {
			action("Change mode");
			primary().setPartProperty("TITLE", "All documents"); // as Show All names it: not reused
		});
		// The result goes to the secondary table, since the primary one no longer carries its
		// name.
		assertEquals(ids(titled, page), search("numbat", -1));
		assertEquals("All documents", UI.call(() -> primary().getPartName()));
		assertEquals(ids(), search("echidna", -1));
		// An empty query yields an empty set.
		assertEquals(ids(), search("", -1));
	}

	/** Export, at once in expert mode, needs a name: an empty one stores nothing, a named one lands in SFolder2. */
	@Test
	public void exportStoresTheConditionInSFolder2() throws Exception {
		int before = UI.call(() -> SearcherPlugin.getConfigList().size());
		// An empty name must leave the config count unchanged.
		export("");
		assertEquals(before, (int) UI.call(() -> SearcherPlugin.getConfigList().size()));
		UI.sync(() -> find(find(UI.window().getShell(), SearchComposite.class).getKeywordComposite(), Text.class).setText("quoll"));
		export("quoll search");
		// The XPath requires an SFolder2 config with a SEARCH entry named "quoll search" whose
		// keyword is "quoll".
		String xp = "/ccgconfig[@name='SFolder2' and Info[@kind='SEARCH' and Name='quoll search']/Search/KeywordInfo/Keyword='quoll']";
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentsOfQuery(new Request(4, xp, "ccgconfig")).size() == 1));
		assertEquals(before + 1, (int) UI.call(() -> SearcherPlugin.getConfigList().size()));
	}

	/** The 30th of February does not exist; the 29th of February of a leap year does. */
	@Test
	public void checkDateRefusesTheThirtiethOfFebruary() {
		SearchCalendar cal = new SearchCalendar();
		// 2023 is not a leap year, so its February has 28 days.
		cal.set(2023, Calendar.FEBRUARY, 30);
		assertFalse(cal.checkDate());
		cal.set(2024, Calendar.FEBRUARY, 29);
		assertTrue(cal.checkDate());
	}

	/** Runs Export, types the name into its dialog and presses OK. */
	void export(String name) throws Exception {
		// The action is queued, not run directly, because its dialog would block; the dialog is
		// then found by its title.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> action("Export to SmartIndexer"));
		Shell[] dialog = new Shell[1];
		assertTrue(UI.waitFor(() -> UI.call(() -> {
			for (Shell s : PlatformUI.getWorkbench().getDisplay().getShells())
				if ("Input export name".equals(s.getText()) && s.isVisible()) dialog[0] = s;
			return dialog[0] != null;
		})));
		UI.sync(() -> {
			find(dialog[0], Text.class).setText(name);
			find(dialog[0], Button.class, b -> "OK".equals(b.getText())).notifyListeners(SWT.Selection, new Event());
		});
		// Waiting for disposal makes sure OK was handled before the caller checks storage.
		assertTrue(UI.waitFor(() -> UI.call(() -> dialog[0].isDisposed())));
	}
}
