/*
 * Checks the stored Note type and the first old note that LabNoteTest.notes returns, and requires
 * that the type reports version 2.0 and the note has been carried over to its new layout.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;

import org.junit.Test;
import org.w3c.dom.Document;

/** Second start: the "Note" type of 004 replaced the version-1 type, and LabNoteUpdater converted the old note. */
public class LabNoteUpdateTest {

	@Test
	public void oldNoteIsConvertedToVersionTwo() throws Exception {
		assertEquals("2.0", TypeDomImpl.getVersion(TypeManager.getTypeDocument("Note")));
		Document doc = LabNoteTest.notes(LabNoteTest.OLD).get(0);
		assertEquals("2", DataDomImpl.getDataOfType(doc, "Note").getAttribute("version"));
		// No Content element may remain in the note, and the text "pipetted 5 ml" must instead be
		// found in the file the document points to.
		assertEquals(0, doc.getElementsByTagName("Content").getLength());
		String path = DataDomImpl.getFilePath(doc);
		// The file name must end with a hyphen, the document's ID and .html; the path is also the
		// assertion message, so a failure shows it.
		assertTrue(path, path.endsWith("-" + DomImpl.getID(doc) + ".html"));
		assertTrue(Files.readString(new File(path).toPath()).contains("pipetted 5 ml"));
	}
}
