package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.Indexer;
import jp.quadevex.concierge.plugin.indexer.ItemListView;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Test;
import org.w3c.dom.Document;

/** The Indexer view (005's Indexer with 020's ItemListView): a type's index elements, initials, entries. */
public class IndexerTest {

	static final String ID = "jp.quadevex.concierge.plugin.indexer";

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Whether a database listener of the collection still hands its events to that widget. */
	static boolean listens(String collection, Object control) throws Exception {
		Object adapter = FrameworkPlugin.getDatabasePlugin(
				FrameworkPlugin.getDefault().getPreferenceStore().getString("CCGDatabaseName")).getInstance(collection);
		for (Object l : (List<?>) field(adapter, "listeners"))
			if (l instanceof CCGUpdateThread && field(l, "control") == control) return true;
		return false;
	}

	/** An item of that type, added as the program's views add theirs: queued, with an event. */
	void add(Document type, String category) {
		Document doc = DataDomImpl.createDocument(type);
		DomImpl.setID(doc, DomImpl.getUniqueID());
		DataDomImpl.setDefaultType(doc, "Indexed");
		FrameworkPlugin.getParser("text").putToElement(DataDomImpl.getElement(doc, "Category", "Indexed"), category);
		FrameworkPlugin.updateDocuments(new Request(1, doc, "data"), this);
	}

	@Test
	public void listsIndexEntriesOfTheChosenTypeByInitial() throws Exception {
		Indexer view = UI.call(() -> (Indexer) UI.window().getActivePage().showView(ID));
		// A type made after the view opened, written as iPapers and iBooks write theirs (no event), then its first item.
		Document type = ExportReferenceTest.type("Indexed", "Category", "text");
		add(type, "Zymology");
		Combo types = (Combo) field(view, "typecombo");
		assertTrue(UI.waitFor(() -> UI.call(() -> types.indexOf("Indexed") >= 0)));
		ItemListView list = UI.call(() -> {
			types.select(types.indexOf("Indexed"));
			types.notifyListeners(SWT.Modify, new Event());
			return (ItemListView) field(view, "itemlistview");
		});
		UI.sync(() -> list.viewer1.setSelection(new StructuredSelection("Category")));
		assertTrue(Arrays.asList(UI.call(() -> list.viewer2.getList().getItems())).contains("Z"));
		UI.sync(() -> list.viewer2.setSelection(new StructuredSelection("Z")));
		assertArrayEquals(new String[] { "Zymology" }, UI.call(() -> list.viewer3.getList().getItems()));
		// a new item of the type shown
		add(type, "Zoology");
		assertTrue(UI.waitFor(() -> Arrays.asList(UI.call(() -> list.viewer3.getList().getItems())).contains("Zoology")));
	}

	@Test
	public void closedViewIsNoLongerToldOfChanges() throws Exception {
		Indexer view = UI.call(() -> (Indexer) UI.window().getActivePage().showView(ID));
		Combo types = (Combo) field(view, "typecombo");
		assertTrue(listens("data", types));
		// closed in each open perspective, as Bibliograph and Sharing place it too
		UI.sync(() -> {
			IWorkbenchPage page = UI.window().getActivePage();
			IPerspectiveDescriptor shown = page.getPerspective();
			for (IPerspectiveDescriptor p : page.getOpenPerspectives()) {
				page.setPerspective(p);
				page.hideView(view);
			}
			page.setPerspective(shown);
		});
		assertTrue(UI.call(() -> types.isDisposed()));
		assertFalse(listens("type", types) || listens("data", types));
	}
}
