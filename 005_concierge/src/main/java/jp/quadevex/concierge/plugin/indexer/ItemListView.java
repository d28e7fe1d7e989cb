/*
 * Shows three linked lists that narrow a set of XML documents down step by step. The first list
 * names each indexed field from a type document. The second lists the initial letters of the index
 * strings that field's parser takes from every document. The third lists the full strings that
 * share the chosen initial. Each choice sends the matching documents, without duplicates, to the
 * tabulator view. The three click actions share the selection path, the two hashtables and the
 * update flag. setDocuments must supply documents before a field choice can build anything, and
 * Update replays the saved path after the data changes.
 */
package jp.quadevex.concierge.plugin.indexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// create text list on the view 
public class ItemListView {
	/**
	 * Overrides nothing, so it sorts the second and third lists with the base class's default
	 * label comparison. The first list has no sorter and keeps the column order it was filled in.
	 */
	private static class ListSorter extends ViewerSorter {
		final ItemListView owner;

		private ListSorter(ItemListView view) {
			this.owner = view;
		}
	}
	/**
	 * Pairs one index string with the document it came from, so a document that yields several
	 * strings appears once per string.
	 */
	class ItemDocument {
		public String name;

		public Document document;
	}
	/**
	 * Holds the chosen field, initial and string, in that order. Because it is static, every
	 * instance shares it, and each constructor call resets it to three nulls.
	 */
	static String currentselection[];
	public ListViewer viewer1;
	public ListViewer viewer2;
	public ListViewer viewer3;
	private Action viewer1clickAction;
	Action viewer2clickAction;
	Action viewer3clickAction;
	/**
	 * Maps each field name shown in the first list to its own parser instance. A name missing from
	 * this map makes setListView do nothing.
	 */
	private Hashtable typeparsers = new Hashtable();
	public String typename;

	/**
	 * Maps an upper-cased first letter to all ItemDocument entries whose string starts with it. It
	 * is rebuilt on each field choice or setDocuments call.
	 */
	Hashtable abclist = new Hashtable();
	/**
	 * Maps a full index string to its ItemDocument entries, built only from the chosen initial's
	 * group.
	 */
	Hashtable itemlist = new Hashtable();
	ArrayList alldocuments = null;
	/**
	 * Is true only while Update replays the saved path. In that mode the click actions reselect
	 * the saved deeper choices instead of clearing them.
	 */
	boolean isupdating = false;

	/**
	 * Returns quietly when no tabulator view is open. Duplicates are removed with equals, keeping
	 * first-seen order, so [d1, d2, d1] is sent as [d1, d2].
	 */
	public void setDocumentsToTabulator(ArrayList docs) {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		ConciergeViewPart tabulator = (ConciergeViewPart) page
				.findView("jp.quadevex.concierge.plugin.tabulator"); //$NON-NLS-1$
		if (tabulator == null)
			return;

		ArrayList d = new ArrayList();

		for (int i = 0; i < docs.size(); i++) {
			Object doc = docs.get(i);
			if (!d.contains(doc)) {
				d.add(doc);
			}
		}
		tabulator.setDocuments(d);

	}

