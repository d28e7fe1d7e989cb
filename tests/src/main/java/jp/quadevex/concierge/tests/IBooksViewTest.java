/*
 * Drives the iBooks view through its widgets. open() shows the view once and keeps its table, and
 * the composite above it, in static fields that every test and helper reads. search picks the
 * domain, types the query, presses Search, then waits until no job named "iBooks" is left, so
 * assertions read a finished table. Checked rows are imported through the Import button and its
 * two message dialogs, and the stored Book documents are then found with a query over all data
 * documents.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.iBooks;
import jp.quadevex.concierge.plugin.iBooksPlugin;
import jp.quadevex.concierge.plugin.ibooks.BookRegister;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The iBooks view searches the Amazon stand-in page by page and imports checked books as "Book" documents. */
public class IBooksViewTest {

	static iBooks view;
	static Composite root;
	static Table table;

	@BeforeClass
	public static void open() {
		UI.useStandIn();
		UI.sync(() -> {
			try {
				view = (iBooks) UI.window().getActivePage().showView("jp.quadevex.concierge.plugin.ibooks");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			table = ((CheckboxTableViewer) view.getSite().getSelectionProvider()).getTable();
			// The table's grandparent holds the combo, the text field and the buttons that the
			// helpers look for.
			root = table.getParent().getParent();
		});
	}

	/**
	 * Depth-first walk that adds c itself before its children, so the first match is the topmost
	 * in tree order; results are appended to the given list, which is returned.
	 */
	static <T extends Control> List<T> all(Control c, Class<T> type, List<T> out) {
		if (type.isInstance(c)) out.add(type.cast(c));
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) all(child, type, out);
		return out;
	}

	static Button button(Control c, String text) {
		for (Button b : all(c, Button.class, new ArrayList<>()))
			if (text.equals(b.getText().replace("&", ""))) return b;
		return null;
	}

	static void click(Control c) {
		// Fires the Selection listeners directly with an empty event; the widget's own state,
		// checked or selected, is not changed here.
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** Types the query, presses Search and waits for the search job and the views it refreshes. */
	static void search(String domain, String query) throws Exception {
		UI.sync(() -> {
			Combo combo = all(root, Combo.class, new ArrayList<>()).get(0);
			// If domain is not in the list, indexOf gives -1, and the combo keeps its current
			// choice.
			combo.select(combo.indexOf(domain));
			// The combo's listener must see the change; the first test reads the chosen domain
			// back from the AMAZONURL preference.
			click(combo);
			all(root, Text.class, new ArrayList<>()).get(0).setText(query);
			click(button(root, "Search"));
		});
		assertTrue(UI.waitFor(() -> {
			// find(null) lists every job, so the wait ends only when no job of this name is queued
			// or running.
			for (Job j : Job.getJobManager().find(null))
				if ("iBooks".equals(j.getName())) return false;
			return true;
		}));
		// Two empty round trips to the UI after the job ends, so updates the job queued for the
		// display are handled before the caller reads the table.
		UI.sync(() -> {});
		UI.sync(() -> {});
	}

	/** Presses a button of the message dialog with this title once it is open. */
	static void answer(String title, String label) throws Exception {
		// The button is looked up on each poll, so this waits for a dialog opened later from an
		// asyncExec; the title doubles as the failure message.
		assertTrue(title, UI.waitFor(() -> UI.call(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (title.equals(s.getText()) && button(s, label) != null) {
					click(button(s, label));
					return true;
				}
			return false;
		})));
	}

	static BookRegister row(int i) {
		return UI.call(() -> (BookRegister) table.getItem(i).getData());
	}

