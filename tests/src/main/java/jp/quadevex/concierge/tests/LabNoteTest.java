/*
 * Drives the LabNote perspective's views and editors by sending SWT events straight to their
 * widgets, by reading their private fields through reflection and, for real keyboard and pointer
 * input, by calling xdotool through UI. The class setup stores three notes in the current month
 * and opens the perspective once. The tests share the static view, year and month, and run in name
 * order, so later tests see the categories and notes that earlier ones left behind. Helpers walk
 * the control tree to find days, cells and links, and run work on the display thread. Dialogs and
 * menus are answered by timers and filters that are armed before the call that opens them. Notes
 * are read back with a database query by title and polled until a background write shows up.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.quadevex.concierge.editor.DataEditorInput;
import jp.quadevex.concierge.editor.EditorManager;
import jp.quadevex.concierge.editor.LabNoteEditorDelegate;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.LabNote;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.MemoGraph;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.imageviewer.SelectionArea;
import jp.quadevex.concierge.plugin.labnote.Category;
import jp.quadevex.concierge.plugin.labnote.LabNoteDocumentImpl;
import jp.quadevex.concierge.plugin.labnote.preferences.LabNotePreferencePage;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The lab notebook from the LabNote perspective: notes on their days, the item table of a day,
 * categories, holidays from the stand-in feed, the preference page, the note editor and the memo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LabNoteTest {
	/**
	 * Titles of the notes stored in setup. The tests find these notes by title through notes(), so
	 * the titles must stay distinct from the titles that other tests save.
	 */
	static final String T1 = "Buffer pH 7.2", T2 = "Gel run two", T3 = "Western blot";
	static final String OLD = "Old notebook page";
	/**
	 * Year and 1-based month of the calendar when the tests start. They are set once in setup and
	 * used by every note date, by the day lookups and by the month navigation in inJanuary.
	 */
	static int year, month;
	/**
	 * The LabNote view found after the perspective opens. root() and categories() reach their
	 * widgets through it.
	 */
	static LabNote view;

	/** A note with its content file, as the editor saves it. */
	static Document note(int day, String title, String category) {
		// Only the day varies between calls. Every note falls in the month that the calendar shows
		// at start, so its item appears in cell(day).
		Document doc = LabNoteDocumentImpl.createDocument(year, month, day);
		try {
			// Each note gets its own temporary HTML file holding its title, deleted when the JVM
			// exits.
			File html = File.createTempFile("note", ".html");
			html.deleteOnExit();
			Files.writeString(html.toPath(), "<html><body><p>" + title + " done</p></body></html>");
			DataDomImpl.setFilePath(doc, html.getAbsolutePath());
		} catch (java.io.IOException e) {
			// The exception is wrapped as unchecked so note() can be called inside Runnable
			// lambdas, which cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
		LabNoteDocumentImpl.setTitle(doc, title);
		LabNoteDocumentImpl.setCategory(doc, category);
		return doc;
	}

	static ArrayList<Document> notes(String title) {
		// a query that fails while the database is being written answers null: read as "not yet"
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/mdata[fileinfo/title='" + title + "']", "data"));
		// An empty list replaces null so callers can poll with size() == 1 or isEmpty() without a
		// null check. The title is matched exactly against fileinfo/title.
		return docs == null ? new ArrayList<Document>() : docs;
	}

	@BeforeClass
	public static void openPerspective() throws Exception {
		UI.useStandIn();
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0. When the clock reads March, get returns 2 and month
		// becomes 3.
		month = c.get(Calendar.MONTH) + 1;
		ui(() -> {
			LabNotePlugin p = LabNotePlugin.getDefault();
			// Two notes are stored on day 15 in <Unknown> and one on day 3 in Category0. Later
			// tests count exactly these: two items in cell 15 and one in cell 3.
			p.addDocument(note(15, T1, "<Unknown>"), true, null);
			p.addDocument(note(15, T2, "<Unknown>"), true, null);
			p.addDocument(note(3, T3, "Category0"), true, null);
		});
		// Waits until both days are readable: day 15 through the plugin's per-day lookup and the
		// day-3 note through the title query.
		assertTrue(UI.waitFor(() -> LabNotePlugin.getDocuments(year, month, 15).size() == 2 && notes(T3).size() == 1));
		view = UI.call(() -> {
			// Showing the perspective creates its views. The LabNote view is then found by its ID
			// instead of being opened on its own.
			PlatformUI.getWorkbench().showPerspective("jp.quadevex.concierge.perspectives.LabNotePerspective", UI.window());
			return (LabNote) UI.window().getActivePage().findView("jp.quadevex.concierge.plugin.labnote");
		});
		assertNotNull(view);
	}

	/** Runs r on the display thread; its failures fail the test. */
	static void ui(Runnable r) {
		// A one-element array lets the lambda pass the throwable out, because a captured local
		// variable must be effectively final.
		Throwable[] t = new Throwable[1];
		UI.sync(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				t[0] = e;
			}
		});
		// Errors such as AssertionError are rethrown unchanged, so JUnit reports them as test
		// failures. Any other throwable is wrapped.
		if (t[0] instanceof Error) throw (Error) t[0];
		if (t[0] != null) throw new RuntimeException(t[0]);
	}

	/** The note items shown in the cell of a day of the shown month. */
	static Control[] cell(int d) {
		// The parent of the day label holds the cell, and its child at index 2 is the composite of
		// that day's note items. The tests read each item as a composite whose first child is a
		// CLabel carrying the note's title.
		return ((Composite) day(d).getParent().getChildren()[2]).getChildren();
	}

	static <T extends Control> List<T> all(Control c, Class<T> type, List<T> out) {
		// The walk is depth-first and pre-order and includes c itself. link(i) and the get(0)
		// lookups depend on this order. The list is returned so that calls can chain.
		if (type.isInstance(c)) out.add(type.cast(c));
		if (c instanceof Composite) for (Control ch : ((Composite) c).getChildren()) all(ch, type, out);
		return out;
	}

	static Composite root() {
		// Climbs four parents from the private dlistbase control to the composite that holds the
		// whole calendar together with its links.
		return ((Control) field(view, "dlistbase")).getParent().getParent().getParent().getParent();
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField only finds fields declared on the object's own class, not inherited
			// ones. Failures are made unchecked so the helper can be used inside lambdas.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The day number of the shown month (cells of the months around it are gray). */
	static Label day(int d) {
		// A label counts as a day when its text is the number and it is not gray. This skips a "3"
		// that belongs to the neighbouring month in the same grid. The method returns null if no
		// label matches.
		for (Label l : all(root(), Label.class, new ArrayList<>()))
			if (l.getText().equals(String.valueOf(d)) && !l.getForeground().equals(l.getDisplay().getSystemColor(SWT.COLOR_GRAY)))
				return l;
		return null;
	}

	static boolean red(int d) {
		Label l = day(d);
		// These tests treat a day number drawn in the system red as a holiday.
		return l.getForeground().equals(l.getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	static void mouse(Control c, int type, int button) {
		Event e = new Event();
		e.button = button;
		// The event goes only to the listeners of this control. No real pointer moves, so the
		// event carries no position unless the caller sets one.
		c.notifyListeners(type, e);
	}

	static void activate(Control link) {
		Event e = new Event();
		// Hyperlinks are triggered by an Enter key-down sent to them, which needs no pointer
		// position or focus.
		e.character = '\r';
		link.notifyListeners(SWT.KeyDown, e);
	}

	/** The links of the view: delete category, add category, previous month, next month. */
	static ImageHyperlink link(int i) {
		// Indexes follow the pre-order walk of all(): 0 deletes a category, 1 adds one, 2 goes to
		// the previous month and 3 to the next.
		return all(root(), ImageHyperlink.class, new ArrayList<>()).get(i);
	}

	/** Presses the button of the next message dialog and keeps its message in seen[0]. */
	static void answerDialog(String button, String[] seen) {
		answerDialog("LabNote", button, seen);
	}

	/** Presses the button of the next dialog titled title and keeps its message in seen[0]. */
	static void answerDialog(String title, String button, String[] seen) {
		// Display.getCurrent() returns the display only on its own thread, so this must be called
		// from inside ui() or UI.sync.
		Display d = Display.getCurrent();
		Runnable[] r = new Runnable[1];
		// Reschedules itself every 100 ms until some shell has both the given title and a button
		// with the given label. Because it runs from timerExec, it fires while the triggering
		// call's modal dialog spins the event loop. It has no retry limit.
		r[0] = () -> {
			for (Shell s : d.getShells()) {
				Button b = null;
				for (Button x : all(s, Button.class, new ArrayList<>())) if (button.equals(x.getText())) b = x;
				if (b == null || !title.equals(s.getText())) continue;
				// Keeps the last non-empty label of the shell as the dialog's message.
				for (Label l : all(s, Label.class, new ArrayList<>())) if (!l.getText().isEmpty()) seen[0] = l.getText();
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
			d.timerExec(100, r[0]);
		};
		d.timerExec(100, r[0]);
	}

	static CheckboxTableViewer categories() {
		// The category table is reached through two private fields: the view's category part, then
		// that part's tableview.
		return (CheckboxTableViewer) field(field(view, "category"), "tableview");
	}

	@Test
	public void calendarItemsShowTheTitlesOfTheirNotes() {
		ui(() -> {
			// The single item on day 3 shows T3 in the CLabel that is its first child.
			assertEquals(T3, ((CLabel) ((Composite) cell(3)[0]).getChildren()[0]).getText());
			List<String> titles = new ArrayList<>();
			// Collects the titles of both items on day 15 without assuming their order.
			for (Control c : cell(15)) titles.add(((CLabel) ((Composite) c).getChildren()[0]).getText());
			assertTrue(titles.toString(), titles.contains(T1) && titles.contains(T2));
		});
	}

	@Test
	public void calendarShowsNotesOfTheirDaysAndAClickedDayInTheItemTable() throws Exception {
		ui(() -> {
			assertEquals(2, cell(15).length);
			assertEquals(1, cell(3).length);
			assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			// A left mouse-down on day 15 makes the Tabulator view list that day's notes.
			mouse(day(15), SWT.MouseDown, 1);
		});
		// The Tabulator is found by view ID plus the secondary ID "LabNote". getView(false) does
		// not restore the view and returns null if it is not yet created, which the assertNotNull
		// catches.
		Tabulator items = UI.call(() -> (Tabulator) UI.window().getActivePage()
				.findViewReference("jp.quadevex.concierge.plugin.tabulator", "LabNote").getView(false));
		assertNotNull(items);
		// The table fills asynchronously, so the test polls until it holds the two notes of day
		// 15.
		assertTrue(UI.waitFor(() -> UI.call(() -> items.getTabulator().getView().getTable().getItemCount()) == 2));
		// The date has no zero padding. For month 3 the expected title is "LabNote (15/3/"
		// followed by the year and ")".
		assertEquals("LabNote (15/" + month + "/" + year + ")", UI.call(() -> items.getPartProperty("TITLE")));
		ui(() -> {
			// the tooltip previews the note under the pointer
			mouse(((Composite) cell(3)[0]).getChildren()[0], SWT.MouseEnter, 0);
			// Every shell is scanned because the tooltip is a shell of its own. It must be visible
			// and hold a CLabel reading "Title:\t" followed by T3.
			boolean shown = false;
			for (Shell sh : Display.getCurrent().getShells())
				for (CLabel l : all(sh, CLabel.class, new ArrayList<>())) shown |= sh.isVisible() && ("Title:\t" + T3).equals(l.getText());
			assertTrue(shown);
			// Sends the matching exit to the cell's item composite.
			mouse(day(3).getParent().getChildren()[2], SWT.MouseExit, 0);
		});
	}

	@Test
	public void categoriesAreAddedRenamedFilteredAndDeleted() throws Exception {
		// Link 1 adds a category. The test expects it to be named Category0, the same name that
		// setup gave to T3's note.
		ui(() -> activate(link(1)));
		assertNotNull(LabNotePlugin.getCategoryManager().getCategoryByName("Category0"));
		ui(() -> {
			CheckboxTableViewer tv = categories();
			TableItem row = null;
			for (TableItem ti : tv.getTable().getItems()) if (ti.getText().equals("Category0")) row = ti;
			// Renames the category through the viewer's cell modifier, the same path an edit in
			// the Name column takes.
			tv.getCellModifier().modify(row, "Name", "Samples");
		});
		// Renaming rewrites the notes of that category, so the test polls until T3's note carries
		// the new name.
		assertTrue(UI.waitFor(() -> {
			ArrayList<Document> n = notes(T3); // one read: the note is rewritten meanwhile
			return n.size() == 1 && "Samples".equals(LabNoteDocumentImpl.getCategory(n.get(0)));
		}));
		assertNull(LabNotePlugin.getCategoryManager().getCategoryByName("Category0"));
		ui(() -> {
			Table t = categories().getTable();
			TableItem row = null;
			for (TableItem ti : t.getItems()) if (ti.getText().equals("Samples")) row = ti;
			// setChecked fires no event, so the Selection event with detail CHECK that a user's
			// click would send is sent by hand.
			row.setChecked(false);
			Event e = new Event();
			e.detail = SWT.CHECK;
			e.item = row;
			t.notifyListeners(SWT.Selection, e);
			// With Samples unchecked, T3's item on day 3 is hidden while the <Unknown> items on
			// day 15 stay visible.
			assertFalse(cell(3)[0].getVisible());
			assertTrue(cell(15)[0].getVisible());
			// The row is selected through a new Category with the same name, not through the row's
			// own data object.
			categories().setSelection(new StructuredSelection(new Category("Samples", 0)));
			// The answerer is armed before link 0, so it can press OK on the confirmation that the
			// delete opens.
			answerDialog("OK", new String[1]);
			activate(link(0));
		});
		assertNull(LabNotePlugin.getCategoryManager().getCategoryByName("Samples"));
		// Notes of a deleted category fall back to <Unknown>.
		assertTrue(UI.waitFor(() -> {
			ArrayList<Document> n = notes(T3); // one read: the note is rewritten meanwhile
			return n.size() == 1 && "<Unknown>".equals(LabNoteDocumentImpl.getCategory(n.get(0)));
		}));
	}

	@Test
	public void renamingACategoryToATakenNameIsRefused() throws Exception {
		String[] seen = new String[1];
		ui(() -> {
			activate(link(1));
			CheckboxTableViewer tv = categories();
			// The last row is the category that link 1 has just added.
			TableItem row = tv.getTable().getItem(tv.getTable().getItemCount() - 1);
			// Armed before the modify, which opens the refusal message. seen[0] then holds that
			// message's text.
			answerDialog("OK", seen);
			tv.getCellModifier().modify(row, "Name", "<Unknown>");
		});
		assertEquals("A category of this name exists already.", seen[0]);
		int unknown = 0;
		// The refused rename must leave exactly one <Unknown>.
		for (Category c : LabNotePlugin.getCategoryManager().getCategories()) if (c.name.equals("<Unknown>")) unknown++;
		assertEquals(1, unknown);
		// Two categories remain, <Unknown> and the new one, because the earlier test in name order
		// deleted Samples.
		assertEquals(2, LabNotePlugin.getCategoryManager().getCategories().size());
		ui(() -> {
			CheckboxTableViewer tv = categories();
			// Selects the last row by its own data element, which is then deleted.
			tv.setSelection(new StructuredSelection(tv.getTable().getItem(tv.getTable().getItemCount() - 1).getData()));
			answerDialog("OK", new String[1]);
			activate(link(0));
		});
		assertEquals(1, LabNotePlugin.getCategoryManager().getCategories().size());
	}

	/** Clicks to the coming January, runs check, and clicks back. */
	static void inJanuary(Runnable check) {
		ui(() -> {
			// Link 3 steps one month forward and is pressed 13 - month times. From month 10 that
			// is three presses: November, December, January.
			for (int i = month; i <= 12; i++) activate(link(3));
			check.run();
			// The same number of presses back restores the starting month, so later tests find
			// their days in it.
			for (int i = month; i <= 12; i++) activate(link(2));
		});
	}

	static int nthMonday(int n) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time-of-day fields before the date is set to 1 January of next
		// year.
		c.clear();
		c.set(year + 1, Calendar.JANUARY, 1);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE, 1);
		// Day of the n-th Monday. If 1 January is a Thursday, the first Monday is the 5th, so n =
		// 2 gives 12 and n = 3 gives 19.
		return c.get(Calendar.DATE) + 7 * (n - 1);
	}

	@Test
	public void holidaysOfTheFeedAreMarked() {
		inJanuary(() -> {
			// Coming of Age Day, the second Monday; the first and third Mondays are workdays
			assertTrue(red(nthMonday(2)));
			assertFalse(red(nthMonday(3)));
			// 1 January itself is also drawn in red.
			assertTrue(red(1));
		});
	}

	@Test
	public void preferencePageSwitchesTheHolidayCalendarAndTheStyles() throws Exception {
		// Read before the dialog so the final check can expect the opposite value after Apply.
		boolean toggle = LabNotePlugin.getDefault().getPreferenceStore().getBoolean("updatepreferencestore");
		// The defaults that hold before the page is changed.
		assertEquals("Style1.css", LabNotePreferencePage.getCSSName());
		assertTrue(LabNotePreferencePage.isTooltipContentVisible());
		ui(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(),
					"jp.quadevex.concierge.plugin.labnote.preferences.LabNotePreferencePage", null, null);
			// Without blocking, open() returns at once instead of running a modal loop, so the
			// rest of this runnable can fill in the page.
			d.setBlockOnOpen(false);
			d.open();
			List<Combo> combos = all(d.getShell(), Combo.class, new ArrayList<>());
			// export CSS, holiday calendar, tooltip content
			combos.get(0).select(combos.get(0).indexOf("Style2"));
			combos.get(1).select(combos.get(1).indexOf("usa"));
			combos.get(2).select(combos.get(2).indexOf("No"));
			// select() fires no event, so a Selection event is sent to each combo for the page to
			// read the choice.
			for (Combo c : combos) c.notifyListeners(SWT.Selection, new Event());
			// Presses whichever of the two labels the dialog's accept button has.
			for (Button b : all(d.getShell(), Button.class, new ArrayList<>()))
				if (b.getText().startsWith("Apply and Close") || b.getText().equals("OK")) b.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals("Style2.css", LabNotePreferencePage.getCSSName());
		assertFalse(LabNotePreferencePage.isTooltipContentVisible());
		// The page's apply has flipped the updatepreferencestore flag.
		assertEquals(!toggle, LabNotePlugin.getDefault().getPreferenceStore().getBoolean("updatepreferencestore"));
		inJanuary(() -> {
			// Martin Luther King Jr. Day, the third Monday, in place of Coming of Age Day
			assertTrue(red(nthMonday(3)));
			assertFalse(red(nthMonday(2)));
		});
		ui(() -> {
			// Puts the store values back directly, so later runs and tests see the japanese
			// calendar and Style1.
			LabNotePlugin.getDefault().getPreferenceStore().setValue("lablocale", "japanese");
			LabNotePlugin.getDefault().getPreferenceStore().setValue("css", "Style1");
		});
	}

	static LabNoteEditorDelegate editorOf(int d) {
		// Searches from the newest editor back, so the editor most recently opened for that day
		// wins. Returns null if no open editor has a note dated that day.
		for (int i = EditorManager.editors.size() - 1; i >= 0; i--) {
			DataEditorInput in = (DataEditorInput) EditorManager.editors.get(i).getEditorInput();
			if (LabNoteDocumentImpl.equalsByDate(in.getDocument(), year, month, d)) return (LabNoteEditorDelegate) in.getDelegate();
		}
		return null;
	}

	/**
	 * Fill colour of the generated pictures. Memo checks expect it wherever no stroke covers the
	 * picture.
	 */
	static final RGB PURPLE = new RGB(132, 9, 125);

	static File png(int w, int h) throws Exception {
		File f = File.createTempFile("photo", ".png");
		f.deleteOnExit();
		// Draws a w×h image filled with PURPLE and saves it as a PNG temp file. The GC and Color
		// are disposed before saving, and the Image after its data is taken.
		Image img = new Image(Display.getCurrent(), w, h);
		GC gc = new GC(img);
		Color c = new Color(PURPLE);
		gc.setBackground(c);
		gc.fillRectangle(0, 0, w, h);
		gc.dispose();
		c.dispose();
		ImageLoader l = new ImageLoader();
		l.data = new ImageData[] {img.getImageData()};
		l.save(f.getAbsolutePath(), SWT.IMAGE_PNG);
		img.dispose();
		return f;
	}

	/** A picture file dropped from the desktop at the caret. */
	static void drop(StyledText st) throws Exception {
		// The picture is 300×100, the same area that shows() copies from the Memo canvas.
		drop(st, new String[] {png(300, 100).getAbsolutePath()});
	}

	/** data dropped at the caret: file paths, or a type document and data documents as a view drags them. */
	static void drop(StyledText st, Object data) throws Exception {
		// The widget's DropTarget is stored under DND.DROP_TARGET_KEY.
		DropTarget target = (DropTarget) st.getData(DND.DROP_TARGET_KEY);
		// DNDEvent is not public in SWT, so it is built through reflection and wrapped in a
		// DropTargetEvent.
		Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		java.lang.reflect.Constructor<?> ctor = dnd.getDeclaredConstructor();
		ctor.setAccessible(true);
		Event ev = (Event) ctor.newInstance();
		ev.widget = target;
		ev.data = data;
		DropTargetEvent de = DropTargetEvent.class.getConstructor(dnd).newInstance(ev);
		// Calls each drop listener's drop() directly with the data, skipping the drag-enter and
		// drag-over steps.
		for (DropTargetListener l : target.getDropListeners()) l.drop(de);
	}

	static StyledText text(LabNoteEditorDelegate ed) {
		// The note body is taken to be the first StyledText under the grandparent of the title
		// field.
		return all(((Text) field(ed, "titleeditor")).getParent().getParent(), StyledText.class, new ArrayList<>()).get(0);
	}

	static void tool(StyledText st, String tip) {
		// Fires every item of the first toolbar above the text whose tooltip matches.
		for (ToolItem ti : all(st.getParent().getParent(), ToolBar.class, new ArrayList<>()).get(0).getItems())
			if (tip.equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
	}

	static void save(LabNoteEditorDelegate ed) {
		// Hyperlink 0 next to the title field saves the note. Index 2 is used later for the
		// preview.
		activate(all(((Text) field(ed, "titleeditor")).getParent().getParent(), ImageHyperlink.class, new ArrayList<>()).get(0));
	}

	/** Types into the note as a user does, then lists its middle line and indents its last. */
	@Test
	public void noteTakesTheKeyboardAndIndentsItsLastLine() throws Exception {
		// A double click on day 24, which has no note, opens an editor for a new note on that day.
		ui(() -> mouse(day(24), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(24));
		StyledText st = UI.call(() -> text(ed));
		org.eclipse.swt.graphics.Point p = UI.call(() -> {
			((Text) field(ed, "titleeditor")).setText("Three lines");
			// Converts a point inside the text to screen coordinates, because xdotool moves the
			// real pointer.
			return st.toDisplay(20, 10);
		});
		// Real input runs the widget's own key handling. Trace: "Buffers", Return, Home, "Gel",
		// Return, Up, End, "s" turns Gel into Gels, Down, then "Blots". The two shift+Left presses
		// select "ts".
		UI.xdotool("mousemove", "" + p.x, "" + p.y, "click", "1");
		UI.xdotool("type", "--delay", "40", "Buffers");
		UI.xdotool("key", "--delay", "40", "Return", "Home");
		UI.xdotool("type", "--delay", "40", "Gel");
		UI.xdotool("key", "--delay", "40", "Return", "Up", "End");
		UI.xdotool("type", "--delay", "40", "s");
		UI.xdotool("key", "--delay", "40", "Down");
		UI.xdotool("type", "--delay", "40", "Blots");
		UI.xdotool("key", "--delay", "40", "shift+Left", "shift+Left");
		// xdotool input arrives asynchronously, so the test waits for the selection.
		assertTrue(UI.waitFor(() -> UI.call(() -> "ts".equals(st.getSelectionText()))));
		assertEquals("Buffers\nGels\nBlots", UI.call(() -> st.getText()));
		// an event-loop exception is logged, not thrown
		List<IStatus> errors = new ArrayList<>();
		// Collects only ERROR statuses logged while the list and indent tools run.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) errors.add(status);
		};
		Platform.addLogListener(log);
		ui(() -> {
			st.setSelection(9);
			pick("Unordered list");
			tool(st, "List");
			// The caret at the end puts it on the last line, "Blots", which is then indented.
			st.setSelection(st.getCharCount());
			tool(st, "indent");
			save(ed);
		});
		// The listener is removed before asserting, so a failure does not leave it registered.
		Platform.removeLogListener(log);
		assertTrue(errors.toString(), errors.isEmpty());
		assertTrue(UI.waitFor(() -> notes("Three lines").size() == 1));
		ui(() -> UI.window().getActivePage().closeAllEditors(false));
		// After closing, the saved note appears as the one item on day 24. The next step reopens
		// it from that item.
		assertTrue(UI.waitFor(() -> UI.call(() -> cell(24).length == 1)));
		ui(() -> mouse(((Composite) cell(24)[0]).getChildren()[0], SWT.MouseDoubleClick, 1));
		ui(() -> {
			StyledText again = text(editorOf(24));
			assertEquals("Buffers\nGels\nBlots", again.getText());
			assertTrue(again.getLineBullet(1).text.length() > 0);
			assertTrue(again.getLineBullet(2).style.metrics.width > 0);
			UI.window().getActivePage().closeAllEditors(false);
		});
	}

	@Test
	public void editorWritesRichTextWithADroppedImageSavesAndPreviews() throws Exception {
		ui(() -> mouse(day(20), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(20));
		assertNotNull(ed);
		ui(() -> {
			try {
				Composite area = ((Text) field(ed, "titleeditor")).getParent().getParent();
				((Text) field(ed, "titleeditor")).setText("Cell count");
				StyledText st = all(area, StyledText.class, new ArrayList<>()).get(0);
				// "Colonies counted\n" takes offsets 0 to 16, so (0, 8) selects "Colonies" for
				// bold and (17, 20) selects "pla" of the second line for the indent.
				st.setText("Colonies counted\nplate two\nend");
				ToolItem[] tools = all(area, ToolBar.class, new ArrayList<>()).get(0).getItems();
				st.setSelection(0, 8);
				for (ToolItem ti : tools) if ("Bold".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
				st.setSelection(17, 20);
				for (ToolItem ti : tools) if ("indent".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
				// The caret is moved to the end so the picture is dropped after the text.
				st.setCaretOffset(st.getCharCount());
				drop(st);
				activate(all(area, ImageHyperlink.class, new ArrayList<>()).get(0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(UI.waitFor(() -> notes("Cell count").size() == 1));
		Document doc = notes("Cell count").get(0);
		String html = Files.readString(new File(DataDomImpl.getFilePath(doc)).toPath());
		// The saved HTML must show the text, the bold style, the dropped image and the indent as a
		// left margin.
		assertTrue(html, html.contains("Colonies") && html.contains("bold") && html.contains("<img") && html.contains("margin-left"));
		assertTrue(UI.waitFor(() -> UI.call(() -> cell(20).length == 1)));
		// Hyperlink 2 writes the preview page into the .temp folder of the local database, named
		// by the document ID.
		ui(() -> activate(all(((Text) field(ed, "titleeditor")).getParent().getParent(), ImageHyperlink.class, new ArrayList<>()).get(2)));
		File preview = new File(FrameworkPlugin.getLocalDatabaseDirectory(), ".temp/" + DomImpl.getID(doc) + ".html");
		String page = Files.readString(preview.toPath());
		assertTrue(page, page.contains("Cell count") && page.contains("rgb(0,0,0)") && page.contains("Colonies"));
		ui(() -> UI.window().getActivePage().closeAllEditors(false));
	}

	/**
	 * A note dragged into another note, then a picture after it; deleting the dragged note from the
	 * calendar's context menu takes its object out of the open editor and leaves the picture.
	 */
	@Test
	public void deletingAnEmbeddedNoteLeavesTheOtherObjectsOfTheEditor() throws Exception {
		String spare = "Spare tube";
		// The spare note on day 11 is the one dragged in and later deleted from the calendar.
		ui(() -> LabNotePlugin.getDefault().addDocument(note(11, spare, "<Unknown>"), true, null));
		assertTrue(UI.waitFor(() -> notes(spare).size() == 1 && UI.call(() -> cell(11).length == 1)));
		ui(() -> mouse(day(12), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(12));
		jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyledTextEditor editor = UI.call(
				() -> (jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyledTextEditor) field(ed, "contenteditor"));
		ui(() -> {
			try {
				((Text) field(ed, "titleeditor")).setText("Two objects");
				StyledText st = text(ed);
				// Slot 0 of the array, the type document, is left null, and slot 1 holds the spare
				// note as a view would drag it.
				drop(st, new Document[] {null, notes(spare).get(0)});
				st.setCaretOffset(st.getCharCount());
				// A picture is then dropped after the note's object, which makes two embedded
				// objects.
				drop(st);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			assertEquals(2, editor.getEmbeddedObject().size());
			Control item = ((Composite) cell(11)[0]).getChildren()[0];
			// A right-button press on the item, then a Show event on its menu before its Delete
			// item is looked up.
			mouse(item, SWT.MouseDown, 3);
			Menu m = item.getMenu();
			m.notifyListeners(SWT.Show, new Event());
			// Armed for the dialog titled "Delete note" before Delete is chosen.
			answerDialog("Delete note", "OK", new String[1]);
			for (MenuItem mi : m.getItems()) if ("Delete".equals(mi.getText())) mi.notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(UI.waitFor(() -> notes(spare).isEmpty()));
		// Only one character is left in the text, the picture's.
		assertTrue(UI.waitFor(() -> UI.call(() -> text(ed).getCharCount() == 1)));
		ui(() -> {
			assertEquals(1, editor.getEmbeddedObject().size());
			assertTrue(editor.getEmbeddedObject().get(0).resizable()); // the picture, not the note's icon
			UI.window().getActivePage().closeAllEditors(false);
		});
	}

	/**
	 * A note opened from the item table, with another note dragged into it and saved; renaming its
	 * category reloads the open editor, which keeps the object and its stored icon.
	 */
	@Test
	public void reloadedNoteKeepsItsObjects() throws Exception {
		String title = "Film exposure", spare = "Film stock";
		// Link 1 adds a category. Its name is read from the table's last row so the note can be
		// filed under it.
		ui(() -> activate(link(1)));
		String cat = UI.call(() -> categories().getTable().getItem(categories().getTable().getItemCount() - 1).getText());
		ui(() -> {
			LabNotePlugin.getDefault().addDocument(note(7, title, cat), true, null);
			LabNotePlugin.getDefault().addDocument(note(8, spare, "<Unknown>"), true, null);
		});
		assertTrue(UI.waitFor(() -> notes(title).size() == 1 && notes(spare).size() == 1 && UI.call(() -> cell(7).length == 1)));
		// Selects day 7 so the Tabulator lists its one note, which its edit action then opens.
		ui(() -> mouse(day(7), SWT.MouseDown, 1));
		Tabulator items = UI.call(() -> (Tabulator) UI.window().getActivePage()
				.findViewReference("jp.quadevex.concierge.plugin.tabulator", "LabNote").getView(false));
		assertTrue(UI.waitFor(() -> UI.call(() -> items.getTabulator().getView().getTable().getItemCount()) == 1));
		ui(() -> {
			items.getTabulator().getView().setSelection(new StructuredSelection(items.getTabulator().getView().getElementAt(0)));
			((org.eclipse.jface.action.Action) field(items, "editItemAction")).run();
		});
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(7));
		jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyledTextEditor editor = UI.call(
				() -> (jp.quadevex.concierge.plugin.labnote.styledtexteditor.StyledTextEditor) field(ed, "contenteditor"));
		ui(() -> {
			try {
				// Drops the spare note into the opened note and saves it, which stores the note's
				// icon as a GIF.
				drop(text(ed), new Document[] {null, notes(spare).get(0)});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			save(ed);
		});
		File html = new File(UI.call(() -> DataDomImpl.getFilePath(ed.getDocument())));
		// Extracts the path of the first .gif image from the saved HTML.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"([^\"]*\\.gif)\"").matcher(Files.readString(html.toPath()));
		assertTrue(m.find());
		File icon = new File(m.group(1));
		assertTrue(icon.getPath(), icon.exists());
		// Keeps the object shown now, to tell it apart from the objects made after the reload.
		Object shown = UI.call(() -> editor.getEmbeddedObject().get(0));
		ui(() -> {
			CheckboxTableViewer tv = categories();
			TableItem row = null;
			for (TableItem ti : tv.getTable().getItems()) if (ti.getText().equals(cat)) row = ti;
			// Renaming the category that the open note belongs to makes the editor read the note
			// again.
			tv.getCellModifier().modify(row, "Name", "Films");
		});
		// the editor reads the note again: its objects are made anew
		assertTrue(UI.waitFor(() -> UI.call(() -> !editor.getEmbeddedObject().contains(shown))));
		// The stored icon file survives the reload.
		assertTrue(icon.getPath(), icon.exists());
		assertEquals(1, (int) UI.call(() -> editor.getEmbeddedObject().size()));
		ui(() -> {
			UI.window().getActivePage().closeAllEditors(false);
			// Deletes Films through link 0 with OK, so later tests start with only <Unknown>.
			categories().setSelection(new StructuredSelection(new Category("Films", 0)));
			answerDialog("OK", new String[1]);
			activate(link(0));
		});
		assertNull(LabNotePlugin.getCategoryManager().getCategoryByName("Films"));
	}

	/** A folder where the note's file goes: saving says so, and saves once the folder is gone. */
	@Test
	public void savingANoteWhoseFileCannotBeWrittenSaysSo() throws Exception {
		// A directory at the note's file path makes writing the file fail.
		File blocked = Files.createTempDirectory("note").toFile();
		blocked.deleteOnExit();
		ui(() -> mouse(day(18), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(18));
		ui(() -> {
			((Text) field(ed, "titleeditor")).setText("Blocked page");
			DataDomImpl.setFilePath(ed.getDocument(), blocked.getPath());
		});
		// Posted with asyncExec rather than run in ui(), so this thread stays free to poll for the
		// error dialog and close it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> save(ed));
		Shell[] error = new Shell[1];
		assertTrue(UI.waitFor(() -> UI.call(() -> {
			// The error shows as a visible shell titled "Save".
			for (Shell s : Display.getCurrent().getShells()) if ("Save".equals(s.getText()) && s.isVisible()) error[0] = s;
			return error[0] != null;
		})));
		ui(() -> error[0].close());
		// Removes the empty directory. The second save then writes a regular file at the same
		// path.
		assertTrue(blocked.delete());
		ui(() -> save(ed));
		assertTrue(blocked.isFile());
		ui(() -> UI.window().getActivePage().closeAllEditors(false));
	}

	/** Picks label in the next pop-up menu as it shows, then closes the menu. */
	static void pick(String label) {
		// A display filter sees every menu as it shows. The first Menu removes the filter, so only
		// that menu is handled.
		Display d = Display.getCurrent();
		Listener[] l = new Listener[1];
		l[0] = e -> {
			if (!(e.widget instanceof Menu)) return;
			d.removeFilter(SWT.Show, l[0]);
			Menu m = (Menu) e.widget;
			// Fires each item whose text equals the label.
			for (MenuItem mi : m.getItems()) if (label.equals(mi.getText())) mi.notifyListeners(SWT.Selection, new Event());
			// Then hides the menu every 100 ms until it is disposed.
			d.timerExec(100, new Runnable() {
				public void run() {
					if (m.isDisposed()) return;
					m.setVisible(false);
					d.timerExec(100, this);
				}
			});
		};
		d.addFilter(SWT.Show, l[0]);
	}

	static boolean near(RGB a, RGB b) {
		// Sum of the channel differences must stay below 200. (250, 10, 0) is near (255, 0, 0) at
		// 15, while black is 255 away from red.
		return Math.abs(a.red - b.red) + Math.abs(a.green - b.green) + Math.abs(a.blue - b.blue) < 200;
	}

	static RGB rgb(File f, int x, int y) {
		// Reads only the first frame. A palette lookup turns the pixel value into RGB for both
		// direct and indexed images.
		ImageData d = new ImageLoader().load(f.getPath())[0];
		return d.palette.getRGB(d.getPixel(x, y));
	}

	/** The Memo view, opened from the picture's context menu. */
	static MemoGraph memoView(StyledText st) {
		// pick is armed first. The right-button press lands 5 px right of offset 0 and 5 px above
		// its baseline, on a picture placed at the start of the text.
		pick("Memo");
		Event right = new Event();
		right.button = 3;
		right.x = st.getLocationAtOffset(0).x + 5;
		right.y = st.getLocationAtOffset(0).y + st.getBaseline(0) - 5;
		st.notifyListeners(SWT.MouseDown, right);
		// The Memo view is looked up after the menu action, and null comes back if the action did
		// not open it.
		return (MemoGraph) UI.window().getActivePage().findView("jp.quadevex.concierge.plugin.memograph");
	}

	/** Memo (the picture's context menu): a stroke in pen from (x, 10) to (x + 50, 60), zoomed in and saved. */
	static void memo(StyledText st, RGB pen, int x) {
		MemoGraph memo = memoView(st);
		Canvas canvas = (Canvas) field(memo, "canvas");
		ToolItem[] tools = all(canvas.getParent(), ToolBar.class, new ArrayList<>()).get(0).getItems();
		// Show color opens the palette. The pen is the label, not a direct child of the palette
		// shell, whose background equals the pen colour.
		for (ToolItem ti : tools) if ("Show color".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
		Shell palette = ((org.eclipse.jface.dialogs.Dialog) field(memo, "colordlg")).getShell();
		for (Label l : all(palette, Label.class, new ArrayList<>()))
			if (l.getParent() != palette && l.getBackground().getRGB().equals(pen)) mouse(l, SWT.MouseDown, 1);
		// Three moves with button 1 held draw through (x, 10), (x + 25, 35) and (x + 50, 60). The
		// middle point is where later checks read the stroke colour, for example (35, 35) when x
		// is 10.
		for (int p : new int[] {0, 25, 50}) {
			Event e = new Event();
			e.x = x + p;
			e.y = 10 + p;
			e.stateMask = SWT.BUTTON1;
			canvas.notifyListeners(SWT.MouseMove, e);
		}
		// Fires both Zoom in and Save. One Zoom in takes the scale to 2.
		for (ToolItem ti : tools)
			if ("Zoom in".equals(ti.getToolTipText()) || "Save".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
		assertEquals(2, (int) (Integer) field(memo, "scale"));
		UI.window().getActivePage().hideView(memo);
	}

	/** Memo: a stroke, Save, a second stroke; closing the view asks to save, and OK keeps the second in the note. */
	@Test
	public void memoAsksToSaveAStrokeDrawnAfterItsSave() throws Exception {
		ui(() -> mouse(day(28), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(28));
		MemoGraph memo = UI.call(() -> {
			((Text) field(ed, "titleeditor")).setText("Two strokes");
			drop(text(ed));
			return memoView(text(ed));
		});
		ui(() -> {
			Canvas canvas = (Canvas) field(memo, "canvas");
			// Two strokes, at x 10 and 110. The step with p = -1 is a move with no button held,
			// which ends the stroke.
			for (int x : new int[] {10, 110}) {
				for (int p : new int[] {0, 25, 50, -1}) {
					Event e = new Event();
					e.x = x + p;
					e.y = 10 + p;
					e.stateMask = p < 0 ? 0 : SWT.BUTTON1;
					canvas.notifyListeners(SWT.MouseMove, e);
				}
				// Save is pressed only after the first stroke, so the second stroke is unsaved
				// when the view closes.
				for (ToolItem ti : all(canvas.getParent(), ToolBar.class, new ArrayList<>()).get(0).getItems())
					if (x == 10 && "Save".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
			}
		});
		// Posted with asyncExec because hiding the view opens a modal question, which this thread
		// then finds and answers.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> UI.window().getActivePage().hideView(memo));
		Shell[] ask = new Shell[1];
		assertTrue("closing the Memo view did not ask to save the second stroke", UI.waitFor(() -> UI.call(() -> {
			for (Shell s : Display.getCurrent().getShells()) if ("Save".equals(s.getText()) && s.isVisible()) ask[0] = s;
			return ask[0] != null;
		})));
		ui(() -> {
			for (Button b : all(ask[0], Button.class, new ArrayList<>())) if ("OK".equals(b.getText())) b.notifyListeners(SWT.Selection, new Event());
		});
		assertTrue(UI.waitFor(() -> UI.call(() -> memo.isDisposed())));
		ui(() -> save(ed));
		// The captured group is the base path shared by the note's _overlay.bmp and _memo.bmp
		// files.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"([^\"]*)_overlay\\.bmp\"").matcher(Files.readString(new File(UI.call(() -> DataDomImpl.getFilePath(ed.getDocument()))).toPath()));
		assertTrue(m.find());
		// (135, 35) lies on the second stroke at 110 + 25, 10 + 25. That stroke was drawn without
		// choosing a pen and must be near black.
		assertTrue(near(UI.call(() -> rgb(new File(m.group(1) + "_memo.bmp"), 135, 35)), new RGB(0, 0, 0)));
		ui(() -> UI.window().getActivePage().closeAllEditors(false));
	}

	/**
	 * Three memos on a note's picture, the last after reopening the note, kept in the note's BMP files;
	 * then a selection dragged twice in the Memo view and deleted, as the view shows it and as saved.
	 */
	@Test
	public void memoDrawsOnTheImageAndSavesIt() throws Exception {
		RGB[] pens = {new RGB(255, 0, 0), new RGB(0, 0, 255), new RGB(0, 255, 0)};
		ui(() -> mouse(day(26), SWT.MouseDoubleClick, 1));
		LabNoteEditorDelegate ed = UI.call(() -> editorOf(26));
		ui(() -> {
			try {
				((Text) field(ed, "titleeditor")).setText("Stained gel");
				drop(text(ed));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Two memos, each saved into the note, at x 10 and 110 with the red and blue pens.
			for (int i = 0; i < 2; i++) {
				memo(text(ed), pens[i], 10 + 100 * i);
				save(ed);
			}
			UI.window().getActivePage().closeAllEditors(false);
		});
		assertTrue(UI.waitFor(() -> UI.call(() -> cell(26).length == 1)));
		// The note is reopened from its calendar item, and the third memo goes on the reopened
		// note.
		ui(() -> mouse(((Composite) cell(26)[0]).getChildren()[0], SWT.MouseDoubleClick, 1));
		ui(() -> {
			memo(text(editorOf(26)), pens[2], 210);
			save(editorOf(26));
		});
		File html = new File(UI.call(() -> DataDomImpl.getFilePath(editorOf(26).getDocument())));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"([^\"]*)_overlay\\.bmp\"").matcher(Files.readString(html.toPath()));
		assertTrue(m.find());
		File overlay = new File(m.group(1) + "_overlay.bmp"), memo = new File(m.group(1) + "_memo.bmp");
		// The stroke midpoints are x = 35, 135 and 235 at y 35. There the memo file holds the pen
		// colour and the overlay shows the same colour.
		for (int i = 0; i < 3; i++) {
			int x = 35 + 100 * i;
			RGB line = UI.call(() -> rgb(memo, x, 35)), pen = pens[i];
			assertTrue(line.toString(), near(line, pen));
			assertEquals(line, UI.call(() -> rgb(overlay, x, 35)));
		}
		// the rest of the memo keeps its transparent colour; the picture shows through it
		assertEquals(new RGB(254, 254, 254), UI.call(() -> rgb(memo, 250, 10)));
		// (250, 10) is off every stroke, so the overlay shows the picture's purple there.
		assertEquals(PURPLE, UI.call(() -> rgb(overlay, 250, 10)));
		// a selection in the Memo view (shift+drag) shows the picture and the strokes under its outline
		MemoGraph view = UI.call(() -> memoView(text(editorOf(26))));
		Canvas canvas = UI.call(() -> (Canvas) field(view, "canvas"));
		// The selection runs from (100, 5) to (180, 80), so its dashed outline is expected on
		// column 101.
		select(view, 100, 5, 180, 80);
		String black = "the Memo view shows black, or misses the picture, a stroke or the outline";
		assertTrue(black, UI.waitFor(() -> UI.call(() -> shows(canvas, 101, pens))));
		// This selection covers the first stroke's midpoint (35, 35). The Delete key removes what
		// lies under it, and afterwards no outline may remain.
		select(view, 5, 5, 80, 80);
		assertTrue(black, UI.waitFor(() -> UI.call(() -> shows(canvas, 6, pens))));
		UI.xdotool("key", "Delete");
		// At (35, 35) the picture now shows, while the second and third strokes stay.
		assertTrue(black, UI.waitFor(() -> UI.call(() -> shows(canvas, -1, new RGB[] {PURPLE, pens[1], pens[2]}))));
		ui(() -> {
			for (ToolItem ti : all(canvas.getParent(), ToolBar.class, new ArrayList<>()).get(0).getItems())
				if ("Save".equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
			UI.window().getActivePage().hideView(view);
			save(editorOf(26));
		});
		// After saving, the memo file at (35, 35) holds its transparent colour again and the
		// overlay shows the picture there.
		assertEquals(new RGB(254, 254, 254), UI.call(() -> rgb(memo, 35, 35)));
		assertEquals(PURPLE, UI.call(() -> rgb(overlay, 35, 35)));
		ui(() -> UI.window().getActivePage().closeAllEditors(false));
	}

	/**
	 * Shift+drag in the Memo view from (x1, y1) to (x2, y2). The view reads the pointer as each move
	 * is handled, so each step waits for the view to take the one before.
	 */
	static void select(MemoGraph view, int x1, int y1, int x2, int y2) throws Exception {
		Canvas canvas = UI.call(() -> (Canvas) field(view, "canvas"));
		org.eclipse.swt.graphics.Point p = UI.call(() -> canvas.toDisplay(x1, y1)), q = UI.call(() -> canvas.toDisplay(x2, y2));
		UI.xdotool("mousemove", "" + p.x, "" + p.y);
		// Waits for the canvas to have no cursor set before the drag starts.
		assertTrue(UI.waitFor(() -> UI.call(() -> canvas.getCursor() == null)));
		// Shift plus button 1 and a 1 px move start the selection. The canvas then sets a cursor,
		// which the next wait checks.
		UI.xdotool("keydown", "shift", "mousedown", "1", "mousemove", "" + (p.x + 1), "" + (p.y + 1));
		assertTrue(UI.waitFor(() -> UI.call(() -> canvas.getCursor() != null)));
		UI.xdotool("mousemove", "" + q.x, "" + q.y);
		// Waits until the selection's far corner, read from the view's selection area, equals (x2,
		// y2) in canvas coordinates.
		assertTrue(UI.waitFor(() -> UI.call(() -> {
			Rectangle r = ((SelectionArea) field(field(view, "memo"), "selarea")).getSelection();
			return r != null && r.x + r.width == x2 && r.y + r.height == y2;
		})));
		UI.xdotool("mouseup", "1", "keyup", "shift");
	}

	/**
	 * The Memo view shows the 300×100 picture with no black pixel, the strokes in their colours at
	 * (35, 35), (135, 35), (235, 35), and the dashed outline of a selection on column x (none for -1).
	 */
	static boolean shows(Canvas canvas, int x, RGB[] strokes) {
		// Copies the top-left 300×100 of the canvas, the size of the picture, into an image to
		// read its pixels.
		Image img = new Image(canvas.getDisplay(), 300, 100);
		GC gc = new GC(canvas);
		gc.copyArea(img, 0, 0);
		gc.dispose();
		ImageData d = img.getImageData();
		img.dispose();
		boolean outline = false;
		for (int i = 0; i < 300; i++)
			for (int j = 0; j < 100; j++) {
				RGB c = d.palette.getRGB(d.getPixel(i, j));
				// Any black pixel fails the check.
				if (c.equals(new RGB(0, 0, 0))) return false;
				// A light gray (200, 200, 200) pixel counts as outline only on column x, or on any
				// column when x is negative.
				outline |= c.equals(new RGB(200, 200, 200)) && (i == x || x < 0);
			}
		// Each stroke must be near its expected colour at its midpoint (35 + 100i, 35).
		for (int i = 0; i < 3; i++)
			if (!near(d.palette.getRGB(d.getPixel(35 + 100 * i, 35)), strokes[i])) return false;
		// An outline must be found exactly when x >= 0. With x = -1, any gray pixel makes the
		// result false.
		return outline == x >= 0;
	}

	/**
	 * A version-1 note with its content inline, and the stored "Note" type set back to version 1:
	 * after the restart the type contribution replaces it and LabNoteUpdater converts the note.
	 */
	@Test
	public void noteTypeIsContributedAndAnOldNoteWaitsForTheUpdater() throws Exception {
		// The stored Note type must name the labnote plugin as its contributor.
		Document type = TypeManager.getTypeDocument("Note");
		assertEquals("jp.quadevex.concierge.plugin.labnote", TypeDomImpl.getPluginID(type));
		ui(() -> {
			Document doc = note(9, OLD, "<Unknown>");
			// An empty file path and an inline Content element with head and body/p make the note
			// version 1.
			DataDomImpl.setFilePath(doc, "");
			Element data = DataDomImpl.getDataOfType(doc, "Note");
			data.setAttribute("version", "1");
			Element content = DomImpl.appendElement(data, "Content");
			DomImpl.appendElement(content, "head");
			DomImpl.setElementText(DomImpl.appendElement(DomImpl.appendElement(content, "body"), "p"), "pipetted 5 ml");
			LabNotePlugin.getDefault().addDocument(doc, true, null);
			// A copy of the type with version 1 replaces the stored type through a request on
			// "type".
			Document old = (Document) type.cloneNode(true);
			old.getDocumentElement().setAttribute("version", "1");
			ArrayList<Request> reqs = new ArrayList<>();
			reqs.add(new Request(3, old, "type"));
			FrameworkPlugin.updateDocuments(reqs, true, null);
		});
		// Only checks that the old note is stored and found by its title.
		assertTrue(UI.waitFor(() -> notes(OLD).size() == 1));
	}
}
