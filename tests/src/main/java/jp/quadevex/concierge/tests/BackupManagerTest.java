/*
 * Drives the Backup Manager view by reaching into its private members through
 * ExportReferenceTest.field. These are the filter combo "lstatcombo", the viewer "statusviewer",
 * and the backup, export and refresh actions; the tests select rows, fire events and run the
 * actions as a user would. Every test works on the same paper and book that
 * ExportReferenceTest.items() creates once, so a backup or relink done in one test is seen by the
 * others. Dialogs the actions open are answered from code: either a runnable queued with asyncExec
 * that presses OK, or UI.answerFileDialog started before the action.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The Backup Manager view on the paper and the book of ExportReferenceTest, each with a file. */
public class BackupManagerTest {

	static final String VIEW = "jp.quadevex.concierge.plugin.backupmanager";

	/**
	 * Runs once before all tests, so the paper and book, and their files, exist before the view
	 * lists them.
	 */
	@BeforeClass
	public static void items() throws Exception {
		ExportReferenceTest.items();
	}

	static IViewPart view() {
		// showView brings the view forward if it is already open, or opens it, and must be called
		// on the UI thread.
		return UI.call(() -> UI.window().getActivePage().showView(VIEW));
	}

	static TableViewer table(IViewPart v) throws Exception {
		return ExportReferenceTest.field(v, "statusviewer");
	}

	/** The IDs listed after choosing a filter in the combo. */
	static List<Long> listed(IViewPart v, String filter) {
		return UI.call(() -> {
			Combo c = ExportReferenceTest.field(v, "lstatcombo");
			// Combo.select fires no event. The Selection event sent next is what makes the view
			// reload its rows for the chosen filter.
			c.select(c.indexOf(filter));
			c.notifyListeners(SWT.Selection, new Event());
			List<Long> ids = new ArrayList<Long>();
			for (TableItem i : table(v).getTable().getItems()) ids.add(DomImpl.getID((Document) i.getData()));
			return ids;
		});
	}

	static TableItem row(IViewPart v, Document doc) throws Exception {
		for (TableItem i : table(v).getTable().getItems())
			if (DomImpl.getID((Document) i.getData()) == DomImpl.getID(doc)) return i;
		return null;
	}

	static void dropFiles(Control c, TableItem item, String... paths) throws Exception {
		// SWT keeps the DropTarget of a control in its widget data under DND.DROP_TARGET_KEY. The
		// event built by dndEvent is handed straight to each drop listener, so no real drag takes
		// place.
		DropTarget dt = (DropTarget) c.getData(DND.DROP_TARGET_KEY);
		DropTargetEvent e = (DropTargetEvent) ExportReferenceTest.dndEvent(DropTargetEvent.class, dt,
				FileTransfer.getInstance(), paths, item);
		for (DropTargetListener l : dt.getDropListeners()) l.drop(e);
	}

	static Document stored(Document doc) {
		return FrameworkPlugin.getDocumentByID(FrameworkPlugin.DATACOLLECTIONNAME, DomImpl.getID(doc));
	}