	@Test
	public void searchFollowsPagesOnTheChosenDomain() throws Exception {
		search("amazon.co.jp", "enzyme");
		assertEquals("amazon.co.jp", iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL"));
		assertEquals(3, (int) UI.call(() -> table.getItemCount())); // pages 1 and 2 of the stand-in
		assertEquals("Enzyme Kinetics for the Bench", row(0).getTitle());
		assertEquals("A. Okapi, B. Tanaka", row(0).getAuthor());
		assertEquals("Enzyme Structure and Function", row(2).getTitle());
		assertEquals("http://www.amazon.co.jp/dp/4873110007", row(2).getURL());
		// The Image tab: one cell a book, its cover scaled to 120 pixels high.
		List<Integer> heights = UI.call(() -> {
			List<Integer> out = new ArrayList<>();
			// Labels without an image are left out, so the list holds one height per row.
			for (Label l : all(root, Label.class, new ArrayList<>()))
				if (l.getImage() != null) out.add(l.getImage().getBounds().height);
			return out;
		});
		assertEquals(List.of(120, 120, 120), heights);
		search("amazon.com", "enzyme");
		assertEquals("http://www.amazon.com/dp/4873110001", row(0).getURL());
	}

	@Test
	public void emptyQueryFindsNothing() throws Exception {
		search("amazon.com", "enzyme");
		// The first search fills the table, so the empty query has earlier rows to clear.
		search("amazon.com", "");
		assertEquals(0, (int) UI.call(() -> table.getItemCount()));
		assertEquals(0L, (long) UI.call(() -> all(root, Label.class, new ArrayList<>()).stream().filter(l -> l.getImage() != null).count()));
	}

	@Test
	public void importCheckedBooksWithDroppedFileAndThumbnails() throws Exception {
		File file = File.createTempFile("statistics", ".txt");
		file.deleteOnExit();
		search("amazon.com", "lab press");
		assertEquals(3, (int) UI.call(() -> table.getItemCount()));
		UI.sync(() -> {
			try { // a file dropped on the third row sets its path
				DropTarget target = (DropTarget) table.getData(DND.DROP_TARGET_KEY);
				// DNDEvent is not public, so it is loaded and built through reflection, filled as
				// a drop on row 2 carrying a file-name array, and wrapped in a DropTargetEvent by
				// that class's non-public constructor; each listener's drop is then called
				// directly.
				Class<?> dnd = DropTarget.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent");
				java.lang.reflect.Constructor<?> c = dnd.getDeclaredConstructor();
				c.setAccessible(true);
				Event e = (Event) c.newInstance();
				e.widget = target;
				e.item = table.getItem(2);
				e.data = new String[] { file.getPath() };
				java.lang.reflect.Constructor<DropTargetEvent> k = DropTargetEvent.class.getDeclaredConstructor(dnd);
				k.setAccessible(true);
				for (DropTargetListener l : target.getDropListeners()) l.drop(k.newInstance(e));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			TableItem first = table.getItem(0); // checked in the list
			// setChecked alone fires no event, so a Selection event with detail CHECK follows, as
			// the table sends for a user's check.
			first.setChecked(true);
			Event e = new Event();
			e.item = first;
			e.detail = SWT.CHECK;
			table.notifyListeners(SWT.Selection, e);
			Button album = ((BookRegister) table.getItem(2).getData()).getAlbumCheckButton(); // and on the Image tab
			// The album button takes the same route: setSelection for the state, then a Selection
			// event for the listeners.
			album.setSelection(true);
			click(album);
			// Import is queued with asyncExec so this block returns first; its confirmation and
			// result dialogs are then answered from the test thread.
			Display.getCurrent().asyncExec(() -> click(button(root, "Import")));
		});
		assertEquals(file.getPath(), row(2).getPath());
		assertTrue(UI.call(() -> table.getItem(2).getChecked()));
		answer("Confirmation", "Yes");
		answer("Book", "OK");
		for (int i : new int[] { 0, 2 }) {
			BookRegister br = row(i);
			assertTrue(br.getRegist());
			assertNotNull(UI.call(() -> table.getItem(i).getImage(1))); // the registered marker
			Document doc = book(br.getISBN());
			assertNotNull(br.getISBN(), doc);
			assertEquals(br.getTitle(), text(doc, "Title"));
			assertEquals("Lab Press", text(doc, "Publisher"));
			// The thumbnail file is named after the document id with ".jpg" and must not be empty.
			assertTrue(new File(FrameworkPlugin.getThumbnailFileDirectory(), DomImpl.getID(doc) + ".jpg").length() > 0);
		}
		assertEquals(file.getAbsolutePath(), DataDomImpl.getFilePath(book("4873110005")));
		// Row 1 was never checked, so its ISBN has no document; wait=false makes this one check
		// instead of a poll.
		assertEquals(null, book("4873110002", false));
	}

	static String text(Document doc, String name) {
		return FrameworkPlugin.getParser("text").getSingleText(DataDomImpl.getElement(doc, name, "Book"));
	}

	/** The stored Book document with this ISBN, once the program has written it. */
	static Document book(String isbn) throws Exception {
		return book(isbn, true);
	}

	static Document book(String isbn, boolean wait) throws Exception {
		Document[] out = new Document[1];
		java.util.concurrent.Callable<Boolean> found = () -> {
			// Every data document of type Book is scanned; if several carry the ISBN, the last one
			// found is kept.
			for (Document d : FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/mdata[data/@name='Book']", "data")))
				if (isbn.equals(text(d, "ISBN"))) out[0] = d;
			return out[0] != null;
		};
		// waitFor's result is not checked; if no document ever matches, null is returned.
		if (wait) UI.waitFor(found);
		else found.call();
		return out[0];
	}
}
