/*
 * Shows a list of XML documents in a JFace table and rebuilds the table's columns whenever a new
 * set of documents is given. If a type document is given and its type is not "Unclassified", the
 * columns are built from that type's elements, and their saved order and width are read from it.
 * Otherwise a fixed set of columns is used. Before switching away from a type, the current column
 * order and widths are written back into its type document, which is then sent to the framework as
 * an update. Clicking a column header sorts the input list with that column's comparator. The full
 * path flag is kept across sessions in an IMemento.
 */
package jp.quadevex.concierge.plugin.tabulator;

import java.util.ArrayList;
import java.util.Collections;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.TabulatorPlugin;
import jp.quadevex.concierge.plugin.tabulator.comparator.BaseComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.CommonAuthorComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.CommonKeywordsComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.CommonTitleComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.ContentComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.CreateComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.DefaultComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.FileComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.LastModComparator;
import jp.quadevex.concierge.plugin.tabulator.comparator.TypeComparator;
import jp.quadevex.concierge.plugin.tabulator.dnd.DragTableAdapter;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InternalTabulator extends Composite {
	
	private TableViewer tableview;
	
	/**
	 * The image is created when the object is built and freed by the dispose listener added in the
	 * constructor.
	 */
	private Image	fileimg = TabulatorPlugin.getImageDescriptor("icons/ftitle.png").createImage();
	
	/**
	 * This listener is attached to every column by addTableColumn, so the constructor must assign
	 * it before the first call to prepareTableForAll.
	 */
	private SelectionAdapter tclistener;

	/**
	 * These comparators are reused each time the table is rebuilt, and all type element columns
	 * share defaultComparator. The click listener therefore calls setColumn on a comparator before
	 * every sort.
	 */
	private ContentComparator contentComparator = new ContentComparator();
	private CreateComparator createComparator = new CreateComparator();
	private DefaultComparator defaultComparator = new DefaultComparator();
	private FileComparator fileComparator = new FileComparator();
	private LastModComparator lastModComparator = new LastModComparator();
	private TypeComparator typeComparator = new TypeComparator();
	private CommonAuthorComparator authorComparator = new CommonAuthorComparator();
	private CommonTitleComparator titleComparator = new CommonTitleComparator();
	private CommonKeywordsComparator keywordComparator = new CommonKeywordsComparator();
	
	/**
	 * Holds the type document the current columns were built from; it stays null until
	 * setDocuments is given one.
	 */
	private Document ctypedoc = null;
	
	private final String mementofullpath = "InternalTabulatorFULLPATH";
	
	private void addTableColumn(Table table, String title, Image img, int width, boolean rsz, boolean mv,
			Object parser, Object elem, ControlListener cl, BaseComparator comp){
		
		TableColumn tc = new TableColumn(table, SWT.LEFT);
		tc.setWidth(width);
		tc.setText(title);
		tc.setResizable(rsz); 
		tc.setMoveable(mv);
		
		// Every new column starts at SWT.UP, so setDirection shows DOWN on the first click.
		tc.setData("sortdirection", new Integer(SWT.UP));
		
		tc.addSelectionListener(tclistener);
		
		if(img != null) tc.setImage(img);
		// The "parser", "element" and "comparator" data keys are read back by the click listener
		// and by saveColumnStatus.
		if(parser != null) tc.setData("parser", parser);
		if(elem != null) tc.setData("element", elem);
		if(cl != null) tc.addControlListener(cl);
		if(comp != null) tc.setData("comparator", comp);
	}
	
	/**
	 * The input gives each column's display position by column index, and the result gives the
	 * column index for each display position, which is the form setColumnOrder takes. For example,
	 * {0,3,1,2} becomes {0,2,3,1}. The input must be a permutation; a repeated value leaves some
	 * entries at zero.
	 */
	private int[] convertorders(int[] orders){
		int[] neworders = new int[orders.length];
		for(int i = 0; i < orders.length; i++){ // Invert the array of column order
			neworders[orders[i]] = i;
		}
		
		return neworders;
	}
	
	private void setDirection(TableColumn tc){
		Table tbl = tableview.getTable();
		// Flips the stored direction, so UP becomes DOWN and DOWN becomes UP, and marks this
		// column as the table's sort column.
		int dir = ((Integer)tc.getData("sortdirection")).intValue();
		int newdir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
		tbl.setSortColumn(tc);
		tbl.setSortDirection(newdir);
		tc.setData("sortdirection", new Integer(newdir));
	}
	
	// whether the x position lies within the "File" column
	public boolean inFileColumn(int x){
		// Walks the columns in display order and adds up their widths until the "File" column is
		// reached. For example, with Title at width 100 followed by File at width 150, x values
		// from 100 to 250 inclusive return true. If no column is titled "File", the result is
		// false.
		TableColumn[] cols = tableview.getTable().getColumns();
		int[] order = tableview.getTable().getColumnOrder();
		int colwidth = 0;
		
		// Find the column for "File"
		for(int i = 0; i < order.length; i++){
			if(cols[order[i]].getText().compareTo("File") == 0){
				if(colwidth <= x && x <= colwidth+cols[order[i]].getWidth())
					return true;
				return false;
			}
			colwidth += cols[order[i]].getWidth();
		}
		
		return false;
	}
	
	public void prepareTableForType(Document typedoc){
		Table table = tableview.getTable();
		
		// get full path flag
		boolean fullpath = 
			((ItemLabelProvider)tableview.getLabelProvider()).isFullpath();

		ItemLabelProvider lp = new ItemLabelProvider(tableview, TypeDomImpl.getTypeName(typedoc));
		lp.showFullpath(fullpath);

		TableColumn[] cols = table.getColumns();
		// Old columns are disposed first; otherwise the new ones would be appended after them.
		for(int i = 0; i < cols.length; i++) cols[i].dispose();
		
		table.setHeaderVisible(true);
		
		// Show all items in the type document
		ArrayList<Element> elements = TypeDomImpl.getAllElements(typedoc);
		
		// One slot for the File column, one for each element, and two for the date columns.
		int[] orders = new int[elements.size() + 3]; // reveal the order of columns
		
		addTableColumn(table, "File", fileimg, 100, true, false, null, null, null, fileComparator);
		
		orders[0] = 0;
		
		for(int i = 1; i < elements.size() + 1; i++){
			Element elem = elements.get(i - 1);
			
			orders[i] = TypeDomImpl.getColOrder(elem);
			if(orders[i] < 0){
				orders[i] = i; // if unknown
			} else {
				orders[i]++; // "+1" for file column
			}
			
			int width = TypeDomImpl.getColWidth(elem);
			if(width < 0) width = 100; // if unknown
			String itemname = TypeDomImpl.getElementName(elem);
			
			String itemtype = TypeDomImpl.getParser(elem);
			ITypeParser parser = FrameworkPlugin.getParser(itemtype);
			
			addTableColumn(table, itemname, null, width, true, true, parser, elem, null, defaultComparator);
		}
		
		addTableColumn(table, "Item cdate", null, 100, true, true, null, null, null, createComparator);
		addTableColumn(table, "Item mdate", null, 100, true, true, null, null, null, lastModComparator);

		// The two date columns always go after all element columns.
		orders[elements.size() + 1] = elements.size() + 1;
		orders[elements.size() + 2] = elements.size() + 2;
		table.setColumnOrder(convertorders(orders));
		
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(lp);
	}
	
	private void prepareTableForAll(){
		Table table = tableview.getTable();
		boolean fullpath = 
			((ItemLabelProvider)tableview.getLabelProvider()).isFullpath();
		
		AllItemLabelProvider alp = new AllItemLabelProvider(tableview);
		alp.showFullpath(fullpath);
		
		TableColumn[] cols = table.getColumns();
		for(int i = 0; i < cols.length; i++) cols[i].dispose();

		table.setHeaderVisible(true);
		
		// These arrays run in parallel: entry i of each array describes column i.
		String[] aoi = { "File", "Title", "Keyword", "Author", "Type", "Item cdate", "Item mdate",
						"Content" };
		Image[] imgs = { fileimg, null, null, null, null, null, null, null };
		int[] width = { 100, 200, 200, 100, 100, 100, 100, 100 };
		boolean[] crmv = { false, true, true, true, true, true, true, true };
		boolean[] crsz = { true, true, true, true, true, true, true, true };
		BaseComparator[] comp = { fileComparator, titleComparator, keywordComparator, authorComparator,
				typeComparator, createComparator, lastModComparator, contentComparator };
		
		for(int i = 0; i < aoi.length; i++){
			addTableColumn(table, aoi[i], imgs[i], width[i], crsz[i], crmv[i],
					null, null, null, comp[i]);
		}
		
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(alp);
	}
	
	// save column order and width to the type document
	private void saveColumnStatus(){
		// Visits the columns in display order, so i is the display position. Only columns that
		// carry an element, meaning type element columns, get their order and width written; File
		// and the date columns are skipped.
		Table table = tableview.getTable();
		int[] orders = table.getColumnOrder();
		for(int i = 0; i < orders.length; i++){
			TableColumn tc = table.getColumn(orders[i]);
			
			Element el = (Element)tc.getData("element");
			
			if(el != null){
				TypeDomImpl.setColOrder(el, i);
				TypeDomImpl.setColWidth(el, tc.getWidth());
			}
		}
		
		// The type document is normalized and then sent to the framework as an update request,
		// tagged with this plugin's bundle name.
		TypeDomImpl.orderNormalize(ctypedoc);
		
		// send the modified type document to the framework
		ArrayList<Request> list = new ArrayList<Request>();
		Request req = new Request(Request.CMD_UPDDOCUMENT, ctypedoc, "type");
		req.options = Request.OP_OTHER;
		
		list.add(req);
		
		FrameworkPlugin.updateDocuments(list, TabulatorPlugin.getDefault().getBundle().getSymbolicName());
	}
	
	public InternalTabulator(Composite parent, int style, IMemento memento) {
		super(parent, style);
		addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				fileimg.dispose();
			}
		});
		
		boolean fullpath = false;
		
		// read the memento here...
		try{
			Integer fp = memento.getInteger(mementofullpath);
			if(fp != null){
				fullpath = fp.intValue() == 1;
			}
		} catch (Exception ex){
			// do nothing
		}
		
		// layout for tableview
		GridLayout tbgl = new GridLayout(1, true);
		tbgl.marginWidth = 0;
		tbgl.marginHeight = 0;
		tbgl.verticalSpacing = 0;
		tbgl.horizontalSpacing = 0;
		setLayout(tbgl);
		
		tableview = new TableViewer(this, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		tableview.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		tableview.getTable().setLinesVisible(true);
		
		AllItemLabelProvider alp = new AllItemLabelProvider(tableview);
		alp.showFullpath(fullpath);
		tableview.setContentProvider(new ItemContentProvider());
		tableview.setLabelProvider(alp);
		
		tclistener = new SelectionAdapter(){
			
			public void widgetSelected(SelectionEvent e) {
			
				// The input is the document list given to setDocuments. A click before any input
				// is set does nothing.
				ArrayList<Document> list = (ArrayList<Document>)tableview.getInput();
				if(list == null) return;
				
				TableColumn tc = (TableColumn)e.widget;
				BaseComparator comp = (BaseComparator)tc.getData("comparator");
				if(comp == null) return;	// not sortable
				
				// The file comparator is given the current full path flag before it sorts.
				if(comp instanceof FileComparator){
					((FileComparator)comp).fullpath = 
						((ItemLabelProvider)tableview.getLabelProvider()).isFullpath();
				}
				
				// The input is cleared, the same list is sorted in place, and then it is set
				// again, so the viewer redraws in the new order.
				tableview.setInput(null);
				
				comp.setColumn(tc);
				comp.changeSortOrder();
				
				Collections.sort(list, comp);
				
				tableview.setInput(list);
				
				setDirection(tc);
				
				Table tbl = tableview.getTable();
				TableColumn[] tcs = tbl.getColumns();
				int cnt;
				// Finds cnt, the index of the clicked column among the table's columns.
				for(cnt = 0; cnt < tcs.length && !tcs[cnt].equals(tc); cnt++);
				
				int[] orders = tbl.getColumnOrder();
				for(int i = 0; i < orders.length; i++){
					if(orders[i] == cnt){
						tbl.showColumn(tcs[i]);
						break;
					}
				}
			}
		};
		
		// add drag support
		Transfer[] transferTypes = null;
		{
			DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
			TextTransfer textTransfer = TextTransfer.getInstance();
			RTFTransfer rtfTransfer = RTFTransfer.getInstance();
			transferTypes = new Transfer[] { dataDomTransfer, rtfTransfer, textTransfer};
		}
		
		tableview.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, 
				new DragTableAdapter(this));
		
		// This needs tclistener and a label provider to be in place already, because both are used
		// while the columns are built.
		prepareTableForAll();
	}
	
	/**
	 * Columns for the previous type are saved before ctypedoc is replaced, because
	 * saveColumnStatus works on ctypedoc. A null type, or the type "Unclassified", gets the fixed
	 * column layout.
	 */
	public void setDocuments(ArrayList<Document> docs, org.w3c.dom.Document typedoc) {
		
		if(ctypedoc != null){
			// save the previous type's preference
			saveColumnStatus();
		}
		
		ctypedoc = typedoc;
		
		// The input is cleared before the columns are rebuilt, and the new documents are set only
		// after the matching label provider is installed.
		tableview.setInput(null);
		
		if(typedoc == null || TypeDomImpl.getTypeName(typedoc).compareTo("Unclassified") == 0){
			prepareTableForAll();
		} else {
			prepareTableForType(typedoc);
		}
		
		tableview.setInput(docs);
	}
	
	public TableViewer getView(){
		return tableview;
	}
	
	public void saveStatus(IMemento memento){
		
		// The full path flag is stored as 1 or 0, which the constructor reads back.
		if(((ItemLabelProvider)tableview.getLabelProvider()).isFullpath())
			memento.putInteger(mementofullpath, 1);
		else
			memento.putInteger(mementofullpath, 0);
		
		// When a type is shown, its column layout is also saved back to the framework here.
		if(ctypedoc != null){
			// if ctypedoc != null, type tab is showing, so save the preference
			saveColumnStatus();
		}
	}
	
	public Document getCurrentTypeDocument(){ return ctypedoc; }
}
