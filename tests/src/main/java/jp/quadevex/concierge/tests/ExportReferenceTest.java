/*
 * Drives the Export Reference view and its preference pages by reflection: private fields of the
 * view and pages are read by name, drag-and-drop events are built and handed straight to the
 * registered listeners, and actions are run directly. items() stores one Paper and one Book
 * document, and makeString drops both on a tab's list and returns what Make String shows. apply
 * opens a page in the Preferences dialog, lets a callback change it and presses OK;
 * checkPageSettings then checks that the saved settings shape each tab's output. Two tests click
 * or type with xdotool and are skipped where it is not installed.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.ExportReferencePlugin;
import jp.quadevex.concierge.plugin.Indexer;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.MappingField;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormat;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatAuthorsElement;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatDomImpl;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatElement;
import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.iBooksPlugin;
import jp.quadevex.concierge.plugin.indexer.ItemListView;
import jp.quadevex.concierge.plugin.tabulator.dnd.DragTableAdapter;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Export Reference view and its preference pages, on a paper and a book with three authors
 * each; ItemToString on the item table's dragged items.
 */
public class ExportReferenceTest {

	/**
	 * View ID for showView, which returns the already open instance when there is one, so the
	 * tests share one view.
	 */
	static final String VIEW = "jp.quadevex.concierge.plugin.exportreference";
	/**
	 * Prefix of the preference page IDs; apply appends a suffix such as CUSTOMIZE, REFER or
	 * BIBTEX.
	 */
	static final String PAGES = "jp.quadevex.concierge.plugin.exportreference.preferences.";
	/**
	 * Filled by items(); paper being non-null also marks that the setup has already run.
	 */
	static Document paperType, bookType, paper, book;

	/** The Paper and Book types as iPapers and iBooks make them, and one stored document of each with a file. Made once. */
	@BeforeClass
	public static void items() throws Exception {
		// A later call finds paper set and returns, so the items are stored only once while this
		// class stays loaded.
		if (paper != null) return;
		UI.useStandIn();
		view(); // Export Reference starts before iPapers and iBooks make their types, as on a new workspace.
		// Getting each plug-in's default instance is what makes its type, so both calls must come
		// before the type lookups below.
		IPapersPlugin.getDefault();
		iBooksPlugin.getDefault();
		paperType = TypeManager.getTypeDocument("Paper");
		bookType = TypeManager.getTypeDocument("Book");
		// Values come in name/value pairs. The Author value names three people separated by
		// commas, and every export below shows them as three separate authors.
		paper = data(paperType, "Title", "Receptive fields of single neurones", "Author", "Hubel DH, Wiesel TN, Kuffler SW",
				"Journal", "J Physiol", "Year", "1959", "Pages", "574-591", "IDs", "pubmed:=14403679, doi:=10.1113/jphysiol.1959.sp006308");
		book = data(bookType, "Title", "Molecular Biology of the Cell.", "Author", "Alberts B, Johnson A, Lewis J", "Publisher", "Garland", "Year", "2002");
	}

	/**
	 * Builds and stores a type document in the "type" collection, with one element for each pair
	 * in elems; each pair goes to appendElement as its two strings, and elems must have an even
	 * length. The test calls TypeManager.initializeTypeXML after making a type, before storing
	 * items of it.
	 */
	static Document type(String name, String... elems) {
		Document t = DomImpl.createDocument("type");
		TypeDomImpl.setTypeName(t, name);
		TypeDomImpl.setPluginID(t, "jp.quadevex.concierge.tests");
		t.getDocumentElement().setAttribute("dialogmode", "true");
		for (int i = 0; i < elems.length; i += 2) TypeDomImpl.appendElement(t, elems[i], elems[i + 1], true, true, true);
		FrameworkPlugin.updateDocuments(new Request(1, t, "type"), true, null);
		return t;
	}

