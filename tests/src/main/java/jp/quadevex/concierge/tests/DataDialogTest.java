/*
 * Saves data documents through DataDialog and checks what FrameworkPlugin then stores and finds.
 * Storing and text indexing finish after the calls return, so every check polls with UI.waitFor.
 * The second test keeps a dialog open on its second item, renames the first item from outside, and
 * then checks that Save writes the item the dialog shows.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.editor.DataDialogInput;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;
import org.w3c.dom.Document;

/** A data document for a file, saved from DataDialog; its text, extracted by 018, is searchable. */
public class DataDialogTest {

	/**
	 * Matches the exact button text, depth-first, and returns the first match or null.
	 */
	private static Button find(Control c, String text) {
		if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button b = find(child, text);
				if (b != null) return b;
			}
		return null;
	}

	@Test
	public void savedDocumentIsStoredAndItsTextFound() throws Exception {
		File file = File.createTempFile("note", ".xhtml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<html><head><title>Lab note</title></head>"
				+ "<body><p>Measured the okapi enzyme today</p></body></html>");
		String path = file.getAbsolutePath();
		UI.sync(() -> {
			// The document gets a unique ID and its file path before the dialog sees it. The saved
			// document is later looked up by that path.
			Document doc = DataDomImpl.createDocument((Document) null);
			DomImpl.setID(doc, DomImpl.getUniqueID());
			DataDomImpl.setFilePath(doc, path);
			DataDialog dialog = new DataDialog(UI.window().getShell(), SWT.NONE);
			dialog.setNewDocument(doc, "Unclassified", this);
			dialog.setBlockOnOpen(false);
			dialog.open();
			find(dialog.getShell(), "Save").notifyListeners(SWT.Selection, new Event());
			dialog.close();
		});
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentByFilePath(path) != null));
		long id = DomImpl.getID(FrameworkPlugin.getDocumentByFilePath(path));
		// The query is in a different letter case than the note's text, and the test expects
		// exactly one hit.
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentsOfQuery("OKAPI enzyme").size() == 1));
		assertEquals(id, DomImpl.getID(FrameworkPlugin.getDocumentsOfQuery("okapi").get(0)));
	}

	private static Document stored(String title) throws Exception {
		File file = File.createTempFile("item", ".txt");
		file.deleteOnExit();
		Document doc = DataDomImpl.createDocument((Document) null);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		DataDomImpl.setFilePath(doc, file.getAbsolutePath());
		DataDomImpl.setTitle(doc, title);
		// The test waits below until the document can be found by its file path.
		FrameworkPlugin.updateDocuments(new Request(1, doc, "data"), new Object());
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentByFilePath(file.getAbsolutePath()) != null));
		// a copy, so only what is saved reaches the database's cached document
		return (Document) FrameworkPlugin.getDocumentByFilePath(file.getAbsolutePath()).cloneNode(true);
	}

	/** Next to the second item; another view then saves the first item; Save stores the second item shown. */
	@Test
	public void saveAfterAnotherViewUpdatesStoresTheShownItem() throws Exception {
		Document first = stored("first item");
		Document second = stored("second item");
		String path = DataDomImpl.getFilePath(second);
		// A one-element array lets the UI lambda hand the dialog out to the later UI.sync block.
		DataDialog[] dialog = new DataDialog[1];
		UI.sync(() -> {
			ArrayList<DataDialogInput> inputs = new ArrayList<DataDialogInput>();
			inputs.add(new DataDialogInput(first, "Unclassified", false));
			inputs.add(new DataDialogInput(second, "Unclassified", false));
			dialog[0] = new DataDialog(UI.window().getShell(), SWT.NONE);
			dialog[0].setDocuments(inputs, this);
			dialog[0].setBlockOnOpen(false);
			dialog[0].open();
			// "Next" moves the dialog from the first item to the second.
			find(dialog[0].getShell(), "Next").notifyListeners(SWT.Selection, new Event());
		});
		// The rename is made on a copy, so the document the dialog holds for the first item is
		// left unchanged.
		Document changed = (Document) first.cloneNode(true);
		DataDomImpl.setTitle(changed, "first item renamed");
		FrameworkPlugin.updateDocuments(new Request(3, changed, "data"), new Object());
		assertTrue(UI.waitFor(() -> "first item renamed".equals(
				DataDomImpl.getTitle(FrameworkPlugin.getDocumentByFilePath(DataDomImpl.getFilePath(first))))));
		// After the database shows the rename, the test waits a further second so the dialog's
		// handling of that update is over before Save is pressed.
		Thread.sleep(1000);
		UI.sync(() -> {
			// This dialog labels the field "title" in lower case, unlike the Book form.
			BookDialogTest.field(dialog[0], "title").setText("second item renamed");
			find(dialog[0].getShell(), "Save").notifyListeners(SWT.Selection, new Event());
			dialog[0].close();
		});
		// The second item, looked up by its own path, must carry the new title.
		assertTrue(UI.waitFor(() -> "second item renamed".equals(
				DataDomImpl.getTitle(FrameworkPlugin.getDocumentByFilePath(path)))));
	}
}
