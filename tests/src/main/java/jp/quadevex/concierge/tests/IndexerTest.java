package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.Indexer;
import jp.quadevex.concierge.plugin.indexer.ItemListView;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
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

	@Test
	public void listsIndexEntriesOfTheChosenTypeByInitial() throws Exception {
		Document type = ExportReferenceTest.type("Indexed", "Category", "text");
		ExportReferenceTest.data(type, "Category", "Zymology");
		ItemListView list = UI.call(() -> {
			Indexer view = (Indexer) UI.window().getActivePage().showView(ID);
			// The view may be open already (the older perspectives place it): a new type reaches it through Update.
			view.Update(new ArrayList<Request>(Arrays.asList(new Request(1, type, "type"))), this);
			Combo types = (Combo) field(view, "typecombo");
			types.select(Arrays.asList(types.getItems()).indexOf("Indexed"));
			types.notifyListeners(SWT.Modify, new Event());
			return (ItemListView) field(view, "itemlistview");
		});
		UI.sync(() -> list.viewer1.setSelection(new StructuredSelection("Category")));
		assertTrue(Arrays.asList(UI.call(() -> list.viewer2.getList().getItems())).contains("Z"));
		UI.sync(() -> list.viewer2.setSelection(new StructuredSelection("Z")));
		assertArrayEquals(new String[] { "Zymology" }, UI.call(() -> list.viewer3.getList().getItems()));
	}
}
