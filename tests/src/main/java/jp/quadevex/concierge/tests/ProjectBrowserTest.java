/*
 * Drives the Project Browser view end to end. project registers a folder and its named files by
 * dropping the folder on the Project row of the registerer view's type table and pressing OK. rows
 * and select read and set the view's two table viewers, and each test then runs one of the view's
 * actions through its dialog. Results are checked by waiting on registration and on the viewers'
 * inputs, because the actions finish after their dialogs are answered.
 */
package jp.quadevex.concierge.tests;

import static jp.quadevex.concierge.tests.RegistererTest.action;
import static jp.quadevex.concierge.tests.RegistererTest.dialog;
import static jp.quadevex.concierge.tests.RegistererTest.drop;
import static jp.quadevex.concierge.tests.RegistererTest.find;
import static jp.quadevex.concierge.tests.RegistererTest.folder;
import static jp.quadevex.concierge.tests.RegistererTest.press;
import static jp.quadevex.concierge.tests.RegistererTest.registered;
import static jp.quadevex.concierge.tests.RegistererTest.view;
import static jp.quadevex.concierge.tests.RegistererTest.viewer;
import static jp.quadevex.concierge.tests.RegistererPreferenceTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectDialogArea;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The Project Browser: a folder registered as a "Project" is listed with its files; its metadata is
 * edited in ProjectDialogArea; a file is renamed, refresh registers new files and drops items of
 * gone ones, and items are deleted.
 */
public class ProjectBrowserTest {

	/**
	 * ID of the Project Browser view, passed to view() to reach the open part.
	 */
	static final String VIEW = "jp.quadevex.concierge.plugin.projectbrowser";

	/**
	 * Registers the folder that folder(names) returns, expecting a file for each name inside it.
	 */
	static File project(String... names) throws Exception {
		return project(folder(names), names);
	}

	/**
	 * Finds the Project row in the type table, drops dir's path on it and presses OK in the
	 * "Select files to be registered" dialog. It then waits until the folder and each named file
	 * are registered, and returns dir so callers can keep using it.
	 */
	static File project(File dir, String... names) throws Exception {
		TableViewer types = viewer(view(RegistererTest.VIEW), "typeviewer");
		TableItem row = UI.call(() -> {
			for (TableItem i : types.getTable().getItems()) if (i.getText().equals("Project")) return i;
			return null;
		});
		press(dialog(() -> {
			try {
				drop(types.getTable(), row, dir.getPath());
			} catch (Exception e) {
				// The lambda handed to dialog cannot throw checked exceptions, so those from drop
				// are wrapped.
				throw new RuntimeException(e);
			}
		}, "Select files to be registered"), "OK");
		assertTrue(UI.waitFor(() -> registered(dir)));
		for (String n : names) assertTrue(UI.waitFor(() -> registered(new File(dir, n))));
		return dir;
	}

	/**
	 * Returns the viewer's input list; it can be null before the view has set any input, which is
	 * why some waits check for null first.
	 */
	static List<?> rows(TableViewer v) {
		return UI.call(() -> (List<?>) v.getInput());
	}

	/**
	 * Selects the row whose document's file path equals f's path, then forces focus onto the table
	 * and asserts that it holds focus, so the next action starts with this viewer focused.
	 */
	static void select(TableViewer v, File f) {
		UI.sync(() -> {
			for (Object o : (List<?>) v.getInput())
				if (f.getPath().equals(DataDomImpl.getFilePath((Document) o))) v.setSelection(new StructuredSelection(o));
			v.getControl().getShell().forceActive();
			v.getControl().forceFocus();
		});
		assertTrue(UI.call(() -> v.getControl().isFocusControl()));
	}

