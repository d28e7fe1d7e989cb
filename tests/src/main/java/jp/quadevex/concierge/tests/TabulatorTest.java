/*
 * Drives the item-table view through its widgets on the display thread, against the live database.
 * Most tests store data documents under a title prefix of their own and open a fresh view whose
 * query matches only that prefix. They then press column headers, context-menu entries, toolbar
 * actions or drag callbacks, and check the rows, the database and any files written. Helpers find
 * widgets by label by walking the control tree. Modal dialogs are answered by timers that have to
 * be scheduled before the action that opens them, because the action blocks inside the dialog's
 * event loop.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.IItemToString;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.Test;
import org.w3c.dom.Document;

/** The item table (013): listing, sorting, index lists, database updates, its actions and 001's. */
public class TabulatorTest {

	/**
	 * View id given to showView; the secondary id that show adds lets several tables be open at
	 * once.
	 */
	static final String ID = "jp.quadevex.concierge.plugin.tabulator";
	/**
	 * Counter shared by every test in the run and never reset, so the secondary ids run test1,
	 * test2 and so on, and no two opened tables clash.
	 */
	static int views = 0;

	/** Renders a dragged item as its title; contributed through the table's dragitem point. */
	public static class TitleText implements IItemToString {
		public String toString(Document item, Document type) {
			// The "item " prefix is what the drag test looks for in the plain-text drag data.
			return "item " + DataDomImpl.getTitle(item);
		}

		public String toRTFString(Document item, Document type) {
			// Each item becomes one RTF group, e.g. "{\rtf1 tabF one}", which the drag test
			// expects line by line.
			return "{\\rtf1 " + DataDomImpl.getTitle(item) + "}";
		}
	}

	/**
	 * Stores the document through DatabaseTest.send and returns the same object, so a test can
	 * read its id or change it and send it again; a null path leaves the file path unset.
	 */
	static Document add(String title, String keywords, String path) {
		Document doc = DatabaseTest.newData(title);
		DataDomImpl.setKeywords(doc, keywords);
		if (path != null) DataDomImpl.setFilePath(doc, path);
		DatabaseTest.send(1, doc);
		return doc;
	}

	/** Opens a new table (own secondary id) showing the data documents whose title starts so. */
	static Tabulator open(String prefix) {
		// The prefix sits inside a single-quoted XPath literal, so it must not contain a single
		// quote.
		return show("/mdata[starts-with(fileinfo/title,'" + prefix + "')]");
	}

	/** Opens a new table (own secondary id) showing the data documents of the query. */
	static Tabulator show(String query) {
		return UI.call(() -> {
			// The pre-increment makes the first id "test1"; each call opens a new view instance
			// rather than reusing one.
			Tabulator t = (Tabulator) UI.window().getActivePage().showView(ID, "test" + (++views),
					IWorkbenchPage.VIEW_ACTIVATE);
			// The query is set after showView returns, so the rows are loaded into an already
			// created view.
			t.setDocuments(query);
			return t;
		});
	}

	/**
	 * Runs the item table's Edit on the first item of the query and hands the data dialog that
	 * opens to look before closing it; what look returned, null when no data dialog opened.
	 */
	static <T> T edit(String query, java.util.function.Function<DataDialog, T> look) {
		Tabulator t = show(query);
		// Results go through a list because the timer lambda cannot assign a local variable.
		List<T> out = new ArrayList<T>();
		UI.sync(() -> {
			select(table(t), 0);
			Display d = Display.getCurrent();
			// Scheduled before Edit runs: the timer fires once, after 1 s, inside the dialog's
			// modal loop. If no DataDialog is open by then, out stays empty and edit returns null.
			d.timerExec(1000, () -> {
				for (Shell s : d.getShells())
					if (s.getData() instanceof DataDialog) {
						try {
							// The finally closes the dialog even when look throws, so the modal
							// loop ends and UI.sync can return.
							out.add(look.apply((DataDialog) s.getData()));
						} finally {
							((DataDialog) s.getData()).close();
						}
					}
			});
			run(t, "Edit");
		});
		return out.isEmpty() ? null : out.get(0);
	}

	static Table table(Tabulator t) {
		return t.getTabulator().getView().getTable();
	}

