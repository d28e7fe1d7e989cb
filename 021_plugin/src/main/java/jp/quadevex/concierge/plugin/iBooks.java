/*
 * Provides an Eclipse view that searches books through a web service and imports the chosen
 * results as Book documents into the local database. A query goes through DoSearch, which resets
 * the table's input list and the thumbnail area, then schedules a background searchJob. That job
 * fetches result pages and appends each page to the shared list and to the thumbnail grid on the
 * UI thread. Each BookRegister appears both as a checkbox table row and as a thumbnail with its
 * own check button, and a check change in either one is copied to the other. Import gathers the
 * checked books, builds delete and add requests inside a progress dialog, and sends them to the
 * framework after the dialog closes; when documents are deleted, their cached cover images are
 * removed as well.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.ibooks.AmazonXmlSAX;
import jp.quadevex.concierge.plugin.ibooks.BookRegister;
import jp.quadevex.concierge.plugin.ibooks.preferences.PreferenceConstants;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressWarnings({"unchecked"})
public class iBooks extends ConciergeViewPart{

	
	// メインエリア
	private Combo urlPullDown = null;
	// Query field. DoSearch passes its text to the search job, and setFocus gives it the keyboard
	// focus.
	private Text queryText = null;
	// Parent composite from createPartControl. It is the shell owner of every dialog and the
	// display source for images and jobs, so it must be set before any of those run.
	private Composite m_parent = null;
	
	// テーブルエリア
	private CheckboxTableViewer tableViewer;
	// Scrolled wrapper around albumViewer; it is the control of the Image tab.
	private ScrolledComposite sc = null;
	// Thumbnail grid with one child Composite per book, each holding an image Label over a check
	// Button.
	private Composite albumViewer = null;

	// State passed to init and read later by createTableViewer to restore column widths and order;
	// it is null when the view has no saved state.
	private IMemento memento = null;
	
	// popup menu action
	private Action singleAddAction = null;
	// Opens the web page of the selected row; built in makeActions and shown in the table popup
	// menu.
	private Action amazonUrlOpenAction = null;
	// Built in makeActions to open this plug-in's preference page.
	private Action openPreferenceAction = null;
	

	// Column keys used on Mac: there is no separate check column, so Regist is column 0.
	private String[] tableHeadMac = new String[] {
			"Regist", "Title", "Author", "Publisher", "Year", "Category", "Price", "ISBN", "Path" };

	// Column keys for other systems. Each name is the header text, the key passed to
	// BookRegister.get and part of the memento keys, so renaming one loses the saved width and
	// position of that column.
	private String[] tableHead = new String[] {
			"Check", "Regist", "Title", "Author", "Publisher", "Year", "Category", "Price", "ISBN", "Path" };
	
	// Index of the Regist icon column. Columns at or below it are narrow, fixed, untitled and
	// unsortable; createTableViewer sets it to 0 on Mac and otherwise leaves it at 1.
	private int registIndex = 1;
	
	// The only element that TableCellModifier lets the user edit, compared by identity; while it
	// is null no cell is editable.
	private Object selectObj = null;
	// Icon created in createPartControl and shown in the Regist column of registered books; it is
	// disposed in dispose.
	private Image unregistImage = null;
	// Most recently scheduled search. DoSearch cancels it before starting another, and searchJob
	// compares itself with this field before it builds thumbnails.
	private searchJob currentJob = null;


	// Label shared by the Import button, the table Import action and the thumbnail Import menu
	// item.
	private static final String addActionName = "Import";
	
	
	// テーブルのセルをEditモードにするためのMouseAdapter
	class TableMouseAdapter extends MouseAdapter
    {
        private TableViewer viewer_;

        public TableMouseAdapter(TableViewer viewer)
        {
            viewer_ = viewer;
        }

        /**
         * Finds the cell under the click and starts editing it. Rows are scanned from the first
         * visible one and each cell's bounds are tested against the click point. The last matching
         * cell wins, and a click outside every cell edits nothing.
         */
        public void mouseDown(MouseEvent e)
        {
			System.out.println("iBooks mouseDown");
            int x = e.x;
            int y = e.y;

            Point clickPoint = new Point(x, y);

            Table table = viewer_.getTable();
            // Rows above the top index are scrolled out of view and cannot be under the pointer,
            // so the scan starts here.
            int startRow = table.getTopIndex();
            int endRow = table.getItemCount();

            int columnCount = table.getColumnCount();

            TableItem targetItem = null;

            int column = 0;
            for (int i = startRow; i < endRow; i++)
            {
                TableItem item = table.getItem(i);
                for (int j = 0; j <= columnCount; j++)
                {
                    Rectangle rect = item.getBounds(j);
                    if (rect.contains(clickPoint)){
                        column = j;
                        targetItem = item;

                        break;
                    }
                }
            }

            if (targetItem != null){
                //テーブルのセルを編集する
                viewer_.editElement(targetItem.getData(), column);
            }
        }
    }


	// CellModifierの実装
	public class TableCellModifier implements ICellModifier 
	{
		private TableViewer viewer_;
		
		public TableCellModifier(TableViewer viewer) {
			viewer_ = viewer;
		}

		/**
		 * Allows editing only for the element held in selectObj. The property is not checked, so
		 * every column that has an editor can be edited for that element.
		 */
		public boolean canModify( Object element, String property ) 
		{
			if( selectObj != null && selectObj == element){
				return true;
			}

			return false;
		}

		/**	
		* 編集時の値を取得する
		*/ 
		public Object getValue(Object element, String property) 
		{
			// JFace passes the model element here, so the value comes straight from the
			// BookRegister under the column's property key.
			BookRegister br = (BookRegister) element;
			return br.get(property);
		}

		/**	
		* 変更された値を適用する 
		*/
		public void modify( Object element, String property, Object value){
			// Unlike getValue, this method receives the TableItem, so the BookRegister is taken
			// from the item's data.
			TableItem tableItem = (TableItem) element;

			BookRegister br = (BookRegister) tableItem.getData();
			
			br.put(property, (String) value);

			// Updating only this property repaints that one cell instead of refreshing the whole
			// table.
			viewer_.update( br, new String[] { property });
		}

	}


    // Providerの実装
    class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		/**
		 * The input is the ArrayList set by DoSearch. Each refresh takes a new array of its
		 * current contents, so rows appended by the search job appear at the next refresh.
		 */
		public Object[] getElements(Object parent){
			return ((ArrayList<BookRegister>) parent).toArray();
		}
	}
	
	// Supplies row text and the Regist icon; foreground and background are left to the table
	// defaults.
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider{
		public String getColumnText(Object element, int index){
			BookRegister br = (BookRegister) element;

			// The check and Regist columns have no text. Every later column shows the book value
			// keyed by its header name; for example, index 2 gives br.get("Title") when not on
			// Mac.
			if( index <= registIndex) {
				return null;
			}
			return br.get(tableHead[index]);
		}
		
		public Image getColumnImage(Object element, int index){
			// Only the Regist column gets an image, and only for books whose getRegist() is true;
			// for other books that cell stays empty.
			if( index == registIndex ){
				BookRegister br = (BookRegister) element;

				if( br.getRegist()) {
					return getImage(element);
				}
			}
			return null;
		}
			
		public Image getImage(Object element){
			return unregistImage;
		}

		public Color getForeground(Object element,int index){
			return null;
		}

		public Color getBackground(Object element,int index){
			return null;		
		}

	}


	// Orders rows by the string value of one column. A new sorter is created on each header click,
	// so a sorter's fields do not change after it is installed.
	class BookSorter extends ViewerSorter { 
	
		/**
		 * Column index into tableHead; it is 0 until setColumnIndex is called.
		 */
		private int sortKey_ = 0;
		private boolean sortUp_ = true;
		
		public BookSorter() {
		}
		
		public boolean getSortUp() {
			return sortUp_;
		}
	
		public void setSortUp(boolean sortUp) {
			sortUp_ = sortUp;
		}
			
		public void setColumnIndex( int sortKey) {
			sortKey_ = sortKey;
		}
	
		/**
		 * Compares values as text with String.compareTo, so numbers sort by their characters:
		 * "1200" comes before "300". A missing value counts as an empty string and sorts first in
		 * ascending order.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
		
			String s1 = null;
			String s2 = null;

			BookRegister br1 = (BookRegister)e1;
			BookRegister br2 = (BookRegister)e2;

			// Descending order is produced by swapping the operands rather than negating the
			// result.
			if(sortUp_){
				s1 = br1.get(tableHead[sortKey_]);
				s2 = br2.get(tableHead[sortKey_]);
			}
			else{
				s2 = br1.get(tableHead[sortKey_]);
				s1 = br2.get(tableHead[sortKey_]);
			}

			if (s1 == null) {
				s1 = "";
			}
	
			if (s2 == null) {
				s2 = "";
			}
			return s1.compareTo(s2);
		}
	}

	
	// Keeps the memento so that createTableViewer, which runs later inside createPartControl, can
	// restore the column layout.
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		this.memento = memento;
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		saveColumnWidth(memento);
	}
	
	
	// Stores each column's width and display position under keys built from its header name, for
	// example TABLECOLUMNWIDTHTitle and TABLECOLUMNORDERTitle. It must use the same tableHead as
	// createTableViewer, or the keys will not match on restore.
	private void saveColumnWidth(IMemento memento) {
		// ColumnWidthの保存
		if( memento != null ) {
			TableColumn columns[] = tableViewer.getTable().getColumns();
			for( int i = 0; i < columns.length; i++ ){
				memento.putInteger("TABLECOLUMNWIDTH" + tableHead[i], columns[i].getWidth());
			}

			// getColumnOrder lists column indexes in display order, so order[i] is the column
			// shown at position i, and i is saved as that column's position.
			int[] order = tableViewer.getTable().getColumnOrder();
			for( int i = 0; i < order.length; i++ ){
				memento.putInteger("TABLECOLUMNORDER" + tableHead[order[i]], i);
			}
		}		
	}

	
	// Builds the view on a three-column grid: the query row, a separator, the List/Image tab
	// folder, another separator and the button row. The order of creation matters.
	// createTableViewer and createAlbumViewer set tableViewer and sc before the tabs use them, and
	// makeActions must run before the popup menu is filled.
	public void createPartControl(Composite parent) {
		
		m_parent = parent;
		
		// Regist column icon; it is created here and disposed in dispose.
		ImageDescriptor imgDes =AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks","icons/concierge.png");
		unregistImage = imgDes.createImage();
		

		/** レイアウト列の数 */
		GridLayout gl = null;
		GridData data = null;
		// Three grid columns hold the combo, the query field and the Search button; the full-width
		// rows span all three.
		int colnum = 3;
		
		gl = new GridLayout(colnum, false);
		parent.setLayout(gl); 
		
		
		// URLのプルダウンの作成  Index == 0
		urlPullDown = new Combo(m_parent, SWT.READ_ONLY);
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		urlPullDown.setLayoutData(data); 
		urlPullDown.setItems(PreferenceConstants.AMAZONURLS);

		// 選択されているURLを取得
		String amazonurl  = iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL");

		// Restores the saved domain from the AMAZONURL preference. If the value matches no entry,
		// nothing is selected and the combo text stays empty.
		for( int i = 0; i < PreferenceConstants.AMAZONURLS.length; i++ ){
			if( amazonurl.equals( PreferenceConstants.AMAZONURLS[i]) ){
				urlPullDown.select(i);
				break;
			}
		}

		// The chosen entry is written to the preference at once, so it is selected again the next
		// time the view opens.
		urlPullDown.addSelectionListener (new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				String value = combo.getText();
				if( value != null && value.length() > 0 ){
					iBooksPlugin.getDefault().getPreferenceStore().setValue("AMAZONURL", value);
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		

		queryText = new Text(m_parent,SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		queryText.setLayoutData(data); 
		queryText.setText("");

		// DefaultSelection fires when Enter is pressed in a single-line Text, so Enter starts the
		// search.
		queryText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				DoSearch();
			}
		});

		// Vetoing the Return traversal keeps Enter in the field instead of passing it on as a
		// traversal, for example to a default button.
		queryText.addTraverseListener(
				new TraverseListener(){
					public void keyTraversed(TraverseEvent e){
						if( e.detail == SWT.TRAVERSE_RETURN ){
							e.doit = false;
							e.detail = SWT.TRAVERSE_NONE;
						}
					}
				});

		
		Button searchButton = new Button(m_parent, SWT.PUSH);
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);  
		searchButton.setLayoutData(data);

		searchButton.setText("Search");
		searchButton.addSelectionListener (new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DoSearch();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		
		// Separator
		Label separator1 = new Label(m_parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL); 
		data.horizontalSpan = colnum;
		separator1.setLayoutData(data);



		// The folder fills the remaining space in both directions, so resizing the view resizes
		// the table and the thumbnails.
		TabFolder tabFolder = new TabFolder(m_parent, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = colnum;

		tabFolder.setLayoutData(data);

		// Saves which tab is shown, matched on the tab text without regard to case, so the same
		// tab is selected on the next open.
		tabFolder.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				if( ((TabItem)(e.item)).getText().equalsIgnoreCase("list") ){
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "LIST");
				}
				else if( ((TabItem)(e.item)).getText().equalsIgnoreCase("image") ){
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "IMAGE");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		// The List tab comes first; createTableViewer must run before setControl because it
		// creates tableViewer.
		TabItem item1 = new TabItem(tabFolder, SWT.NULL);
		item1.setText("List");
		createTableViewer(tabFolder);
		item1.setControl(tableViewer.getControl());

		// Tabの作成
		TabItem item2 = new TabItem(tabFolder, SWT.NULL);
		item2.setText("Image");
		createAlbumViewer(tabFolder);
		item2.setControl(sc);		


		// Restores the saved tab. Any other stored value leaves the folder's default selection.
		String selectTab = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTTABFOLDER");
		if( selectTab.equals("LIST"))
			tabFolder.setSelection(item1);
		else if( selectTab.equals("IMAGE"))
			tabFolder.setSelection(item2);

		
		// Separator
		Label separator2 = new Label(m_parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL); 
		data.horizontalSpan = colnum;
		separator2.setLayoutData(data);


		
		// Mappingボタンの作成
		Button mappingButton = new Button(m_parent, SWT.NONE);
		// The button is hidden but still laid out, so it takes the first cell of the last grid
		// row, and the Import button, spanning the other two cells, ends up aligned at the right.
		mappingButton.setVisible(false);
		mappingButton.setText("Mapping");
		mappingButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		// Addボタンの作成
		Button addButton = new Button(m_parent, SWT.PUSH);
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);  
		data.horizontalSpan = 2;
		addButton.setLayoutData(data);
		addButton.setText(addActionName);
		

		addButton.addSelectionListener (new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				boolean isChecked = false;
				// The input is the list set by DoSearch, or null before any search. The null check
				// keeps the loop from running, which leads to the not-selected message.
				ArrayList al = (ArrayList) tableViewer.getInput();
				for( int i = 0; al != null && i < al.size(); i++ ) { 
					Object obj = al.get(i);
					if( obj instanceof BookRegister ){
						if( ( (BookRegister)obj).getChecked()){
							isChecked = true;
							break;
						}
					}
				}

				// Returns here when no book is checked, so DoAdd() is only reached with at least
				// one book to import.
				if( !isChecked ){
					String msg = "item is not selected.";
					MessageDialog.openInformation(	m_parent.getShell(),	"Book", msg);
					return;
				}

				String msg = "Press the \'YES\' button to complete this registration process.";
				boolean ans = MessageDialog.openQuestion(	m_parent.getShell(),	"Confirmation", msg);
				if( !ans ) 
					return;

				// DoAdd() blocks inside a modal progress dialog and clears the check flag of each
				// imported book.
				boolean done = DoAdd();
				
				// Every row is updated after the import so the Regist icon appears and both the
				// table check and the thumbnail check match the cleared flags.
				for( int i = 0; i < al.size(); i++ ) { 
					Object obj = al.get(i);
					if( obj instanceof BookRegister ){
						BookRegister br = (BookRegister) obj;
						
						tableViewer.update(br,null);
						setCheckTableViewer( br );
						setCheckAlbumViewer( br );
					}
				}

				// The message depends only on whether the progress run finished without an
				// exception or a cancel.
				msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
				if( !done ) msg = "Registration of the Book MetaData was not completed.";
				MessageDialog.openInformation(	m_parent.getShell(),	"Book", msg);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		// PopupMenuの作成
		makeActions();
		// Installs the table popup menu, which uses the actions created on the line above.
		hookContextMenu();
	
		// Removes the cached cover image of each deleted data document, found at <local database
		// directory>/ibooks/<id>.jpg; for id 42 that is ibooks/42.jpg. Failed updates and events
		// for other collections are ignored.
		FrameworkPlugin.addDatabaseListener("data",new ICCGUpdateListener() {
			public void updated(CCGUpdateEvent ev) {
				if(ev.collection.equals("data") == false)
					return;
				if(ev.success == false)
					return;

				switch(ev.type){
					case DEL_DOCUMENT:
						for( int i = 0; i < ev.documents.size(); i++ ) {
							Document datadoc = ev.documents.get(i);
							long id =  DomImpl.getID(datadoc);
							
							// The ibooks folder is created when it is missing, even though only a
							// delete follows.
							String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + 
													System.getProperty("file.separator") + "ibooks";
							File catchFolder = new File( catchDirName );
							if( !catchFolder.exists() ){
								catchFolder.mkdir();
							}

							String catchFileName = catchDirName + System.getProperty("file.separator") + id + ".jpg";
							File catchFile = new File( catchFileName );
							if( catchFile.exists() ){
								catchFile.delete();
							}						
						}
						break;
					default:
						break;
				}
			}
		});
		
	}


	// サムネイル表示部の作成
	private void createAlbumViewer(Composite parent){

		// Scrolls vertically only; the width follows the tab through setExpandHorizontal and the
		// resize handler.
		sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayout(new FillLayout());
		// One scroll step equals one thumbnail cell height: 120 for the image plus 20 for the
		// check button, matching the RowData set in addThumbnailControl.
		sc.getVerticalBar().setIncrement(120+20);

		/** スクロールバーを自動的に更新する設定. */
		sc.setExpandHorizontal(true);

		// On each resize the height is recomputed for the new width, so RowLayout rewraps the
		// thumbnails; a narrower tab gives more rows and a taller area to scroll.
		sc.addControlListener(new ControlAdapter() {
	         public void controlResized(ControlEvent e) {
	            Rectangle r = sc.getClientArea();
	            albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
	         }
	    });
		
		/** スクロール領域分のComposite. */
		albumViewer = new Composite(sc, SWT.NONE);
		/** 流し込みにするので、RowLayoutをつくっておく. */
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		// Wrapping lets the thumbnails flow into as many rows as the width requires.
		rl.wrap = true;
		albumViewer.setLayout(rl);
		
		/** スクロールコントロールが認識する領域にせってい */
		sc.setContent(albumViewer);
		/** スクロールするエリアに、ここでサイズ指定しないとあとで失敗する */
		albumViewer.setSize(albumViewer.computeSize(SWT.DEFAULT,SWT.DEFAULT));
	}

	
	// サムネイル画像の作成
	public Image createThumbnailWithURL( String imageURL ){
		// Downloads the image and fits it into a 120 by 120 box while keeping its aspect ratio. An
		// image no larger than 120 on either side is kept unscaled; otherwise the longer side
		// becomes 120. For example, 300x450 gives a ratio of 3.75 and a width of 80, so the result
		// is 80x120, and 480x240 gives a ratio of 4, so the result is 120x60. Any failure,
		// including a null or empty URL, falls back to the bundled NoImage picture, which is
		// scaled to exactly 120x120 when it is larger. The caller owns the returned Image.
		Image newImage = null;
		if( imageURL != null && imageURL.length() > 0 ){
			URL url = null;
			InputStream is = null;
			try{
				url = new URL(imageURL);
				is = url.openStream();
				
				Image image = new Image( m_parent.getDisplay(), is);
				
				int width = 120;
				int height = 120;
					
				Rectangle r = image.getBounds();
				if( r.width <= 120  && r.height <= 120 )
					newImage = image;
				else{
					if(r.width > r.height ){
						float ans = (float)r.width / 120.0F;
						height = (int)(r.height / ans);
					}
					else{
						float ans = (float)r.height / 120.0F;
						width = (int)(r.width / ans);
					}

					ImageData imgdata = image.getImageData().scaledTo(width,height);
					newImage = new Image( m_parent.getDisplay(), imgdata);

					// The unscaled original is no longer needed once the scaled copy exists.
					image.dispose();
					image = null;
				}
			}
			catch(Exception e1){
				if( newImage != null ){
					newImage.dispose();
					newImage = null;
				}
			}
			finally{
				if( is != null ){
					try{
						is.close();
					}
					catch(Exception e2){
					}
				}
			}
		}

		// もし画像がとれていなければ"NO IMAGE"の画像を設定
		if( newImage == null ){
			ImageDescriptor imgDes =AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks","icons/NoImage.jpg");
			Image image = imgDes.createImage();
		
			Rectangle r = image.getBounds();
			if( r.width <= 120  && r.height <= 120 )
				newImage = image;
			else{
				ImageData imgdata = image.getImageData().scaledTo(120,120);
				newImage = new Image( m_parent.getDisplay(), imgdata);

				image.dispose();
				image = null;
			}
		}
				 			
		return newImage;
	}
	

	// DisplayItemを追加する
	public void addThumbnailControl( BookRegister br, Image image){


		// Creates one thumbnail cell in albumViewer: an image label over a check button, both tied
		// to br. It creates widgets, so it must run on the UI thread. The image then belongs to
		// the cell and is freed in disposeAlbumViewer.
		Composite item = new Composite(albumViewer, SWT.NONE);
		
		/** グリッドで並べるのでGridLayoutを入れる */
		GridLayout gl = new GridLayout(1, false);
		//余白ゼロ
		gl.marginWidth=0;
		gl.marginHeight=0;
		// グリッドの縦方向の余白を0にする
		gl.verticalSpacing = 0;
		item.setLayout(gl);

		// The listeners below find their book through the parent composite's data, so this value
		// must stay the BookRegister.
		item.setData( br );
				
		/** WidthとHeightを決めるー */
		GridData data = null;

		/** 画像表示用ラベル */
		Label thumbnail = new Label(item, SWT.CENTER);
		thumbnail.setImage( image );
		thumbnail.setAlignment(SWT.CENTER);
		
		// The tooltip shows title, author, publisher and price on separate lines; a null field
		// appears as the text null.
		thumbnail.setToolTipText( br.getTitle() + "\n" +
										  br.getAuthor() + "\n" +
										  br.getPublisher() + "\n" +
										  br.getPrice() );

		/** 中央に持ってきたいので、FILL_BOTHにおいておく */
		data = new GridData(GridData.FILL_BOTH);
		thumbnail.setLayoutData( data );

		/** チェックボタン */
		Button titleButton = new Button(item, SWT.CHECK);
		titleButton.setText( br.getTitle() );
		titleButton.setSelection( br.getChecked() );
		data = new GridData(GridData.FILL_HORIZONTAL);  
		titleButton.setLayoutData(data);
		// Checking the button updates the model and the table row; the button itself already shows
		// the new state.
		titleButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource(); 
				BookRegister br = (BookRegister) button.getParent().getData();
				br.setChecked( button.getSelection() );

				setCheckTableViewer( br );
			}
		});
		// Stored on the book so that table check events and imports can update this button through
		// setCheckAlbumViewer.
		br.setAlbumCheckButton( titleButton );
 
		/** thumbnailと同じ大きさ */
		item.setLayoutData(new RowData(120, 120 + 20 ));

		// Clicking the image toggles the book's check, then copies the new state to this button
		// and to the table row.
		thumbnail.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e){
				Label label = (Label) e.getSource();
				BookRegister br = (BookRegister)label.getParent().getData();
				br.setChecked( !br.getChecked() );

				setCheckAlbumViewer( br );
				setCheckTableViewer( br );
			}
		});


		// Each thumbnail gets its own popup menu whose items carry the book as data, so the
		// handlers do not need to look up a selection.
		Menu menu = new Menu( thumbnail.getShell(), SWT.POP_UP);
		{
			MenuItem menuitem3 = new MenuItem(menu, SWT.PUSH);
			menuitem3.setData( br );				
			menuitem3.addSelectionListener( new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					MenuItem menuitem = (MenuItem)e.getSource();
					Object obj = menuitem.getData();
					if( obj != null && obj instanceof BookRegister ){
						BookRegister br = (BookRegister)obj;

						// Imports only this book, whether or not it is checked, then refreshes its
						// row icon and sets both checks to the flag cleared by the import.
						boolean done = DoAdd( br );

						tableViewer.update(br,null);

						br.getAlbumCheckButton().setSelection(br.getChecked());
						tableViewer.setChecked(br,br.getChecked());
						
						String msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
						if( !done ) msg = "Registration of the Book MetaData was not completed.";
						MessageDialog.openInformation(	m_parent.getShell(),	"Book", msg);
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			menuitem3.setText(addActionName);
			
			new MenuItem(menu, SWT.SEPARATOR);
			
			MenuItem menuitem1 = new MenuItem(menu, SWT.PUSH);
			menuitem1.setData( br );				
			menuitem1.addSelectionListener( new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					MenuItem menuitem = (MenuItem)e.getSource();
					Object obj = menuitem.getData();
					if( obj != null && obj instanceof BookRegister )
						FileLauncher.LaunchBrowser(((BookRegister)obj).getURL()); 
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			menuitem1.setText("Open Amazon Site");
		}
		thumbnail.setMenu( menu );
	}


	// Recomputes the grid height for the current width and lays the grid out again; it is called
	// after thumbnails are added.
	public void layoutAlbumView(){
		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
		albumViewer.layout();			
	}

	// Disposes every thumbnail cell and its image, then shrinks the grid to fit.
	public void clearAlbumView(){
		disposeAlbumViewer();
		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
		albumViewer.layout();			
	}

	// Adds a cell for each book using the plug-in's cached thumbnail, then lays out once at the
	// end instead of after each book.
	public void setAlbumView( ArrayList al ){
		// サムネイルの追加
		for( int i = 0; i < al.size(); i++ ){
			BookRegister br = (BookRegister) al.get(i);
			Image image = iBooksPlugin.getDefault().createCatchThumbnailImage( br.getIMAGEURL() );
			addThumbnailControl( br, image );
		}
			
		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
		albumViewer.layout();			
	}

	
	// 表示部分のControlを破棄する
	private void disposeAlbumViewer(){
		// Disposing a Label does not free its Image, so each label's image is detached and
		// disposed first, followed by the label, the button and the cell itself.
		Control[] children = albumViewer.getChildren();
		
		for( int i = 0; i < children.length; i++ ){
			if( children[i] instanceof Composite ){
				Composite composite = (Composite) children[i];
				Control[] controls = composite.getChildren();
				for( int j = 0; j < controls.length; j++ ){
					if( controls[j] instanceof Label ){
						Label label = (Label) controls[j];
						Image image = label.getImage();
						if( image != null ){
							label.setImage( null );
							image.dispose();
							image = null;
						}
					}
					
					controls[j].dispose();
					controls[j] = null;
				}
			}
			
			children[i].dispose();
			children[i] = null;
		}
	}

	
	// TableViewerのチェックをつける
	private void setCheckTableViewer( BookRegister br ){
		// Copies the model flag to the table checkbox; it has no effect for a book that is not
		// shown in the table.
		tableViewer.setChecked( br, br.getChecked());
	}
	
	//  ImageViewerのチェックをつける
	private void setCheckAlbumViewer( BookRegister br ){
		// A book that has no thumbnail cell yet has no button, so the thumbnail check is skipped.
		if( br.getAlbumCheckButton() != null){
			 Button button = br.getAlbumCheckButton();
			 button.setSelection( br.getChecked() );
		}
	}

	// TableViewerのチェックをつける
	private void refreshCheckTableViewer(){
		// Reapplies every row's check from the model after the sorter changes, so each checkbox
		// follows its book rather than its row position.
		for( int i = 0; i < tableViewer.getTable().getItemCount(); i++ ){
			TableItem item = tableViewer.getTable().getItem(i);
			Object obj = item.getData();
			if( obj instanceof BookRegister ){
				item.setChecked(((BookRegister)obj).getChecked());
			}
		}
	}
	

	// TableViewerの作成
	private void createTableViewer(Composite parent) {
		// Builds the List tab: a checkbox table with one column per tableHead entry, restored
		// widths and order, sorting, check syncing, cell editors, file drop and a popup menu. It
		// also fixes tableHead and registIndex, which the label provider, the sorter and
		// saveColumnWidth read later.
		tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// Makes the table selection visible to the workbench, for example to other views and to
		// registered menu contributions.
		getSite().setSelectionProvider(tableViewer);


		// Lineを表示する
		tableViewer.getTable().setLinesVisible(true);
		
		

		// On Mac the shorter header array replaces the default one and Regist moves to column 0;
		// this must happen before any column is created.
		String osname = System.getProperty("os.name");
		if( osname.startsWith("Mac") ){
			if( tableHead != null ){
				tableHead = null;
			}

			tableHead = tableHeadMac;
	
			registIndex = 0;
		}


		// HeaderLineを表示する
		tableViewer.getTable().setHeaderVisible(true);

		/** コラムの順序をロードするための換算値 */
		int[] orders = new int[ tableHead.length ];
		// Becomes false as soon as any column lacks a saved position, so a partly saved order is
		// never applied.
		boolean isOrders = true;

		
		
		// 表の見出しの作成
		for (int i = 0; i < tableHead.length; i++){
			TableColumn tc = new TableColumn(tableViewer.getTable(), SWT.LEFT, i);

			Integer widthInt = null;
			// Data columns take their saved width or 150 pixels; the check and Regist columns are
			// fixed at 24.
			if(i > registIndex) {
				// MementoからWidthを取得
				if( memento != null ){
					widthInt = memento.getInteger("TABLECOLUMNWIDTH" + tableHead[i]);			
				}
				if( widthInt == null ){
					tc.setWidth(150);
				}
				else{
					tc.setWidth( widthInt );
				}
			}
			else {
				tc.setWidth(24);
			}


			Integer orderInt = null;
			// MementoからOrderを取得
			if( memento != null ){
				orderInt = memento.getInteger("TABLECOLUMNORDER" + tableHead[i]);
			}

			if( orderInt == null ){
				isOrders = false;				
			}
			else{
				orders[i] = orderInt;
			}

			if(i > registIndex ) {
				tc.setText(tableHead[i]);
			}			

			if(i > registIndex ) {
				tc.setMoveable(true);
			}
			else {
				tc.setMoveable(false);
			}

			if(i > registIndex ) {
				tc.setResizable(true);
			}
			else {
				tc.setResizable(false);
			}


			// Clicking a data header installs a new sorter on that column with the direction
			// opposite to the current sorter's, so the first click sorts ascending. The direction
			// flips on every click, even when switching to another column.
			if(i > registIndex ) {
				
				tc.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						TableColumn column = (TableColumn)e.getSource();
						// indexOf returns the creation index, which still matches tableHead after
						// columns have been dragged to new positions.
						int colNum = tableViewer.getTable().indexOf(column);
						
						BookSorter newSorter = new BookSorter();
						// getSorter returns null until the first header click.
						BookSorter nowSorter = (BookSorter) tableViewer.getSorter();				

						if( nowSorter != null ) {
							newSorter.setSortUp( !nowSorter.getSortUp() );
						}

						newSorter.setColumnIndex( colNum );
						
						tableViewer.setSorter(newSorter);

						tableViewer.getTable().setSortColumn(column);

						int direction = SWT.DOWN;
						if( newSorter.getSortUp() ){
							direction = SWT.UP;
						}
						
						tableViewer.getTable().setSortDirection( direction );
						refreshCheckTableViewer();
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});

				
			}
		}
	

		if( isOrders ) {
			tableViewer.getTable().setColumnOrder( orders );
		}
		
		// Providerの設定
		tableViewer.setContentProvider( new ViewContentProvider() );
		tableViewer.setLabelProvider( new ViewLabelProvider() );
		
		// A checkbox click arrives as a Selection event with detail CHECK; the new state is copied
		// to the book and then to its thumbnail button.
		tableViewer.getTable().addListener(SWT.Selection,  new Listener(){
			public void handleEvent(Event event) {
				if( event.detail == SWT.CHECK ){
					TableItem item = (TableItem) event.item;

					Object obj = item.getData();
					if( obj instanceof BookRegister){
						((BookRegister)obj).setChecked(item.getChecked());
					}
					
					setCheckAlbumViewer( (BookRegister) obj );
				}
			}
		});
		

		// TableViewerに選択イベントリスナーを追加
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					
				if( selection == null ){
					return;
				}
			}
		});


		// 編集可能な列を設定する
		tableViewer.setColumnProperties( tableHead );

		// 編集のためのコンポーネントを設定
		CellEditor[] cellEditors = new CellEditor[] {
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable()),	
				new TextCellEditor(tableViewer.getTable())	
		};
		// Editors are matched to columns by position and are used only where canModify allows,
		// which is the selectObj row.
		tableViewer.setCellEditors(cellEditors);

		// cell modifierの設定
		tableViewer.setCellModifier(new TableCellModifier( tableViewer ));
		
		// dropの設定
		FileTransfer  fileTransfer = FileTransfer.getInstance();
		Transfer[] types = new Transfer[] { fileTransfer };
		// Dropped files are accepted as copy, move or link, and DropTableAdapter reads their
		// paths.
		DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		target.setTransfer(types);
		target.addDropListener (new DropTableAdapter ());

		
		// PopupMenuの作成
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// This menu is replaced by the one from hookContextMenu, which sets the table's menu again
		// later in createPartControl.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);		
	}


	/**
	 * FileTransferのDrop許可してdropのマウスイベントもらう奴
   */
	private class DropTableAdapter extends DropTargetAdapter 
	{

		/**
		 * Sets the path of the book in the row under the drop point to the first dropped file and
		 * repaints its Path cell; a drop outside every row does nothing. At import, this path is
		 * used to replace an existing document for the same file.
		 */
		public void drop(DropTargetEvent e) {
			System.out.println("iBooks drop");
			String paths[] = (String[]) e.data;
			TableItem item = (TableItem) e.item;

			if( item != null ){
				BookRegister br = (BookRegister) item.getData();

				br.setPath( paths[0] );
				
				tableViewer.update( br, new String [] {"Path"} );
			}
		}

		public void dragOver (DropTargetEvent e){
			// Highlights the row under the pointer and scrolls near the edges while dragging.
			e.feedback |= DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
			tableViewer.getTable().update();
		}

		public void dragEnter(DropTargetEvent e){
			System.out.println("iBooks dragEnter");
		}

		public void dragLeave(DropTargetEvent e){
			System.out.println("iBooks dropLeave");
		}

	}

	
	// Handles framework requests. For each document deletion in the data collection it removes the
	// cached cover image <local database directory>/ibooks/<id>.jpg, as the database listener in
	// createPartControl does. Other commands and collections are ignored.
	public void Update(ArrayList reqs,Object sender) {

		for( int r = 0; r < reqs.size(); r++ ){
			Request req = (Request)reqs.get(r);
			if(req.collection.compareTo("data") == 0){
				Document datadoc = (Document) req.data;
		
				// ドキュメント削除時はキャッシュ画像を削除する
				if( req.command == Request.CMD_DELDOCUMENT ){
					long id =  DomImpl.getID(datadoc);
					
					String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + 
											System.getProperty("file.separator") + "ibooks";
					File catchFolder = new File( catchDirName );
					if( !catchFolder.exists() ){
						catchFolder.mkdir();
					}

					String catchFileName = catchDirName + System.getProperty("file.separator") + id + ".jpg";
					File catchFile = new File( catchFileName );
					if( catchFile.exists() ){
						catchFile.delete();
					}						
				}
			}
		}
	}


	// The popup is rebuilt on each show: setRemoveAllWhenShown empties it and menuAboutToShow
	// fills it again.
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
	}


	private void fillContextMenu(IMenuManager manager) {
		manager.add(singleAddAction);
		manager.add(new Separator());
		manager.add(amazonUrlOpenAction);
		// The additions group is the standard place where contributions registered through
		// registerContextMenu are inserted.
		manager.add(new Separator("additions"));
	}
	
	

	// Creates the actions that fillContextMenu adds, so it must run before the menu is first
	// shown.
	private void makeActions() {
		singleAddAction = new Action() {
			public void run() {
				// Acts on the first selected row only, whether or not that row is checked.
				ISelection selection = tableViewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				
				if(obj != null && obj instanceof BookRegister) {
					BookRegister br = (BookRegister) obj;

					boolean done = DoAdd( br );
							
					tableViewer.update(br,null);
					setCheckTableViewer(br);
					setCheckAlbumViewer(br);

					String msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
					if( !done ) msg = "Registration of the Book MetaData was not completed.";
					MessageDialog.openInformation(	m_parent.getShell(),	"Book", msg);
				}
			}
		};
		singleAddAction.setText(addActionName);
		singleAddAction.setToolTipText(addActionName);

		
		
		amazonUrlOpenAction = new Action() {
			public void run() {
				ISelection selection = tableViewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				
				if(obj != null && obj instanceof BookRegister){
					BookRegister br = (BookRegister) obj;
					FileLauncher.LaunchBrowser(br.getURL()); 
				}
			}
		};
		amazonUrlOpenAction.setText("Open Amazon Site");

		
		openPreferenceAction = new Action() {
			public void run() {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "jp.quadevex.concierge.plugin.iBooks", null, null);
				dialog.open();
			}
		};
	}
	

	public void setFocus() {
		queryText.setFocus();		
	}

	// Cancels the running search, frees the thumbnail images and the Regist icon, then lets the
	// superclass dispose the part. Clearing currentJob also makes a still-running searchJob drop
	// its thumbnails, because its identity check no longer matches.
	public void dispose() {
		if( currentJob != null ){
			currentJob.cancel();
			currentJob = null;
		}
		// albumViewer may already be disposed together with its parent; its children are walked
		// only while it is still alive.
		if( albumViewer != null && !albumViewer.isDisposed() ){
			disposeAlbumViewer();
		}
		if( unregistImage != null ){
			unregistImage.dispose();
			unregistImage = null;
		}
		super.dispose();
	}

	
    public void DoSearch(){
    	String urlAddress = null;

    	if( urlPullDown.getSelectionIndex() == 1){
			urlAddress = "http://webservices.amazon.co.jp/";
    	}
    	else{
			urlAddress = "http://webservices.amazon.com/";
    	}

		// 選択されたドメインからURLを組み立てる
		urlAddress = "http://webservices." + urlPullDown.getText() + "/";
		
		if( currentJob != null ){
			currentJob.cancel();
		}
		// A new list object, not a cleared one, so an older job still appending to its own list
		// cannot touch the new results.
		ArrayList<BookRegister> al = new ArrayList();
		// テーブルに新規リストを設定
		tableViewer.setInput(al);
		// 画像表示部のリセット
		clearAlbumView();
		

		// The job receives this list itself and appends each page to it on the UI thread.
		searchJob job = new searchJob( "iBooks", queryText.getText(), urlAddress, al, m_parent.getDisplay());
		// done runs on the job's thread, so the final refresh and layout are posted to the UI
		// thread and skipped when the widgets are already disposed. A cancelled or failed job
		// skips both.
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event){
				if(event.getResult().isOK()) {
					System.out.println("iBooks searchJob done");
					if( tableViewer != null ){
						Control control = tableViewer.getControl();
						if( control != null && ! control.isDisposed() )
							control.getDisplay().asyncExec(
									new Runnable() {
											public void run() {
												// データの更新
												tableViewer.refresh();
											}
									});
					}

					if( albumViewer != null && !albumViewer.isDisposed() ){
						// 画像の更新
						albumViewer.getDisplay().asyncExec(
								new Runnable() {
									public void run() {
										if( !albumViewer.isDisposed() )
											layoutAlbumView();
									}
								});
						
					}
				}
			}
		});
		
		// Set before scheduling so that the job's first batch of thumbnails already passes its
		// currentJob check.
		currentJob = job;
		job.setUser(true);
		job.schedule();
    }

	
	
    // Builds a single ItemSearch request on the Books index and parses the XML response into a
    // list of BookRegister. A null or empty query returns null without sending a request. The
    // keywords are URL-encoded as UTF-8, so "java swing" becomes java+swing. The subscription id
    // comes from the SUBSCRIPTIONID preference, and ItemPage is added only for page 1 and above.
    public ArrayList Search( String query, int page ){

		if(query == null)
			return null;
		if(query.length() == 0)
			return null;

		ArrayList booklist = null;
		URL url = null;
		InputStream is = null;

		try {

	    	String urlAddress = null;

	    	if( urlPullDown.getSelectionIndex() == 1){
				urlAddress = "http://webservices.amazon.co.jp/";
	    	}
	    	else{
				urlAddress = "http://webservices.amazon.com/";
	    	}

			// 選択されたドメインからURLを組み立てる
			urlAddress = "http://webservices." + urlPullDown.getText() + "/";

	    	String en = URLEncoder.encode(query, "UTF-8");
			urlAddress += "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			
			// 本文検索
			urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=" + en;

			urlAddress += "&ResponseGroup=Medium";
			if( page > 0 ){
				urlAddress += "&ItemPage=" + String.valueOf(page);
			}

			System.out.println( "iBooks URL:" + urlAddress );
			url = new URL( urlAddress);		
    		is = url.openStream();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// The parser validates, and external general and parameter entities are switched off
			// so that the response cannot pull in other documents.
			saxParserFactory.setValidating(true);		
			// 外部エンティティを読み込まない
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser;
			saxParser = saxParserFactory.newSAXParser();
			
			InputSource inputSource = new InputSource( is );

			AmazonXmlSAX xs = new AmazonXmlSAX();
			saxParser.parse(inputSource, xs);
			booklist = xs.getList();
			
		} catch (Exception e) {
			System.err.println( e.getMessage());
		} finally {
			if( is != null ){
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
		}

		// Any network or parse failure is printed, and the result is then null.
		return booklist;
	}


    // Imports one book. A null book returns true without doing anything; otherwise the same
    // progress import as in DoAdd() runs for a one-item list.
    public boolean DoAdd( BookRegister br ){

		ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
		
		if( br != null ){
			targetList.add( br );
		}


		// 追加処理を実行
       	if( targetList.size() > 0 ){
    		// The dialog blocks this call until the runnable ends, so addDB below sees the final
    		// set of requests.
    		ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
    		AddIBooksWithProgress addThread = new AddIBooksWithProgress( targetList );
    		boolean done = false;
    		try {
    			// fork=true runs the work off the UI thread, and cancelable=true lets the user
    			// stop it between books. A failed or cancelled run returns false to the caller.
    			dialog.run (true, true, addThread);   // 追加処理が始まり、ProgressMonitorDialogが開く
    			done = true;
    		} catch (InvocationTargetException e) {
    		} catch (InterruptedException e) {
        	} catch (Exception e) {
        	}

        	// addDB runs in every outcome. After a cancel it sends the requests built so far;
        	// after an exception the runnable has already dropped them, so nothing is sent.
        	addThread.addDB();
        	return done;
       	}
       	return true;
	}



    // Imports every checked book in the table input; with none checked it does nothing and returns
    // true. It returns false when the progress run throws or is cancelled. The input must not be
    // null.
    public boolean DoAdd(){

		ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
		
		// 選択状態のアイテムを抽出
		ArrayList al = (ArrayList) tableViewer.getInput();
		// Books are collected in input order, not in the table's sorted order.
		for( int i = 0; i < al.size(); i++ ) {
			Object obj = al.get(i);
			if( obj instanceof BookRegister ){
				if(( (BookRegister)obj).getChecked())
				targetList.add((BookRegister)obj);
			}
		}

		// 追加処理を実行
       	if( targetList.size() > 0 ){
    		ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
    		AddIBooksWithProgress addThread = new AddIBooksWithProgress( targetList );
    		boolean done = false;
    		try {
    			dialog.run (true, true, addThread);   // 追加処理が始まり、ProgressMonitorDialogが開く
    			done = true;
    		} catch (InvocationTargetException e) {
    		} catch (InterruptedException e) {
        	} catch (Exception e) {
        	}

        	addThread.addDB();
        	return done;
       	}
       	return true;
	}
	


    // Returns the document already stored for the absolute form of the path, as a list of zero or
    // one documents.
    protected ArrayList<Document> getDocumentsWithPath(String path)
    {
    	File file = new File( path );
    	Document doc = FrameworkPlugin.getDocumentByFilePath(file.getAbsolutePath());
    	ArrayList<Document> docs = new ArrayList();
    	
    	if( doc != null ) {
    		docs.add(doc);
    	}
    	return docs;
    }

    
    // Fills a new Book data document from a book. For each type element, the value is looked up in
    // the book by element name and written through that element's parser plugin; a missing parser,
    // a null value or a failing write skips only that field. The file path is then set when the
    // file exists, and the cover image is saved under the document's ID.
    protected void addIBooksToDataDoc(Document datadoc, ArrayList typeelems, BookRegister br )
	{
		for(int i = 0; i < typeelems.size(); i++)
		{
			Element typeelem = (Element) typeelems.get(i);
			String pluginname = TypeDomImpl.getParser(typeelem);
			String itemname = TypeDomImpl.getElementName(typeelem);
			
			ITypeParser parser = FrameworkPlugin.getParser(pluginname);
			
			if(parser != null){
				String value = br.get( itemname );
				if( value != null ){
					try
					{
						Element elem = DataDomImpl.getElement(datadoc,itemname,"Book");
						if(elem != null){
							parser.putToElement(elem,value);							
						}
					}
					catch(Exception e) {
						System.out.print(e.getMessage());
					}
					parser = null;
				}
			}
		}


		// ファイルパスをセット
		String path = br.getPath();
		if( path == null ) 
			path = "";
		
		// A path that names no existing file is left out of the document.
		if( path.length() > 0 ){
			try {
				File file = new File(path);
				if( file.exists() ){
					DataDomImpl.setFilePath( datadoc,file.getAbsolutePath() );				
				}
			} catch(Exception e1) {

			}
		}
		
		
		// The cover is saved under the new document's ID; the deletion handlers remove
		// ibooks/<id>.jpg for the same ID.
		String imageURL = br.getIMAGEURL();
		if( imageURL != null && imageURL.length() > 0 ) {			
			long id = DomImpl.getID(datadoc);
			iBooksPlugin.getDefault().saveThumbnailFile( imageURL, id );
		}
    }


	// Runnable for the progress dialog. run builds the database requests on a worker thread, and
	// addDB, called after the dialog returns, submits them, so run must come first.
	private class AddIBooksWithProgress implements IRunnableWithProgress {
		private ArrayList		_targetList = null;

		/**
		 * Requests built by run. The field is null before run, after an exception and after addDB.
		 */
		private ArrayList<Request> _reqs = null;
	
		// コンストラクター
		public AddIBooksWithProgress(ArrayList targetList) {
			_targetList = targetList;
		}
		
		
		/**
		 * Sends all requests in one updateDocuments call tagged with this bundle's symbolic name,
		 * then drops them so that a second call sends nothing.
		 */
		public void addDB(){
			if( _reqs != null && _reqs.size() > 0 ){
				FrameworkPlugin.updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				_reqs.clear();
			}
			_reqs = null;
		}
		
		
		// アクションのThread
		public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException
		{
			try {			

				// One unit of work per book.
				monitor.beginTask("Add MetaData of Book to Concierge database...", _targetList.size());
				monitor.worked(0);

				_reqs = new ArrayList<Request>();

				// Type Docの取得
				Document typedoc = TypeManager.getTypeDocument("Book");
				ArrayList<Element> typeelems = TypeDomImpl.getAllElements(typedoc);

				ArrayList<Document> newDataDocs = new ArrayList<Document>();
				
				// BookRegisterを全走査
				for( int i = 0; i < _targetList.size(); i++ ){					
					// A cancel stops before the next book; books already processed stay marked
					// registered, and their requests remain.
					if (monitor.isCanceled()) {
						break;
					}

					BookRegister br = (BookRegister) _targetList.get(i);

					String value = "";
					
					value = br.getTitle();

					monitor.subTask("Create MetaData of Book: " + value);
					monitor.worked(1);
					
					// 同じファイルを持つ既存ドキュメントは削除する
					String path = br.getPath();
					// An existing document for the same file is deleted, so importing a book with
					// a path again replaces that document rather than adding a second one.
					if( path != null && path.length() > 0 ){
						ArrayList<Document> docs = getDocumentsWithPath(path);
						if( docs.size() > 0 ){
							_reqs.add(new Request(Request.CMD_DELDOCUMENT,docs,"data"));
						}
					}

					// Each new document is created from the Book type document and given Book as
					// its default type before its fields are filled.
					Document datadoc = DataDomImpl.createDocument(typedoc);
					DataDomImpl.setDefaultType(datadoc,"Book");
					addIBooksToDataDoc(datadoc,typeelems,br);

					newDataDocs.add(datadoc);
					// The book is marked registered and unchecked here on the worker thread; the
					// caller refreshes the table and thumbnails after the dialog closes.
					br.setRegist(true);
					br.setChecked(false);
				}
				// All new documents go into one add request queued after every delete request. It
				// is added even when the list is empty, for example after a cancel before the
				// first book.
				_reqs.add(new Request(Request.CMD_ADDDOCUMENT,newDataDocs,"data"));
				
				monitor.subTask("Add MetaData of Book to Concierge database...");
				monitor.worked(0);

			}catch (Exception e) {
				System.err.println( e.getMessage());
				// Dropping the requests makes the following addDB do nothing after a failure.
				_reqs = null;
				throw new InvocationTargetException(e);
			}

			
			// Reported as InterruptedException so the dialog's caller sees the cancel; the
			// requests built so far are kept.
			if (monitor.isCanceled()) {
				throw new InterruptedException("Cancel has been requested.");
			}

			monitor.worked(0);
			monitor.done();
		}
	}
	
	
	//  書籍の検索をする部分
	private class SearchWithProgress implements IRunnableWithProgress{
		
		private String query = null;
    	private String baseUrlAddress = null;
		private ArrayList<BookRegister> allList = null;
		private Display display = null;
		/**
		 * Books waiting for thumbnail cells. The list is filled on the worker thread and emptied
		 * on the UI thread, so it is synchronized.
		 */
		private List<BookRegister> fifo = null;		

		public SearchWithProgress( String query, String baseUrlAddress, ArrayList<BookRegister> allList, Display display )
		{
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}


		//  マルチスレッド処理部
		public void run( IProgressMonitor monitor)
		 throws InvocationTargetException, InterruptedException
		{
			// Fetches the first page. When it has books, pages 2 up to the reported total are
			// fetched one by one, and each page is added to the table and the thumbnails as it
			// arrives. A null first result falls back to an ASIN lookup of the query, while an
			// empty first page ends the search. A cancel between pages is reported as
			// InterruptedException.
			int totalPage = 0;
			int page = 1;
			monitor.beginTask("Book Search \"" + query  + "\"", 100);
			monitor.worked(1);

			AmazonXmlSAX xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, page-1 );
			if( xs != null ){
				totalPage = xs.getTotalPages();
				ArrayList<BookRegister> list = xs.getList();
				if( list != null && list.size() > 0 ){
					refreshTableViewer(list);
					refreshAlbumViewer(list);
					
					monitor.beginTask("Book Search \"" + query  + "\"", totalPage);
					monitor.worked(page);
					
					// ページ数が２ページ以降の場合
					for( int i=2; i <= totalPage; i++){
						if (monitor.isCanceled()){
							throw new InterruptedException("Cancel has been requested.");
						}
						
						xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, i );
						if( xs == null ) { 
							break;
						}
						list = xs.getList();
						if( list == null ){
							break;
						}

						refreshTableViewer(list);
						refreshAlbumViewer(list);
						monitor.worked(1);
					}
				}
			}
			else {
				xs = AmazonXmlSAX.SearchASIN( query, baseUrlAddress, monitor );
				if( xs != null ){
					totalPage = xs.getTotalPages();

					refreshTableViewer(xs.getList());
					refreshAlbumViewer(xs.getList());
				}
			}

			monitor.worked(totalPage);
			monitor.done();
		}
		
		
		
		
		/**
		 * Queues the page and posts one drain to the UI thread; a drain may find the queue already
		 * emptied by an earlier one.
		 */
		private void refreshAlbumViewer( ArrayList<BookRegister> newList ) {
			
			if( newList == null ) return;
			
			if( fifo == null ) fifo = Collections.synchronizedList(new ArrayList<BookRegister>());

			fifo.addAll(newList);

			display.asyncExec(new Runnable() {
				public void run() {
					while( fifo.size() != 0 ) {
						final BookRegister br = fifo.get(0);
						fifo.remove(0);

						Image image = createThumbnailWithURL( br.getIMAGEURL() );
						addThumbnailControl( br, image );
						layoutAlbumView();						
		           }					
				}
			});				
		}

		
		/**
		 * Appends to the shared list on this worker thread and posts only the refresh to the UI
		 * thread.
		 */
		private void refreshTableViewer( ArrayList<BookRegister> newList ) {

			if( newList == null ) return;
			
			if( allList != null ) {
				allList.addAll( newList );					
			}
			display.asyncExec(new Runnable() {
				public void run() {
					// 表示を更新する
					tableViewer.refresh();
				}
			});
		}
	}
	
	
	// Background job that fills the list and thumbnail grid of one search. It follows the same
	// page flow as SearchWithProgress, but a cancel ends it with CANCEL_STATUS and thumbnails come
	// from the plug-in's image cache.
	private class searchJob extends Job {
		private String query = null;
    	private String baseUrlAddress = null;
		private ArrayList<BookRegister> allList = null;
		private Display display = null;
		/**
		 * Queue of this job's books waiting for thumbnail cells.
		 */
		private List<BookRegister> fifo = null;		

		public searchJob( String name, String query, String baseUrlAddress, ArrayList<BookRegister> allList, Display display )
		{
			super(name);

			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}


		//  マルチスレッド処理部
		protected IStatus run(IProgressMonitor monitor)
		{
			int totalPage = 0;
			// The first request uses page 0, and later ones use 2 through totalPage.
			int page = 0;
			monitor.beginTask("Search \"" + query  + "\"", 100);
			monitor.worked(1);

			AmazonXmlSAX xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, page );
			if( xs != null ){
				totalPage = xs.getTotalPages();
				ArrayList<BookRegister> list = xs.getList();
				// An empty first page ends the search; only a null result tries the ASIN lookup
				// below.
				if( list != null && list.size() > 0 ){
					refreshTableViewer(list);
					refreshAlbumViewer(list);
					
					monitor.beginTask("Search \"" + query  + "\"", totalPage);
					monitor.worked(1);
					
					// ページ数が２ページ以降の場合
					for( int i=2; i <= totalPage; i++){
						// Checked before each further page. A cancel returns CANCEL_STATUS, so
						// DoSearch's done handler skips its final refresh.
						if (monitor.isCanceled()){
							return Status.CANCEL_STATUS;
						}
						
						xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, i );
						if( xs == null ) { 
							break;
						}
						list = xs.getList();
						if( list == null ){
							break;
						}

						refreshTableViewer(list);
						refreshAlbumViewer(list);
						monitor.worked(1);
					}
				}
			}
			else {
				xs = AmazonXmlSAX.SearchASIN( query, baseUrlAddress, monitor );
				if( xs != null ){
					totalPage = xs.getTotalPages();

					refreshTableViewer(xs.getList());
					refreshAlbumViewer(xs.getList());
				}
			}

			monitor.worked(totalPage);
			monitor.done();
			
			return Status.OK_STATUS;
		}
		
		
		
		
		/**
		 * Queues the page and builds its cells on the UI thread. syncExec makes the worker wait
		 * until the cells exist, so the next page is fetched only after this one is shown.
		 */
		private void refreshAlbumViewer( ArrayList<BookRegister> newList ) {
			
			if( newList == null ) return;
			
			if( fifo == null ) fifo = Collections.synchronizedList(new ArrayList<BookRegister>());

			fifo.addAll(newList);

			display.syncExec(new Runnable() {
				public void run() {
					// A newer search has replaced this one: its thumbnails are not shown.
					if( currentJob != searchJob.this ){
						fifo.clear();
						return;
					}
					while( fifo.size() != 0 ) {
						final BookRegister br = fifo.get(0);
						fifo.remove(0);

						Image image = iBooksPlugin.getDefault().createCatchThumbnailImage( br.getIMAGEURL() );
						addThumbnailControl( br, image );
						layoutAlbumView();						
		           }					
				}
			});
		}

		
		private void refreshTableViewer( final ArrayList<BookRegister> newList ) {

			if( newList == null ) return;

			// allList is the viewer's input, so it is extended on the UI thread right before the
			// refresh.
			display.asyncExec(new Runnable() {
				public void run() {
					if( allList != null ) {
						allList.addAll( newList );					
					}
					tableViewer.refresh();
				}
			});

		}
	}
	
	// Runs the same search entirely on the UI thread, so the network requests and thumbnail
	// creation block the display while it runs. It keeps no list of its own and appends to the
	// current table input.
	private class SearchUIJob extends UIJob {

		private String query = null;
    	private String baseUrlAddress = null;
    	
		public SearchUIJob(Display jobDisplay,String name, String query, String baseUrlAddress) {
			super(jobDisplay, name);
			
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
		}
		

		  public IStatus runInUIThread(IProgressMonitor monitor) {
				int totalPage = 0;
				int page = 0;
				monitor.beginTask("Search \"" + query  + "\"", 100);
				monitor.worked(1);

				AmazonXmlSAX xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, page );
				if( xs != null ){
					totalPage = xs.getTotalPages();
					ArrayList<BookRegister> list = xs.getList();
					if( list != null && list.size() > 0 ){
						refreshTableViewer(list);
						refreshAlbumViewer(list);
						
						monitor.beginTask("Search \"" + query  + "\"", totalPage);
						monitor.worked(1);
						
						// ページ数が２ページ以降の場合
						for( int i=2; i <= totalPage; i++){
							if (monitor.isCanceled()){
								return Status.CANCEL_STATUS;
							}
							
							xs = AmazonXmlSAX.SearchKeyword( query, baseUrlAddress, monitor, i );
							if( xs == null ) { 
								break;
							}
							list = xs.getList();
							if( list == null ){
								break;
							}

							refreshTableViewer(list);
							refreshAlbumViewer(list);
							monitor.worked(1);
						}
					}
				}
				else {
					xs = AmazonXmlSAX.SearchASIN( query, baseUrlAddress, monitor );
					if( xs != null ){
						totalPage = xs.getTotalPages();

						refreshTableViewer(xs.getList());
						refreshAlbumViewer(xs.getList());
					}
				}

				monitor.worked(totalPage);
				monitor.done();

				return Status.OK_STATUS;
		  }
		
		  
		  /**
		   * Builds each cell at once and lays the grid out again after every book.
		   */
		  private void refreshAlbumViewer( ArrayList<BookRegister> newList ) {
			  if( newList == null ) return;

			  for( int i = 0; i < newList.size(); i++ ){
				  BookRegister br = newList.get(i);

					Image image = iBooksPlugin.getDefault().createCatchThumbnailImage( br.getIMAGEURL() );
					addThumbnailControl( br, image );
					layoutAlbumView();						
				}
			}

				
			private void refreshTableViewer( ArrayList<BookRegister> newList ) {

				if( newList == null ) return;

				// Uses whatever list is the table input at this moment. With no input the page is
				// not kept, although the table is still refreshed.
				ArrayList allList = (ArrayList) tableViewer.getInput();

				if( allList != null ) {
					allList.addAll( newList );					
				}
				tableViewer.refresh();
			}
	}

	
}
