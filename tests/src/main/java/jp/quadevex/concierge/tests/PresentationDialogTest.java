/*
 * Writes a one-slide PowerPoint file with POI, with title and author set in its summary
 * information, then opens a DataDialog for a new Presentation document pointing at that file. Auto
 * fill out must copy title and author into their fields. After Place is typed and Save clicked,
 * the document stored under the file path must have Presentation as its default type and hold the
 * title and the place.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.eclipse.swt.SWT;
import org.junit.Test;
import org.w3c.dom.Document;

/** 022's typeXML gives the "Presentation" type; its dialog area fills title and author out of the file through 018. */
public class PresentationDialogTest {

	@Test
	public void filledOutFromTheSlidesAndSaved() throws Exception {
		Document type = TypeManager.getTypeDocument("Presentation");
		assertEquals("jp.quadevex.concierge.plugin.presentation", TypeDomImpl.getPluginID(type));
		File ppt = File.createTempFile("talk", ".ppt");
		ppt.deleteOnExit();
		HSLFSlideShow impl = HSLFSlideShow.create();
		SlideShow show = new SlideShow(impl);
		show.createSlide();
		// The information properties are created first, so that getSummaryInformation has a
		// property set to take the title and author.
		impl.createInformationProperties();
		impl.getSummaryInformation().setTitle("Okapi enzymes in the field");
		impl.getSummaryInformation().setAuthor("A. Okapi");
		try (FileOutputStream out = new FileOutputStream(ppt)) {
			show.write(out);
		}
		String path = ppt.getAbsolutePath();
		UI.sync(() -> {
			// The document starts with only a fresh unique ID and the file path, so any text in
			// the fields must come from the slides or from this test.
			Document doc = DataDomImpl.createDocument((Document) null);
			DomImpl.setID(doc, DomImpl.getUniqueID());
			DataDomImpl.setFilePath(doc, path);
			DataDialog d = new DataDialog(UI.window().getShell(), SWT.NONE);
			d.setNewDocument(doc, "Presentation", this);
			// With blocking off, open returns at once, so the test can press buttons and read the
			// fields while the dialog is showing.
			d.setBlockOnOpen(false);
			d.open();
			BookDialogTest.press(d, "Auto fill out");
			assertEquals("Okapi enzymes in the field", BookDialogTest.field(d, "Presentation Title").getText());
			assertEquals("A. Okapi", BookDialogTest.field(d, "Author").getText());
			BookDialogTest.field(d, "Place").setText("Kyoto");
			IBooksViewTest.click(IBooksViewTest.button(d.getShell(), "Save"));
			d.close();
		});
		// The stored document may appear only after the dialog closes, so the test waits until a
		// document is found for the path.
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentByFilePath(path) != null));
		Document doc = FrameworkPlugin.getDocumentByFilePath(path);
		assertEquals("Presentation", DataDomImpl.getDefaultType(doc));
		// The element is PresentationTitle without a space, unlike the field label; the text
		// parser reads the single text of each element.
		assertEquals("Okapi enzymes in the field", FrameworkPlugin.getParser("text").getSingleText(DataDomImpl.getElement(doc, "PresentationTitle", "Presentation")));
		assertEquals("Kyoto", FrameworkPlugin.getParser("text").getSingleText(DataDomImpl.getElement(doc, "Place", "Presentation")));
	}
}