	static List<String> column(Tabulator t, String title) {
		return UI.call(() -> {
			Table table = table(t);
			int c = 0;
			while (!table.getColumn(c).getText().equals(title)) c++;
			List<String> out = new ArrayList<String>();
			// Reads the texts in the table's current row order, so after a sort the list comes out
			// in sorted order.
			for (TableItem item : table.getItems()) out.add(item.getText(c));
			return out;
		});
	}

	static void select(Table table, int... rows) {
		// SWT's setSelection sends no Selection event, so one is sent by hand to make the view
		// react as it would to a click.
		table.setSelection(rows);
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** Shows the table's context menu and returns its entries by label. */
	static List<MenuItem> menu(Tabulator t) {
		Menu m = table(t).getMenu();
		// Sending Show runs the menu's show listeners, which build or enable the entries for the
		// current selection; the items are read after that.
		m.notifyListeners(SWT.Show, new Event());
		return Arrays.asList(m.getItems());
	}

	static MenuItem entry(Tabulator t, String label) {
		for (MenuItem item : menu(t))
			if (item.getText().replace("&", "").equals(label)) return item;
		throw new AssertionError("no " + label);
	}

	static void run(Tabulator t, String label) {
		MenuItem item = entry(t, label);
		// Fails with the label as message when the entry is disabled, so a test never runs an
		// action the user could not choose.
		assertTrue(label, item.isEnabled());
		item.notifyListeners(SWT.Selection, new Event());
	}

	static ActionContributionItem tool(Tabulator t, String label) {
		// Only action items are compared, by their action's text; separators and other
		// contributions are skipped.
		for (IContributionItem item : t.getViewSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem
					&& label.equals(((ActionContributionItem) item).getAction().getText()))
				return (ActionContributionItem) item;
		throw new AssertionError("no " + label);
	}

	static Button button(Control c, String text) {
		// Depth-first search in child order; the first button with exactly this text wins, and
		// null means none was found.
		if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button b = button(child, text);
				if (b != null) return b;
			}
		return null;
	}

	/**
	 * Answers the next modal dialog titled so by pressing a button, and records its shell's
	 * controls in seen (first element) before that.
	 */
	static void answer(String title, String buttonText, Shell[] seen) {
		// Must run on the display thread, since the timer is registered on the current display.
		Display d = Display.getCurrent();
		Runnable r = new Runnable() {
			// Up to 100 polls 100 ms apart, about 10 s; after that it gives up silently, and the
			// open dialog leaves UI.sync to fail on its two-minute limit.
			int tries = 0;

			public void run() {
				for (Shell s : d.getShells())
					if (s.isVisible() && title.equals(s.getText())) {
						if (seen != null) seen[0] = s;
						button(s, buttonText).notifyListeners(SWT.Selection, new Event());
						return;
					}
				if (++tries < 100) d.timerExec(100, this);
			}
		};
		// The first look comes 100 ms later, from inside the modal loop of the dialog the caller
		// opens next.
		d.timerExec(100, r);
	}

	@Test
	public void listsSortsAndFollowsTheDatabase() throws Exception {
		add("tabA banana", "fruit", null);
		// Kept so its title can be changed and sent again further down.
		Document cherry = add("tabA cherry", "fruit", null);
		Tabulator t = open("tabA");
		assertEquals(List.of("File", "Title", "Keyword", "Author", "Type", "Item cdate", "Item mdate", "Content"),
				UI.call(() -> {
					List<String> out = new ArrayList<String>();
					for (TableColumn c : table(t).getColumns()) out.add(c.getText());
					return out;
				}));
		// The first click on the Title header is expected to sort descending (cherry before
		// banana, direction DOWN); a second click reverses it.
		UI.sync(() -> table(t).getColumn(1).notifyListeners(SWT.Selection, new Event()));
		assertEquals(List.of("tabA cherry", "tabA banana"), column(t, "Title"));
		assertEquals(SWT.DOWN, (int) UI.call(() -> table(t).getSortDirection()));
		UI.sync(() -> table(t).getColumn(1).notifyListeners(SWT.Selection, new Event()));
		assertEquals(List.of("tabA banana", "tabA cherry"), column(t, "Title"));

		// as the program's views send them: queued, with an event to every listener
		Document apple = DatabaseTest.newData("tabA apple");
		// Delivered to the listening views asynchronously, so each check below polls with waitFor
		// instead of reading the table at once.
		FrameworkPlugin.updateDocuments(new Request(1, apple, "data"), this);
		assertTrue(UI.waitFor(() -> column(t, "Title").size() == 3));
		DataDomImpl.setTitle(cherry, "tabA cherries");
		FrameworkPlugin.updateDocuments(new Request(3, cherry, "data"), this);
		assertTrue(UI.waitFor(() -> column(t, "Title").contains("tabA cherries")));
		FrameworkPlugin.updateDocuments(new Request(2, apple, "data"), this);
		assertTrue(UI.waitFor(() -> !column(t, "Title").contains("tabA apple")));
		// After the removal only banana and the renamed cherries are left.
		assertEquals(2, column(t, "Title").size());
	}

