/*
 * Tests the XooNIps Client view end to end. Helpers store types and items in the framework's
 * database, an item table shows them, and a simulated drag and drop moves selected rows into the
 * view. The Upload action then writes a ZIP, which the test opens and parses entry by entry.
 * Dialogs that an action opens are answered by timers set before the action runs; the file
 * dialog's answer is registered beforehand through UI.answerFileDialog. The last test opens the
 * client's platform preference page, loads the platform list and counts the account documents it
 * stores.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.AccountsDomImpl;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.XooNIpsClient;
import jp.quadevex.concierge.plugin.xoonipsclient.preferences.XooNIpsPlatformData;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The XooNIps Client view writes an import ZIP of dropped items; its platform page loads the OPML list. */
public class XooNIpsClientTest {

	/**
	 * View id given to showView, which opens the view or brings the open one forward.
	 */
	static final String VIEW = "jp.quadevex.concierge.plugin.xoonipsclient";

	/**
	 * A type of the given plug-in (the client picks the item's builder by it) with the elements that
	 * plug-in gives its own type; stored under its own name, beside the types other tests make.
	 */
	static Document type(String name, String pluginid, String... elems) {
		// elems holds name and parser pairs, so "Title", "text" appends element Title with parser
		// text. The count must be even, or elems[i + 1] throws.
		Document t = DomImpl.createDocument("type");
		TypeDomImpl.setTypeName(t, name);
		TypeDomImpl.setPluginID(t, pluginid);
		for (int i = 0; i < elems.length; i += 2) TypeDomImpl.appendElement(t, elems[i], elems[i + 1], true, true, true);
		FrameworkPlugin.updateDocuments(new Request(1, t, "type"), true, null);
		return t;
	}

	/** A stored item of that type with the given element values. */
	static Document item(Document typedoc, String... values) {
		String type = TypeDomImpl.getTypeName(typedoc);
		Document doc = DataDomImpl.createDocument(typedoc);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		// values[1] is the first value, so the first pair must be the title: item(papers, "Title",
		// "Receptive fields…", …) makes that string the item's title.
		DataDomImpl.setTitle(doc, values[1]);
		DataDomImpl.setDefaultType(doc, type);
		for (int i = 0; i < values.length; i += 2) {
			Element e = DataDomImpl.getElement(doc, values[i], type);
			// Each value goes through the parser that the type gave the element, so the IDs string
			// is read by the identifiers parser rather than stored as it stands.
			FrameworkPlugin.getParser(e.getAttribute("parser")).putToElement(e, values[i + 1]);
		}
		DatabaseTest.send(1, doc);
		return doc;
	}

	static XooNIpsClient view() {
		return UI.call(() -> (XooNIpsClient) UI.window().getActivePage().showView(VIEW));
	}

