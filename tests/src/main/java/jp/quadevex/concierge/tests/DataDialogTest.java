package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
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
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentsOfQuery("OKAPI enzyme").size() == 1));
		assertEquals(id, DomImpl.getID(FrameworkPlugin.getDocumentsOfQuery("okapi").get(0)));
	}
}