	@Test
	public void indexListsNarrowTheTable() throws Exception {
		// The comma-separated keywords give this item two index letters, E and O.
		add("tabB one", "enzyme, okapi", null);
		add("tabB two", "okapi", null);
		add("tabB three", "zebra", null);
		Tabulator t = open("tabB");
		// Collects the index lists depth-first; they form a cascade where each selection fills the
		// next list: root, field, initial letter, value.
		List<Table> lists = UI.call(() -> {
			List<Table> out = new ArrayList<Table>();
			collect(t.getIndexer(), out);
			return out;
		});
		assertEquals(4, lists.size());
		assertEquals(List.of("[ALL]"), items(lists.get(0)));
		UI.sync(() -> select(lists.get(0), 0));
		// Sorted before comparing, since the test does not depend on the order of the field names.
		assertEquals(List.of("author", "keywords"), items(lists.get(1)).stream().sorted().toList());
		UI.sync(() -> select(lists.get(1), items(lists.get(1)).indexOf("keywords")));
		assertTrue(items(lists.get(2)).toString(), items(lists.get(2)).containsAll(List.of("E", "O", "Z")));
		UI.sync(() -> select(lists.get(2), items(lists.get(2)).indexOf("O")));
		// Only okapi starts with O; enzyme is listed under E.
		assertEquals(List.of("okapi"), items(lists.get(3)));
		UI.sync(() -> select(lists.get(3), 0));
		// Both items carrying okapi remain, and the zebra item is filtered out.
		assertEquals(List.of("tabB one", "tabB two"), column(t, "Title").stream().sorted().toList());
		assertEquals(2, (int) UI.call(() -> table(t).getItemCount()));
	}

	@Test
	public void actionsWorkOnTheSelection() throws Exception {
		File one = file("tabC-one.txt"), two = file("tabC-two.txt");
		Document d1 = add("tabC one", "a", one.getPath());
		Document d2 = add("tabC two", "b", two.getPath());
		Tabulator t = open("tabC");
		// With nothing selected, Edit is expected to be disabled.
		assertFalse(UI.call(() -> entry(t, "Edit").isEnabled()));
		UI.sync(() -> {
			// FocusIn first, so that the global Select All handler acts on this table.
			table(t).notifyListeners(SWT.FocusIn, new Event());
			t.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.SELECT_ALL.getId()).run();
		});
		assertEquals(2, (int) UI.call(() -> table(t).getSelectionCount()));
		// With two rows selected, Delete is enabled but Open File is not.
		assertTrue(UI.call(() -> entry(t, "Delete").isEnabled() && !entry(t, "Open File").isEnabled()));

		// The first toggle shows full paths; the second returns to bare names.
		UI.sync(() -> run(t, "Toggle filename/filepath"));
		assertTrue(column(t, "File").contains(one.getPath()));
		UI.sync(() -> run(t, "Toggle filename/filepath"));
		assertTrue(column(t, "File").contains(one.getName()));
		UI.sync(() -> run(t, "Expand/Shrink indexer"));
		// Expanding is checked through the flag and through the indexer getting a non-zero height.
		assertTrue(t.isExpanded() && UI.call(() -> t.getIndexer().getSize().y > 0));
		UI.sync(() -> run(t, "Expand/Shrink indexer"));
		assertFalse(t.isExpanded());

		// mail: the selection goes into .temp/metadata.zip, and this OS has no mail script
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.err;
		// System.err is swapped to capture the message and put back in finally, even when the
		// action throws.
		System.setErr(new java.io.PrintStream(err, true));
		try {
			UI.sync(() -> run(t, "Send email"));
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().contains("This feature is not supported."));
		// The archive is expected to hold one xml/<id>.xml entry per selected item.
		try (ZipFile z = new ZipFile(FrameworkPlugin.getLocalDatabaseDirectory() + "/.temp/metadata.zip")) {
			assertNotNull(z.getEntry("xml/" + DomImpl.getID(d1) + ".xml"));
			assertNotNull(z.getEntry("xml/" + DomImpl.getID(d2) + ".xml"));
		}