	@Test
	public void backupCopiesTheFilesAndTheFilterFollows() throws Exception {
		IViewPart v = view();
		long paper = DomImpl.getID(ExportReferenceTest.paper), book = DomImpl.getID(ExportReferenceTest.book);
		assertTrue(listed(v, "All").containsAll(List.of(paper, book)));
		assertTrue(listed(v, "NOT backuped").containsAll(List.of(paper, book)));
		UI.sync(() -> {
			try {
				TableViewer t = table(v);
				// Both rows are selected first, because backupAction works on the table's current
				// selection.
				t.getTable().setSelection(new TableItem[] { row(v, ExportReferenceTest.paper), row(v, ExportReferenceTest.book) });
				((Action) ExportReferenceTest.field(v, "backupAction")).run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		for (Document d : new Document[] { ExportReferenceTest.paper, ExportReferenceTest.book }) {
			// getPathFromID gives the path of the backup copy. Its content must equal that of the
			// file the stored document points to.
			String copy = FrameworkPlugin.getPathFromID(DomImpl.getID(d));
			assertNotNull(copy);
			assertEquals(new String(Files.readAllBytes(new File(DataDomImpl.getFilePath(stored(d))).toPath())),
					new String(Files.readAllBytes(new File(copy).toPath())));
		}
		assertTrue(listed(v, "Backuped").containsAll(List.of(paper, book)));
		// After the backup, paper must have left the "NOT backuped" list.
		assertTrue(!listed(v, "NOT backuped").contains(paper));
		// The filter is set back to "All" so later tests start with every row listed.
		listed(v, "All");
	}

	@Test
	public void aFileDroppedOnARowRelinksItAfterConfirming() throws Exception {
		IViewPart v = view();
		File f = File.createTempFile("relinked", ".pdf");
		UI.sync(() -> {
			try {
				// The confirmation is answered OK as soon as it shows.
				UI.window().getShell().getDisplay().asyncExec(() -> pressOk("Relink"));
				dropFiles(table(v).getControl(), row(v, ExportReferenceTest.book), f.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The relinked path reaches the database later than the drop returns, so the test polls
		// the stored document for it.
		assertTrue(UI.waitFor(() -> {
			Document d = stored(ExportReferenceTest.book);
			return d != null && f.getPath().equals(DataDomImpl.getFilePath(d));
		}));
	}

	/** The harmless mistake: two files dropped on one row are ignored, with no question asked. */
	@Test
	public void twoFilesDroppedOnARowChangeNothing() throws Exception {
		IViewPart v = view();
		String before = DataDomImpl.getFilePath(stored(ExportReferenceTest.paper));
		File a = File.createTempFile("first", ".pdf"), b = File.createTempFile("second", ".pdf");
		boolean asked = UI.call(() -> {
			dropFiles(table(v).getControl(), row(v, ExportReferenceTest.paper), a.getPath(), b.getPath());
			// The && stops at the shell count: when only the main shell is open, nothing is
			// pressed and the result is false. When another shell is open, pressOk closes it if it
			// is titled "Relink" and reports true.
			return UI.window().getShell().getDisplay().getShells().length > 1 && pressOk("Relink");
		});
		assertTrue(!asked);
		assertEquals(before, DataDomImpl.getFilePath(stored(ExportReferenceTest.paper)));
	}

	@Test
	public void refreshShowsAMissingOriginalInRed() throws Exception {
		IViewPart v = view();
		// A fresh paper with its own file, so deleting that file does not affect the shared paper
		// and book.
		Document paper = ExportReferenceTest.data(ExportReferenceTest.paperType, "Title", "Lost", "Author", "Doe J, Roe R", "Journal", "J", "Year", "2000", "Pages", "1-2");
		int[] rgb = UI.call(() -> {
			listed(v, "All");
			new File(DataDomImpl.getFilePath(paper)).delete();
			((Action) ExportReferenceTest.field(v, "refreshAction")).run();
			// The foreground colour of the row's first column. Red is checked through its red and
			// green parts only; blue is not checked.
			org.eclipse.swt.graphics.Color c = row(v, paper).getForeground(0);
			return new int[] { c.getRed(), c.getGreen(), c.getBlue() };
		});
		assertEquals(255, rgb[0]);
		assertEquals(0, rgb[1]);
	}

	/** Restore copies the backups into the folder chosen in the dialog (typed with xdotool). */
	@Test
	public void exportCopiesBackupsToAFolder() throws Exception {
		// Without xdotool the test is skipped, not failed, since UI.answerFileDialog needs it to
		// type into the native dialog.
		org.junit.Assume.assumeTrue(new File("/usr/bin/xdotool").canExecute());
		IViewPart v = view();
		File dir = Files.createTempDirectory("restored").toFile();
		Document book = stored(ExportReferenceTest.book);
		UI.sync(() -> {
			try {
				listed(v, "All");
				table(v).getTable().setSelection(new TableItem[] { row(v, book) });
				((Action) ExportReferenceTest.field(v, "backupAction")).run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The answer is started before exportAction opens the dialog. The future is read as true
		// only if the dialog was answered.
		java.util.concurrent.CompletableFuture<Boolean> dialog = UI.answerFileDialog(dir.getPath() + "/");
		UI.sync(() -> {
			try {
				// selected as the action runs: each database update meanwhile reloads the rows, unselected
				table(v).getTable().setSelection(new TableItem[] { row(v, book) });
				((Action) ExportReferenceTest.field(v, "exportAction")).run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// getNow(false) gives false if the answer has not completed by the time the action
		// returns.
		assertTrue("Export files dialog", dialog.getNow(false));
		// The export is expected to keep the book's file name inside the chosen folder.
		File out = new File(dir, DataDomImpl.getFileName(book));
		assertTrue(UI.waitFor(() -> out.exists()));
		assertEquals(new String(Files.readAllBytes(new File(FrameworkPlugin.getPathFromID(DomImpl.getID(book))).toPath())),
				new String(Files.readAllBytes(out.toPath())));
	}

	/** Presses OK on the open dialog titled title; false when there is none. */
	static boolean pressOk(String title) {
		for (Shell s : UI.window().getShell().getDisplay().getShells()) {
			if (!title.equals(s.getText())) continue;
			// Only the first shell whose title matches is answered.
			Button ok = find(s, "OK");
			ok.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		return false;
	}

	static Button find(org.eclipse.swt.widgets.Composite c, String text) {
		for (Control k : c.getChildren()) {
			// Mnemonic ampersands are removed, so a button labelled "&OK" matches "OK". The search
			// goes depth-first and returns the first match, or null.
			if (k instanceof Button && text.equals(((Button) k).getText().replace("&", ""))) return (Button) k;
			if (k instanceof org.eclipse.swt.widgets.Composite) {
				Button b = find((org.eclipse.swt.widgets.Composite) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
