/*
 * Implements an Eclipse view with two tables in a sash: on the left, each document type with its
 * document count, and on the right, the data documents. Selecting a type rebuilds the right
 * table's columns from that type document's elements, and each column renders and sorts values
 * through a parser plugin. The "[ ALL ]" row shows a fixed set of generic columns instead. The
 * view shares state across its methods: alldocs holds every loaded document, metainfos holds the
 * current type's subset, and typedocs and doccounter feed the type list. Column moves and resizes
 * are written into the type document and pushed to the framework when the table loses focus.
 * Edits, deletes, duplicates and file drops go out through FrameworkPlugin.updateDocuments, and
 * Update reacts to changes sent by other parts. createPartControl must run before anything else
 * because it creates both viewers.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;
import jp.quadevex.concierge.util.ReferenceFormatNameData;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * View part pairing a type list with an item table; both viewers exist only after
 * createPartControl has run.
 */
public class Tabulator extends ConciergeViewPart {
	
	/**
	 * Pseudo type row listing every document. Type labels begin with the type name, so the drag
	 * and drop code tests rows with startsWith against this value.
	 */
	private static final String ALLNAME="[ ALL ]";

	/**
	 * Keys under which each TableColumn stores its parser, type element, sort type and sort
	 * indicator direction through setData.
	 */
	private static final String PARSERDATASTR = "parser";
	private static final String ELEMENTDATASTR = "element";
	private static final String SORTTYPEDATASTR = "sorttype";
	private static final String SORTDIRECTION="sortdirection";
	/**
	 * Sort type markers that setSortType stores on each column. ItemComparator tests them with ==,
	 * which works because these exact instances are the ones stored.
	 */
	private static final Integer INTTYPE=Integer.valueOf("0");
	private static final Integer STRTYPE=Integer.valueOf("1");
	
	/**
	 * Left viewer; its input is an array of type name strings.
	 */
	TableViewer typetable;
	/**
	 * Right viewer; its input is either alldocs or metainfos, and it is set to null while columns
	 * are being rebuilt.
	 */
	TableViewer tableview;
	/**
	 * Every data document currently loaded, regardless of type.
	 */
	ArrayList alldocs;
	/**
	 * Documents of the type selected in the left table; filled from alldocs when a type is chosen.
	 */
	ArrayList metainfos;
	
	/**
	 * Maps each type name to its TypeDoc, and maps ALLNAME to the string itself. That is why code
	 * walking the values checks instanceof TypeDoc.
	 */
	Hashtable typedocs;
	/**
	 * Maps each type name, plus ALLNAME, to an Integer count shown in the type labels.
	 */
	private Hashtable doccounter;
	
	/**
	 * istableupdate is true while columns are being rebuilt, so resize and move events fired
	 * during setup are not saved. iscolumnupdate records an unsaved column layout change that is
	 * flushed on focus loss.
	 */
	boolean istableupdate;
	boolean iscolumnupdate;
	
	/**
	 * Type document whose columns are showing; null while the generic ALL columns are shown, which
	 * makes the save methods do nothing.
	 */
	Document currenttypedoc;
	
	/**
	 * Pairs a type document with its list icon; the icon is created lazily by TypeLabelProvider.
	 */
	class TypeDoc {
		public Document document;
		public Image image;
		public TypeDoc() {document=null;image=null;}
		public TypeDoc(Document doc, Image img) {document=doc;image=img;}
	}
	
	public Tabulator() {
		alldocs=new ArrayList();
		metainfos=new ArrayList();
		typedocs=new Hashtable();
		doccounter=new Hashtable();
		istableupdate=false;
		iscolumnupdate=false;
		currenttypedoc=null;
		
	}
	
	/**
	 * Input is already an Object[] of type names, so it is returned as is.
	 */
	private class TypeContentProvider implements IStructuredContentProvider {
		public TypeContentProvider() {}
		public Object[] getElements(Object dataset) {
			return (Object[])dataset;	
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}	
	}
	
	/**
	 * Renders a type row as its name plus its count, with the type's icon.
	 */
	private class TypeLabelProvider implements ITableLabelProvider {
		public TypeLabelProvider() {}
		public boolean isLabelProperty(Object element, String property) {return false;}
		public void removeListener(ILabelProviderListener listener) {}
		public void dispose() {}
		public void addListener(ILabelProviderListener listener) {}
		public Image getColumnImage(Object object, int columnIndex) {
			// The ALL row maps to a String rather than a TypeDoc, so it gets no image.
			if(typedocs==null || ((String)object).compareTo(ALLNAME)==0) return null;
			TypeDoc tdoc=(TypeDoc)typedocs.get((String)object);
			if(tdoc==null) return null;
			// Creates the icon on first request and caches it in the TypeDoc so later repaints
			// reuse it.
			if(tdoc.image==null) {
				Image img=TypeDomImpl.getImage(tdoc.document, typetable.getTable().getDisplay());
				tdoc.image=img;
			}
			return tdoc.image;
		}
		/**
		 * Produces labels such as "Book  (3)". Every key in typedocs has a counter because
		 * initialize adds one for each type it loads.
		 */
		public String getColumnText(Object object, int columnIndex) {
			String type=(String)object;
			return type+"  ("+doccounter.get(type).toString()+")";
		}
	}
	
	/**
	 * Input is an ArrayList of Documents, either alldocs or metainfos.
	 */
	private class ItemContentProvider implements IStructuredContentProvider {
		public ItemContentProvider() {}
		public Object[] getElements(Object dataset) {
			return ((ArrayList)dataset).toArray();	
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}	
	}
	
	/**
	 * Renders a data document for the per-type columns; the cell value depends on the column's
	 * title and the parser stored on that column.
	 */
	private class ItemLabelProvider implements ITableLabelProvider, ITableColorProvider {
		private ItemLabelProvider() {}
		