		// edit: an Unclassified item opens in the data dialog
		Shell[] seen = new Shell[1];
		UI.sync(() -> {
			select(table(t), column(t, "Title").indexOf("tabC one"));
			// The data dialog is titled with the item's file name.
			answer(one.getName(), "Close", seen);
			run(t, "Edit");
		});
		assertNotNull(seen[0]);

		// refresh reads the query again: a change written without an event shows after it
		DataDomImpl.setTitle(d2, "tabC deux");
		// Stored without an event, so the table still shows the old title until Refresh reads the
		// query again.
		DatabaseTest.send(3, d2);
		assertFalse(column(t, "Title").contains("tabC deux"));
		UI.sync(() -> tool(t, "Refresh").getAction().run());
		assertTrue(column(t, "Title").contains("tabC deux"));

		// delete, answered Cancel (the harmless mistake), then OK
		UI.sync(() -> {
			select(table(t), column(t, "Title").indexOf("tabC one"));
			// "Tabulator" is the title of the delete confirmation; Cancel must leave the document
			// in the database.
			answer("Tabulator", "Cancel", null);
			run(t, "Delete");
		});
		assertNotNull(FrameworkPlugin.getDocumentByID("data", DomImpl.getID(d1)));
		UI.sync(() -> {
			answer("Tabulator", "OK", null);
			run(t, "Delete");
		});
		// Removal reaches the table asynchronously, hence the polling.
		assertTrue(UI.waitFor(() -> column(t, "Title").equals(List.of("tabC deux"))));
		assertEquals(null, FrameworkPlugin.getDocumentByID("data", DomImpl.getID(d1)));