	@Test
	public void projectFilesAreListedEditedRenamedRefreshedAndDeleted() throws Exception {
		// The project holds two files, so the content viewer must list exactly two once the
		// project is selected.
		File dir = project("main.txt", "util.txt");
		IViewPart v = view(VIEW);
		TableViewer projects = viewer(v, "projectview"), files = viewer(v, "contentview");
		assertTrue(UI.waitFor(() -> rows(projects).stream().anyMatch(d -> dir.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		select(projects, dir);
		assertTrue(UI.waitFor(() -> rows(files) != null && rows(files).size() == 2));

		// Edit metadata: the Project type's dialog area, its fields named as the type's elements.
		select(projects, dir);
		// The field for ProjectName is taken as the control right after its label among the
		// parent's children, so the area must place each label directly before its field.
		Shell dd = dialog(() -> action(v, "Edit metadata").run(), "ProjectName");
		UI.sync(() -> {
			Control label = find(dd, "ProjectName");
			List<Control> row = List.of(label.getParent().getChildren());
			((Text) row.get(row.indexOf(label) + 1)).setText("Okapi tracker");
			// Save is triggered by a Selection event; afterwards the project document's text must
			// contain the new name.
			find(dd, "Save").notifyListeners(SWT.Selection, new Event());
			dd.close();
		});
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentByFilePath(dir.getPath()).getDocumentElement().getTextContent()
				.contains("Okapi tracker")));

		// Rename a file on disk and in its item.
		File main = new File(dir, "main.txt"), renamed = new File(dir, "core.txt");
		// The file, not the project, is selected, so the rename applies to main.txt.
		select(files, main);
		Shell rn = dialog(() -> action(v, "Rename project/file").run(), "Enter new filename");
		UI.sync(() -> all(rn, Text.class).get(0).setText("core.txt"));
		press(rn, "OK");
		// The rename must show both in the items (core.txt registered, main.txt not) and on disk.
		assertTrue(UI.waitFor(() -> registered(renamed) && !registered(main)));
		assertTrue(renamed.exists() && !main.exists());

		// Refresh: a new file is registered, the item of a removed one deleted.
		File added = new File(dir, "added.txt"), util = new File(dir, "util.txt");
		// One file is added and one deleted before the refresh, so it has to register and drop in
		// the same run.
		Files.writeString(added.toPath(), "added");
		assertTrue(util.delete());
		select(projects, dir);
		Shell rd = dialog(() -> action(v, "Refresh project").run(), "Delete no file items of this project.");
		UI.sync(() -> {
			// setSelection fires no event, so Selection is sent by hand to let the dialog see the
			// box checked.
			Button b = (Button) find(rd, "Delete no file items of this project.");
			b.setSelection(true);
			b.notifyListeners(SWT.Selection, new Event());
		});
		press(rd, "OK");
		assertTrue(UI.waitFor(() -> registered(added) && !registered(util)));

		// Delete items (not files).
		assertTrue(UI.waitFor(() -> rows(files).size() == 2));
		select(files, added);
		press(dialog(() -> action(v, "Delete selected items(not delete file)").run(), "Delete items(not delete files). OK?"), "OK");
		assertTrue(UI.waitFor(() -> !registered(added)));
		// Deleting the item leaves added.txt on disk, and the list drops to one row, core.txt.
		assertTrue(added.exists());
		assertTrue(UI.waitFor(() -> rows(files).size() == 1));

		// Delete the project: its items and its own go, and the list loses it without an error.
		select(projects, dir);
		// With the project selected the confirmation names all project items; afterwards neither
		// the folder's item nor core.txt's may remain.
		press(dialog(() -> action(v, "Delete selected items(not delete file)").run(), "Delete all project items(not delete files). OK?"), "OK");
		assertTrue(UI.waitFor(() -> !registered(dir) && !registered(renamed)));
		assertTrue(UI.waitFor(() -> rows(projects).stream().noneMatch(d -> dir.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		Thread.sleep(500);
		// After a short pause exactly one shell may be visible, the workbench window, so losing
		// the row raised no error dialog.
		assertEquals(1, (int) UI.call(() -> (int) java.util.Arrays.stream(UI.window().getShell().getDisplay().getShells()).filter(Shell::isVisible).count()));
	}

	/** Projects alpha and alpha2 side by side: each lists only its own files, and renaming alpha leaves alpha2's. */
	@Test
	public void siblingProjectsKeepToTheirOwnFiles() throws Exception {
		// alpha2's path is alpha's path plus "2", so it begins with alpha's path; selecting alpha
		// must still list only a.txt.
		File alpha = project("a.txt"), alpha2 = new File(alpha.getPath() + "2"), b = new File(alpha2, "b.txt");
		assertTrue(alpha2.mkdir());
		Files.writeString(b.toPath(), "b");
		project(alpha2, "b.txt");
		IViewPart v = view(VIEW);
		TableViewer projects = viewer(v, "projectview"), files = viewer(v, "contentview");
		assertTrue(UI.waitFor(() -> rows(projects).stream().anyMatch(d -> alpha2.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		select(projects, alpha);
		assertTrue(UI.waitFor(() -> rows(files) != null && rows(files).size() > 0));
		// The test first waits for any rows, then requires exactly one.
		assertEquals(1, rows(files).size());

		File renamed = new File(alpha.getPath() + "-renamed");
		select(projects, alpha);
		Shell rn = dialog(() -> action(v, "Rename project/file").run(), "Enter new filename");
		UI.sync(() -> all(rn, Text.class).get(0).setText(renamed.getName()));
		press(rn, "OK");
		// Renaming alpha must move a.txt's item to the new folder, while alpha2 and b.txt stay
		// registered at their unchanged paths.
		assertTrue(UI.waitFor(() -> registered(new File(renamed, "a.txt"))));
		assertTrue(registered(alpha2) && registered(b));
	}

	/** A project whose folder was removed: refresh offers to drop its items. */
	@Test
	public void refreshOfARemovedProjectFolderOffersToDropItsItems() throws Exception {
		File dir = project("gone.txt");
		IViewPart v = view(VIEW);
		TableViewer projects = viewer(v, "projectview");
		assertTrue(UI.waitFor(() -> rows(projects).stream().anyMatch(d -> dir.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		// The file is deleted before the folder, since File.delete does not remove a folder that
		// still has files.
		assertTrue(new File(dir, "gone.txt").delete() && dir.delete());
		select(projects, dir);
		// Cancelling the offer must keep gone.txt's item, although its file is gone.
		press(dialog(() -> action(v, "Refresh project").run(), "Delete no file items of this project."), "Cancel");
		assertTrue(registered(new File(dir, "gone.txt")));
	}

	@Test
	public void nothingToRefreshIsOnlyTold() throws Exception {
		File dir = project("a.txt", "b.txt");
		IViewPart v = view(VIEW);
		TableViewer projects = viewer(v, "projectview");
		assertTrue(UI.waitFor(() -> rows(projects).stream().anyMatch(d -> dir.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		select(projects, dir);
		// With disk and items matching, the refresh only shows a message. The query counts data
		// whose path begins with the folder plus "/", so it finds a.txt and b.txt (two) and none
		// of the folder's own item.
		press(dialog(() -> action(v, "Refresh project").run(), "No need to refresh the project."), "OK");
		assertEquals(2, FrameworkPlugin.getDocumentsOfQuery(new jp.quadevex.concierge.framework.Request(4,
				"/mdata[starts-with(@filepath,'" + dir.getPath() + "/')]", "data")).size());
	}

	/** The move dialog confirmed at its start, the project folder itself: refused, the files stay. */
	@Test
	public void movingAProjectIntoItselfIsRefused() throws Exception {
		File dir = project("a.txt"), a = new File(dir, "a.txt");
		IViewPart v = view(VIEW);
		TableViewer projects = viewer(v, "projectview");
		assertTrue(UI.waitFor(() -> rows(projects).stream().anyMatch(d -> dir.getPath().equals(DataDomImpl.getFilePath((Document) d)))));
		select(projects, dir);
		// The answer names the project folder itself with a trailing slash.
		UI.answerFileDialog(dir.getPath() + "/");
		press(dialog(() -> action(v, "Move project").run(), "Specified location is inside the project."), "OK");
		assertTrue(a.exists() && registered(a));
		// Had the move gone ahead, a folder with the project's own name would exist inside it; its
		// absence and a.txt still registered show that nothing moved.
		assertFalse(new File(dir, dir.getName()).exists());
	}

	/** Saving the Project area before its fields are built leaves the document as it was. */
	@Test
	public void projectAreaSavedBeforeItsFieldsAreBuiltKeepsTheDocument() throws Exception {
		File dir = project("a.txt");
		Document doc = FrameworkPlugin.getDocumentByFilePath(dir.getPath());
		// The area is given a document but never builds its controls; saveDocument must then
		// return a document equal to the one it was given.
		ProjectDialogArea area = new ProjectDialogArea();
		area.setDocument(doc);
		assertEquals(doc, UI.call(() -> area.saveDocument()));
	}
}