		/**
		 * Colors created with a null device use the default display; they are released in dispose.
		 */
		private Color black=new Color(null, 0, 0, 0);
		private Color white=new Color(null, 255, 255, 255);
		private Color blue=new Color(null, 216, 234, 234);
		
		public boolean isLabelProperty(Object element, String property) {return false;}
		public void removeListener(ILabelProviderListener listener) {}
		public void dispose() {
			black.dispose();
			white.dispose();
			blue.dispose();
		}
		public void addListener(ILabelProviderListener listener) {}
		public Image getColumnImage(Object object, int columnIndex) {return null;}
		/**
		 * The two date columns are recognized by title. Any other column is looked up in the
		 * document by its title and formatted by the column's parser together with its type
		 * element.
		 */
		public String getColumnText(Object object, int columnIndex) {
			Document doc=(Document)object;
			TableColumn tc=tableview.getTable().getColumn(columnIndex);
			String title=tc.getText();

			// date fields
			if(title.compareTo("Created")==0) {
				return new Date(DomImpl.getCreatedTime(doc)).toString();
			}
			else if(title.compareTo("Last Modified")==0) {
				return new Date(DomImpl.getLastModifiedTime(doc)).toString();
			}
			
			// The literal keys here equal PARSERDATASTR and ELEMENTDATASTR, which addTableColumn
			// uses when storing this data.
			ITypeParser parser=(ITypeParser)tc.getData("parser");
			Element elem=(Element)tc.getData("element");
			Element delem=DataDomImpl.getElement(doc, title);
			// A document that lacks the element shows an empty cell instead of calling the parser.
			return delem!=null?parser.getViewForm(delem, elem):"";
		}
		