		UI.sync(() -> {
			// Show all also asks for confirmation; afterwards the row count must equal the number
			// of all /mdata documents.
			answer("Tabulator", "OK", null);
			tool(t, "Show all documents in database").getAction().run();
		});
		assertEquals("All documents", UI.call(() -> t.getPartName()));
		assertEquals(DatabaseTest.query("/mdata").size(), (int) UI.call(() -> table(t).getItemCount()));
	}

	@Test
	public void exportsTheFileAndTheItems() throws Exception {
		File one = file("tabD-one.txt");
		Document d1 = add("tabD one", "a", one.getPath());
		Document d2 = add("tabD two", "b", null);
		Tabulator t = open("tabD");
		// Export Items of a Ctrl+A selection, no single row selected before
		File zip = new File(one.getParentFile(), "tabD-items.zip");
		UI.sync(() -> {
			table(t).notifyListeners(SWT.FocusIn, new Event());
			t.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.SELECT_ALL.getId()).run();
			assertTrue(entry(t, "Export Items...").isEnabled());
			// The file-dialog answerer is started before the action, because the action blocks
			// while the native dialog is open.
			UI.answerFileDialog(zip.getPath());
			run(t, "Export Items...");
		});
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("xml/" + DomImpl.getID(d1) + ".xml"));
			assertNotNull(z.getEntry("xml/" + DomImpl.getID(d2) + ".xml"));
		}
		UI.sync(() -> select(table(t), column(t, "Title").indexOf("tabD one")));
		File copy = new File(one.getParentFile(), "tabD-copy.txt");
		UI.sync(() -> {
			UI.answerFileDialog(copy.getPath());
			run(t, "Export File...");
		});
		assertEquals(Files.readString(one.toPath()), Files.readString(copy.toPath()));
	}

	/** Export File of an item whose file is gone says so, rather than seeming to have copied it. */
	@Test
	public void exportOfAGoneFileSaysItFailed() throws Exception {
		File gone = file("tabG-gone.txt"), copy = new File(gone.getParentFile(), "tabG-copy.txt");
		add("tabG gone", "g", gone.getPath());
		// The item keeps the path of a file that no longer exists.
		assertTrue(gone.delete());
		Tabulator t = open("tabG");
		UI.sync(() -> select(table(t), 0));
		// Completes true once a new window appears, false after 20 s with none.
		java.util.concurrent.CompletableFuture<Boolean> shown = UI.answerFileDialog(copy.getPath());
		// asyncExec lets the sync return at once, so this thread can wait for the file dialog and
		// then press OK on the error dialog that follows.
		UI.sync(() -> Display.getCurrent().asyncExec(() -> run(t, "Export File...")));
		assertTrue(shown.get(30, java.util.concurrent.TimeUnit.SECONDS));
		// The failure is expected to be reported in a dialog titled Export.
		RegistererTest.press(RegistererTest.dialog(null, "Export"), "OK");
		assertFalse(copy.exists());
	}

	/** Export Items into a folder that can't be written says so, rather than seeming to have worked. */
	@Test
	public void exportOfItemsToAnUnwritableFolderSaysItFailed() throws Exception {
		// A folder under /sys serves as one that cannot be written.
		File zip = new File("/sys/tabI-items.zip");
		add("tabI item", "i", null);
		Tabulator t = open("tabI");
		UI.sync(() -> select(table(t), 0));
		java.util.concurrent.CompletableFuture<Boolean> shown = UI.answerFileDialog(zip.getPath());
		UI.sync(() -> Display.getCurrent().asyncExec(() -> run(t, "Export Items...")));
		assertTrue(shown.get(30, java.util.concurrent.TimeUnit.SECONDS));
		RegistererTest.press(RegistererTest.dialog(null, "Export"), "OK");
		assertFalse(zip.exists());
	}

	/** Pointing at the file of an item whose picture was moved away raises no error. */
	@Test
	public void pointingAtAMovedPictureRaisesNoError() throws Exception {
		// The picture is never created; only its path is stored with the item.
		File png = new File(file("tabH.txt").getParentFile(), "tabH-moved.png");
		add("tabH moved", "h", png.getPath());
		Tabulator t = open("tabH");
		UI.sync(() -> {
			org.eclipse.swt.graphics.Rectangle r = table(t).getItem(0).getBounds(0);
			Event e = new Event();
			// Points into the middle of the first row's first cell, the file column.
			e.x = r.x + 2;
			e.y = r.y + r.height / 2;
			// the workbench only logs an error of a listener: here it reaches the test
			java.util.function.Consumer<RuntimeException> log = Display.getCurrent().getRuntimeExceptionHandler();
			// The rethrowing handler makes an exception in a mouse listener fail the test; the old
			// handler is restored in finally.
			Display.getCurrent().setRuntimeExceptionHandler(x -> { throw x; });
			try {
				table(t).notifyListeners(SWT.MouseMove, e);
			} finally {
				Display.getCurrent().setRuntimeExceptionHandler(log);
			}
		});
	}

	/** The table's view of the given secondary id, or null. */
	static Tabulator shown(String secondary) {
		return UI.call(() -> {
			IViewReference r = UI.window().getActivePage().findViewReference(ID, secondary);
			// getView(false) does not create a view that is not yet instantiated; a missing
			// reference gives null.
			return r == null ? null : (Tabulator) r.getView(false);
		});
	}

	@Test
	public void frameworkItemActionsRunOnTheSelectedItem() throws Exception {
		File one = file("tabE-one.txt"), two = file("tabE-two.txt");
		Document d2 = add("tabE two", "b", two.getPath());
		Document d1 = DatabaseTest.newData("tabE one");
		DataDomImpl.setFilePath(d1, one.getPath());
		// d1 lists d2 as related, so d2 has d1 as a reference item.
		DataDomImpl.setRelatedIDs(d1, new ArrayList<String>(List.of(String.valueOf(DomImpl.getID(d2)))));
		DatabaseTest.send(1, d1);
		Tabulator t = open("tabE");
		UI.sync(() -> select(table(t), column(t, "Title").indexOf("tabE one")));
		List<String> labels = UI.call(() -> menu(t).stream().map(MenuItem::getText).toList());
		assertTrue(labels.toString(), labels.containsAll(List.of("Show Related Items", "Show Reference Items",
				"Relate Items...", "Select Thumbnail Image...")));

		UI.sync(() -> run(t, "Show Related Items"));
		// The related-items view's secondary id is built from the selected item's file name.
		Tabulator related = shown("Related items of (tabE-one.txt)");
		assertEquals(List.of("tabE two"), column(related, "Title"));
		UI.sync(() -> {
			// The new view took the activation, so the original table is activated again before
			// selecting in it.
			UI.window().getActivePage().activate(t);
			select(table(t), column(t, "Title").indexOf("tabE two"));
			run(t, "Show Reference Items");
		});
		assertEquals(List.of("tabE one"), column(shown("Reference items of (tabE-two.txt)"), "Title"));

		Shell[] seen = new Shell[1];
		UI.sync(() -> {
			UI.window().getActivePage().activate(t);
			select(table(t), column(t, "Title").indexOf("tabE one"));
			answer("Edit related items", "Cancel", seen);
			run(t, "Relate Items...");
		});
		assertNotNull(seen[0]);

		// removing the last related item and pressing OK leaves the item with none
		UI.sync(() -> {
			Display d = Display.getCurrent();
			// On the related-items dialog, selects every row of its first table, runs that table's
			// first menu entry, and then presses OK.
			d.timerExec(100, new Runnable() {
				int tries = 0;

				public void run() {
					for (Shell s : d.getShells())
						if (s.isVisible() && "Edit related items".equals(s.getText())) {
							List<Table> tables = new ArrayList<Table>();
							collect(s, tables);
							tables.get(0).selectAll();
							tables.get(0).getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
							button(s, "OK").notifyListeners(SWT.Selection, new Event());
							return;
						}
					if (++tries < 100) d.timerExec(100, this);
				}
			});
			run(t, "Relate Items...");
		});
		String q = "/mdata[@id='" + DomImpl.getID(d1) + "']";
		// Reread from the database, polling until the stored item has no related ids left.
		assertTrue(UI.waitFor(() -> DataDomImpl.getRelatedIDs(DatabaseTest.query(q).get(0)).isEmpty()));

		// a text file has no images of its own: the thumbnail is picked in the file dialog
		File png = new File(one.getParentFile(), "thumb.png");
		UI.sync(() -> {
			ImageLoader loader = new ImageLoader();
			// 40×30 image, 24 bits per pixel, with direct red, green and blue masks.
			loader.data = new ImageData[] { new ImageData(40, 30, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
			loader.save(png.getPath(), SWT.IMAGE_PNG);
		});
		UI.sync(() -> {
			UI.answerFileDialog(png.getPath());
			run(t, "Select Thumbnail Image...");
		});
		// The chosen picture must now be stored as d1's thumbnail.
		assertNotNull(FrameworkPlugin.getThumbnailImage(DomImpl.getID(d1)));

		// the harmless mistake: an item with no related items says so and opens no table
		seen[0] = null;
		UI.sync(() -> {
			select(table(t), column(t, "Title").indexOf("tabE two"));
			// For an item with nothing related, a "No items found" message is expected, and no
			// related view may open.
			answer("No items found", "OK", seen);
			run(t, "Show Related Items");
		});
		assertNotNull(seen[0]);
		assertEquals(null, shown("Related items of (tabE-two.txt)"));
	}

	/** A picture of a PDF, picked in Select Image, is the item's thumbnail in its own colours. */
	@Test
	public void thumbnailPickedFromAPdfKeepsItsColours() throws Exception {
		File pdf = new File(file("tabT.txt").getParentFile(), "tabT.pdf");
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		ImageData purple = new ImageData(64, 48, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		// 0x84097d splits into red 132, green 9 and blue 125, the values checked at the end.
		for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) purple.setPixel(x, y, 0x84097d);
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { purple };
		// Encoded to JPEG in memory, then written as the only content of a one-page PDF.
		loader.save(jpeg, SWT.IMAGE_JPEG);
		com.lowagie.text.Document doc = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(doc, new java.io.FileOutputStream(pdf));
		doc.open();
		doc.add(com.lowagie.text.Image.getInstance(jpeg.toByteArray()));
		doc.close();
		Document item = add("tabT pdf", "p", pdf.getPath());
		Tabulator t = open("tabT");
		UI.sync(() -> {
			select(table(t), 0);
			Display d = Display.getCurrent();
			// After 500 ms, a visible shell with an OK button is taken as the image picker: its
			// first label is double-clicked, then OK is pressed.
			d.timerExec(500, () -> {
				for (Shell s : d.getShells())
					if (s.isVisible() && button(s, "OK") != null) {
						List<Label> pictures = new ArrayList<Label>();
						all(s, pictures);
						pictures.get(0).notifyListeners(SWT.MouseDoubleClick, new Event());
						button(s, "OK").notifyListeners(SWT.Selection, new Event());
					}
			});
			run(t, "Select Thumbnail Image...");
		});
		// The thumbnail is read back from <id>.bmp in the thumbnail directory.
		ImageData thumb = new ImageLoader().load(FrameworkPlugin.getThumbnailFileDirectory() + "/" + DomImpl.getID(item) + ".bmp")[0];
		org.eclipse.swt.graphics.RGB rgb = thumb.palette.getRGB(thumb.getPixel(thumb.width / 2, thumb.height / 2));
		// The check allows a difference of under 12 per channel, since JPEG encoding is lossy.
		assertTrue(rgb.toString(), Math.abs(rgb.red - 132) < 12 && Math.abs(rgb.green - 9) < 12 && Math.abs(rgb.blue - 125) < 12);
	}

	/**
	 * Collects labels depth-first; a Label has no children to descend into.
	 */
	static void all(Control c, List<Label> out) {
		if (c instanceof Label) out.add((Label) c);
		else if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) all(child, out);
	}

	@Test
	public void dragsItemsAsDocumentsAndAsContributedText() throws Exception {
		add("tabF one", "a", null);
		add("tabF two", "b", null);
		Tabulator t = open("tabF");
		Object[] data = UI.call(() -> {
			UI.window().getActivePage().activate(t);
			select(table(t), 0, 1);
			// SWT keeps the table's DragSource under DRAG_SOURCE_KEY.
			DragSource source = (DragSource) table(t).getData(DND.DRAG_SOURCE_KEY);
			DragSourceListener drag = source.getDragListeners()[0];
			// DNDEvent is not public, so it is built by reflection to create the DragSourceEvent
			// that the listener expects.
			Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DragSource.class.getClassLoader());
			Constructor<?> c = dnd.getDeclaredConstructor();
			c.setAccessible(true);
			Event e = (Event) c.newInstance();
			e.widget = source;
			Constructor<DragSourceEvent> dc = DragSourceEvent.class.getDeclaredConstructor(dnd);
			DragSourceEvent ev = dc.newInstance(e);
			// dragStart runs first so the listener takes the current two-row selection.
			drag.dragStart(ev);
			Object[] out = new Object[3];
			Transfer[] types = { DataDomTransfer.getInstance(), TextTransfer.getInstance(), RTFTransfer.getInstance() };
			for (int i = 0; i < 3; i++) {
				ev.data = null;
				// Asks once per transfer, using that transfer's first type, with data cleared
				// before each call.
				ev.dataType = types[i].getSupportedTypes()[0];
				drag.dragSetData(ev);
				out[i] = ev.data;
			}
			drag.dragFinished(ev);
			return out;
		});
		Document[] docs = (Document[]) data[0];
		// Three documents are expected, with the two selected items at positions 1 and 2.
		assertEquals(3, docs.length);
		assertEquals("tabF one tabF two", DataDomImpl.getTitle(docs[1]) + " " + DataDomImpl.getTitle(docs[2]));
		// every dragitem contributor adds its lines (010's reference export is one of them)
		assertTrue((String) data[1], ((String) data[1]).contains("item tabF one\nitem tabF two\n"));
		assertTrue((String) data[2], ((String) data[2]).contains("{\\rtf1 tabF one}\n{\\rtf1 tabF two}\n"));
	}

	@Test
	public void closedTableIsNoLongerToldOfChanges() throws Exception {
		Tabulator t = open("tabG");
		Control control = UI.call(() -> t.getTabulator());
		// While open, the table's control is listening for data changes; once the view is hidden
		// it must no longer be.
		assertTrue(IndexerTest.listens("data", control));
		UI.sync(() -> UI.window().getActivePage().hideView(t));
		assertFalse(IndexerTest.listens("data", control));
	}

	/**
	 * A fresh temporary folder on each call, so equal names never clash; the content is "text of
	 * <name>".
	 */
	static File file(String name) throws Exception {
		File dir = Files.createTempDirectory("tab").toFile();
		File f = new File(dir, name);
		Files.writeString(f.toPath(), "text of " + name);
		return f;
	}

	/**
	 * Depth-first collection of tables; a Table itself is not searched further.
	 */
	static void collect(Control c, List<Table> out) {
		if (c instanceof Table) out.add((Table) c);
		else if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, out);
	}

	static List<String> items(Table table) {
		return UI.call(() -> {
			List<String> out = new ArrayList<String>();
			// Reads only the first column of each row.
			for (TableItem item : table.getItems()) out.add(item.getText());
			return out;
		});
	}
}
