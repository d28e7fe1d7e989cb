/*
 * Builds a four-stage drill-down index over a list of DOM documents, shown left to right in nested
 * sash forms as type, item, initial and value lists. Each list's classify method sorts the
 * documents it receives into labelled buckets. Selecting a bucket sends that bucket's documents to
 * the next list and to the tabulator, and clears the lists to its right. The type label "[ALL]" is
 * read against the "Unclassified" type document. setTabulator must be called before any documents
 * are set, since setTabulatorAll calls the tabulator directly.
 */
package jp.quadevex.concierge.plugin.tabulator.indexer;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.tabulator.InternalTabulator;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InternalIndexer extends Composite {
	private Composite topcomposite = this;

	/**
	 * sf0 splits the type list from sf1, sf1 splits the item list from sf2, and sf2 splits the
	 * initial list from the value list.
	 */
	private SashForm sf0;
	private SashForm sf1;
	private SashForm sf2;

	/**
	 * Each list is fed the documents of the bucket selected in the list before it.
	 */
	private ItemList typelist;
	private ItemList itemlist;
	private ItemList abclist;
	private ItemList valuelist;

	private InternalTabulator tabulator;
	/**
	 * Holds the list object last passed in; addDocuments appends into it, so the caller's list
	 * grows too.
	 */
	private ArrayList<Document> documents;

	/**
	 * Resolves the parser name that the type document declares for the element named ename.
	 */
	private String getParserByElementName(String type, String ename) {
		Document tdoc = FrameworkPlugin.getTypeDocument(type);
		Element e = TypeDomImpl.getElement(tdoc, ename);
		return TypeDomImpl.getParser(e);
	}

	/**
	 * Drops repeats and keeps first-seen order, so [a, b, a] reaches the tabulator as [a, b];
	 * contains makes this quadratic in the list size.
	 */
	private void setDocumentsToTabulator(ArrayList<Document> docs, Document typedoc) {
		ArrayList<Document> d = new ArrayList<Document>();
		for (int i = 0; i < docs.size(); i++) {
			Document doc = docs.get(i);
			if (d.contains(doc))
				continue;
			d.add(doc);
		}
		tabulator.setDocuments(d, typedoc);
	}

	public InternalIndexer(Composite parent, int style, IMemento memento) {
		super(parent, style);

		GraphicUtil.setBackground(topcomposite,SWT.COLOR_WHITE);
		
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		topcomposite.setLayout(gl);

		sf0 = new SashForm(topcomposite,SWT.NONE);
		sf0.SASH_WIDTH = 2;
		sf0.setLayoutData(new GridData(GridData.FILL_BOTH));
		GraphicUtil.setBackground(sf0,SWT.COLOR_WHITE);
		
		typelist = new ItemList(new Composite(sf0,SWT.BORDER), true);
		
		sf1 = new SashForm(sf0,SWT.NONE);
		sf1.SASH_WIDTH = 2;
		GraphicUtil.setBackground(sf1,SWT.COLOR_WHITE);
		
		typelist.setClassifyMethod(new ClassifyMethod() {
			@Override
			public Hashtable<String,ArrayList<Document>> classify(ArrayList<Document> docs) {
				Hashtable<String,ArrayList<Document>> ht = new Hashtable<String,ArrayList<Document>>();
				// The "[ALL]" bucket is the input list itself, and a document with two types is
				// added to both type buckets.
				ht.put("[ALL]", docs);
				for (int i = 0; i < docs.size(); i++) {
					Document ddoc = docs.get(i);
					ArrayList<String> types = DataDomImpl.getAllTypesAsArray(ddoc);
					for (int j = 0; j < types.size(); j++) {
						String type = types.get(j);
						ArrayList<Document> dl = ht.get(type);
						if (dl != null)
							dl.add(ddoc);
						else {
							dl = new ArrayList<Document>();
							dl.add(ddoc);
							ht.put(type, dl);
						}
					}
				}
				return ht;
			}
		});
		
		typelist.setAction(new SelectionAction() {
			@Override
			public void run(String selection, ArrayList<Document> seldocs) {
				// "[ALL]" has no type document of its own, so the "Unclassified" one is used for
				// the tabulator.
				if (selection.equals("[ALL]"))
					selection = "Unclassified";
				Document tdoc = FrameworkPlugin.getTypeDocument(selection);
				
				// The two right-hand lists are emptied first so they keep no buckets from the
				// previous type.
				valuelist.clear();
				abclist.clear();
				itemlist.setDocuments(seldocs);
				
				setDocumentsToTabulator(seldocs, tdoc);
			}
		});

		itemlist = new ItemList(new Composite(sf1,SWT.BORDER), false);
		
		sf2 = new SashForm(sf1,SWT.NONE);
		sf2.SASH_WIDTH = 2;
		GraphicUtil.setBackground(sf2,SWT.COLOR_WHITE);
		
		itemlist.setClassifyMethod(new ClassifyMethod() {
			@Override
			public Hashtable<String,ArrayList<Document>> classify(ArrayList<Document> docs) {
				// Buckets come from the selected type's definition, not from the documents: every
				// indexed element gets a bucket.
				String type = typelist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				Document tdoc = FrameworkPlugin.getTypeDocument(type);
				ArrayList<Element> elems = TypeDomImpl.getAllElements(tdoc);

				Hashtable<String,ArrayList<Document>> ht = new Hashtable<String,ArrayList<Document>>();
				for (int i = 0; i < elems.size(); i++) {
					Element e = elems.get(i);
					if (!TypeDomImpl.getIndex(e))
						continue;
					String s = TypeDomImpl.getElementName(e);
					// Every bucket holds the same unfiltered list, so filtering by content starts
					// at the initial list.
					ht.put(s, docs);
				}
				return ht;
			}
		});
		
		itemlist.setAction(new SelectionAction() {
			@Override
			public void run(String selection, ArrayList<Document> seldocs) {
				String type = typelist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				Document tdoc = FrameworkPlugin.getTypeDocument(type);
				
				// Only the value list is cleared, because the initial list is refilled on the next
				// line.
				valuelist.clear();
				abclist.setDocuments(seldocs);
				
				setDocumentsToTabulator(seldocs, tdoc);
			}
		});

		abclist = new ItemList(new Composite(sf2,SWT.BORDER), true);
		
		abclist.setClassifyMethod(new ClassifyMethod() {
			@Override
			public Hashtable<String,ArrayList<Document>> classify(ArrayList<Document> docs) {
				// Groups each document under the initials the element's parser reports for its
				// value of the selected item. A document is left out when the parser returns null,
				// blank initials are skipped, and one document can fall under several initials.
				String type = typelist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				String item = itemlist.getSelection();
				String pname = getParserByElementName(type, item);
				ITypeParser ip = FrameworkPlugin.getParser(pname);
				Hashtable<String,ArrayList<Document>> ht = new Hashtable<String,ArrayList<Document>>();
				for (int i = 0; i < docs.size(); i++) {
					Document doc = docs.get(i);
					Element dtop = DataDomImpl.getDataOfType(doc, type);
					Element delem = DataDomImpl.getElement(dtop, item);
					ArrayList<String> list = ip.getIndexABC(delem);
					if (list == null)
						continue;
					for (int j = 0; j < list.size(); j++) {
						String initial = list.get(j);

						// A whitespace-only initial such as " " would otherwise become a bucket
						// with a blank label.
						if (initial.trim().length() == 0)
							continue;
						ArrayList<Document> dl = ht.get(initial);
						if (dl == null) {
							dl = new ArrayList<Document>();
							ht.put(initial, dl);
						}
						dl.add(doc);
					}
				}
				return ht;
			}
		});
		
		abclist.setAction(new SelectionAction() {
			@Override
			public void run(String selection, ArrayList<Document> seldocs) {
				String type = typelist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				Document tdoc = FrameworkPlugin.getTypeDocument(type);
				
				// The value list is refilled from the chosen initial's documents; the tabulator
				// shows the same set.
				valuelist.setDocuments(seldocs);
				setDocumentsToTabulator(seldocs, tdoc);
			}
		});

		valuelist = new ItemList(new Composite(sf2,SWT.BORDER), true);
		
		valuelist.setClassifyMethod(new ClassifyMethod() {
			@Override
			public Hashtable<String,ArrayList<Document>> classify(ArrayList<Document> docs) {
				// Same path as the initial list, but asks the parser for values under the chosen
				// initial, so the bucket labels are values rather than initials.
				String type = typelist.getSelection();
				String item = itemlist.getSelection();
				String abc = abclist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				String pname = getParserByElementName(type, item);
				ITypeParser ip = FrameworkPlugin.getParser(pname);
				Hashtable<String,ArrayList<Document>> ht = new Hashtable<String,ArrayList<Document>>();
				for (int i = 0; i < docs.size(); i++) {
					Document doc = docs.get(i);
					Element dtop = DataDomImpl.getDataOfType(doc, type);
					Element delem = DataDomImpl.getElement(dtop, item);
					ArrayList<String> list = ip.getIndexValues(delem, abc);
					if (list == null)
						continue;
					for (int j = 0; j < list.size(); j++) {
						String iname = list.get(j);
						if (iname.trim().length() == 0)
							continue;
						ArrayList<Document> dl = ht.get(iname);
						if (dl == null) {
							dl = new ArrayList<Document>();
							ht.put(iname, dl);
						}
						dl.add(doc);
					}
				}
				return ht;
			}
		});
		
		valuelist.setAction(new SelectionAction() {
			@Override
			public void run(String selection, ArrayList<Document> seldocs) {
				String type = typelist.getSelection();
				if (type.equals("[ALL]"))
					type = "Unclassified";
				Document tdoc = FrameworkPlugin.getTypeDocument(type);
				
				// The last stage only narrows the tabulator; no list lies to its right.
				setDocumentsToTabulator(seldocs, tdoc);
			}
		});

		// Each ratio is the first pane's share out of 100, and the second pane gets the remainder,
		// so 25 gives weights 25 and 75. Any exception here, including one from a null memento,
		// falls back to the same defaults.
		try {
			Integer sf0rat = memento.getInteger("SF0RATIO");
			int sf0r = sf0rat != null ? sf0rat.intValue() : 25;
			Integer sf1rat = memento.getInteger("SF1RATIO");
			int sf1r = sf1rat != null ? sf1rat.intValue() : 33;
			Integer sf2rat = memento.getInteger("SF2RATIO");
			int sf2r = sf2rat != null ? sf2rat.intValue() : 50;
			sf0.setWeights(new int[]{sf0r, 100 - sf0r});
			sf1.setWeights(new int[]{sf1r, 100 - sf1r});
			sf2.setWeights(new int[]{sf2r, 100 - sf2r});
		} catch (Exception e) {
			sf0.setWeights(new int[]{25, 75});
			sf1.setWeights(new int[]{33, 67});
			sf2.setWeights(new int[]{50, 50});
		}
	}

	public void setDocuments(ArrayList<Document> docs, boolean noreset) {
		// Selections are read before the lists are cleared so they can be restored after the
		// rebuild.
		String stype = typelist.getSelection();
		String itype = itemlist.getSelection();
		String atype = abclist.getSelection();
		String vtype = valuelist.getSelection();

		typelist.clear();
		itemlist.clear();
		abclist.clear();
		valuelist.clear();
		documents = docs;
		typelist.setDocuments(documents);

		// The tabulator first shows the whole set with no type document.
		setTabulatorAll();

		if (noreset) {
			// Restoring runs left to right and stops at the first label no longer present, so if
			// the old type is gone, item, initial and value are not tried.
			boolean res = false;
			if(stype != null)
				res = typelist.setSelection(stype);
			if(itype != null && res)
				res = itemlist.setSelection(itype);
			if(atype != null && res)
				res = abclist.setSelection(atype);
			if(vtype != null && res)
				valuelist.setSelection(vtype);
		}
	}
	
	/**
	 * Works like setDocuments but appends to the current set, keeping any duplicates; the
	 * tabulator path removes them only after a selection is made.
	 */
	public void addDocuments(ArrayList<Document> docs, boolean noreset) {
		String stype = typelist.getSelection();
		String itype = itemlist.getSelection();
		String atype = abclist.getSelection();
		String vtype = valuelist.getSelection();
		
		typelist.clear();
		itemlist.clear();
		abclist.clear();
		valuelist.clear();
		if(documents != null)
			documents.addAll(docs);
		else
			documents = docs;
		typelist.setDocuments(documents);

		setTabulatorAll();
		
		if (noreset) {
			boolean res = false;
			if(stype != null)
				res = typelist.setSelection(stype);
			if(itype != null && res)
				res = itemlist.setSelection(itype);
			if(atype != null && res)
				res = abclist.setSelection(atype);
			if(vtype != null && res)
				valuelist.setSelection(vtype);
		}
	}

	public void setTabulator(InternalTabulator tbl) {
		tabulator = tbl;
	}

	/**
	 * All lists are deselected before the tabulator receives the full set with a null type
	 * document.
	 */
	public void setTabulatorAll() {
		valuelist.deselect();
		abclist.deselect();
		itemlist.deselect();
		typelist.deselect();
		tabulator.setDocuments(documents, null);
	}

	public void saveState(IMemento memento) {
		int[] sf0ratio = sf0.getWeights();
		int[] sf1ratio = sf1.getWeights();
		int[] sf2ratio = sf2.getWeights();
		// Saves the first pane's weight as a percentage of both panes; weights 300 and 700 give
		// 300 * 100 / 1000 = 30, and integer division truncates any fraction.
		memento.putInteger("SF0RATIO", sf0ratio[0] * 100 / (sf0ratio[0] + sf0ratio[1]));
		memento.putInteger("SF1RATIO", sf1ratio[0] * 100 / (sf1ratio[0] + sf1ratio[1]));
		memento.putInteger("SF2RATIO", sf2ratio[0] * 100 / (sf2ratio[0] + sf2ratio[1]));
	}
}