		public Color getForeground(Object element, int columnIndex) {
			return black;
		}
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}
	}
	
	/**
	 * Renders the generic ALL columns; any title not matched below, such as "Content", shows the
	 * document's full text.
	 */
	private class AllItemLabelProvider extends ItemLabelProvider {
		private AllItemLabelProvider() {super();}
		public String getColumnText(Object object, int columnIndex) {
			Document doc=(Document)object;
			TableColumn tc=tableview.getTable().getColumn(columnIndex);
			String title=tc.getText();
			if(title.compareTo("Path")==0) {
				return DataDomImpl.getFilePath(doc);
			}
			else if(title.compareTo("ID")==0) {
				return String.valueOf(DomImpl.getID(doc));
			}
			else if(title.compareTo("Type")==0) {
				return DataDomImpl.getType(doc);
			}
			else if(title.compareTo("Created")==0) {
				return new Date(DomImpl.getID(doc)).toString();
			}
			else if(title.compareTo("Last Modified")==0) {
				return new Date(DomImpl.getLastModifiedTime(doc)).toString();
			}
			return DomImpl.getAllText(doc);
		}
	}
	
	/**
	 * Toggles the column's stored direction and shows it as the header sort indicator. A column
	 * holding SWT.UP ends up with a DOWN indicator and stores DOWN, and the next call flips it
	 * back.
	 */
	final void setDirection(TableColumn tc) {
		Table tbl=tableview.getTable();
		int dir=((Integer)tc.getData(SORTDIRECTION)).intValue();
		int newdir=(dir==SWT.UP)?SWT.DOWN:SWT.UP;
		tbl.setSortColumn(tc);
		tbl.setSortDirection(newdir);
		tc.setData(SORTDIRECTION, new Integer(newdir));
	}

	/**
	 * Stretches the type table's single column across its client area so labels use the full
	 * width.
	 */
	final void resizeColumn() {
		Rectangle r=typetable.getTable().getClientArea();
		typetable.getTable().getColumn(0).setWidth(r.width);
		typetable.refresh();
	}
	
	ItemComparator itemComparator=new ItemComparator();
	/**
	 * Sorts documents by the clicked column. sortorder is +1 or -1, taken from the clicked column's
	 * indicator direction, and it flips on every header click before sorting.
	 */
	class ItemComparator implements Comparator {
		protected TableColumn tablecolumn;
		protected int sortorder;
		private ItemComparator() {tablecolumn=null;sortorder=1;}
		public void changeSortOrder() {sortorder*=-1;}
		/**
		 * Maps the column's stored direction to +1 for SWT.UP and -1 otherwise. The header
		 * handlers then flip it, so the first click on a fresh UP column sorts descending.
		 */
		public void setColumn(TableColumn tc) {tablecolumn=tc;sortorder=((Integer)tc.getData(SORTDIRECTION)).intValue()==SWT.UP?1:-1;}
		/**
		 * Orders documents by the column's values. The two date columns compare timestamps. Other
		 * columns compare the parser's view form, either as strings or as longs when setSortType
		 * found every value numeric. A null sort type counts as string.
		 */
		public int compare(Object obj1, Object obj2) {
			int ret=0;
			// Returns 0 until a column has been set, which leaves the list order unchanged.
			if(tablecolumn==null) return ret;
			String title=tablecolumn.getText();
			if(title.compareTo("Created")==0) {
				long id1=DomImpl.getCreatedTime((Document)obj1);
				long id2=DomImpl.getCreatedTime((Document)obj2);
				ret=id1>id2?1:id1<id2?-1:0;
				return ret*sortorder;
			}
			else if(title.compareTo("Last Modified")==0) {
				long id1=DomImpl.getLastModifiedTime((Document)obj1);
				long id2=DomImpl.getLastModifiedTime((Document)obj2);
				ret=id1>id2?1:id1<id2?-1:0;
				return ret*sortorder;
			}
			
			ITypeParser parser=(ITypeParser)tablecolumn.getData(PARSERDATASTR);
			Element elem=(Element)tablecolumn.getData(ELEMENTDATASTR);
			Element delem1=DataDomImpl.getElement((Document)obj1, title);
			Element delem2=DataDomImpl.getElement((Document)obj2, title);
			String str1=parser.getViewForm(delem1, elem);
			String str2=parser.getViewForm(delem2, elem);
			Integer sorttype=(Integer)tablecolumn.getData(SORTTYPEDATASTR);
			if(sorttype==null||sorttype==STRTYPE) {
				ret=str1.compareTo(str2)*sortorder;
			}
			else {
				// Only reached for INTTYPE columns, where setSortType already checked that each
				// value parses as an Integer after trimming.
				long l1=Long.parseLong(str1.trim()), l2=Long.parseLong(str2.trim());
				ret=(l1>l2?1:l1<l2?-1:0)*sortorder;
			}
			return ret;
		}
	}
	
	AllItemComparator allItemComparator=new AllItemComparator();
	/**
	 * Comparator for the generic ALL columns. ID and Created both compare by document ID, and any
	 * unmatched title compares the full text.
	 */
	class AllItemComparator extends ItemComparator {
		private AllItemComparator() {super();}
		public int compare(Object obj1, Object obj2) {
			int ret=0;
			if(tablecolumn==null) return ret;
			String title=tablecolumn.getText();
			if(title.compareTo("ID")==0 || title.compareTo("Created")==0) {
				long id1=DomImpl.getID((Document)obj1);
				long id2=DomImpl.getID((Document)obj2);
				ret=id1>id2?1:id1<id2?-1:0;
				return ret*sortorder;
			}
			else if(title.compareTo("Last Modified")==0) {
				long id1=DomImpl.getLastModifiedTime((Document)obj1);
				long id2=DomImpl.getLastModifiedTime((Document)obj2);
				ret=id1>id2?1:id1<id2?-1:0;
				return ret*sortorder;
			}
			else if(title.compareTo("Path")==0) {
				String p1=DataDomImpl.getFilePath((Document)obj1);
				String p2=DataDomImpl.getFilePath((Document)obj2);
				ret=p1.compareTo(p2);
				return ret;
			}
			else if(title.compareTo("Type")==0) {
				String t1=DataDomImpl.getType((Document)obj1);
				String t2=DataDomImpl.getType((Document)obj2);
				ret=t1.compareTo(t2)*sortorder;
				return ret;
			}
			
			String c1=DomImpl.getAllText((Document)obj1);
			String c2=DomImpl.getAllText((Document)obj2);
			ret=c1.compareTo(c2)*sortorder;
			return ret;
		}
	}
	
	/**
	 * Inverts a permutation. orders[i] is the display position of column i, while SWT's
	 * setColumnOrder wants the column index for each position. For example, {2,0,1} becomes
	 * {1,2,0}. The input must hold each of 0..n-1 exactly once, or SWT rejects the result.
	 */
	private int[] convertorders(int[] orders) {
		int[] neworders=new int[orders.length];
		for(int i=0;i<orders.length;i++) {
			neworders[orders[i]]=i;
		}
		return neworders;
	}
	
	/**
	 * Writes the visible column order back into the type document. Element columns are created
	 * first, in getAllElements order, so a column's creation index is also its element index.
	 */
	final void saveColumnOrder() {
		Table table=tableview.getTable();
		if(currenttypedoc==null) return;
		int[] orders=table.getColumnOrder();
		ArrayList elems=TypeDomImpl.getAllElements(currenttypedoc);
		// i is the display position and orders[i] is the column shown there. The fixed date
		// columns are counted in the positions but are not stored.
		for(int i=0;i<orders.length;i++) {
			TableColumn tc=table.getColumn(orders[i]);
			if(tc.getData(ELEMENTDATASTR)!=null)
				TypeDomImpl.setColOrder((Element)elems.get(orders[i]), i);
		}
		// Called after the loop so the positions just written, which can have gaps where date
		// columns sit, are adjusted together in the type document.
		TypeDomImpl.orderNormalize(currenttypedoc);
	}
	
	/**
	 * Copies each element column's current width into its type element; the date columns have no
	 * element and are skipped.
	 */
	final void saveColumnWidth() {
		Table table=tableview.getTable();
		if(currenttypedoc==null) return;
		int[] orders=table.getColumnOrder();
		ArrayList elems=TypeDomImpl.getAllElements(currenttypedoc);
		for(int i=0;i<orders.length;i++) {
			TableColumn tc=table.getColumn(orders[i]);
			if(tc.getData(ELEMENTDATASTR)!=null) {
				Element elem=(Element)elems.get(orders[i]);
				TypeDomImpl.setColWidth(elem, tc.getWidth());
			}
		}
	}
	
	/**
	 * Replaces every column with the fixed generic set and clears currenttypedoc. Header clicks
	 * sort through allItemComparator.
	 */
	final void prepareTableForAll() {
		istableupdate=true;
		Table table=tableview.getTable();
		currenttypedoc=null;
		TableColumn[] cols=table.getColumns();
		for(int i=0;i<cols.length;i++) cols[i].dispose();
		table.setHeaderVisible(true);
		String[] title={"ID", "Type", "Created", "Last Modified", "Content"};
		int[] width={100, 100, 100, 100, 300};
		for(int i=0;i<title.length;i++) {
			TableColumn tc=new TableColumn(table, SWT.LEFT);
			tc.setWidth(width[i]);
			tc.setText(title[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			tc.setData(SORTDIRECTION, new Integer(SWT.UP));
			// Detaches the input during the sort so the viewer does not read the list while it is
			// being reordered, then reattaches it and updates the header indicator.
			tc.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ArrayList list=(ArrayList)tableview.getInput();
					if(list==null) return;
					tableview.setInput(null);
					allItemComparator.setColumn((TableColumn)e.widget);
					allItemComparator.changeSortOrder();
					Collections.sort(list, allItemComparator);
					tableview.setInput(list);
					setDirection((TableColumn)e.widget);
				}
			});
		}
		
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new AllItemLabelProvider());
		istableupdate=false;
	}
	
	/**
	 * Rebuilds the columns from the type document: one per element, in saved order and width,
	 * followed by Created and Last Modified. Column events are ignored until istableupdate is
	 * cleared at the end.
	 */
	final void prepareTableForType(Document typedoc) {
		istableupdate=true;
		Table table=tableview.getTable();
		currenttypedoc=typedoc;
		TableColumn[] cols=table.getColumns();
		for(int i=0;i<cols.length;i++) cols[i].dispose();
		table.setHeaderVisible(true);
		
		ArrayList elements=TypeDomImpl.getAllElements(typedoc);
		// One slot per element column plus the two date columns, which keep their own indices at
		// the end.
		int[] orders=new int[elements.size()+2];
		ControlAdapter ctrladapter=new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Events fired while columns are being created or reordered are skipped, so they
				// do not overwrite the saved layout with partial state.
				if(istableupdate) return;
				saveColumnWidth();
				// Marks the type documents as changed; the table's focusLost handler sends them to
				// the framework.
				iscolumnupdate=true;
			}
			public void controlMoved(ControlEvent e) {
				if(istableupdate) return;
				saveColumnOrder();
				iscolumnupdate=true;
			}
		};
		
		SelectionAdapter seladapter=new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList list=(ArrayList)tableview.getInput();
				if(list==null) return;
				tableview.setInput(null);
				itemComparator.setColumn((TableColumn)e.widget);
				itemComparator.changeSortOrder();
				Collections.sort(list, itemComparator);
				tableview.setInput(list);
				setDirection((TableColumn)e.widget);
			}
		};
		
		// A negative saved order or width means none was stored, so the column uses its element
		// index and 100 pixels.
		for(int i=0;i<elements.size();i++) {
			Element elem=(Element)elements.get(i);
			orders[i]=TypeDomImpl.getColOrder(elem);
			if(orders[i]<0) orders[i]=i;
			int width=TypeDomImpl.getColWidth(elem);
			if(width<0) width=100;
			String itemname=TypeDomImpl.getElementName(elem);
			String itemtype=TypeDomImpl.getParser(elem);
			// Each column gets its own parser instance, created from the plugin named in the
			// element.
			IParserPlugin ipp=FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser=ipp.createInstance();
			addTableColumn(table, itemname, width, true, true, parser, elem, ctrladapter, seladapter);
		}
		
		String[] defaultname={"Created", "Last Modified"};
		for(int i=0;i<defaultname.length;i++) {
			// Date columns are resizable but get no control listener, so their widths and
			// positions are not saved.
			addTableColumn(table, defaultname[i], 100, false, true, null, null, null, seladapter);
		}
		orders[elements.size()]=elements.size();
		orders[elements.size()+1]=elements.size()+1;
		
		// Column order is applied after all columns exist, while istableupdate is still true, so
		// the controlMoved events it causes are ignored.
		table.setColumnOrder(convertorders(orders));
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());
		istableupdate=false;
	}
	
	/**
	 * Creates one left-aligned column with an initial UP direction. Parser, element and listeners
	 * are attached only when given, so date columns carry no parser data.
	 */
	private void addTableColumn(Table table, String title, int width, 
								boolean rsz, boolean mv, Object parser, Object elem,
								ControlListener cl, SelectionListener sl) {
		TableColumn tc=new TableColumn(table, SWT.LEFT);
		tc.setWidth(width);
		tc.setText(title);
		tc.setResizable(rsz);  
		tc.setMoveable(mv);
		tc.setData(SORTDIRECTION, new Integer(SWT.UP));
		if(parser!=null) tc.setData(PARSERDATASTR, parser);
		if(elem!=null) tc.setData(ELEMENTDATASTR, elem);
		if(cl!=null) tc.addControlListener(cl);
		if(sl!=null) tc.addSelectionListener(sl);
	}
	
	/**
	 * Installs the type list providers, then loads every type document and rebuilds typedocs. It
	 * returns early, leaving typedocs as it was, when there is no framework plugin or no type
	 * documents.
	 */
	private void initialize() {
		typetable.setSorter(new ViewerSorter());
		typetable.setContentProvider(new TypeContentProvider());
		typetable.setLabelProvider(new TypeLabelProvider());
		FrameworkPlugin plugin=FrameworkPlugin.getDefault();
		if(plugin==null) return;
		Request req=new Request(Request.CMD_XPATHQUERY,"/type","type");
		ArrayList list=plugin.getDocumentsOfQuery(req);
		if(list==null||list.size()==0) return;
		String type;
		typedocs.clear();
		typedocs.put(ALLNAME, ALLNAME);
		// Existing counters are kept, so counts survive a rebuild of the type list; only new types
		// start at zero.
		if (doccounter.get(ALLNAME)==null) doccounter.put(ALLNAME,new Integer(0));
		for(int i=0;i<list.size();i++) {
			type=TypeDomImpl.getTypeName((Document)list.get(i));
			typedocs.put(type, new TypeDoc((Document)list.get(i),null));
			if (doccounter.get(type)==null) doccounter.put(type,new Integer(0));
		}
		// The type list input is the key set of typedocs, including ALLNAME; the ViewerSorter set
		// above orders the rows.
		ArrayList tps=new ArrayList();
		Enumeration e=typedocs.keys();
		while(e.hasMoreElements()) {
			Object o=e.nextElement();
			tps.add(o);
		}
		typetable.setInput(tps.toArray());
		resizeColumn();
	}

	private void hookContextMenu() {
		MenuManager menuMgr=new MenuManager("#PopupMenu");
		// The menu is emptied each time it is shown and refilled by fillContextMenu, so it
		// reflects the current actions.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu=menuMgr.createContextMenu(tableview.getTable());
		tableview.getTable().setMenu(menu);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
		manager.add(new Separator());
		manager.add(syncAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(editItemAction);
		manager.add(openFileAction);
		manager.add(dupItemAction);
		manager.add(deleteItemAction);
	}

	private void contributeToActionBars() {
		IActionBars bars=getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}
	
	/**
	 * Sets the ALL count to docs.size() and adds one to the counter of each document's type. Types
	 * without a counter are skipped, and with reset false the existing counts are added to. For
	 * example, types A, A, B with reset true give ALL=3, A=2 and B=1.
	 */
	final void recount(ArrayList docs, boolean reset) {
		if(reset) {
			Enumeration en=doccounter.keys();
			while(en.hasMoreElements()) {
				String key=(String)en.nextElement();
				doccounter.put(key, new Integer(0));
			}
		}
		doccounter.put(ALLNAME, new Integer(docs.size()));
		for(int i=0;i<docs.size();i++) {
			String type=DataDomImpl.getType((Document)docs.get(i));
			Integer count=(Integer)doccounter.get(type);
			if(count!=null) {
				count=new Integer(count.intValue()+1);
				doccounter.put(type, count);
			}
		}
	}
	
	/**
	 * Marks a column INTTYPE only if it has a parser and an element and every document's value
	 * parses as an Integer; otherwise it is marked STRTYPE. With no documents, the previous
	 * markers stay in place.
	 */
	private void setSortType(ArrayList docs) {
		if(docs.size()==0) return;
		TableColumn[] tcs=tableview.getTable().getColumns();
		for(int i=0;i<tcs.length;i++) {
			ITypeParser parser=(ITypeParser)tcs[i].getData(PARSERDATASTR);
			Element elem=(Element)tcs[i].getData(ELEMENTDATASTR);
			boolean isint=true;
			if(parser==null||elem==null) isint=false;
			else {
				String title=tcs[i].getText();
				// The loop stops at the first value that fails to parse; for example " 7 " passes
				// after trim, and "3.5" makes the column STRTYPE.
				for(int j=0;j<docs.size() && isint==true;j++) {
					Element delem=DataDomImpl.getElement((Document)docs.get(j), title);
					String val=parser.getViewForm(delem, elem);
					try {
						Integer.valueOf(val.trim());
					}
					catch(Exception e) {
						isint=false;
					}
				}
			}
			tcs[i].setData(SORTTYPEDATASTR, isint?INTTYPE:STRTYPE);
		}
	}
	
	/**
	 * Replaces the loaded documents. If all of them share one known type, that type's columns are
	 * shown; otherwise the generic columns are. Counts are zeroed and then recomputed.
	 */
	public void setDocuments(ArrayList docs) {
		tableview.setInput(null);
		alldocs.clear();
		alldocs.addAll(docs);
		metainfos.clear();
		doccounter.put(ALLNAME, new Integer(docs.size()));
		Enumeration en=doccounter.keys();
		while(en.hasMoreElements()) {
			String key=(String)en.nextElement();
			doccounter.put(key, new Integer(0));
		}
		// Stays true for an empty list, in which case no table layout is rebuilt and setSortType
		// returns at once.
		boolean thesame=true;
		if(docs.size()>0) {
			String type=DataDomImpl.getType((Document)docs.get(0));
			for(int i=0;i<docs.size();i++) {
				if(type.compareTo(DataDomImpl.getType((Document)docs.get(i)))==0) continue;
				thesame=false;
				break;
			}
			if(thesame && typedocs.get(type)!=null) {
				TypeDoc tdoc=(TypeDoc)typedocs.get(type);
				prepareTableForType(tdoc.document);
			}
			else {
				prepareTableForAll();
			}
			recount(docs, false);
		} 
		// Sort types are computed only for a single-type list, because only then do the columns
		// carry parsers.
		if(thesame) setSortType(docs);
		typetable.refresh();
		tableview.setInput(alldocs);
	}
	
	public void setFocus() {
		tableview.getTable().setFocus();
	}

	public void clear() {}
	
	final boolean showConfirm(String message) {
		return MessageDialog.openConfirm(tableview.getTable().getShell(),"Tabulator",message);
	}
	
	/**
	 * Reacts to document changes from other senders. A change to the type collection rebuilds the
	 * type list. Deleted data documents are dropped from both lists, counts and column parsers are
	 * refreshed, and the current input is reattached.
	 */
	public void Update(ArrayList requests, Object sender) {
		// Requests sent under this bundle's symbolic name come from this view itself and are
		// already reflected in its lists.
		if(sender.equals(TabulatorPlugin.getDefault().getBundle().getSymbolicName())) return;
		boolean typeupd=false;
		boolean dataupd=false;
		ArrayList dellist=new ArrayList();
		for(int i=0;i<requests.size();i++) {
			Request req=(Request)requests.get(i);
			// Only add, delete, or an option in the low three bits triggers a type rebuild; the
			// value 8 sent by focusLost falls outside this mask.
			if(typeupd==false && (req.command==Request.CMD_ADDDOCUMENT||req.command==Request.CMD_DELDOCUMENT
					|| (req.options&7)!=0)
					&& req.collection.compareTo("type")==0) {
				typeupd=true;
			}
			else {
				if(req.command==Request.CMD_DELDOCUMENT && req.collection.compareTo("data")==0) {
					dellist.add(req.data);
				}
				if(dataupd==false && req.command==Request.CMD_UPDDOCUMENT && req.collection.equals("data")) {
					ArrayList list=(ArrayList)tableview.getInput();
					// A data update forces a relabel only when the changed document is currently
					// displayed.
					if(list.contains(req.data)) dataupd=true;
				}
			}
		}
		if(typeupd) {
			Table table=typetable.getTable();
			int sel=table.getSelectionIndex();
			table.deselectAll();
			typetable.setInput(null);
			Object obj=tableview.getInput();
			tableview.setInput(null);
			initialize();
			tableview.setInput(obj);
			// Restores the previous type row if it still exists, otherwise selects the first row.
			if(table.getItemCount()>sel && sel>=0) table.select(sel);
			else table.select(0);
		}
		ArrayList list=(ArrayList)tableview.getInput();
		if(list!=null) {
			// detach the input while the column parsers are refreshed
			tableview.setInput(null);
		}
		for(int i=0;i<dellist.size();i++) {
			Document doc=(Document)dellist.get(i);
			if(alldocs.contains(doc)) alldocs.remove(doc);
			if(metainfos.contains(doc)) metainfos.remove(doc);
		}
		recount(alldocs, true);
		refreshcolumn();
		SashForm ctrl=(SashForm)tableview.getTable().getParent();
		int[] weights=ctrl.getWeights();
		Point sz=tableview.getTable().getParent().getSize();
		// Sizes the type column from the sash split minus a 10 pixel margin. For example, width
		// 800 with weights {25,75} gives 800*25/100-10 = 190.
		typetable.getTable().getColumn(0).setWidth(sz.x*weights[0]/(weights[0]+weights[1])-10);
		typetable.refresh();
		setSortType(list);
		tableview.setInput(list);
		if(dataupd) tableview.refresh();
	}
	
	final void getAllDocumentsOfType(String type) {
		FrameworkPlugin plugin=FrameworkPlugin.getDefault();
		if(plugin==null) return;
		String xpath="/data";
		if(type!=null) {
			xpath+="[@name='"+type+"']";
		}
		Request req=new Request(Request.CMD_XPATHQUERY,xpath,"data");
		ArrayList list=plugin.getDocumentsOfQuery(req);
		if(list==null||list.size()==0) {
			prepareTableForAll();
			tableview.setInput(alldocs);
		}
		else setDocuments(list);
	}

	/**
	 * Creates a new parser instance for each element column so it follows the current parser
	 * plugin; columns without an element are skipped.
	 */
	private void refreshcolumn() {
		Table table=tableview.getTable();
		for(int i=0;i<table.getColumnCount();i++) {
			TableColumn tc=table.getColumn(i);
			Element elem=(Element)tc.getData(ELEMENTDATASTR);
			if(elem==null) continue;
			String itemtype=TypeDomImpl.getParser(elem);
			IParserPlugin ipp=FrameworkPlugin.getParserPlugin(itemtype);
			ITypeParser parser=ipp.createInstance();
			tc.setData(PARSERDATASTR, parser);
		}
	}
	
	Action editItemAction;
	Action openFileAction;
	Action dupItemAction;
	Action deleteItemAction;
	Action syncAction;
	
	/**
	 * Builds the sash with the type list at 25% and the item table at 75%, loads types and
	 * documents, and wires the selection, action, focus and drag and drop handlers. initialize
	 * runs before getAllDocumentsOfType because setDocuments needs typedocs to choose the column
	 * layout.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		SashForm sash=new SashForm(parent, SWT.HORIZONTAL);
		typetable=new TableViewer(sash, SWT.SINGLE|SWT.BORDER);
		TableColumn tc=new TableColumn(typetable.getTable(), SWT.LEFT);
		tc.setWidth(200);
		tc.setResizable(true);

		tableview=new TableViewer(sash, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.FULL_SELECTION);
		sash.setWeights(new int[] {25,75});

		initialize();
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(new ItemLabelProvider());
		tableview.getTable().setLinesVisible(true);
		tc.pack();
		
		getAllDocumentsOfType(null);
		
		typetable.getTable().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				resizeColumn();
			}
		});

		// Selecting ALL shows every loaded document under the generic columns. Selecting a type
		// rebuilds its columns and filters alldocs into metainfos by type name.
		typetable.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				IStructuredSelection selection=(IStructuredSelection)e.getSelection();
				String type=(String) selection.getFirstElement();
				if(type==null) return;
				tableview.setInput(null);
				if(type.compareTo(ALLNAME)==0) {
					prepareTableForAll();
					tableview.setInput(alldocs);
					return;
				} 
				
				metainfos.clear();
				// The name comes from the list input, which is built from the keys of typedocs, so
				// a TypeDoc is found for it.
				TypeDoc tdoc=(TypeDoc)typedocs.get(type);
				prepareTableForType(tdoc.document);
				for(int i=0;i<alldocs.size();i++) {
					Document doc=(Document)alldocs.get(i);
					String dtp=DataDomImpl.getType(doc);
					if(type.compareTo(dtp)==0) metainfos.add(doc);
				}
				tableview.setInput(metainfos);
			}
		});
		
		// Runs on every item selection. It sends the first selected document to the editor view
		// and enables Open only when the document's ID resolves to a nonempty path.
		Action itemClickAction=new Action() {
			public void run() {
				IStructuredSelection selection=(IStructuredSelection)tableview.getSelection();
				IWorkbenchPage page=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IViewPart mview=page.findView("jp.quadevex.concierge.plugin.editor");
				if(mview==null) return;
				Object obj=selection.getFirstElement();
				if(obj==null) return;
				String path=FrameworkPlugin.getPathFromID(DomImpl.getID((Document)obj));
				if(path==null||path.length()==0) openFileAction.setEnabled(false);
				else openFileAction.setEnabled(true);
				ArrayList docs=new ArrayList();
				docs.add((Document)obj);
				((ConciergeViewPart)mview).setDocuments(docs);
			}
		};
		
		// After confirmation, removes the selected documents locally, keeps the selection at the
		// same row index (clamped to the last row, or no selection when the list is empty),
		// updates the counts, and then sends delete requests to the framework.
		deleteItemAction=new Action() {
			public void run() {
				if(!showConfirm("Delete?")) return;
				int curidx=tableview.getTable().getSelectionIndex();
				IStructuredSelection selection=(IStructuredSelection)tableview.getSelection();
				ArrayList reqs=new ArrayList();
				Iterator it=selection.iterator();
				while(it.hasNext()) {
					Object o=it.next();
					reqs.add(new Request(Request.CMD_DELDOCUMENT, o, "data"));
					alldocs.remove(o);
					metainfos.remove(o);
				}
				tableview.refresh();
				ArrayList list=(ArrayList)tableview.getInput();
				// For example, deleting row 4 of 5 leaves 4 rows, so the index becomes 3; if every
				// row is gone it becomes -1 and nothing is selected.
				if(curidx>=list.size()) curidx=list.size()-1;
				if(curidx>=0) 
					tableview.setSelection(new StructuredSelection(list.get(curidx)));
				recount(alldocs, true);
				typetable.refresh();
				FrameworkPlugin plugin=FrameworkPlugin.getDefault();
				if(plugin==null) return;
				plugin.updateDocuments(reqs, Tabulator.this);
			}
		};
		deleteItemAction.setText("Delete");
		deleteItemAction.setToolTipText("Delete the selected items.");
		deleteItemAction.setImageDescriptor(
			PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		
		// Reloads all documents from the framework, then restores the view for whichever type row
		// is selected, treating no selection as ALL.
		syncAction=new Action() {
			public void run() {
				IStructuredSelection selection=(IStructuredSelection)typetable.getSelection();
				String type=(String) selection.getFirstElement();
				getAllDocumentsOfType(null);
				tableview.setInput(null);
				if(type==null||type.compareTo(ALLNAME)==0) {
					prepareTableForAll();
					tableview.setInput(alldocs);
					return;
				} 
				
				metainfos.clear();
				TypeDoc tdoc=(TypeDoc)typedocs.get(type);
				prepareTableForType(tdoc.document);
				for(int i=0;i<alldocs.size();i++) {
					Document doc=(Document)alldocs.get(i);
					String dtp=DataDomImpl.getType(doc);
					if(type.compareTo(dtp)==0) metainfos.add(doc);
				}
				tableview.setInput(metainfos);
			}
		};
		syncAction.setText("Synchronize");
		syncAction.setToolTipText("Show all items.");
		syncAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/synchronize.gif"));
		
		// Clones the first selected document and sends it under this bundle's name, so Update here
		// ignores it. The clone is inserted after the original in alldocs, and in metainfos when a
		// type view is showing.
		dupItemAction=new Action() {
			public void run() {
				IStructuredSelection selection=(IStructuredSelection)tableview.getSelection();
				if(selection.size()==0) return;
				Document doc=(Document)selection.getFirstElement();
				if(doc==null) return;
				ArrayList list=new ArrayList();
				Document newdoc=DomImpl.cloneDocument(doc);
				Request req=new Request(Request.CMD_ADDDOCUMENT,newdoc,"data");
				list.add(req);
				FrameworkPlugin.getDefault().updateDocuments(list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				int idx=alldocs.indexOf(doc);
				if(idx>=0) alldocs.add(idx+1, newdoc);
				recount(alldocs, true);
				typetable.refresh();
				if(currenttypedoc!=null) {
					idx=metainfos.indexOf(doc);
					if(idx>=0) metainfos.add(idx+1, newdoc);
				}
				// The input list object is unchanged and gained an element, so a structural
				// refresh without relabeling shows the clone.
				tableview.refresh(false);
			}
		};
		dupItemAction.setText("Duplicate");
		dupItemAction.setToolTipText("Duplicate the selected item.");
		dupItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/duplicate.gif"));

		openFileAction=new Action() {
			public void run() {
				IStructuredSelection selection=(IStructuredSelection)tableview.getSelection();
				if(selection.size()==0) return;
				Document doc=(Document)selection.getFirstElement();
				if(doc==null) return;
				FileLauncher.LaunchFile(doc);
			}
		};
		openFileAction.setText("Open");
		openFileAction.setToolTipText("Open the resource file.");
		openFileAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/openfile.gif"));
		
		// Opens the metadata dialog registered by the document type's plugin ID; a missing type,
		// ID or dialog plugin does nothing. Rows are refreshed only when the dialog ends with OK.
		editItemAction=new Action() {
			public void run() {
				IStructuredSelection selection=(IStructuredSelection)tableview.getSelection();
				if(selection.size()==0) return;
				Document doc=(Document)selection.getFirstElement();
				if(doc==null) return;
				TypeDoc tdoc=(TypeDoc)typedocs.get(DataDomImpl.getType(doc));
				if(tdoc==null) return;
				String pluginid=TypeDomImpl.getPluginID(tdoc.document);
				if(pluginid==null||pluginid.length()<=0) return;
				IConciergeDialog plugin=FrameworkPlugin.getDialogPlugin(pluginid);
				if(plugin==null) return;
				ConciergeDialog dlg=plugin.getDialog(tableview.getTable().getShell(),0);
				dlg.setDocument(doc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				int ret=dlg.open();
				if(ret==Window.OK) tableview.refresh();
			}
		};
		editItemAction.setText("Edit");
		editItemAction.setToolTipText("Edit the metadata.");
		editItemAction.setImageDescriptor(TabulatorPlugin.getImageDescriptor("icons/editmetadata.gif"));
		
		tableview.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				itemClickAction.run();
			}
		});
		tableview.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent e) {
				editItemAction.run();
			}
		});
		
		// When the item table loses focus after a column resize or move, every type document
		// (skipping the ALL string) is sent as an update with option 8, and then the flag is
		// cleared.
		tableview.getTable().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				if(iscolumnupdate==false) return;
				FrameworkPlugin plugin=FrameworkPlugin.getDefault();
				if(plugin==null) return;
				ArrayList list=new ArrayList();
				Enumeration en=typedocs.elements();
				while(en.hasMoreElements()) {
					Object obj=en.nextElement();
					if(obj instanceof TypeDoc==false) continue;
					Request req=new Request(Request.CMD_UPDDOCUMENT,((TypeDoc)obj).document,"type");
					req.options=8;
					list.add(req);
				}
				plugin.updateDocuments(list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
				iscolumnupdate=false;
			}
			public void focusGained(FocusEvent e) {
			}
		});
		
		Transfer[] transferTypes=null;
		DataDomTransfer dataDomTransfer=DataDomTransfer.getInstance();
		TextTransfer textTransfer=TextTransfer.getInstance();
		HTMLTransfer htmlTransfer=HTMLTransfer.getInstance();
		RTFTransfer rtfTransfer=RTFTransfer.getInstance();
		
		// Dragged items are offered as data documents, RTF, plain text or HTML; the drop target
		// chooses among them.
		transferTypes=new Transfer[] {dataDomTransfer, rtfTransfer, textTransfer, htmlTransfer};
			
		tableview.addDragSupport(DND.DROP_MOVE|DND.DROP_COPY, transferTypes, new DragTableAdapter(this));
		
		// The type list accepts dropped files, and each file becomes a new document of the type it
		// lands on.
		DropTarget target=new DropTarget(typetable.getTable(), DND.DROP_DEFAULT|DND.DROP_COPY);
		Transfer[] types=new Transfer[] {FileTransfer.getInstance()};
		target.setTransfer(types);
		target.addDropListener(new TypeTableDropListener(this));
		
		hookContextMenu();
		contributeToActionBars();
	}
	
	/**
	 * Captures the selected documents when a drag starts and converts them to the format the drop
	 * target asks for.
	 */
	private static class DragTableAdapter extends DragSourceAdapter {
		final Tabulator tabulator;
		private DragTableAdapter(Tabulator tabulator) {
			this.tabulator=tabulator;
			docs=null;
		}
		private Document[] docs;
		public void dragSetData(DragSourceEvent e) {
			System.out.println("dragSetData");
			// No selection at drag start leaves e.data unset.
			if(docs==null) return;
			if(DataDomTransfer.getInstance().isSupportedType(e.dataType)) {
				if(docs!=null) e.data=docs;
			} else if(TextTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("TextTransfer");
				StringBuffer strBuf=new StringBuffer();
				for(int i=0; i<docs.length; i++){
					Document datadoc=(Document)docs[i];
					Element root_elem=datadoc.getDocumentElement();
					// DOM returns an empty string for a missing attribute, so a document without
					// tid uses reference format table "0".
					String tid=root_elem.getAttribute("tid");
					if ( tid == null || tid.length() == 0 ){
						tid="0";
					}
					ReferenceFormatNameData rfnd=ReferenceFormatDomImpl.getReferenceFormatTable(tid);
					// Each document becomes one line of plain text, with a newline after each,
					// including the last.
					strBuf.append(ReferenceFormatDomImpl.getPlainText(datadoc,rfnd));
					strBuf.append("\n");
				}
				if (strBuf.length()>0){
					e.data=strBuf.toString();
				}
			} else if(HTMLTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("HTMLTransfer");
				String htmlStr=ReferenceFormatDomImpl.getHTMLText(docs);
				if (htmlStr.length()>0){
					e.data=htmlStr;
				}
			} else if(RTFTransfer.getInstance().isSupportedType(e.dataType)) {
				System.out.println("RTFTransfer");
				String rtfStr=ReferenceFormatDomImpl.getRTFText(docs);
				System.out.println("RTF: "+rtfStr);
				if (rtfStr.length()>0){
					e.data=rtfStr;
				}
			}
		}
		/**
		 * The selection is copied now because the table selection can change before dragSetData is
		 * called.
		 */
		public void dragStart(DragSourceEvent e) {
			System.out.println("dragStart");
			docs=null;
			IStructuredSelection selection=(IStructuredSelection)tabulator.tableview.getSelection();
			if(selection!=null && selection.size()>0) {
				Object[] obj=selection.toArray();
				docs=new Document[obj.length];
				for(int i=0;i<obj.length;i++) docs[i]=(Document)obj[i];
			}
			e.doit=true;
		}
		public void dragFinished(DragSourceEvent e) {
			System.out.println("dragFinished");
			docs=null;
		}
	}

	private static class TypeTableDropListener extends DropTargetAdapter {
		final Tabulator tabulator;
		private TypeTableDropListener(Tabulator tabulator) {
			this.tabulator=tabulator;
		}
		/**
		 * Offers a copy over a type row, or over empty space, but refuses the ALL row.
		 */
		public void dragEnter(DropTargetEvent e) {
			e.detail=DND.DROP_COPY;
			if(e.item!=null) {
				TableItem ti=(TableItem)e.item;
				if(ti.getText().startsWith(ALLNAME)) e.detail=DND.DROP_NONE;
			}
		}
		/**
		 * Creates one document per dropped file from the target type's template and opens the
		 * type's dialog for each one. Only documents confirmed with OK are added to alldocs, and
		 * to metainfos when that type is the one shown.
		 */
		public void drop(DropTargetEvent e) {
			if(e.item==null) return;
			if((e.data instanceof String[])==false) return;
			String type=((TableItem)e.item).getText().toString();
			if(type.startsWith(ALLNAME)) return;

			// Row labels are "Name  (count)", so the first space separated token is the type name;
			// for example, "Book  (3)" gives "Book".
			type=type.split(" ")[0];
			
			TypeDoc tdoc=(TypeDoc)tabulator.typedocs.get(type);
			ArrayList input=new ArrayList();
			String[] files=(String[]) e.data;
			String pluginid=TypeDomImpl.getPluginID(tdoc.document);
			// With no plugin ID nothing is collected, so the additions below add nothing; a
			// missing dialog plugin aborts the drop.
			if(pluginid!=null&&pluginid.length()>0) {
				IConciergeDialog plugin=FrameworkPlugin.getDialogPlugin(pluginid);
				if(plugin==null) return;
				for(int i=0;i<files.length;i++) {
					Document mdoc=DataDomImpl.createDocument(tdoc.document);
					DataDomImpl.setFilePath(mdoc, files[i]);
					ConciergeDialog dlg=plugin.getDialog(tabulator.tableview.getTable().getShell(),0);
					dlg.setDocument(mdoc, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
					int ret=dlg.open();
					if(ret==Window.OK) input.add(mdoc);
				}
			}
			tabulator.alldocs.addAll(input);
			if(tabulator.currenttypedoc!=null && tabulator.currenttypedoc.equals(tdoc.document)) {
				tabulator.metainfos.addAll(input);
			}
			tabulator.recount(tabulator.alldocs, true);
			tabulator.typetable.refresh();
			tabulator.tableview.refresh(false);
		}
	}
	
}