	/** A stored item of that type with the given element values (name, value, ...), titled by the first, and a file. */
	static Document data(Document typedoc, String... values) throws Exception {
		Document doc = DataDomImpl.createDocument(typedoc);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		// values[1] is the first pair's value; fewer than two values throws here.
		DataDomImpl.setTitle(doc, values[1]);
		String typename = TypeDomImpl.getTypeName(typedoc);
		DataDomImpl.setDefaultType(doc, typename);
		for (int i = 0; i < values.length; i += 2) {
			// Each element is looked up under the type name and filled by the parser that its
			// parser attribute names, not set as raw text.
			Element e = DataDomImpl.getElement(doc, values[i], typename);
			FrameworkPlugin.getParser(e.getAttribute("parser")).putToElement(e, values[i + 1]);
		}
		// createTempFile needs a prefix of at least three characters, so a type name shorter than
		// that would throw here. The file holds the title's bytes.
		File f = File.createTempFile(typename, ".pdf");
		Files.write(f.toPath(), values[1].getBytes());
		DataDomImpl.setFilePath(doc, f.getPath());
		FrameworkPlugin.updateDocuments(new Request(1, doc, FrameworkPlugin.DATACOLLECTIONNAME), true, null);
		return doc;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** An SWT drag-and-drop event as the platform hands it to a listener. */
	static Object dndEvent(Class<?> eventClass, Widget w, Transfer transfer, Object data, Widget item) throws Exception {
		// Uses the first public constructor of the typed event class and treats its single
		// parameter type as the DND event class; its no-argument constructor is not public, hence
		// setAccessible.
		Constructor<?> k = eventClass.getConstructors()[0];
		Class<?> dndClass = k.getParameterTypes()[0];
		Constructor<?> dk = dndClass.getDeclaredConstructor();
		dk.setAccessible(true);
		Event e = (Event) dk.newInstance();
		e.widget = w;
		e.display = w.getDisplay();
		e.data = data;
		e.item = item;
		e.doit = true;
		// dataType is a non-public field of the DND event. It is set to the transfer's first
		// supported TransferData, so listeners see a format they accept.
		Field type = dndClass.getDeclaredField("dataType");
		type.setAccessible(true);
		type.set(e, transfer.getSupportedTypes()[0]);
		// The typed event copies its fields from e when it is built, so every field must be set
		// before this line.
		return k.newInstance(e);
	}

	/** Drops the dragged items (docs[0] the item table's type, null for mixed types) on a control. */
	static void drop(Control c, Document... docs) throws Exception {
		// The DropTarget is read from the widget data key that SWT stores it under. A control with
		// no drop target gives null, and a NullPointerException follows.
		DropTarget dt = (DropTarget) c.getData(DND.DROP_TARGET_KEY);
		// docs is passed as the event data unchanged, including the leading type document or null.
		DropTargetEvent e = (DropTargetEvent) dndEvent(DropTargetEvent.class, dt, DataDomTransfer.getInstance(), docs, null);
		// Only drop is sent; no dragEnter or dragOver comes first.
		for (DropTargetListener l : dt.getDropListeners()) l.drop(e);
	}

	/** Drags the selected rows of a control out as the given transfer; the data handed over. */
	@SuppressWarnings("unchecked")
	static <T> T drag(Control c, Transfer t) throws Exception {
		DragSource ds = (DragSource) c.getData(DND.DRAG_SOURCE_KEY);
		DragSourceEvent e = (DragSourceEvent) dndEvent(DragSourceEvent.class, ds, t, null, null);
		// Each listener gets dragStart, dragSetData and dragFinished in turn on the same event.
		// Whatever the last listener leaves in e.data is returned, and doit is never checked here.
		for (DragSourceListener l : ds.getDragListeners()) {
			l.dragStart(e);
			l.dragSetData(e);
			l.dragFinished(e);
		}
		return (T) e.data;
	}

	static IViewPart view() {
		return UI.call(() -> UI.window().getActivePage().showView(VIEW));
	}

	/** Selects a tab, drops both items on its list and runs Make String; the text it shows. */
	static String makeString(IViewPart v, int tab, String table, String text) throws Exception {
		return UI.call(() -> {
			CTabFolder tabs = field(v, "tabFolder");
			tabs.setSelection(tab);
			TableViewer list = field(v, table);
			drop(list.getControl(), null, paper, book);
			((Action) field(v, "makeStringAction")).run();
			return ((StyledText) field(v, text)).getText();
		});
	}

	/**
	 * Items chosen by type in the item table's type list and dragged onto each tab give text on each,
	 * also for a type made after this plug-in started (as iPapers and iBooks make theirs when first opened).
	 */
	@Test
	public void itemsOfATypeMadeSinceDraggedFromTheItemTableExport() throws Exception {
		IViewPart v = view();
		Document thesis = type("Thesis", "Author", "authors", "Title", "text", "Year", "text");
		// Rereads the types so that Thesis is known before items of it are stored.
		TypeManager.initializeTypeXML();
		data(thesis, "Title", "Binocular interaction in striate cortex", "Author", "Wiesel TN, Hubel DH", "Year", "1962");
		data(thesis, "Title", "Ocular dominance columns", "Author", "LeVay S, Stryker MP, Shatz CJ", "Year", "1978");
		// The query matches all three types, so the item table holds the Paper, the Book and both
		// Thesis items.
		Tabulator t = TabulatorTest.show("/mdata[data/@name='Paper' or data/@name='Book' or data/@name='Thesis']");
		String[] out = UI.call(() -> {
			List<Table> lists = new ArrayList<Table>();
			// The first table collected is the type list, whose rows are looked up by type name
			// below.
			TabulatorTest.collect(t.getIndexer(), lists);
			String[] r = new String[3];
			// For each tab, each type in turn is chosen in the type list, all of its rows are
			// selected and dragged out as documents, and they are dropped on that tab's list. Make
			// String then fills the tab's text.
			for (int i = 0; i < 3; i++) {
				((CTabFolder) field(v, "tabFolder")).setSelection(i);
				for (String type : new String[] { "Paper", "Book", "Thesis" }) {
					TabulatorTest.select(lists.get(0), TabulatorTest.items(lists.get(0)).indexOf(type));
					TabulatorTest.table(t).selectAll();
					// Both arrays are in tab order: BibTeX, Refer/BibIX, Customize.
					drop(((TableViewer) field(v, new String[] { "bibtexItemTableView", "referbibixItemTableView", "customizeItemTableView" }[i])).getControl(),
							(Document[]) drag(TabulatorTest.table(t), DataDomTransfer.getInstance()));
				}
				((Action) field(v, "makeStringAction")).run();
				r[i] = ((StyledText) field(v, new String[] { "bibtexStyledText", "referbibixStyledText", "customizeReferenceFormatStyledText" }[i])).getText();
			}
			return r;
		});
		// The key is the first author's surname followed by the year, for example Wiesel TN and
		// 1962 give Wiesel1962. The Thesis entries show an empty journal field, because those
		// items have no journal value.
		for (String s : new String[] { "author = \"Hubel DH and Wiesel TN and Kuffler SW\",\n\ttitle = \"Receptive fields of single neurones\"",
				"author = \"Alberts B and Johnson A and Lewis J\",\n\ttitle = \"Molecular Biology of the Cell.\"",
				"@article{ Wiesel1962,\n\tauthor = \"Wiesel TN and Hubel DH\",\n\ttitle = \"Binocular interaction in striate cortex\",\n\tjournal = \"\",\n\tyear = \"1962\"",
				"@article{ LeVay1978,\n\tauthor = \"LeVay S and Stryker MP and Shatz CJ\",\n\ttitle = \"Ocular dominance columns\",\n\tjournal = \"\",\n\tyear = \"1978\"" })
			assertTrue(out[0], out[0].contains(s));
		// The default Refer/BibIX mapping maps no element (its tags are not element names).
		assertTrue(out[1], out[1].endsWith("%0 Generic\n%A \n%T \n%B \n%E \n%D \n%V \n%N \n%P \n%I \n%C \n%K \n%X \n%U \n%R \n"));
		// In the Customize output, an author "Hubel DH" becomes "Hubel, DH..", and the last author
		// is joined with " & ". The Book's title "Molecular Biology of the Cell." appears without
		// its final period.
		for (String s : new String[] { "Hubel, DH.., Wiesel, TN.. & Kuffler, SW.., Receptive fields of single neurones, J Physiol, , , 574-591, 1959",
				"Molecular Biology of the Cell, Alberts, B.., Johnson, A.. & Lewis, J.., Garland, 2002",
				"Wiesel, TN.. & Hubel, DH.., Binocular interaction in striate cortex, 1962\n",
				"LeVay, S.., Stryker, MP.. & Shatz, CJ.., Ocular dominance columns, 1978\n" })
			assertTrue(out[2], out[2].contains(s));
	}

	@Test
	public void bibtexTabMakesEntriesOfBothItems() throws Exception {
		String s = makeString(view(), 0, "bibtexItemTableView", "bibtexStyledText");
		// The key Hubel1959 comes from the first author's surname and the year 1959.
		assertTrue(s, s.contains("@article{ Hubel1959,\n\tauthor = \"Hubel DH and Wiesel TN and Kuffler SW\",\n"
				+ "\ttitle = \"Receptive fields of single neurones\",\n\tjournal = \"J Physiol\",\n\tyear = \"1959\""));
		// The stored pages "574-591" must come out with a doubled hyphen.
		assertTrue(s, s.contains("\tpages = \"574--591\""));
		assertTrue(s, s.contains("@article{ Alberts2002,\n\tauthor = \"Alberts B and Johnson A and Lewis J\""));
	}

	@Test
	public void customizeTabJoinsAuthorsAndDragsOutTextAndRtf() throws Exception {
		IViewPart v = view();
		String s = makeString(v, 2, "customizeItemTableView", "customizeReferenceFormatStyledText");
		// The default format: every element, ", " between; authors as "Last, F.M." (no middle name).
		assertTrue(s, s.contains("Hubel, DH.., Wiesel, TN.. & Kuffler, SW.., Receptive fields of single neurones, J Physiol, , , 574-591, 1959, , 14403679, , \n"));
		assertTrue(s, s.contains("Alberts, B.., Johnson, A.. & Lewis, J.."));
		// The same rows are dragged out as plain text and as RTF. The text drag must carry the
		// same line that the view shows.
		String[] out = UI.call(() -> {
			TableViewer list = field(v, "customizeItemTableView");
			list.getTable().selectAll();
			return new String[] { drag(list.getControl(), TextTransfer.getInstance()),
					drag(list.getControl(), RTFTransfer.getInstance()) };
		});
		assertTrue(out[0], out[0].contains("Hubel, DH.., Wiesel, TN.. & Kuffler, SW.., Receptive fields of single neurones, J Physiol, , , 574-591, 1959, , 14403679, , \n"));
		assertTrue(out[1], out[1].startsWith("{\\rtf1") && out[1].contains("{\\b0\\i0\\ulnone \\u71 \\u97 \\u114 "));
	}

	/** Opens Window > Preferences on a page of Export Reference, lets set change it (null: as it stands) and applies it. */
	static void apply(String id, PageSetter set) {
		UI.sync(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), PAGES + id, null, null);
			// With blocking off, open() returns at once, so the page can be changed and OK pressed
			// from here. Closing in finally keeps a failing page from leaving the dialog open.
			d.setBlockOnOpen(false);
			d.open();
			try {
				PreferencePage page = (PreferencePage) d.getSelectedPage();
				if (set != null) set.set(page);
				// performOk must return true, meaning the page accepted its values.
				assertTrue(page.performOk());
			} catch (Exception e) {
				// Checked exceptions from the setter are rethrown unchecked, as the other sync
				// blocks here do.
				throw new RuntimeException(e);
			} finally {
				d.close();
			}
		});
	}

	/**
	 * Like a Consumer of the page, but allowed to throw, because setters call field, which throws
	 * Exception.
	 */
	interface PageSetter {
		void set(PreferencePage page) throws Exception;
	}

	/**
	 * Selects, with reveal, every row whose text equals type; when none matches, nothing is
	 * selected and the page keeps its current type.
	 */
	static void selectType(PreferencePage page, String viewer, String type) throws Exception {
		TableViewer types = field(page, viewer);
		for (int i = 0; i < types.getTable().getItemCount(); i++)
			if (type.equals(types.getTable().getItem(i).getText())) types.setSelection(new StructuredSelection(types.getElementAt(i)), true);
	}

	/**
	 * Suffixes appended to PAGES to name each preference page.
	 */
	static final String CUSTOMIZE = "customize.CustomizeReferenceFormatPreferencePage", REFER = "ReferBibIX.ReferBibIXPreferencePage",
			BIBTEX = "BibTeX.BibTeXPreferencePage";

	/**
	 * The three pages that share the exportmappingdata collection, each set and applied (Customize, Refer/BibIX, BibTeX), then
	 * Refer/BibIX and Customize applied again as they stand: each keeps its own settings and the others' (one document per type
	 * each), and they shape Make String on their tabs.
	 */
	@Test
	public void pagesAppliedOneAfterAnotherKeepEachOthersSettings() throws Exception {
		apply(CUSTOMIZE, page -> {
			selectType(page, "typeTableViewer", "Book");
			// Authors first, in bold, then a line break before the rest.
			TableViewer edit = field(page, "formatEditTableViewer");
			@SuppressWarnings("unchecked")
			ArrayList<Object> row = (ArrayList<Object>) ((List<?>) edit.getInput()).get(0);
			// Index 2 is taken to be the authors element; the later check that element 0 is a
			// ReferenceDataFormatAuthorsElement confirms it.
			Object authors = row.remove(2);
			((ReferenceDataFormatElement) authors).setBold(true);
			row.add(0, authors);
			row.add(1, new jp.quadevex.concierge.plugin.customize.ReferenceDataFormatEscapeSequenceElement("CR"));
		});
		apply(REFER, page -> {
			selectType(page, "typeTableView", "Paper");
			TableViewer mapping = field(page, "mappingTableViewer");
			// The cell editor's items are the source element names, so indexOf turns a name into
			// the index that modify expects; a name that is absent gives -1.
			List<String> sources = List.of(((ComboBoxCellEditor) field(page, "comboBoxCellEditor")).getItems());
			for (Object o : (List<?>) mapping.getInput()) {
				MappingField f = (MappingField) o;
				// Only %A and %T are mapped, to Author and Title. checkPageSettings then expects
				// one %A line per Paper author, followed by the title.
				if (f.getDst().equals("%A")) mapping.getCellModifier().modify(f, "A", sources.indexOf("Author"));
				if (f.getDst().equals("%T")) mapping.getCellModifier().modify(f, "A", sources.indexOf("Title"));
			}
		});
		// Unclassified gets the citation key pattern %title5%:%title%. checkPageSettings expects a
		// document titled "Notes on the visual cortex" to get the key
		// Notes:Notes_on_the_visual_cortex.
		apply(BIBTEX, page -> {
			selectType(page, "typeTableView", "Unclassified");
			((org.eclipse.swt.widgets.Text) field(page, "citationKeyText")).setText("%title5%:%title%");
		});
		// Refer/BibIX and Customize are applied again unchanged, so their OK must not drop what
		// the BibTeX page wrote to the shared collection.
		apply(REFER, null);
		apply(CUSTOMIZE, null);
		// Each root must have exactly one document per type in exportmappingdata; a page that
		// duplicated or removed another page's documents would break the count.
		for (String root : new String[] { "/referencedataformat", "/referbibixmappingdata", "/bibtexmappingdata" })
			assertEquals(root, TypeManager.getAllTypeDocuments(true, true, true).size(),
					FrameworkPlugin.getDocumentsOfQuery(new Request(4, root, "exportmappingdata")).size());
		ReferBibIXMappingDataDomImpl.readCurrentMappingDataList();
		jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingDataDomImpl.readCurrentMappingDataList();
		ReferenceDataFormatDomImpl.readFormatList();
		ReferenceDataFormat f = ReferenceDataFormatDomImpl.getCurrentFormat("Book");
		assertTrue(f.getElementList().get(0) instanceof ReferenceDataFormatAuthorsElement);
		assertTrue(((ReferenceDataFormatElement) f.getElementList().get(0)).getBold());
		// With the bold authors element first in the Book format, the RTF must open a run with \b
		// rather than the \b0 that the unedited format gives.
		String rtf = ReferenceDataFormatDomImpl.createRTFText(book, null);
		assertTrue(rtf, rtf.startsWith("{\\rtf1\\ansi") && rtf.contains("{\\fonttbl\\f0\\fnil "));
		assertTrue(rtf, rtf.contains("{\\b\\i0\\ulnone \\u65 \\u108 "));
		checkPageSettings();
	}

	/** Customize: a data set added on the "..." dialog, then deleted there: the type's first one shows again and applies. */
	@Test
	public void aDataSetDeletedOnTheDialogGivesWayToTheFirst() throws Exception {
		// Holds the data set combo's text before the add and after the delete; array slots let the
		// page lambda fill them.
		String[] shown = new String[2];
		apply(CUSTOMIZE, page -> {
			selectType(page, "typeTableViewer", "Unclassified");
			Combo sets = ((org.eclipse.jface.viewers.ComboViewer) field(page, "datasetListCombo")).getCombo();
			shown[0] = sets.getText();
			// The name dialog is answered by a task queued before New is pressed, because New
			// opens that dialog and waits; the queued task runs once the dialog's event loop
			// dispatches.
			editDataSets(page, s -> {
				s.getDisplay().asyncExec(() -> {
					Shell in = shell("Input Format Name");
					AccountPreferenceTest.find(in, org.eclipse.swt.widgets.Text.class, new ArrayList<>()).get(0).setText("Second");
					AccountPreferenceTest.press(in, "OK");
				});
				AccountPreferenceTest.press(s, "New");
			});
			// The newly added set becomes the combo's current text.
			assertEquals("Second", sets.getText());
			editDataSets(page, s -> {
				Table t = AccountPreferenceTest.find(s, Table.class, new ArrayList<>()).get(0);
				// The last row is taken to be the set just added.
				t.setSelection(t.getItemCount() - 1);
				AccountPreferenceTest.press(s, "Delete");
			});
			shown[1] = sets.getText();
		});
		assertEquals(shown[0], shown[1]);
	}

	/** The older Reference Format page (built, not on the Preferences tree): a format named with a space is kept on OK. */
	@Test
	public void aFormatNameWithASpaceIsSavedAndReadBack() throws Exception {
		// The first call adds a format and presses OK; the second reopens the page and only reads,
		// so the assertion sees what OK stored.
		List<String> names = UI.call(() -> {
			formatNames(true);
			return formatNames(false);
		});
		assertTrue(names.toString(), names.contains("Short form"));
	}

	/** Opens the older Reference Format page; adds a format "Short form" to Paper and presses OK, or reads Paper's format names. */
	static List<String> formatNames(boolean add) throws Exception {
		// A manager holding only this page, so the dialog opens with that page selected.
		org.eclipse.jface.preference.PreferenceManager m = new org.eclipse.jface.preference.PreferenceManager();
		m.addToRoot(new org.eclipse.jface.preference.PreferenceNode("referenceformat",
				new jp.quadevex.concierge.framework.preferences.ReferenceFormatPreferencePage()));
		PreferenceDialog d = new PreferenceDialog(UI.window().getShell(), m);
		d.setBlockOnOpen(false);
		d.open();
		List<String> r = new ArrayList<String>();
		try {
			PreferencePage page = (PreferencePage) d.getSelectedPage();
			TableViewer types = field(page, "typeTableViewer");
			for (int i = 0; i < types.getTable().getItemCount(); i++) {
				jp.quadevex.concierge.util.ReferenceFormatData rfd = (jp.quadevex.concierge.util.ReferenceFormatData) types.getElementAt(i);
				// Only Paper's row is changed or read.
				if (!"Paper".equals(rfd.getTypeName())) continue;
				if (add) rfd.newFormatName("Short form");
				for (Object o : rfd.getFormatNameList()) r.add(((jp.quadevex.concierge.util.ReferenceFormatNameData) o).getName());
			}
			// OK is pressed only when adding; a read closes the dialog without saving.
			if (add) assertTrue(page.performOk());
		} finally {
			d.close();
		}
		return r;
	}

	/** Opens the Customize page's "..." dialog, takes the step in it, then presses OK. */
	static void editDataSets(PreferencePage page, java.util.function.Consumer<Shell> step) throws Exception {
		Button edit = field(page, "datasetEditButton");
		// Queued before the button fires, because the dialog that the selection opens blocks until
		// it is closed. The queued task finds the dialog by title, runs the step and presses OK.
		edit.getDisplay().asyncExec(() -> {
			Shell s = shell("Edit Data Set");
			step.accept(s);
			AccountPreferenceTest.press(s, "OK");
		});
		// Fires the button's Selection listeners directly, without a real click.
		edit.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Takes the first visible shell with that title and fails at once if there is none, with no
	 * waiting. It must run on the UI thread, because Display.getCurrent is null elsewhere.
	 */
	static Shell shell(String title) {
		for (Shell s : org.eclipse.swt.widgets.Display.getCurrent().getShells())
			if (title.equals(s.getText()) && s.isVisible()) return s;
		throw new AssertionError("no dialog " + title);
	}

	/** Make String on each tab as the pages' settings shape it; also after a restart (OlderPreferencesRestartTest). */
	static void checkPageSettings() throws Exception {
		IViewPart v = view();
		// A document made with no type document, dropped alone on the BibTeX list so that its key
		// shows in the output.
		Document note = DataDomImpl.createDocument((Document) null);
		DomImpl.setID(note, DomImpl.getUniqueID());
		DataDomImpl.setTitle(note, "Notes on the visual cortex");
		UI.sync(() -> {
			try {
				((CTabFolder) field(v, "tabFolder")).setSelection(0);
				drop(((TableViewer) field(v, "bibtexItemTableView")).getControl(), null, note);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// makeString then drops the Paper and the Book as well, so the BibTeX text holds the note
		// and both items.
		String s = makeString(v, 0, "bibtexItemTableView", "bibtexStyledText");
		assertTrue(s, s.contains("{ Notes:Notes_on_the_visual_cortex,\n"));
		s = makeString(v, 1, "referbibixItemTableView", "referbibixStyledText");
		// The Paper's %A and %T lines come from the mapping set on the Refer/BibIX page; another
		// entry keeps both empty.
		assertTrue(s, s.contains("%0 Generic\n%A Hubel DH\n%A Wiesel TN\n%A Kuffler SW\n%T Receptive fields of single neurones\n"));
		assertTrue(s, s.contains("%0 Generic\n%A \n%T \n"));
		s = makeString(v, 2, "customizeItemTableView", "customizeReferenceFormatStyledText");
		// The Book's format now begins with the bold authors and a line break, then the remaining
		// elements separated by ", ".
		assertTrue(s, s.contains("Alberts, B.., Johnson, A.. & Lewis, J..\nMolecular Biology of the Cell, , Garland, 2002, , , , , , "));
	}

	@Test
	public void draggedItemsRenderInTheTypeChosenOnThePreferencePage() throws Exception {
		String[] out = UI.call(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(),
					PAGES + "ExportReferencePreferencePage", null, null);
			d.setBlockOnOpen(false);
			d.open();
			String[] r = new String[2];
			try {
				PreferencePage page = (PreferencePage) d.getSelectedPage();
				assertEquals("ExportReferencePreferencePage", page.getClass().getSimpleName());
				// radio searches the page's whole widget tree for a button with that label.
				Button customize = radio((Composite) page.getControl(), "Customize");
				customize.setSelection(true);
				// setSelection sends no event, so Selection is fired by hand for the page to see
				// the choice.
				customize.notifyListeners(SWT.Selection, new Event());
				assertTrue(page.performOk());
				// The type document comes first and the item second, as in the documents that drop
				// hands over.
				r[0] = new DragTableAdapter(null).toString(new Document[] { paperType, paper }).toString();
				Button bibtex = radio((Composite) page.getControl(), "BibTeX");
				// Setting a radio button in code does not clear the others, so Customize is
				// cleared by hand.
				customize.setSelection(false);
				bibtex.setSelection(true);
				bibtex.notifyListeners(SWT.Selection, new Event());
				assertTrue(page.performOk());
				r[1] = new DragTableAdapter(null).toString(new Document[] { bookType, book }).toString();
			} finally {
				d.close();
			}
			return r;
		});
		assertTrue(out[0], out[0].startsWith("Hubel, DH.., Wiesel, TN.. & Kuffler, SW.., Receptive fields of single neurones, "));
		assertTrue(out[1], out[1].startsWith("@article{ Alberts2002,\n"));
		// The BibTeX choice is stored under ReferenceType as the string "bibtex".
		assertEquals("bibtex", ExportReferencePlugin.getDefault().getPreferenceStore().getString("ReferenceType"));
	}

	/** Rows the Indexer puts into the item table, clicked there (xdotool), drag out in their own type: as text and onto the view. */
	@Test
	public void indexerRowsClickedInTheTableDragWithTheirFields() throws Exception {
		// Skipped rather than failed where xdotool is not installed.
		org.junit.Assume.assumeTrue(new File("/usr/bin/xdotool").canExecute());
		// Set beforehand, so the dragged text comes out as a BibTeX entry.
		ExportReferencePlugin.getDefault().getPreferenceStore().setValue("ReferenceType", "bibtex");
		Tabulator t = UI.call(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective("jp.quadevex.concierge.framework.PerspectiveBibliograph", UI.window());
			Indexer indexer = (Indexer) page.showView(IndexerTest.ID);
			Combo types = field(indexer, "typecombo");
			types.select(types.indexOf("Paper"));
			// select sends no Modify event, so one is fired by hand for the Indexer to react to
			// the chosen type.
			types.notifyListeners(SWT.Modify, new Event());
			((ItemListView) field(indexer, "itemlistview")).viewer1.setSelection(new StructuredSelection("Year"));
			return (Tabulator) page.findView(TabulatorTest.ID);
		});
		Table table = TabulatorTest.table(t);
		org.eclipse.swt.graphics.Point p = UI.call(() -> {
			// The centre of the title row's column 1, turned into display coordinates, which is
			// what xdotool's mousemove takes.
			Rectangle r = table.getItem(TabulatorTest.column(t, "Title").indexOf("Receptive fields of single neurones")).getBounds(1);
			return table.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		});
		// the first click also activates the table's view; a second one, a second later, as a user does when no row took it
		UI.xdotool("mousemove", "" + p.x, "" + p.y, "click", "--repeat", "2", "--delay", "1000", "1");
		// Waits until exactly one row is selected and the table's view is the active part, so the
		// drags read a real selection.
		assertTrue(UI.waitFor(() -> UI.call(() -> table.getSelectionCount() == 1 && UI.window().getActivePage().getActivePart() == t)));
		String text = UI.call(() -> drag(table, TextTransfer.getInstance()));
		Document[] docs = UI.call(() -> drag(table, DataDomTransfer.getInstance()));
		String shown = UI.call(() -> {
			IViewPart v = UI.window().getActivePage().showView(VIEW);
			((CTabFolder) field(v, "tabFolder")).setSelection(0);
			drop(((TableViewer) field(v, "bibtexItemTableView")).getControl(), docs);
			return ((StyledText) field(v, "bibtexStyledText")).getText();
		});
		UI.call(() -> PlatformUI.getWorkbench().showPerspective("jp.quadevex.concierge.perspectives.ConciergePerspective", UI.window()));
		for (String s : new String[] { text, shown })
			assertTrue(s, s.contains("author = \"Hubel DH and Wiesel TN and Kuffler SW\",\n\ttitle = \"Receptive fields of single neurones\",\n\tjournal = \"J Physiol\",\n\tyear = \"1959\""));
	}

	/**
	 * Depth-first over the children; the first button whose text matches wins, and null means none
	 * was found.
	 */
	static Button radio(Composite c, String text) {
		for (Control k : c.getChildren()) {
			if (k instanceof Button && text.equals(((Button) k).getText())) return (Button) k;
			if (k instanceof Composite) {
				Button b = radio((Composite) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void layoutToggleTurnsTheSash() throws Exception {
		IViewPart v = view();
		// The orientation is read between the two actions, so both layouts are seen on the same
		// sash.
		int[] o = UI.call(() -> {
			((CTabFolder) field(v, "tabFolder")).setSelection(0);
			SashForm sash = field(v, "bibtexSashForm");
			((Action) field(v, "verticalLayoutAction")).run();
			int a = sash.getOrientation();
			((Action) field(v, "horizontalLayoutAction")).run();
			return new int[] { a, sash.getOrientation() };
		});
		assertEquals(SWT.VERTICAL, o[0]);
		assertEquals(SWT.HORIZONTAL, o[1]);
	}

	/** Export File writes the shown text to the file named in the save dialog (typed with xdotool). */
	@Test
	public void exportFileWritesTheBibFile() throws Exception {
		org.junit.Assume.assumeTrue(new File("/usr/bin/xdotool").canExecute());
		IViewPart v = view();
		String shown = makeString(v, 0, "bibtexItemTableView", "bibtexStyledText");
		File out = new File(Files.createTempDirectory("export").toFile(), "refs.bib");
		// The answer is prepared before the action runs, because the save dialog blocks once it is
		// open. getNow(false) gives false if the dialog was never answered.
		java.util.concurrent.CompletableFuture<Boolean> dialog = UI.answerFileDialog(out.getPath());
		UI.sync(() -> {
			try {
				((Action) field(v, "exportFileAction")).run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue("Export BibTeX File dialog", dialog.getNow(false));
		assertTrue(UI.waitFor(() -> out.exists() && out.length() > 0));
		// The file must hold exactly the text shown, decoded in the platform's default charset.
		assertEquals(shown, new String(Files.readAllBytes(out.toPath())));
	}

	/** The harmless mistake: Export File on an empty list makes nothing and asks for no file. */
	@Test
	public void exportFileOfAnEmptyListDoesNothing() throws Exception {
		IViewPart v = view();
		String shown = UI.call(() -> {
			((CTabFolder) field(v, "tabFolder")).setSelection(1);
			TableViewer list = field(v, "referbibixItemTableView");
			// All rows are removed first, so Export File runs on an empty list.
			list.getTable().selectAll();
			((Action) field(v, "deleteDataDocAction")).run();
			((Action) field(v, "exportFileAction")).run();
			assertEquals(0, list.getTable().getItemCount());
			return ((StyledText) field(v, "referbibixStyledText")).getText();
		});
		assertEquals("", shown);
		// After the action, the active shell must be the workbench window or none, meaning no file
		// dialog was left open.
		assertFalse(UI.call(() -> UI.window().getShell().getDisplay().getActiveShell() != UI.window().getShell()
				&& UI.window().getShell().getDisplay().getActiveShell() != null));
	}
}