	/**
	 * Lays the three lists out in equal-width grid columns. It then fills the first list only with
	 * elements whose index flag is set.
	 */
	public ItemListView(Composite parent, Document typedoc) {
		GridLayout gl = new GridLayout(3, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		viewer1 = new ListViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer1.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer2 = new ListViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer2.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer2.setSorter(new ListSorter(this));
		viewer3 = new ListViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer3.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer3.setSorter(new ListSorter(this));
		typename = TypeDomImpl.getTypeName(typedoc);
		currentselection = new String[3];
		ArrayList elems = TypeDomImpl.getAllElements(typedoc);
		// Sorting by column order fixes the order in which field names appear in the unsorted
		// first list.
		Collections.sort(elems, domsorter);
		for (int i = 0; i < elems.size(); i++) {
			Element typeelem = (Element) elems.get(i);
			if (!TypeDomImpl.getIndex(typeelem)) {
				continue;
			}

			String type = TypeDomImpl.getParser(typeelem);
			String name = TypeDomImpl.getElementName(typeelem);
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(type);
			// A parser type with no registered plugin falls back to the "text" parser, so every
			// indexed field gets a parser.
			if (pp == null) {
				pp = FrameworkPlugin.getParserPlugin("text"); //$NON-NLS-1$
			}
			ITypeParser parser = pp.createInstance();
			viewer1.add(name);
			typeparsers.put(name, parser);
		}
		makeActions();
	}

	public void dispose() {
		viewer1.getList().dispose();
		viewer2.getList().dispose();
		viewer3.getList().dispose();
	}

	/**
	 * Builds one action per list and ties each to that list's selection events. Each action clears
	 * the lists below it before refilling them.
	 */
	public void makeActions() {
		viewer1clickAction = new Action() {
			public void run() {
				ISelection selection = viewer1.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				viewer2.getList().removeAll();
				viewer3.getList().removeAll();
				abclist.clear();
				itemlist.clear();

				currentselection[0] = (String) ((IStructuredSelection) selection)
						.getFirstElement();
				setListView(alldocuments, currentselection[0]);
				// In replay mode, the saved initial is reselected by hand. A programmatic SWT
				// select sends no selection event, so the next action is run directly.
				if (isupdating) {
					if (currentselection[1] != null) {
						int sel = findString(viewer2.getList().getItems(),
								currentselection[1]);
						if (sel >= 0) {
							viewer2.getList().select(sel);
							viewer2clickAction.run();
							return;
						}
					}
				} else {
					// On a real user click, the deeper choices no longer apply and are forgotten.
					currentselection[1] = currentselection[2] = null;
				}
			}
		};
		viewer2clickAction = new Action() {
			public void run() {
				ISelection selection = viewer2.getSelection();
				if (selection.isEmpty()) {
					return;
				}

				viewer3.getList().removeAll();
				itemlist.clear();

				currentselection[1] = (String) ((IStructuredSelection) selection)
						.getFirstElement();
				// The saved initial's group is split by full string, and all of its documents go
				// to the tabulator.
				ArrayList ilist = (ArrayList) abclist.get(currentselection[1]);
				ArrayList documents = new ArrayList();

				for (int i = 0; i < ilist.size(); i++) {
					ItemDocument idoc = (ItemDocument) ilist.get(i);
					ArrayList items = (ArrayList) itemlist.get(idoc.name);
					if (items == null) {
						items = new ArrayList();
						itemlist.put(idoc.name, items);
					}
					items.add(idoc);
					documents.add(idoc.document);
				}
				// Hashtable key order is arbitrary, but the third list's sorter puts the strings
				// in order.
				Enumeration en = itemlist.keys();
				while (en.hasMoreElements()) {
					viewer3.add(en.nextElement().toString());
				}
				setDocumentsToTabulator(documents);
				if (isupdating) {
					if (currentselection[2] != null) {
						int sel = findString(viewer3.getList().getItems(),
								currentselection[2]);
						if (sel >= 0) {
							viewer3.getList().select(sel);
							viewer3clickAction.run();
						}
					}
				} else {
					currentselection[2] = null;
				}
			}
		};
		// Sends only the documents of the chosen string. It ends replay mode, since this is the
		// last step of the path.
		viewer3clickAction = new Action() {
			public void run() {
				ISelection selection = viewer3.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				currentselection[2] = (String) ((IStructuredSelection) selection)
						.getFirstElement();
				ArrayList list = (ArrayList) itemlist.get(currentselection[2]);
				ArrayList documents = new ArrayList();

				for (int i = 0; i < list.size(); i++) {
					ItemDocument idoc = (ItemDocument) list.get(i);
					documents.add(idoc.document);
				}

				setDocumentsToTabulator(documents);
				isupdating = false;
			}
		};
		viewer1.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				viewer1clickAction.run();
			}
		});
		viewer2.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				viewer2clickAction.run();
			}
		});
		viewer3.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				viewer3clickAction.run();
			}
		});
	}

	/**
	 * Replaces the document set and rebuilds the lower lists for whatever field is already
	 * selected. Nothing is rebuilt if no field is selected.
	 */
	public void setDocuments(ArrayList docs) {
		abclist.clear();
		itemlist.clear();

		viewer2.getList().removeAll();
		viewer3.getList().removeAll();
		alldocuments = docs;

		ISelection selection = viewer1.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		String type = (String) ((IStructuredSelection) selection)
				.getFirstElement();
		setListView(docs, type);
	}

	public ArrayList getDocuments() {
		return alldocuments;
	}

	/**
	 * Asks the field's parser for index strings from each document's element of that name. A null
	 * list is skipped.
	 */
	final void setListView(ArrayList docs, String name) {
		ITypeParser parser = (ITypeParser) typeparsers.get(name);
		if (parser == null) {
			return;
		}
		for (int i = 0; i < docs.size(); i++) {
			Document doc = (Document) docs.get(i);
			Element delem = DataDomImpl.getElement(doc, name);
			ArrayList list = parser.getIndexes(delem);
			if (list != null) {
				for (int j = 0; j < list.size(); j++) {
					String iname = (String) list.get(j);
					// Strings that are blank after trimming are skipped, so substring(0, 1) below
					// always has a character to read.
					if (iname.trim().length() == 0)
						continue;
					ItemDocument idoc = new ItemDocument();
					idoc.name = iname;
					idoc.document = doc;

					// Groups by the upper-cased first character as it stands, so "apple" and
					// "Apple" both go under "A". A leading space would make " x" its own group.
					String initial = iname.substring(0, 1).toUpperCase();
					ArrayList l = (ArrayList) abclist.get(initial);
					if (l == null) {
						l = new ArrayList();
						abclist.put(initial, l);
					}
					l.add(idoc);
				}
			}
		}
		Enumeration en = abclist.keys();
		while (en.hasMoreElements()) {
			viewer2.add(en.nextElement().toString());
		}
		// After a field is chosen, the tabulator shows every document, not only those that gave
		// index strings.
		setDocumentsToTabulator(docs);
	}

	/**
	 * Uses exact, case-sensitive comparison and returns the first match, or -1.
	 */
	final int findString(String items[], String item) {
		for (int i = 0; i < items.length; i++) {
			if (item.compareTo(items[i]) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Re-walks the remembered path column by column after the data changes. The flag is cleared
	 * when the replay ends.
	 */
	public void Update() {
		if (currentselection[0] == null)
			return;
		isupdating = true;
		int sel = findString(viewer1.getList().getItems(), currentselection[0]);
		if (sel >= 0) {
			viewer1.getList().select(sel);
			viewer1clickAction.run();
		}
		// Also clears the flag when the path stops early, for example when the saved field or
		// initial is no longer listed.
		isupdating = false;
	}

	/**
	 * Leaves 20 pixels of width and 10 of height for margins and gaps. For a 320 by 110 area, each
	 * list is 100 by 100, placed at x = 0, 105 and 210.
	 */
	public void resizeColumn(int width, int height) {
		width -= 20;
		height -= 10;
		if (width < 0 || height < 0)
			return;
		viewer1.getList().setBounds(0, 0, width / 3, height);
		viewer2.getList().setBounds(width / 3 + 5, 0, width / 3, height);
		viewer3.getList().setBounds(width * 2 / 3 + 10, 0, width / 3, height);
	}

	/**
	 * Orders type elements by ascending column order. Ties compare equal, so the stable sort keeps
	 * their original order.
	 */
	private Comparator domsorter = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			int o1 = TypeDomImpl.getColOrder((Element) obj1);
			int o2 = TypeDomImpl.getColOrder((Element) obj2);
			if (o1 < o2)
				return -1;
			if (o1 > o2)
				return 1;
			return 0;
		}
	};
}
