/*
 * Exercises the XoonipsLink2 view against a test XooNIps site. Test methods run in name order, a_
 * through p_, and each builds on the state the earlier ones leave: a refused login, a guest login,
 * then a registered login whose connection and selections the later tests use. Helpers reach the
 * view's private fields by reflection and run its actions asynchronously, so that onShell can poll
 * for and answer the modal dialogs they open. Drops are simulated by building SWT drop events and
 * calling the view's drop listeners directly. What the site holds afterwards is checked through a
 * separate session from site(), and local copies through the framework's document queries.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.XooNIpsConnection;
import jp.quadevex.concierge.plugin.XoonipsLink2;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsQueryFactory;
import jp.quadevex.xoonips.XooNIpsSession;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The XoonipsLink2 view against the XooNIps stand-in site: login, index tree, search, item jobs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XoonipsLinkTest {

	static final String SITE = "http://platform1.xoonips.test/";
	/**
	 * The view opened by open(). The tests share it, and XooNIpsPlatformPreferenceTest also calls
	 * open to get it.
	 */
	static XoonipsLink2 view;

	@BeforeClass
	public static void open() {
		UI.useStandIn();
		UI.sync(() -> {
			try {
				// showView throws a checked PartInitException, which is rethrown unchecked so the
				// lambda fits UI.sync.
				view = (XoonipsLink2) UI.window().getActivePage().showView("jp.quadevex.concierge.plugin.xoonipslink");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		// getDeclaredField searches only the object's own class, not its superclasses, so the
		// field must be declared there. The read runs on the display thread through UI.call.
		return UI.call(() -> {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		});
	}

	/** Runs a view action later on the display thread (it may open a modal dialog). */
	static void run(String action) {
		Action a = field(view, action);
		// asyncExec is used rather than a sync call because the action may block in a modal
		// dialog. Running it later leaves the caller free to poll for that dialog and answer it.
		Display.getDefault().asyncExec(a::run);
	}

	/** Waits for the shell with this title and runs r on it. */
	static void onShell(String title, java.util.function.Consumer<Shell> r) throws Exception {
		// Polls the open shells until a visible one has the title. r runs inside the same display
		// call, and a failed wait reports the title as its message.
		assertTrue(title, UI.waitFor(() -> UI.call(() -> {
			for (Shell s : Display.getCurrent().getShells())
				if (title.equals(s.getText()) && s.isVisible()) {
					r.accept(s);
					return true;
				}
			return false;
		})));
	}

	/** Logs in through the login dialog; user null logs in as guest. */
	static void login(String user, String password) throws Exception {
		run("loginAction");
		onShell("Login XooNIps Site", s -> {
			java.util.List<Text> texts = IBooksViewTest.all(s, Text.class, new ArrayList<>());
			texts.get(0).setText(SITE);
			// Guest and Registered User act as radio buttons. Only the chosen one is set selected,
			// and it is then clicked so the dialog reacts.
			Button choice = IBooksViewTest.button(s, user == null ? "Guest" : "Registered User");
			for (Button b : IBooksViewTest.all(s, Button.class, new ArrayList<>()))
				if (b.getText().equals("Guest") || b.getText().equals("Registered User")) b.setSelection(b == choice);
			IBooksViewTest.click(choice);
			if (user != null) {
				// Texts 1 and 2 take the user name and password; text 0 took the site URL.
				texts.get(1).setText(user);
				texts.get(2).setText(password);
			}
			IBooksViewTest.click(IBooksViewTest.button(s, "Login"));
		});
		// An empty sync waits for the display work queued by the login.
		UI.sync(() -> {});
	}

	static XooNIpsConnection connection() {
		return field(view, "xoonipsConnection");
	}

	static TreeItem[] roots() {
		TreeViewer tree = field(view, "xoonipsIndexTreeViewer");
		return UI.call(() -> tree.getTree().getItems());
	}

	static int rows() throws Exception {
		// The short sleep gives a search job time to be scheduled; otherwise the wait below could
		// see no jobs and return at once.
		Thread.sleep(300);
		// The wait ends when no jobs exist or none has a name starting with Xoonips, so unrelated
		// jobs do not hold it up.
		assertTrue(UI.waitFor(() -> Job.getJobManager().find(null).length == 0
				|| java.util.Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Xoonips"))));
		// Two empty syncs let the table refreshes queued by the jobs, and any work those queue in
		// turn, run before the rows are counted.
		UI.sync(() -> {});
		UI.sync(() -> {});
		TableViewer table = field(view, "xoonipsItemTableViewer");
		return UI.call(() -> table.getTable().getItemCount());
	}

	static void search(String words) throws Exception {
		UI.sync(() -> {
			Text q = field(view, "queryText");
			q.setText(words);
			IBooksViewTest.click((Button) field(view, "searchButton"));
		});
	}

	/** A session of the test's own beside the program's, to check what the site keeps. */
	static XooNIpsSession site() throws Exception {
		// A fresh session on the site's API endpoint, logged in as the registered test user and
		// independent of the view's connection.
		return new XooNIpsSession(new URL(SITE + "modules/xoonips/xoonipsapi.php"), "alice", "alice-pass");
	}

	@Test
	public void a_wrongPasswordIsRefused() throws Exception {
		login("alice", "wrong");
		IBooksViewTest.answer("Fail", "OK");
		// The refused login leaves no session and an empty index tree.
		assertNull(connection().getXooNIpsSession());
		assertEquals(0, roots().length);
	}

	@Test
	public void b_guestSeesOnlyThePublicTree() throws Exception {
		login(null, null);
		assertTrue(connection().isGuest());
		TreeItem[] roots = roots();
		assertEquals(1, roots.length);
		assertEquals("Public", UI.call(() -> roots[0].getText()));
		run("logoutAction");
		UI.sync(() -> {});
		// Logging out sets the view's connection field back to null.
		assertNull(connection());
	}

	@Test
	public void c_userSeesPublicAndPrivateTrees() throws Exception {
		login("alice", "alice-pass");
		TreeItem[] roots = roots();
		assertEquals(2, roots.length);
		assertEquals("Private", UI.call(() -> roots[1].getText()));
	}

	@Test
	public void d_keywordSearchFetchesEveryPage() throws Exception {
		search("synapse");
		assertEquals(11, rows()); // two pages of 10
		// After the earlier 11 rows, the count of 1 shows that a new search replaces the listed
		// rows rather than adding to them.
		search("membrane potentials");
		assertEquals(1, rows());
	}

	/** Expands the tree and selects the index with this title (the view lists its items). */
	static XooNIpsIndex selectIndex(String title) throws Exception {
		TreeViewer tree = field(view, "xoonipsIndexTreeViewer");
		XooNIpsIndex found = UI.call(() -> {
			// expandAll creates tree items for every level, so the recursive find can reach nested
			// indexes.
			tree.expandAll();
			return find(tree.getTree().getItems(), title);
		});
		assertNotNull(title, found);
		UI.sync(() -> tree.setSelection(new StructuredSelection(found)));
		return found;
	}

	/**
	 * Depth-first: each row is checked before its children and the first match wins, so a repeated
	 * title deeper down is never returned.
	 */
	static XooNIpsIndex find(TreeItem[] items, String title) {
		for (TreeItem i : items) {
			if (((XooNIpsIndex) i.getData()).getIndexString().equals(title)) return (XooNIpsIndex) i.getData();
			XooNIpsIndex in = find(i.getItems(), title);
			if (in != null) return in;
		}
		return null;
	}

	/**
	 * The same walk as find, but it returns the tree item itself, which drop uses as the item
	 * under the pointer.
	 */
	static TreeItem treeItem(TreeItem[] items, String title) {
		for (TreeItem i : items) {
			if (((XooNIpsIndex) i.getData()).getIndexString().equals(title)) return i;
			TreeItem in = treeItem(i.getItems(), title);
			if (in != null) return in;
		}
		return null;
	}

	/** Selects the table row with this title; the view shows the item and its buttons. */
	static XooNIpsItem selectRow(String title) throws Exception {
		TableViewer table = field(view, "xoonipsItemTableViewer");
		UI.sync(() -> {
			// Every row with this title is selected in turn; with repeated titles the last one
			// stays selected.
			for (org.eclipse.swt.widgets.TableItem row : table.getTable().getItems())
				if (((XooNIpsSimpleItem) row.getData()).getTitle().equals(title))
					table.setSelection(new StructuredSelection(row.getData()));
		});
		// The view sets this field from the selection. If it is null, the assertion fails with the
		// title as its message.
		XooNIpsItem item = field(view, "currentXooNIpsItem");
		assertNotNull(title, item);
		return item;
	}

	/** Drops data on the index tree row with this title, as a drag from the table or the item table does. */
	static void drop(String index, TransferData type, Object data) {
		TreeViewer tree = field(view, "xoonipsIndexTreeViewer");
		// The tree item is looked up inside the supplier, so it is found on the display thread
		// when the drop runs.
		drop(tree.getTree(), () -> treeItem(tree.getTree().getItems(), index), type, data);
	}

	/** Drops data on a control of the view, over the item that item gives (null: blank space). */
	static void drop(org.eclipse.swt.widgets.Control control, java.util.function.Supplier<org.eclipse.swt.widgets.Item> item, TransferData type, Object data) {
		// The drop runs later on the display thread, so listeners that open a modal dialog do not
		// block the caller.
		Display.getDefault().asyncExec(() -> {
			try {
				DropTarget target = (DropTarget) control.getData(DND.DROP_TARGET_KEY);
				// DNDEvent is not public in SWT, so it is loaded through SWT's class loader and
				// built reflectively; DropTargetEvent's constructor takes one as its argument.
				Class<?> dnd = DropTarget.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent");
				java.lang.reflect.Constructor<?> c = dnd.getDeclaredConstructor();
				c.setAccessible(true);
				Event e = (Event) c.newInstance();
				e.widget = target;
				e.item = item.get();
				e.data = data;
				Field f = dnd.getDeclaredField("dataType");
				f.setAccessible(true);
				// dataType tells the listeners which transfer the data came through, such as the
				// first type of DataDomTransfer or of LocalSelectionTransfer.
				f.set(e, type);
				java.lang.reflect.Constructor<DropTargetEvent> k = DropTargetEvent.class.getDeclaredConstructor(dnd);
				k.setAccessible(true);
				// Only drop is called on each listener; dragEnter and dragOver, and any checks
				// they make, are not run.
				for (DropTargetListener l : target.getDropListeners()) l.drop(k.newInstance(e));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	static int inIndex(int index) throws Exception {
		XooNIpsSession s = site();
		// Counts the items that the site lists under this index id, using a title-sorted index
		// query.
		return s.search(XooNIpsQueryFactory.createIndexQuery(s.getIndex(index), "title", "asc")).getCount();
	}

	@Test
	public void e_indexSearchListsTheIndexItems() throws Exception {
		// This test and every later one rely on the registered login from c_ still being active.
		selectIndex("Neuroscience");
		assertEquals(13, rows()); // alice's paper, bob's files and his 11 notes
		selectIndex("Vision");
		assertEquals(1, rows());
	}

	@Test
	public void f_itemDetailOpensInTabs() throws Exception {
		XooNIpsItem item = selectRow("Models of the visual system");
		// The selected row is fetched as a full item, and a book type is expected.
		assertEquals("xnpbook", item.getItemType().getTypeName());
		Composite pane = field(view, "superParent");
		java.util.List<CTabFolder> tabs = UI.call(() -> IBooksViewTest.all(pane, CTabFolder.class, new ArrayList<>()));
		assertEquals(1, tabs.size());
		// At least two tabs are required; the exact number is left open.
		assertTrue(UI.call(() -> tabs.get(0).getItemCount()) >= 2);
		assertTrue(UI.call(() -> ((ToolItem) field(view, "editItemButton")).getEnabled())); // alice's own
	}

	@Test
	public void g_editChangesTheItemOnTheSite() throws Exception {
		run("editItemAction");
		onShell("Edit XooNIps Item", s -> {
			// The comment field is found by its current text, so this needs the book as f_ left
			// it, unedited.
			for (Text t : IBooksViewTest.all(s, Text.class, new ArrayList<>()))
				if (t.getText().equals("A book on models of vision.")) t.setText("A revised book on vision.");
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
		UI.sync(() -> {});
		// The change is checked through the separate session, so it must have reached the site.
		// Item 2 is the book edited here.
		assertEquals("A revised book on vision.", site().getXooNIpsItem(2).getComment());
	}

	static int localItems(String title) {
		int n = 0;
		// Every document from the /mdata query in collection data counts when its text contains
		// the title anywhere, so two such documents give 2.
		for (org.w3c.dom.Document d : FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/mdata", "data")))
			if (d.getDocumentElement().getTextContent().contains(title)) n++;
		return n;
	}

	/** Presses Save on the data dialog the import opened. */
	static void saveDataDialog() throws Exception {
		assertTrue(UI.waitFor(() -> UI.call(() -> {
			// The first visible shell with a Save button is taken as the data dialog. It is saved,
			// then closed.
			for (Shell s : Display.getCurrent().getShells())
				if (s.isVisible() && IBooksViewTest.button(s, "Save") != null) {
					IBooksViewTest.click(IBooksViewTest.button(s, "Save"));
					s.close();
					return true;
				}
			return false;
		})));
	}

	@Test
	public void h_importTakesTheLicenseThenTheDataDialog() throws Exception {
		run("importItemAction"); // the book has rights: the license comes first
		onShell("License", s -> {
			Button accept = IBooksViewTest.button(s, "I accept the terms in the license agreement.");
			accept.setSelection(true);
			IBooksViewTest.click(accept);
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
		saveDataDialog();
		// The local copy may be stored after the dialog closes, so the test waits for it.
		assertTrue(UI.waitFor(() -> localItems("Models of the visual system") == 1));
		selectIndex("Neuroscience");
		// rows() waits for the index listing, so selectRow can find the note.
		rows();
		selectRow("Synaptic plasticity note 3");
		run("importItemAction"); // a paper: no rights, straight to the data dialog
		saveDataDialog();
		assertTrue(UI.waitFor(() -> localItems("Synaptic plasticity note 3") == 1));
	}

	/** An Unclassified document with a file, as a drag from the item table carries it. */
	static org.w3c.dom.Document document(org.w3c.dom.Document type, java.io.File file, String title, String comment) throws Exception {
		// The file gets fixed HTML content. Its name is what the upload dialog later shows.
		java.nio.file.Files.writeString(file.toPath(), "<html><body>okapi</body></html>");
		org.w3c.dom.Document doc = DataDomImpl.createDocument(type);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		DataDomImpl.setDefaultType(doc, "Unclassified");
		// values and names line up by position: title, keywords, comment, author.
		String[] values = { title, "okapi", comment, "Okapi, A." };
		String[] names = { "title", "keywords", "comment", "author" };
		for (int k = 0; k < names.length; k++) {
			org.w3c.dom.Element e = DataDomImpl.getElement(doc, names[k], "Unclassified");
			FrameworkPlugin.getParser(DataDomImpl.getParserName(e)).putToElement(e, values[k]);
		}
		// The file path set here is what makes the upload carry a file.
		DataDomImpl.setFilePath(doc, file.getAbsolutePath());
		return doc;
	}

	@Test
	public void i_droppedDocumentsUploadToThePrivateIndex() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("xnp").toFile();
		String[] titles = { "Okapi field notes", "Okapi lab protocol" };
		org.w3c.dom.Document[] docs = new org.w3c.dom.Document[3];
		// The array handed to the drop starts with the type document, followed by the data
		// documents of that type.
		docs[0] = UI.call(() -> TypeManager.getTypeDocument("Unclassified"));
		for (int i = 0; i < 2; i++)
			docs[i + 1] = document(docs[0], new java.io.File(dir, "okapi" + i + ".html"), titles[i], "Notes on okapis.");
		// The count in index 10 before the drop; the two uploads must raise it by two.
		int before = inIndex(10);
		drop("Private", DataDomTransfer.getInstance().getSupportedTypes()[0], docs);
		java.util.List<String> shown = new ArrayList<>();
		// One upload dialog is answered per dropped document. The attached file's name is read
		// from the label stored in the Delete File button's data.
		for (int i = 0; i < 2; i++)
			onShell("Upload to XooNIps", s -> {
				Button file = IBooksViewTest.button(s, "Delete File"); // the document's file shows as attached
				// null is recorded when no Delete File button shows, which makes the contains
				// check fail.
				shown.add(file == null ? null : ((org.eclipse.swt.widgets.Label) file.getData("Label")).getText());
				IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
			});
		// Both file names must appear, in either order.
		assertTrue(shown.toString(), shown.contains("okapi0.html") && shown.contains("okapi1.html"));
		assertTrue(UI.waitFor(() -> inIndex(10) == before + 2));
		XooNIpsSession s = site();
		int[] found = { 0 };
		for (String t : titles) {
			jp.quadevex.xoonips.XooNIpsSearchResult r = s.search(XooNIpsQueryFactory.createSimpleQuery(t, "title", "asc"));
			assertEquals(t, 1, r.getCount());
			XooNIpsItem item = r.getXooNIpsSimpleItem(0).getDetail();
			assertEquals(1, item.getCount("detail_field.paper_pdf_reprint")); // the document's file went along
			found[0]++;
		}
		assertEquals(2, found[0]);
	}

	@Test
	public void j_itemDroppedOnAnIndexIsAddedThere() throws Exception {
		selectIndex("Private");
		rows();
		TableViewer table = field(view, "xoonipsItemTableViewer");
		Object row = UI.call(() -> {
			// The row's data, not the table item, goes into the local selection transfer.
			for (org.eclipse.swt.widgets.TableItem r : table.getTable().getItems())
				if (((XooNIpsSimpleItem) r.getData()).getTitle().equals("Spike timing in cortical neurons")) return r.getData();
			return null;
		});
		int before = inIndex(3);
		// LocalSelectionTransfer carries the selection itself, so the drop event's data is null.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(row));
		drop("Vision", LocalSelectionTransfer.getTransfer().getSupportedTypes()[0], null);
		// The drop asks for confirmation before adding the index; Yes confirms it.
		IBooksViewTest.answer("Add Index", "Yes");
		assertTrue(UI.waitFor(() -> inIndex(3) == before + 1));
		// Checked on the site: item 1 now lists index 3 among its indexes.
		assertTrue(java.util.Arrays.toString(site().getXooNIpsItem(1).getIndexes()).contains("3"));
	}

	@Test
	public void k_deleteRemovesOwnItemsOnly() throws Exception {
		selectIndex("Private");
		rows();
		XooNIpsItem item = selectRow("Okapi lab protocol");
		run("deleteItemAction");
		IBooksViewTest.answer("Delete Item", "Yes");
		// The site is polled until no item with that title remains.
		assertTrue(UI.waitFor(() -> site().search(XooNIpsQueryFactory.createSimpleQuery("Okapi lab protocol", "title", "asc")).getCount() == 0));
		assertEquals(2, rows()); // the table is listed again: the field notes and the paper remain
		selectIndex("Neuroscience");
		rows();
		selectRow("Recorded membrane potentials"); // bob's: no delete right
		// The delete button is disabled for an item without a delete right. The action is still
		// run, and the site is then shown to keep the item.
		assertTrue(!UI.call(() -> ((ToolItem) field(view, "deleteItemButton")).getEnabled()));
		run("deleteItemAction");
		IBooksViewTest.answer("Delete Item", "Yes");
		UI.sync(() -> {});
		assertEquals(1, site().search(XooNIpsQueryFactory.createSimpleQuery("Recorded membrane potentials", "title", "asc")).getCount());
	}

	@Test
	public void k_editKeepsTheFileUnlessItIsDeleted() throws Exception {
		selectIndex("Private");
		rows();
		selectRow("Spike timing in cortical neurons");
		run("editItemAction"); // the title alone changes
		onShell("Edit XooNIps Item", s -> {
			for (Text t : IBooksViewTest.all(s, Text.class, new ArrayList<>()))
				if (t.getText().equals("Spike timing in cortical neurons")) t.setText("Spike timing in cortical neurons, revised");
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
		UI.sync(() -> {});
		assertEquals("Spike timing in cortical neurons, revised", site().getXooNIpsItem(1).getTitles()[0]);
		// The file survives an edit that does not touch it.
		assertEquals(1, site().getXooNIpsItem(1).getCount("detail_field.paper_pdf_reprint"));
		run("editItemAction");
		// Delete File is clicked later through asyncExec, because its confirmation is modal and
		// would block onShell's display call. answer then handles the confirmation.
		onShell("Edit XooNIps Item", s -> Display.getCurrent().asyncExec(() -> IBooksViewTest.click(IBooksViewTest.button(s, "Delete File"))));
		IBooksViewTest.answer("Delete File", "Yes");
		// The edit dialog stays open after the confirmation and is finished with OK.
		onShell("Edit XooNIps Item", s -> IBooksViewTest.click(IBooksViewTest.button(s, "OK")));
		UI.sync(() -> {});
		assertEquals(0, site().getXooNIpsItem(1).getCount("detail_field.paper_pdf_reprint"));
	}

	/** Selects the row with this text (first column) in a table, as a click does. */
	static org.eclipse.swt.widgets.TableItem pick(org.eclipse.swt.widgets.Table table, String text) {
		for (org.eclipse.swt.widgets.TableItem i : table.getItems())
			if (i.getText().equalsIgnoreCase(text)) { // the field of whichever type the mapping fills: title or Title
				table.setSelection(i);
				Event e = new Event();
				e.item = i;
				// setSelection sends no event, so a Selection event carrying the item is sent by
				// hand for the dialog to react.
				table.notifyListeners(SWT.Selection, e);
				return i;
			}
		return null;
	}

	/** In the open mapping editor: the type's row, a double click on the field's row, only this source ticked, OK twice. */
	static void editMapping(String type, String field, String fieldDialog, String source) throws Exception {
		onShell("Import Mapping Table", s -> {
			java.util.List<org.eclipse.swt.widgets.Table> tables = IBooksViewTest.all(s, org.eclipse.swt.widgets.Table.class, new ArrayList<>());
			pick(tables.get(0), type);
			Event e = new Event();
			e.item = pick(tables.get(1), field);
			// The double click is sent later because it opens a modal field dialog, which the next
			// onShell finds.
			Display.getCurrent().asyncExec(() -> tables.get(1).notifyListeners(SWT.DefaultSelection, e));
		});
		onShell(fieldDialog, s -> {
			// Only rows whose text equals source are left checked; every other row is unchecked.
			for (org.eclipse.swt.widgets.TableItem i : IBooksViewTest.all(s, org.eclipse.swt.widgets.Table.class, new ArrayList<>()).get(0).getItems())
				i.setChecked(i.getText().equals(source));
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
		// The field dialog's OK returns to the mapping editor, and that editor's own OK keeps the
		// change.
		onShell("Import Mapping Table", s -> IBooksViewTest.click(IBooksViewTest.button(s, "OK")));
	}

	@Test
	public void l_mappingEditorsOpenOnTheSiteTypes() throws Exception {
		run("importMappingAction");
		onShell("Import Mapping Table", s -> IBooksViewTest.click(IBooksViewTest.button(s, "OK")));
		// Three mapping documents for that version are expected once the editor closes with OK.
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/importmappingdata[@xoonipsversion='3.4']", "xoonipslink")).size() == 3));
		run("exportMappingAction");
		onShell("Import Mapping Table", s -> {
			org.eclipse.swt.widgets.Table types = IBooksViewTest.all(s, org.eclipse.swt.widgets.Table.class, new ArrayList<>()).get(0);
			// The export editor lists the program's types, not the site's.
			assertTrue(types.getItemCount() > 0); // the program's document types
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
	}

	@Test
	public void m_importMappingChangeIsUsedByTheNextImport() throws Exception {
		run("importMappingAction");
		// The Paper type's title is mapped from the XooNIps Comment field, so the next import
		// titles the note with its comment.
		editMapping("Paper", "title", "Set XooNIps Field", "Comment");
		selectIndex("Neuroscience");
		rows();
		selectRow("Synaptic plasticity note 5");
		run("importItemAction");
		saveDataDialog();
		assertTrue(UI.waitFor(() -> localItems("Note 5 on synaptic plasticity.") == 1)); // the comment, as the title
		// No local document carries the note's own title.
		assertEquals(0, localItems("Synaptic plasticity note 5"));
	}

	@Test
	public void n_exportMappingIsKeptAndFillsTheUpload() throws Exception {
		run("exportMappingAction");
		// For export, the titles field of the Unclassified type is now filled from the document's
		// comment.
		editMapping("Unclassified", "titles", "Set Concierge Item Type Field", "comment");
		// Changing the export mapping adds no mapping document; there are still three.
		assertEquals(3, FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/importmappingdata", "xoonipslink")).size());
		run("exportMappingAction");
		String[] sources = new String[1];
		onShell("Import Mapping Table", s -> {
			java.util.List<org.eclipse.swt.widgets.Table> tables = IBooksViewTest.all(s, org.eclipse.swt.widgets.Table.class, new ArrayList<>());
			pick(tables.get(0), "Unclassified");
			// Column 1 of the field's row shows the source that the mapping now uses.
			sources[0] = pick(tables.get(1), "titles").getText(1);
			IBooksViewTest.click(IBooksViewTest.button(s, "Cancel"));
		});
		assertEquals("comment", sources[0]);
		org.w3c.dom.Document type = UI.call(() -> TypeManager.getTypeDocument("Unclassified"));
		java.io.File file = java.io.File.createTempFile("okapi", ".html");
		drop("Private", DataDomTransfer.getInstance().getSupportedTypes()[0],
				new org.w3c.dom.Document[] { type, document(type, file, "Okapi mapped", "Titled by the export mapping.") });
		onShell("Upload to XooNIps", s -> IBooksViewTest.click(IBooksViewTest.button(s, "OK")));
		assertTrue(UI.waitFor(() -> {
			jp.quadevex.xoonips.XooNIpsSearchResult r = site().search(XooNIpsQueryFactory.createSimpleQuery("Titled by the export mapping.", "title", "asc"));
			// The item is found by its comment text used as its title, which shows the export
			// mapping filled the upload.
			return r.getCount() == 1 && r.getXooNIpsSimpleItem(0).getTitle().equals("Titled by the export mapping.");
		}));
	}

	@Test
	public void o_documentsDroppedOnSearchResultsGoToNoHiddenIndex() throws Exception {
		selectIndex("Private");
		rows();
		search("synapse");
		rows();
		int before = inIndex(10);
		org.w3c.dom.Document type = UI.call(() -> TypeManager.getTypeDocument("Unclassified"));
		java.io.File file = java.io.File.createTempFile("okapi", ".html");
		TableViewer table = field(view, "xoonipsItemTableViewer");
		// The document is dropped on blank table space (the supplier gives null) after a search,
		// when the listing no longer belongs to an index.
		drop(UI.call(() -> table.getTable()), () -> null, DataDomTransfer.getInstance().getSupportedTypes()[0],
				new org.w3c.dom.Document[] { type, document(type, file, "Okapi after a search", "Dropped on search results.") });
		boolean[] asked = { false };
		// Polls 20 times at 100 ms, about two seconds, for an upload dialog; any dialog found is
		// recorded and closed.
		for (int i = 0; i < 20 && !asked[0]; i++) { // the upload dialog would show at once; no index is chosen now
			Thread.sleep(100);
			UI.sync(() -> {
				for (Shell s : Display.getCurrent().getShells())
					if ("Upload to XooNIps".equals(s.getText()) && s.isVisible()) {
						asked[0] = true;
						s.close();
					}
			});
		}
		assertTrue("the upload went to the index selected before the search", !asked[0]);
		// Index 10 keeps its count, so nothing was uploaded there.
		assertEquals(before, inIndex(10));
	}

	@Test
	public void p_importMappingNamingAGonePluginKeepsTheOtherTypes() throws Exception {
		// The first item type the session lists names the mapping document to change.
		String first = connection().getXooNIpsSession().getItemTypeList()[0].getTypeName();
		Request query = new Request(4, "/importmappingdata[@xoonipsitemtype='" + first + "']", "xoonipslink");
		org.w3c.dom.Document doc = FrameworkPlugin.getDocumentsOfQuery(query).get(0);
		org.w3c.dom.Element data = doc.createElement("data"); // kept from a plug-in no longer installed
		data.setAttribute("dataname", "old");
		data.setAttribute("pluginid", "jp.quadevex.concierge.plugin.gone");
		data.setAttribute("typename", "Gone");
		doc.getDocumentElement().appendChild(data);
		ArrayList<Request> reqs = new ArrayList<Request>();
		// The changed document is stored back through updateDocuments with request code 3.
		reqs.add(new Request(3, doc, "xoonipslink"));
		FrameworkPlugin.updateDocuments(reqs, true, this);
		run("importMappingAction");
		int[] types = new int[1];
		onShell("Import Mapping Table", s -> {
			types[0] = IBooksViewTest.all(s, org.eclipse.swt.widgets.Table.class, new ArrayList<>()).get(0).getItemCount();
			IBooksViewTest.click(IBooksViewTest.button(s, "OK"));
		});
		// Three type rows are still listed, despite the data entry naming an uninstalled plug-in.
		assertEquals(3, types[0]);
		// There are still three mapping documents for that version afterwards.
		assertEquals(3, FrameworkPlugin.getDocumentsOfQuery(new Request(4, "/importmappingdata[@xoonipsversion='3.4']", "xoonipslink")).size());
	}
}
