/*
 * Shows three linked lists for browsing documents by their indexed fields. The first list holds a
 * type's index fields, the second the upper-case initials of that field's values across the
 * current documents, and the third the full values under one initial. Each click clears and
 * refills the lists to its right from abclist and itemlist, then sends the matching documents to
 * the tabulator view. setDocuments supplies the documents, and Update replays the saved selection
 * path using isupdating.
 */
package jp.quadevex.concierge.plugin.indexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.mdocument.DataDomImpl;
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

public class ItemListView {

	/**
	 * One occurrence of an index value with the document it came from; a document holding several
	 * values yields several entries.
	 */
	private class ItemDocument{
		public String name;
		public Document document;
	}
	/**
	 * Sends documents to the tabulator view, dropping repeats but keeping first-seen order, e.g.
	 * [A, B, A] becomes [A, B]; does nothing when that view is not open on the active page.
	 */
	public void setDocumentsToTabulator(ArrayList<Document> docs) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ConciergeViewPart tabulator = (ConciergeViewPart)page.findView("jp.quadevex.concierge.plugin.tabulator");
		if(tabulator == null){
			return;
		}
		ArrayList<Document> d = new ArrayList<Document>();
		for(int i=0;i<docs.size();i++){
			Object doc = docs.get(i);
			if(!d.contains(doc)) d.add((Document)doc);
		}
		tabulator.setDocuments(d);
	}
	
	/**
	 * Adds nothing to ViewerSorter, so the second and third lists are ordered by their labels,
	 * which hides the unspecified key order of the Hashtables they are filled from.
	 */
	private class ListSorter extends ViewerSorter{
		
	}
	
	/**
	 * Saved path of chosen entries, one slot per list, read back by Update; being static, it is
	 * shared by every instance.
	 */
	private static String[] currentselection;
	public ListViewer viewer1;
	public ListViewer viewer2;
	public ListViewer viewer3;
	
	private Action viewer1clickAction;
	private Action viewer2clickAction;
	private Action viewer3clickAction;

	private Hashtable<String,ITypeParser> typeparsers = new Hashtable<String,ITypeParser>();
	
	public String typename;
	// index entries grouped by their upper-case initial
	private Hashtable<String,ArrayList<ItemDocument>> abclist = new Hashtable<String,ArrayList<ItemDocument>>();
	/**
	 * Entries of the chosen initial grouped by full value; filled by the second list's click and
	 * read by the third's.
	 */
	private Hashtable<String,ArrayList<ItemDocument>> itemlist = new Hashtable<String,ArrayList<ItemDocument>>();
	
	private ArrayList<Document> alldocuments = null;
	/**
	 * True while Update replays the saved selections. The click actions then reselect the next
	 * level instead of forgetting it. Update clears the flag when the replay ends.
	 */
	private boolean isupdating = false;
	
	/**
	 * Orders type elements by ascending column order; Collections.sort is stable, so equal orders
	 * keep their original sequence.
	 */
	private Comparator domsorter = new Comparator(){
		public int compare(Object obj1, Object obj2){
			int o1 = TypeDomImpl.getColOrder((Element)obj1);
			int o2 = TypeDomImpl.getColOrder((Element)obj2);
			if(o1 < o2) return -1;
			if(o1 > o2) return 1;
			return 0;
		}
	};
	public ItemListView(Composite parent,Document typedoc){

		GridLayout gl = new GridLayout(3,true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		
		viewer1 = new ListViewer(parent,SWT.H_SCROLL | SWT.V_SCROLL);
		viewer1.getList().setLayoutData(new GridData(GridData.FILL_BOTH));

		viewer2 = new ListViewer(parent,SWT.H_SCROLL | SWT.V_SCROLL);
		viewer2.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer2.setSorter(new ListSorter());

		viewer3 = new ListViewer(parent,SWT.H_SCROLL | SWT.V_SCROLL);
		viewer3.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer3.setSorter(new ListSorter());
		
		typename = TypeDomImpl.getTypeName(typedoc);

		currentselection = new String[3];

		ArrayList<Element> elems = TypeDomImpl.getAllElements(typedoc);
		Collections.sort(elems,domsorter);
		for(int i=0;i<elems.size();i++){
			Element typeelem = elems.get(i);
			// Only elements marked for indexing appear in the first list, in column order since
			// that list has no sorter.
			if(TypeDomImpl.getIndex(typeelem) == false) continue;
			String type = TypeDomImpl.getParser(typeelem);
			String name = TypeDomImpl.getElementName(typeelem);
			ITypeParser pp = FrameworkPlugin.getParser(type);
			// A type with no registered parser falls back to the parser registered as text.
			if(pp==null)
				pp=FrameworkPlugin.getParser("text");
			viewer1.add(name);
			typeparsers.put(name,pp);
		}

		makeActions();
	}
	
	public void dispose(){
		viewer1.getList().dispose();
		viewer2.getList().dispose();
		viewer3.getList().dispose();
	}
	/**
	 * Builds the three click actions and wires each to its list's selection event. Each action
	 * returns early on an empty selection. The nested run calls stand in for user clicks during
	 * Update, because a programmatic select on an SWT List sends no selection event.
	 */
	public void makeActions() {
		viewer1clickAction = new Action() {
			public void run() {
				ISelection selection = viewer1.getSelection();
				if(selection.isEmpty())return;

				viewer2.getList().removeAll();
				viewer3.getList().removeAll();

				abclist.clear();
				itemlist.clear();
				
				currentselection[0] = (String) ((IStructuredSelection) selection).getFirstElement();
				setListView(alldocuments,currentselection[0]);
				
				// During a replay, the saved initial is reselected if it still exists; otherwise a
				// fresh choice here forgets the lower levels.
				if(isupdating){
					if(currentselection[1] != null){
						int sel = findString(viewer2.getList().getItems(),currentselection[1]);
						if(sel >= 0){
							viewer2.getList().select(sel);
							viewer2clickAction.run();
						}
					}
				}else{
					currentselection[1] = currentselection[2] = null;
				}
			}
		};
		viewer2clickAction = new Action() {
			public void run() {
				ISelection selection = viewer2.getSelection();
				if(selection.isEmpty())return;

				viewer3.getList().removeAll();
				itemlist.clear();
				
				currentselection[1] = (String) ((IStructuredSelection) selection).getFirstElement();
				// Regroups this initial's entries by full value, e.g. Apple(doc1), Apple(doc2),
				// Avocado(doc1) give itemlist keys Apple and Avocado and documents [doc1, doc2,
				// doc1], which the tabulator call reduces to [doc1, doc2].
				ArrayList ilist = (ArrayList) abclist.get(currentselection[1]);
				ArrayList<Document> documents = new ArrayList<Document>();

				for(int i=0;i<ilist.size();i++){
					ItemDocument idoc = (ItemDocument) ilist.get(i);
					ArrayList items = (ArrayList) itemlist.get(idoc.name);
					if(items == null){
						items = new ArrayList();
						itemlist.put(idoc.name,items);
					}
					items.add(idoc);
					documents.add(idoc.document);
				}
				Enumeration en = itemlist.keys();
				while(en.hasMoreElements()){
					viewer3.add(en.nextElement().toString());
				}
				setDocumentsToTabulator(documents);
				if(isupdating){
					if(currentselection[2] != null){
						int sel = findString(viewer3.getList().getItems(),currentselection[2]);
						if(sel >= 0){
							viewer3.getList().select(sel);
							viewer3clickAction.run();
						}
					}
				}else{
					currentselection[2] = null;
				}
			}
		};
		viewer3clickAction = new Action() {
			public void run() {
				ISelection selection = viewer3.getSelection();
				if(selection.isEmpty())return;
				
				currentselection[2] = (String) ((IStructuredSelection) selection).getFirstElement();

				ArrayList list = (ArrayList)itemlist.get(currentselection[2]);
				ArrayList<Document> documents = new ArrayList<Document>();
				for(int i=0;i<list.size();i++){
					ItemDocument idoc = (ItemDocument) list.get(i);
					documents.add(idoc.document);
				}
				setDocumentsToTabulator(documents);
				// The replay ends at the deepest level, so the flag is cleared here as well as in
				// Update.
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
	 * Replaces the document set and empties the lower lists; if a field is chosen in the first
	 * list, its initials are rebuilt. currentselection is kept, so a later Update can restore
	 * deeper choices.
	 */
	public void setDocuments(ArrayList<Document> docs) {
		abclist.clear();
		itemlist.clear();
		viewer2.getList().removeAll();
		viewer3.getList().removeAll();
		
		alldocuments = docs;
		ISelection selection = viewer1.getSelection();
		if(selection.isEmpty())return;
		String type = (String) ((IStructuredSelection)selection).getFirstElement();
		setListView(docs,type);
	}
	public ArrayList<Document> getDocuments(){
		return alldocuments;
	}
	/**
	 * Files each document's values of the named field under their upper-case initial, e.g. apple,
	 * Avocado and banana give A with two entries and B with one. Blank values are skipped, and all
	 * given documents go to the tabulator.
	 */
	private void setListView(ArrayList<Document> docs,String name){
		ITypeParser parser = typeparsers.get(name);
		if(parser == null)return;
		
		for(int i=0;i<docs.size();i++){
			Document doc = docs.get(i);
			
			Element delem = DataDomImpl.getElement(doc,name,typename);
			ArrayList list = parser.getMultiText(delem);
			
			if(list != null){
				for(int j=0;j<list.size();j++){
					String iname = (String) list.get(j);
					
					if(iname.trim().length() == 0)continue;
					
					ItemDocument idoc = new ItemDocument();
					idoc.name = iname;
					idoc.document = doc;	
					String initial = iname.substring(0,1).toUpperCase();
					ArrayList<ItemDocument> l = abclist.get(initial);
					if(l == null){
						l = new ArrayList<ItemDocument>();
						abclist.put(initial,l);
					}
					
					l.add(idoc);
				}
			}
		}
		Enumeration en = abclist.keys();
		while(en.hasMoreElements()){
			viewer2.add(en.nextElement().toString());
		}
		setDocumentsToTabulator(docs);
	}
	/**
	 * Index of the exact match for item, or -1; item must not be null, which callers check first.
	 */
	private int findString(String[] items,String item){
		for(int i=0;i<items.length;i++){
			if(item.compareTo(items[i]) == 0){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Does nothing before a first choice exists; otherwise it reselects the saved field and lets
	 * the click actions walk down the saved path.
	 */
	public void Update() {
		if(currentselection[0] == null) return;
		
		isupdating = true;
		
		int sel = findString(viewer1.getList().getItems(),currentselection[0]);
		if(sel >= 0){
			viewer1.getList().select(sel);
			viewer1clickAction.run();
		}
		isupdating = false;
	}
	/**
	 * Places the lists side by side after subtracting margins, e.g. 320 by 110 gives 300 by 100
	 * and three 100-wide lists at x 0, 105 and 210; sizes smaller than the margins leave the
	 * bounds unchanged.
	 */
	public void resizeColumn(int width,int height) {
		width = width - 20;
		height = height - 10;
		
		if(width < 0 || height < 0) return;
		
		viewer1.getList().setBounds(0,0,width/3,height);
		viewer2.getList().setBounds(width/3+5,0,width/3,height);
		viewer3.getList().setBounds(width*2/3+10,0,width/3,height);
	}
}
