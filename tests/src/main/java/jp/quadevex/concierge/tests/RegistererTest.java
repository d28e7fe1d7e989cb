/*
 * Drives the Registerer view and its dialogs through SWT events and reflection, then checks the
 * database through FrameworkPlugin. The static helpers are shared with the preference and restart
 * classes. dialog queues an action asynchronously and polls the display's shells until one shows
 * the expected text. press clicks a button asynchronously, so a dialog it opens does not block the
 * caller. drop builds a file drop event by hand. Monitoring is set up by writing the preference
 * keys that monitor sets and then switching the view's eye action off and on.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.RegistererPlugin;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The Registerer view: files and folders dropped on it are registered with the type chosen in
 * TypeSelectionDialog (FileListDialog for folders), edited, deleted; monitoring on/off runs the
 * Initializer job and the live watch of 019.
 */
public class RegistererTest {

	/**
	 * View id passed to showView; the restart class opens the same view through it.
	 */
	static final String VIEW = "jp.quadevex.concierge.plugin.registerer";

	// ---- driving the view and its dialogs as a user would ----

	static Control find(Control c, String text) {
		// Only Button, Label and CLabel carry text here; any other control yields null and is only
		// searched through its children.
		String t = c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText()
				: c instanceof CLabel ? ((CLabel) c).getText() : null;
		// Mnemonic ampersands are removed before comparing, so "&OK" matches "OK". The search is
		// depth first and returns the first hit, or null when nothing in the subtree matches.
		if (t != null && text.equals(t.replace("&", ""))) return c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Control f = find(child, text);
				if (f != null) return f;
			}
		return null;
	}

	/** Runs r later on the display thread and returns the dialog it opens: a shell holding text. */
	static Shell dialog(Runnable r, String text) throws Exception {
		// With r null the dialog is expected to be opening already. Otherwise r is queued with
		// asyncExec, so a modal dialog it opens does not hold up the sync call that queued it.
		if (r != null) UI.sync(() -> UI.window().getShell().getDisplay().asyncExec(r));
		Shell[] found = new Shell[1];
		// A one-element array carries the shell out of the lambda. A shell matches on its title or
		// on any button or label text inside it, and only visible shells count.
		assertTrue("no dialog with " + text, UI.waitFor(() -> (found[0] = UI.call(() -> {
			for (Shell s : UI.window().getShell().getDisplay().getShells())
				if (s.isVisible() && (text.equals(s.getText()) || find(s, text) != null)) return s;
			return null;
		})) != null));
		return found[0];
	}

	/** Presses the button later on the display thread, as the press may open another dialog. */
	static void press(Shell s, String button) {
		UI.sync(() -> s.getDisplay().asyncExec(() -> find(s, button).notifyListeners(SWT.Selection, new Event())));
	}

	static IViewPart view(String id) {
		// showView opens the view or brings an open one forward, and returns its part.
		return UI.call(() -> UI.window().getActivePage().showView(id));
	}

	static IAction action(IViewPart v, String tooltip) {
		return UI.call(() -> {
			// Toolbar actions are matched by tooltip text; null is returned when none has it.
			for (IContributionItem i : v.getViewSite().getActionBars().getToolBarManager().getItems())
				if (i instanceof ActionContributionItem && tooltip.equals(((ActionContributionItem) i).getAction().getToolTipText()))
					return ((ActionContributionItem) i).getAction();
			return null;
		});
	}

	static TableViewer viewer(Object part, String field) throws Exception {
		// Reads a private field by name, such as "fileviewer" or "typeviewer"; a renamed field
		// makes getDeclaredField throw NoSuchFieldException.
		Field f = part.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (TableViewer) f.get(part);
	}

	/** Drops files on the table as the SWT drop target hands them on (on item, when not null). */
	static void drop(Table table, TableItem item, String... files) throws Exception {
		// DNDEvent is not public in SWT, so its class and no-argument constructor are reached by
		// reflection.
		Class<?> k = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> c = k.getDeclaredConstructor();
		c.setAccessible(true);
		Event ev = (Event) c.newInstance();
		// The table keeps its DropTarget in its data under DND.DROP_TARGET_KEY, and the event must
		// name it as its widget.
		ev.widget = (DropTarget) table.getData(DND.DROP_TARGET_KEY);
		ev.display = table.getDisplay();
		ev.item = item;
		ev.data = files;
		Field dt = k.getDeclaredField("dataType");
		dt.setAccessible(true);
		// Setting the first FileTransfer type makes listeners read data as an array of file paths.
		dt.set(ev, FileTransfer.getInstance().getSupportedTypes()[0]);
		DropTargetEvent de = DropTargetEvent.class.getConstructor(k).newInstance(ev);
		// Only drop is called on each listener; dragEnter and dragOver are skipped, so no drag
		// feedback or operation checks run.
		for (DropTargetListener l : ((DropTarget) ev.widget).getDropListeners()) l.drop(de);
	}

	/** Picks a row of the open TypeSelectionDialog and presses OK. */
	static void chooseType(String type) throws Exception {
		// One call handles one dialog: dropping two files opens "Select type" once per file, so
		// the drop test calls this twice.
		Shell s = dialog(null, "Select type");
		UI.sync(() -> {
			// If several rows carry the text, the last one is selected; if none does, the
			// selection stays as it was when OK is pressed.
			for (TableItem i : tables(s).get(0).getItems())
				if (i.getText().equals(type)) tables(s).get(0).setSelection(i);
		});
		press(s, "OK");
	}

	static List<Table> tables(Control c) {
		List<Table> out = new ArrayList<>();
		if (c instanceof Table) out.add((Table) c);
		if (c instanceof Composite) for (Control ch : ((Composite) c).getChildren()) out.addAll(tables(ch));
		return out;
	}

	static File folder(String... names) throws Exception {
		// Each named file gets the content "text of " plus its name, e.g. "text of one.txt",
		// inside a fresh directory whose name starts with "reg".
		File dir = Files.createTempDirectory("reg").toFile();
		for (String n : names) Files.writeString(new File(dir, n).toPath(), "text of " + n);
		return dir;
	}

	static boolean registered(File f) {
		// Registration is looked up by absolute path, so a relative File is resolved against the
		// working directory first.
		return FrameworkPlugin.getDocumentByFilePath(f.getAbsolutePath()) != null;
	}

	static void monitor(String dir, boolean on, String regex, String type) {
		UI.sync(() -> {
			IPreferenceStore s = RegistererPlugin.getDefault().getPreferenceStore();
			// A null dir clears the setup: zero folders and an empty folder0. Otherwise slot 0
			// holds one folder, with subfolders off and one regex-to-type condition.
			s.setValue("numoffolders", dir == null ? 0 : 1);
			s.setValue("folder0", dir == null ? "" : dir);
			s.setValue("subdir0", false);
			s.setValue("monitor0", on);
			s.setValue("folder0numofconditions", 1);
			s.setValue("folder0regex0", regex);
			s.setValue("folder0type0", type);
		});
	}

	// ---- the jobs ----

	@Test
	public void toolbarButtonsCanBeSeen() throws Exception {
		IViewPart v = view(VIEW);
		// the placeholder icons are opaque blanks, not transparent ones
		for (String tip : new String[] { "Add item.", "Edit item.", "File monitor On/Off." })
			assertEquals(tip, 255, action(v, tip).getImageDescriptor().getImageData(100).getAlpha(8, 8));
	}

	@Test
	public void droppedFilesAreRegisteredEditedAndDeleted() throws Exception {
		File dir = folder("alpha.txt", "beta.txt");
		File a = new File(dir, "alpha.txt"), b = new File(dir, "beta.txt");
		IViewPart v = view(VIEW);
		TableViewer files = viewer(v, "fileviewer");
		// The drop runs inside the queued Runnable, which cannot throw checked exceptions, so they
		// are wrapped.
		dialog(() -> {
			try {
				drop(files.getTable(), null, a.getPath(), b.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "Select type");
		chooseType("Project");
		chooseType("Project");
		// Registration happens after the dialogs close, so the check polls until both files are in
		// the database.
		assertTrue(UI.waitFor(() -> registered(a) && registered(b)));
		Document da = FrameworkPlugin.getDocumentByFilePath(a.getPath());
		assertNotNull(DataDomImpl.getDataOfType(da, "Project"));
		assertEquals("Project", DataDomImpl.getDefaultType(da));
		// Both rows are listed, and the console says so.
		assertTrue(UI.waitFor(() -> UI.call(() -> files.getTable().getItemCount()) >= 2));
		MessageConsole console = null;
		// If several message consoles exist, the last one listed is used.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c instanceof MessageConsole) console = (MessageConsole) c;
		MessageConsole mc = console;
		assertTrue(UI.waitFor(() -> UI.call(() -> mc.getDocument().get()).contains("Added 2 documents")));

		// Edit: the DataDialog saves a title; the row is then edited, and "Remove edited items"
		// takes it off the list, not out of the database.
		UI.sync(() -> files.setSelection(new StructuredSelection(row(files, a))));
		// The Edit action opens the DataDialog, found by its Save button; the dialog is closed
		// after saving.
		Shell dd = dialog(() -> action(v, "Edit item.").run(), "Save");
		press(dd, "Save");
		UI.sync(() -> dd.close());
		// An edit is detected by the last-modified time moving away from the created time, first
		// in the stored document, then in the row the list holds.
		assertTrue(UI.waitFor(() -> DomImpl.getLastModifiedTime(FrameworkPlugin.getDocumentByFilePath(a.getPath()))
				!= DomImpl.getCreatedTime(FrameworkPlugin.getDocumentByFilePath(a.getPath()))));
		assertTrue(UI.waitFor(() -> UI.call(() -> DomImpl.getLastModifiedTime(row(files, a)) != DomImpl.getCreatedTime(row(files, a)))));
		press(dialog(() -> action(v, "Remove edited items.").run(), "Remove edited items from the list. OK?"), "OK");
		// Only alpha's row leaves the list; its document stays registered, as the next line
		// checks.
		assertTrue(UI.waitFor(() -> UI.call(() -> row(files, a) == null && row(files, b) != null)));
		assertTrue(registered(a));

		// Delete: beta's item leaves the database and the list.
		UI.sync(() -> files.setSelection(new StructuredSelection(row(files, b))));
		press(dialog(() -> action(v, "Delete item.").run(), "Delete?"), "OK");
		// Delete goes further than removing edited items: both the database entry and the row must
		// go.
		assertTrue(UI.waitFor(() -> !registered(b) && UI.call(() -> row(files, b)) == null));
	}

	static Document row(TableViewer v, File f) {
		// A linear scan of the viewer's input by file path; it returns null once the row is gone.
		for (Object o : (List<?>) v.getInput())
			if (f.getPath().equals(DataDomImpl.getFilePath((Document) o))) return (Document) o;
		return null;
	}

	@Test
	public void droppedFolderRegistersTheCheckedFiles() throws Exception {
		File dir = folder("one.txt", "two.txt", "skip.bin");
		IViewPart v = view(VIEW);
		TableViewer types = viewer(v, "typeviewer");
		// The type table's "Project" row is the drop target, so the dropped folder opens
		// FileListDialog with that type.
		TableItem project = UI.call(() -> {
			for (TableItem i : types.getTable().getItems()) if (i.getText().equals("Project")) return i;
			return null;
		});
		assertNotNull(project);
		Shell fl = dialog(() -> {
			try {
				drop(types.getTable(), project, dir.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "Select files to be registered");
		press(fl, "OK");
		// The folder itself is registered too, besides its two text files.
		assertTrue(UI.waitFor(() -> registered(new File(dir, "one.txt")) && registered(new File(dir, "two.txt")) && registered(dir)));
		// The extension list leaves .bin unchecked; Project is a folder type, so the folder is an item.
		assertFalse(registered(new File(dir, "skip.bin")));
		assertNotNull(DataDomImpl.getDataOfType(FrameworkPlugin.getDocumentByFilePath(dir.getPath()), "Project"));
	}

	@Test
	public void monitoringRegistersFilesAtStartAndAsTheyAppear() throws Exception {
		File dir = folder("old1.txt", "old2.txt");
		IViewPart v = view(VIEW);
		IAction eye = action(v, "File monitor On/Off.");
		// The settings are written before the eye is switched off and on, so the restarted
		// monitoring reads them.
		monitor(dir.getPath(), true, ".*", "Project");
		try {
			UI.sync(() -> eye.run()); // off
			UI.sync(() -> eye.run()); // on: the Initializer job registers what is there
			assertTrue(UI.waitFor(() -> registered(new File(dir, "old1.txt")) && registered(new File(dir, "old2.txt"))));
			File fresh = new File(dir, "fresh.txt");
			Files.writeString(fresh.toPath(), "new");
			assertTrue(UI.waitFor(() -> registered(fresh)));
			// both with the condition's type, which the item table shows
			for (File f : new File[] { new File(dir, "old1.txt"), fresh })
				assertEquals("Project", DataDomImpl.getDefaultType(FrameworkPlugin.getDocumentByFilePath(f.getAbsolutePath())));
			// A document saved while the display thread is busy holds the database's writer at its event
			// (syncExec), so what the Initializer job queues stays unstored a while: the eye clicked off and
			// on once more meanwhile must not register it again.
			File twice = new File(dir, "twice.txt");
			UI.call(() -> {
				// Request code 3 on fresh's document is sent while the whole block holds the
				// display thread, and twice.txt is written between the first off and on.
				FrameworkPlugin.updateDocuments(new Request(3, FrameworkPlugin.getDocumentByFilePath(fresh.getPath()), "data"), "test");
				for (int k = 0; k < 2; k++) {
					eye.run(); // off
					if (k == 0) Files.writeString(twice.toPath(), "twice");
					eye.run(); // on
					// Each round waits up to 30 × 100 ms = 3 s for the job named "Registering
					// files" to finish before the next toggle.
					for (int i = 0; i < 30 && Arrays.stream(Job.getJobManager().find(null)).anyMatch(j -> j.getName().equals("Registering files")); i++)
						Thread.sleep(100);
				}
				return null;
			});

			UI.sync(() -> eye.run()); // off: a new file stays unregistered
			File late = new File(dir, "late.txt");
			Files.writeString(late.toPath(), "late");
			// Three seconds give the watch time to react, if it were still running.
			Thread.sleep(3000);
			assertFalse(registered(late));
			// twice.txt went through two Initializer runs, yet it must have only one document.
			assertEquals(1, FrameworkPlugin.getDocumentsByOriginalPath(twice.getPath()).size());
		} finally {
			// Clears the folders, then switches the eye once more, which undoes the last off when
			// the body got that far.
			monitor(null, false, "", "");
			UI.sync(() -> eye.run());
		}
	}

	@Test
	public void monitoredFolderBesideOneWhoseNameItExtendsKeepsItsOwnType() throws Exception {
		File dir = folder("a.txt");
		// The sibling's path extends the first folder's, e.g. "/tmp/reg123" and "/tmp/reg123-2",
		// and the first folder has subfolders on. b.txt must still take the sibling's type, not
		// Project.
		File sibling = new File(dir.getPath() + "-2");
		assertTrue(sibling.mkdir());
		File b = new File(sibling, "b.txt");
		Files.writeString(b.toPath(), "text of b.txt");
		IViewPart v = view(VIEW);
		IAction eye = action(v, "File monitor On/Off.");
		UI.sync(() -> {
			IPreferenceStore s = RegistererPlugin.getDefault().getPreferenceStore();
			String[][] folders = { { dir.getPath(), "Project" }, { sibling.getPath(), "Unclassified" } };
			s.setValue("numoffolders", 2);
			for (int i = 0; i < 2; i++) {
				s.setValue("folder" + i, folders[i][0]);
				// Only folder 0 covers subfolders.
				s.setValue("subdir" + i, i == 0);
				s.setValue("monitor" + i, true);
				s.setValue("folder" + i + "numofconditions", 1);
				s.setValue("folder" + i + "regex0", ".*");
				s.setValue("folder" + i + "type0", folders[i][1]);
			}
		});
		try {
			UI.sync(() -> eye.run()); // off
			UI.sync(() -> eye.run()); // on: the Initializer job registers both folders' files
			assertTrue(UI.waitFor(() -> registered(new File(dir, "a.txt")) && registered(b)));
			assertEquals("Unclassified", DataDomImpl.getDefaultType(FrameworkPlugin.getDocumentByFilePath(b.getAbsolutePath())));
		} finally {
			monitor(null, false, "", "");
			// Off and on again, so monitoring restarts with the cleared settings.
			UI.sync(() -> {
				eye.run();
				eye.run();
			});
		}
	}

	@Test
	public void alreadyRegisteredFileIsNotRegisteredTwice() throws Exception {
		File dir = folder("same.txt");
		File f = new File(dir, "same.txt");
		IViewPart v = view(VIEW);
		TableViewer files = viewer(v, "fileviewer");
		Runnable dropIt = () -> {
			try {
				drop(files.getTable(), null, f.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		dialog(dropIt, "Select type");
		chooseType("Project");
		assertTrue(UI.waitFor(() -> registered(f)));
		// The second drop of the same file brings up a notice instead of "Select type", and the
		// file keeps a single document.
		press(dialog(dropIt, "Some files are already registered."), "OK");
		assertEquals(1, FrameworkPlugin.getDocumentsByOriginalPath(f.getPath()).size());
	}
}
