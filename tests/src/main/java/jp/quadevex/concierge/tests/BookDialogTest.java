/*
 * Opens DataDialog for Book items after UI.useStandIn(). Fields are found as the Text that comes
 * right after their label, and toolbar buttons by their tooltip. The tests check the ISBN-based
 * fill-out, the saved document and its thumbnail, and the dialog opened through TabulatorTest.edit
 * from the item table.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.w3c.dom.Document;

/** A new Book in DataDialog: 021's dialog area fills it out from its ISBN (ItemLookup), is edited and saved. */
public class BookDialogTest {

	/** The Text that follows the label with this text. */
	static Text field(DataDialog d, String label) {
		for (Label l : IBooksViewTest.all(d.getShell(), Label.class, new java.util.ArrayList<>()))
			if (label.equals(l.getText())) {
				org.eclipse.swt.widgets.Control[] c = l.getParent().getChildren();
				// The field is taken as the next sibling of the label in its parent's child order.
				// For example, if the label is child 4, child 5 is returned; the cast fails if
				// that child is not a Text.
				return (Text) c[java.util.Arrays.asList(c).indexOf(l) + 1];
			}
		return null;
	}

	static void press(DataDialog d, String tip) {
		// Every tool item with a matching tooltip is fired, on every toolbar. If none matches,
		// nothing happens.
		for (ToolBar tb : IBooksViewTest.all(d.getShell(), ToolBar.class, new java.util.ArrayList<>()))
			for (ToolItem ti : tb.getItems())
				if (tip.equals(ti.getToolTipText())) ti.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void filledOutFromIsbnEditedAndSaved() throws Exception {
		UI.useStandIn();
		assertNotNull(iBooksPlugin.getDefault()); // the bundle starts and registers the Book type
		UI.sync(() -> {
			DataDialog d = new DataDialog(UI.window().getShell(), SWT.NONE);
			// A null document asks the dialog to create a new one of type "Book".
			d.setNewDocument(null, "Book", this);
			d.setBlockOnOpen(false);
			d.open();
			field(d, "ISBN").setText("ISBN4873110004"); // not digits and hyphens: no lookup
			press(d, "Auto fill out");
			assertEquals("", field(d, "Title").getText());
			field(d, "ISBN").setText("4-87311-000-4");
			press(d, "Auto fill out");
			assertEquals("Microscopy in Practice", field(d, "Title").getText());
			assertEquals("E. Sato, F. Kim", field(d, "Author").getText());
			assertEquals("North Field Books", field(d, "Publisher").getText());
			assertEquals("2007-11-20", field(d, "Year").getText());
			field(d, "Price").setText("5800");
			IBooksViewTest.click(IBooksViewTest.button(d.getShell(), "Save"));
			d.close();
		});
		// The saved book is found by its ISBN without hyphens: "4-87311-000-4" becomes
		// "4873110004".
		Document doc = IBooksViewTest.book("4873110004");
		assertNotNull(doc);
		assertEquals("Microscopy in Practice", IBooksViewTest.text(doc, "Title"));
		assertEquals("5800", IBooksViewTest.text(doc, "Price"));
		assertEquals("Book", DataDomImpl.getDefaultType(doc));
		// The thumbnail file is named after the document ID plus ".jpg". A length above zero shows
		// it was written, since a missing file has length 0.
		assertTrue(new File(FrameworkPlugin.getThumbnailFileDirectory(), DomImpl.getID(doc) + ".jpg").length() > 0);
	}

	/** Edit in the item table opens an imported Book in the Book form, which fills out again from its ISBN. */
	@Test
	public void itemTableEditOpensTheBookForm() throws Exception {
		// The XPath picks a data document whose data element is named Book. The callback gets the
		// opened dialog, and its array is returned; seen is null when no such item could be
		// edited.
		String[] seen = TabulatorTest.edit("/mdata[data/@name='Book']", d -> {
			String title = field(d, "Title").getText();
			field(d, "Title").setText("");
			press(d, "Auto fill out");
			return new String[] { field(d, "ISBN").getText(), title, field(d, "Title").getText() };
		});
		assertNotNull(seen);
		// The failure message shows the ISBN that was actually found.
		assertTrue(seen[0], seen[0].matches("48731100\\d\\d"));
		assertTrue(seen[1].length() > 0);
		// The title is cleared before "Auto fill out", so an equal title shows the lookup filled
		// it in again.
		assertEquals(seen[1], seen[2]);
	}
}