	static Document xml(ZipFile z, ZipEntry e) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(z.getInputStream(e));
	}

	static String text(Document d, String tag) {
		// Text of the first element with this tag. A missing tag makes item(0) null, so the call
		// throws and the test fails.
		return d.getElementsByTagName(tag).item(0).getTextContent();
	}

	static List<String> texts(Document d, String tag) {
		List<String> out = new ArrayList<String>();
		// An absent tag gives an empty list. Repeated tags keep document order, which the author
		// assertions depend on.
		for (int i = 0; i < d.getElementsByTagName(tag).getLength(); i++) out.add(d.getElementsByTagName(tag).item(i).getTextContent());
		return out;
	}

	/** Presses Upload, saves to a new zip of that name in the file dialog and answers the message with OK. */
	static File upload(XooNIpsClient v, String name) throws Exception {
		// Each call writes under its own name in a shared xnp-export folder in the temp directory.
		// Any old file is deleted first so it cannot satisfy the later reads.
		File zip = new File(System.getProperty("java.io.tmpdir"), "xnp-export/" + name);
		zip.getParentFile().mkdirs();
		zip.delete();
		// The file dialog's answer is registered before the action runs, because the dialog blocks
		// once it is open.
		UI.answerFileDialog(zip.getPath());
		Action upload = ExportReferenceTest.field(v, "uploadAction");
		// seen[0] is filled once the Export message is answered. It stays null if that message is
		// not open when the 8000 ms timer fires, and the assertNotNull below catches this.
		Shell[] seen = new Shell[1];
		UI.sync(() -> {
			// the file dialog comes first, typed into for some seconds
			Display.getCurrent().timerExec(8000, () -> TabulatorTest.answer("Export", "OK", seen));
			upload.run();
		});
		assertNotNull(seen[0]);
		return zip;
	}

	@Test
	public void uploadWritesOneItemXmlEachAndTheAttachment() throws Exception {
		Document papers = type("XooNIpsPaper", "jp.quadevex.concierge.plugin.ipapers", "Author", "authors", "Title", "text",
				"Journal", "text", "Volume", "text", "Pages", "text", "Year", "text", "IDs", "identifiers");
		// IDs as iPapers writes them: fetched from PubMed (pubmed, doi), or from its cache (PubMed alone)
		Document paper = item(papers, "Title", "Receptive fields in the cat visual cortex", "Author", "Hubel DH, Wiesel TN",
				"Journal", "J Physiol", "Year", "1962", "Pages", "106-154", "IDs", "pubmed:=14449617, doi:=10.1113/jphysiol.1962.sp006837");
		// A second paper whose id key is a capitalised PubMed. The ZIP check expects it as a
		// pubmed_id with an empty doi.
		item(papers, "Title", "Circadian control of hepatic metabolism", "IDs", "PubMed:=31000002");
		Document book = item(type("XooNIpsBook", "jp.quadevex.concierge.plugin.ibooks", "Title", "text", "Author", "authors",
				"Publisher", "text", "Year", "text", "ISBN", "text"), "Title", "Principles of Neural Science", "Author", "Kandel ER", "Publisher", "Elsevier",
				"Year", "2000", "ISBN", "0838577016");
		File pdf = File.createTempFile("hubel", ".pdf");
		Files.writeString(pdf.toPath(), "%PDF-1.4 cat cortex");
		// Attaches the PDF to the first paper by its id. The ZIP should then carry the file under
		// files/, with an original name built from that id.
		FrameworkPlugin.importUserFile(pdf.getPath(), DomImpl.getID(paper));

		// both dragged out of an item table, which hands their type (none for two types) first
		Tabulator t = TabulatorTest.show("/mdata[data/@name='XooNIpsPaper' or data/@name='XooNIpsBook']");
		XooNIpsClient v = view();
		TableViewer items = ExportReferenceTest.field(v, "itemTableViewer");
		UI.call(() -> {
			// Rows 0, 1 and 2 are the three items the query shows. The Document[] dragged from
			// them is dropped on the view's item table.
			TabulatorTest.select(TabulatorTest.table(t), 0, 1, 2);
			ExportReferenceTest.drop(items.getControl(), ExportReferenceTest.<Document[]>drag(TabulatorTest.table(t), DataDomTransfer.getInstance()));
			return null;
		});
		List<String> types = UI.call(() -> {
			List<String> out = new ArrayList<String>();
			// Column 3 holds the type name. The names are compared after sorting, so row order
			// does not matter.
			for (TableItem i : items.getTable().getItems()) out.add(i.getText(3));
			return out;
		});
		assertEquals(List.of("XooNIpsBook", "XooNIpsPaper", "XooNIpsPaper"), types.stream().sorted().toList());

		File zip = upload(v, "import.zip");
		// All three items were exportable, so a complete export empties the table.
		assertEquals(0, (int) UI.call(() -> items.getTable().getItemCount()));

		Map<String, Document> byTitle = new HashMap<String, Document>();
		List<String> files = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(z.entries())) {
				if (e.getName().endsWith(".xml")) {
					Document d = xml(z, e);
					// Every item XML is named after its basic element's id attribute: an id of 12
					// would give 12.xml.
					assertEquals(e.getName(), ((Element) d.getElementsByTagName("basic").item(0)).getAttribute("id") + ".xml");
					// The titles differ, so keying by title picks out each item. A repeated title
					// would overwrite an entry and fail the size check below.
					byTitle.put(text(d, "title"), d);
				} else files.add(e.getName());
			}
			assertEquals(3, byTitle.size());
			Document p = byTitle.get("Receptive fields in the cat visual cortex"), b = byTitle.get("Principles of Neural Science");
			Document q = byTitle.get("Circadian control of hepatic metabolism");
			assertEquals(List.of("xnppaper", "xnpbook", "xnppaper"), List.of(text(p, "itemtype"), text(b, "itemtype"), text(q, "itemtype")));
			// The lower-case pubmed and doi keys of the IDs value become the pubmed_id and doi
			// elements.
			assertEquals(List.of("14449617", "10.1113/jphysiol.1962.sp006837"), List.of(text(p, "pubmed_id"), text(p, "doi")));
			// Only a PubMed id was given, so the doi element is present but empty.
			assertEquals(List.of("31000002", ""), List.of(text(q, "pubmed_id"), text(q, "doi")));
			assertEquals("J Physiol", text(p, "journal"));
			// The comma-separated Author value becomes one author element per name, in the order
			// given.
			assertEquals(List.of("Hubel DH", "Wiesel TN"), texts(p, "author"));
			assertEquals(List.of("Kandel ER"), texts(b, "author"));
			assertEquals("0838577016", text(b, "isbn"));
			// the paper's file: named in its item XML and stored under files/
			Element f = (Element) p.getElementsByTagName("file").item(0);
			assertEquals(DomImpl.getID(paper) + ".pdf", f.getAttribute("original_file_name"));
			// The non-XML entries are exactly the files/ folder entry followed by the stored file,
			// in that order.
			assertEquals(List.of("files/", f.getAttribute("file_name")), files);
			// The stored bytes match what was written to the temp PDF.
			assertEquals("%PDF-1.4 cat cortex", new String(z.getInputStream(z.getEntry(f.getAttribute("file_name"))).readAllBytes()));
			assertEquals(0, b.getElementsByTagName("file").getLength());
		}
	}

	@Test
	public void uploadKeepsItemsOfOtherTypesInTheTable() throws Exception {
		// Two types: one from the papers plug-in, which the client writes out, and one from the
		// presentation plug-in.
		item(type("XooNIpsMixPaper", "jp.quadevex.concierge.plugin.ipapers", "Title", "text", "IDs", "identifiers"),
				"Title", "Single units in the striate cortex", "IDs", "PubMed:=31000003");
		item(type("XooNIpsMixSlides", "jp.quadevex.concierge.plugin.presentation", "Title", "text"), "Title", "Lab meeting slides");

		Tabulator t = TabulatorTest.show("/mdata[data/@name='XooNIpsMixPaper' or data/@name='XooNIpsMixSlides']");
		XooNIpsClient v = view();
		TableViewer items = ExportReferenceTest.field(v, "itemTableViewer");
		UI.call(() -> {
			TabulatorTest.select(TabulatorTest.table(t), 0, 1);
			ExportReferenceTest.drop(items.getControl(), ExportReferenceTest.<Document[]>drag(TabulatorTest.table(t), DataDomTransfer.getInstance()));
			return null;
		});
		// Both dropped rows are listed before the upload.
		assertEquals(2, (int) UI.call(() -> items.getTable().getItemCount()));

		File zip = upload(v, "mixed.zip");
		// the paper is written; the slides, which the client cannot export, are not dropped from the table
		try (ZipFile z = new ZipFile(zip)) {
			// Only one item XML is in the ZIP, because the slides item is not written.
			assertEquals(1, Collections.list(z.entries()).stream().filter(e -> e.getName().endsWith(".xml")).count());
		}
		// Both rows remain after the upload, the written paper included.
		assertEquals(2, (int) UI.call(() -> items.getTable().getItemCount()));

		// the user deletes them from the table
		Action delete = ExportReferenceTest.field(v, "deleteAction");
		UI.sync(() -> {
			items.getTable().selectAll();
			Display d = Display.getCurrent();
			// The Yes answer is scheduled before delete.run because the confirmation blocks. The
			// timer then fires inside the confirmation's event loop.
			d.timerExec(300, () -> {
				for (Shell s : d.getShells())
					if ("Delete Item".equals(s.getText())) IBooksViewTest.click(IBooksViewTest.button(s, "Yes"));
			});
			delete.run();
		});
		assertEquals(0, (int) UI.call(() -> items.getTable().getItemCount()));
	}

	@Test
	public void uploadWithAnEmptyTableOnlySaysSo() throws Exception {
		XooNIpsClient v = view();
		Action upload = ExportReferenceTest.field(v, "uploadAction");
		Shell[] seen = new Shell[1];
		UI.sync(() -> {
			// Unlike upload(), no file dialog is answered and no delay is used. The message titled
			// XooNIps Client is answered as soon as it opens.
			TabulatorTest.answer("XooNIps Client", "OK", seen);
			upload.run();
		});
		assertNotNull(seen[0]);
		TableViewer items = ExportReferenceTest.field(v, "itemTableViewer");
		assertEquals(0, (int) UI.call(() -> items.getTable().getItemCount()));
	}

	@Test
	public void platformPageLoadsTheListAndKeepsItAsAccounts() throws Exception {
		UI.useStandIn();
		// The account count before the load, so the wait below expects exactly three more.
		int before = AccountsDomImpl.getAccountDocuments("xoonipsplatform").size();
		List<String> pages = new ArrayList<String>();
		List<String> names = UI.call(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(),
					"jp.quadevex.concierge.plugin.XooNIpsClientPlatform", null, null);
			d.setBlockOnOpen(false);
			d.open();
			// The page opened by id is the selected tree item. Its siblings under the same parent
			// are collected to check that no two pages share a name.
			TreeItem page = d.getTreeViewer().getTree().getSelection()[0];
			pages.add(page.getText());
			for (TreeItem i : page.getParentItem().getItems()) pages.add(i.getText());
			Table t = IBooksViewTest.all(d.getShell(), Table.class, new ArrayList<>()).get(0);
			// Rows present before load are remembered, so only the newly loaded names are
			// returned.
			int kept = t.getItemCount();
			IBooksViewTest.click(IBooksViewTest.button(d.getShell(), "load"));
			List<String> out = new ArrayList<String>();
			for (TableItem i : t.getItems()) out.add(i.getText(0));
			// OK is found by the button data that holds IDialogConstants.OK_ID rather than by its
			// label.
			for (Button b : IBooksViewTest.all(d.getShell(), Button.class, new ArrayList<>()))
				if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())) IBooksViewTest.click(b);
			return out.subList(kept, out.size());
		});
		// a name of its own under Window > Preferences > Concierge, beside 023's XooNIps Platform
		assertEquals("XooNIps Client", pages.get(0));
		// The set of sibling names has as many entries as the list only when every name is
		// distinct.
		assertEquals(pages.size() - 1, new HashSet<String>(pages.subList(1, pages.size())).size());
		// only the outlines of XooNIps platforms, not the heading nor the portal
		assertEquals(List.of("Visiome Platform", "Brain Machine Interface Platform", "Cerebellar Platform"), names);
		// Three loaded names should give three new account documents. waitFor allows for the store
		// lagging behind the dialog.
		assertTrue(UI.waitFor(() -> AccountsDomImpl.getAccountDocuments("xoonipsplatform").size() == before + 3));
		// Accounts whose URL contains that host are passed to updateDocuments with request code 2.
		for (Document a : AccountsDomImpl.getAccountDocuments("xoonipsplatform"))
			if (new XooNIpsPlatformData(a).getURL().contains("neuroinf.jp"))
				FrameworkPlugin.updateDocuments(new Request(2, a, "account"), true, null);
	}
}
