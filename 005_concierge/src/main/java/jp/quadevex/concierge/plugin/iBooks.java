/*
 * Implements a view that searches a remote book web service, lists the hits in a checkable table
 * and a wrapping thumbnail album, and imports the checked books as Book data documents into the
 * framework database. DoSearch empties the list that is the table's input, clears the album and
 * schedules a searchJob; that job calls SearchKeyword page by page, or SearchASIN when the first
 * keyword request fails, and XmlSAX turns each response into BookRegister objects. The job then
 * appends them to the shared list and adds thumbnails, both on the UI thread. Check state lives in
 * each BookRegister and is copied to the table row and to the album check button by
 * setCheckTableViewer and setCheckAlbumViewer. DoAdd runs AddIBooksWithProgress in a progress
 * dialog to queue add and delete requests, and addDB then submits them. Update deletes the cached
 * thumbnail of a deleted Book document.
 */
package jp.quadevex.concierge.plugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.ibooks.BookRegister;
import jp.quadevex.concierge.plugin.ibooks.preferences.PreferenceConstants;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.graphics.ImageLoader;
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
import org.eclipse.swt.widgets.Shell;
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
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Widgets, the current search job and the shared thumbnail icon are instance state.
 * createPartControl creates them and dispose releases them, so every other method assumes
 * createPartControl has already run.
 */
public class iBooks extends ConciergeViewPart{
	private Combo urlPullDown = null;
	private Text queryText = null;
	private Composite m_parent = null;
	/**
	 * Its input is the ArrayList of BookRegister that DoSearch creates; search jobs append to that
	 * same list, and both DoAdd() and the Import button read it back.
	 */
	private CheckboxTableViewer tableViewer;
	private ScrolledComposite sc = null;
	/**
	 * Content of sc. Each child is a Composite whose data is a BookRegister and which holds the
	 * thumbnail Label followed by the check Button.
	 */
	private Composite albumViewer = null;
	/**
	 * Longest edge in pixels of a scaled thumbnail; album cells are this wide and 20 pixels taller
	 * to leave room for the title check button.
	 */
	private static final int thumbnailImageSize = 120;
	
	/**
	 * Saved by init and read by createTableViewer to restore column widths and order; it stays
	 * null when the workbench has no saved state.
	 */
	private IMemento memento = null;
	/**
	 * The most recently scheduled search. searchJob compares itself with this field to drop
	 * thumbnail work from a search that has been replaced, and DoSearch and dispose cancel it.
	 */
	private searchJob currentJob = null;
	
	private Action singleAddAction = null;
	private Action amazonUrlOpenAction = null;
	private Action openPreferenceAction = null;
	/**
	 * Index i is the table column created i-th. The heading doubles as the BookRegister key, the
	 * cell-modifier property and part of the memento keys; column 0 holds only the checkbox and
	 * never shows its heading.
	 */
	final private String[] tableHead = { 
			"Regist", "Title", "Author", "Publisher", "Year", 
			"Category", "Price", "ISBN", "Path"};
	private static final String addActionName = "Import";

	/**
	 * Finds the table cell under a mouse press and starts a cell editor for that element and
	 * column.
	 */
	class TableMouseAdapter extends MouseAdapter {
		private TableViewer viewer_;

		public TableMouseAdapter(TableViewer viewer) {
			this.viewer_ = viewer;
		}

		public void mouseDown(MouseEvent e) {
			System.out.println("iBooks mouseDown");
			int x = e.x;
			int y = e.y;
			Point clickPoint = new Point(x, y);
			Table table = viewer_.getTable();
			// Rows above the top visible index cannot lie under the pointer, so the scan starts
			// there and runs to the last item.
			int startRow = table.getTopIndex();
			int endRow = table.getItemCount();
			int columnCount = table.getColumnCount();
			TableItem targetItem = null;
			int column = 0;
			// find the cell under the click and start editing it
			for(int i = startRow; i < endRow; i++){
				TableItem item = table.getItem(i);
				for(int j = 0; j <= columnCount; j++){
					Rectangle rect = item.getBounds(j);
					if(rect.contains(clickPoint)){
						column = j;
						targetItem = item;
						break;
					}
				}
			}
			// The break leaves only the column loop, so the row scan goes on; a press outside
			// every cell leaves targetItem null and no editor opens.
			if(targetItem != null){
				viewer_.editElement(targetItem.getData(), column);
			}
		}
	}

	/**
	 * The content provider class is responsible for providing objects to the
	 * view. It can wrap existing objects in adapters or simply return objects
	 * as-is. These objects may be sensitive to the current input of the view,
	 * or ignore it and always show the same content (like Task List, for
	 * example).
	 */

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * The viewer input must be an ArrayList of BookRegister; each refresh builds a new array,
		 * so rows appended to the list show up on the next refresh.
		 */
		public Object[] getElements(Object parent) {
			ArrayList<BookRegister> al = (ArrayList<BookRegister>) parent;
			return al.toArray();
		}
	}
	
	/**
	 * The label provider class is responsible for taking objects provided by a
	 * content provider and adapting them for presentation in a view. As the
	 * content provider, this can do no more than wrap objects or return them
	 * as-is. The view does nothing more than echo those modified objects.
	 */
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider,
			ITableColorProvider {

		/**
		 * Column 0 shows no text because it carries the checkbox and the registered icon; any
		 * other index looks up the book by heading, so index 2 returns the value stored under
		 * "Author".
		 */
		public String getColumnText(Object element, int index) {
			BookRegister br = (BookRegister)element;
			String ans = null;
			if(index == 0){
				return ans;
			}
			else{
				return br.get(tableHead[index]);
			}
		}
		
		/**
		 * Only column 0 of a book whose getRegist is true gets an icon; it is set for books
		 * already found in the database or just imported.
		 */
		public Image getColumnImage(Object element, int index) {
			Image ans = null;
			if(index == 0){
				BookRegister br = (BookRegister)element;
				if(br.getRegist()){
					ans = getImage(element);
				}
			}
			return ans;
		}
		
		/**
		 * Every row shares the one Image created in createPartControl, so the label provider must
		 * not dispose it; the view's dispose does that.
		 */
		public Image getImage(Object element) {
			return unregistImage;
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}
	}
	
	/**
	 * Sorts rows by the string value under the heading of the chosen column, using plain
	 * String.compareTo.
	 */
	class BookSorter extends ViewerSorter {
		private int sortKey_ = 0; 
		private boolean sortUp_ = true;
		
		public boolean getSortUp(){
			return sortUp_;
		}
		
		public void setSortUp(boolean sortUp){
			sortUp_ = sortUp;
		}
		
		public void setColumnIndex(int sortKey){
			sortKey_ = sortKey;
		}
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			String s1 = null;
			String s2 = null;
			BookRegister br1 = (BookRegister) e1;
			BookRegister br2 = (BookRegister) e2;
			// Descending order swaps the operands instead of negating the result. With sortUp_
			// false and values "A" and "B", "B" is compared with "A", the result is positive and
			// "A" moves after "B"; null values count as the empty string.
			if(sortUp_){
				s1 = br1.get(tableHead[sortKey_]);
				s2 = br2.get(tableHead[sortKey_]);
			}
			else{
				s2 = br1.get(tableHead[sortKey_]);
				s1 = br2.get(tableHead[sortKey_]);
			}
			if(s1 == null){
				s1 = "";
			}
			if(s2 == null){
				s2 = "";
			}
			return s1.compareTo(s2);
		}
	}

	/**
	 * The memento is stored because the columns that use it are built later, in createPartControl.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		this.memento = memento;
	}

	public void saveState(IMemento memento) {
		super.saveState(memento);
		saveColumnWidth(memento);
	}
	
	/**
	 * For each column it writes the width under "TABLECOLUMNWIDTH" plus its heading. For each
	 * display position i it writes i under "TABLECOLUMNORDER" plus the heading of the column shown
	 * there. Nothing is written when the memento is null.
	 */
	private void saveColumnWidth(IMemento memento){
		if (memento != null) {
			TableColumn[] columns = tableViewer.getTable().getColumns();
			for (int i=0;i<columns.length;i++){
				memento.putInteger("TABLECOLUMNWIDTH"+tableHead[i],
						columns[i].getWidth());
			}
			// getColumnOrder lists creation indexes in display order, so order[i] is the column
			// shown at position i.
			int[] order = tableViewer.getTable().getColumnOrder();
			for (int i=0;i<order.length;i++){
				memento.putInteger("TABLECOLUMNORDER"+tableHead[order[i]],
						i);
			}
		}		
	}	
	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// The grid has three columns. Row one holds the site combo, the query text and the Search
		// button; a separator and the tab folder span all three; the last row holds the hidden
		// Mapping button and the Import button spanning two cells.
		m_parent = parent;
		ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/concierge.png");
		// Created once per view and disposed in dispose; ViewLabelProvider returns this same image
		// for every registered row.
		unregistImage = imgDes.createImage();
		GridLayout gl = null;
		GridData data = null;
		int colnum = 3;
		
		gl = new GridLayout(colnum, false);
		parent.setLayout(gl);
		urlPullDown = new Combo(m_parent, SWT.READ_ONLY);
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		urlPullDown.setLayoutData(data);
		urlPullDown.setItems(PreferenceConstants.AMAZONURLS);
		// Selects the combo entry equal to the stored "AMAZONURL" preference; if no entry matches,
		// the combo keeps no selection.
		String amazonurl = iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL");
		for(int i = 0;i < PreferenceConstants.AMAZONURLS.length;i++){
			if(amazonurl.equals(PreferenceConstants.AMAZONURLS[i])){
				urlPullDown.select(i);
				break;
			}
		}
		// Each pick is written back to the preference store at once, so the next view opened
		// preselects it; empty text is never stored.
		urlPullDown.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				String value = combo.getText();
				if(value != null){
					if(value.length() > 0){
						iBooksPlugin.getDefault().getPreferenceStore().setValue("AMAZONURL", value);
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		queryText = new Text(m_parent, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		queryText.setLayoutData(data);
		queryText.setText("");
		// Pressing Enter in the query field is reported as a default selection and starts a
		// search, just like the Search button.
		queryText.addSelectionListener(new SelectionAdapter(){
			public void widgetDefaultSelected(SelectionEvent e) {
				DoSearch();
			}
		});
		// Cancels the Return traversal so the key stays with the text field instead of being
		// passed on as a traversal to another control.
		queryText.addTraverseListener(new TraverseListener(){
			public void keyTraversed(TraverseEvent e) {
				if(e.detail == SWT.TRAVERSE_RETURN){
					e.doit = false;
					e.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		Button searchButton = new Button(m_parent, SWT.PUSH);
		data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		searchButton.setLayoutData(data);
		searchButton.setText("Search");
		searchButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				DoSearch();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label separator1 = new Label(m_parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = colnum;
		separator1.setLayoutData(data);
		TabFolder tabFolder = new TabFolder(m_parent, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = colnum;
		tabFolder.setLayoutData(data);
		// The tab choice is stored as "LIST" or "IMAGE" by comparing the tab text without case
		// against the "List" and "Image" labels set below.
		tabFolder.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				if(((TabItem)e.item).getText().equalsIgnoreCase("list")){
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "LIST");
				}
				else if(((TabItem)e.item).getText().equalsIgnoreCase("image")){
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "IMAGE");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		TabItem item1 = new TabItem(tabFolder, SWT.NONE);
		item1.setText("List");
		// The table viewer has to exist before its control can be attached to the first tab.
		createTableViewer(tabFolder);
		item1.setControl(tableViewer.getControl());
		TabItem item2 = new TabItem(tabFolder, SWT.NONE);
		item2.setText("Image");
		createAlbumViewer(tabFolder);
		item2.setControl(sc);
		// Restores the stored tab; any other stored value leaves the folder's default selection.
		String selectTab = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTTABFOLDER");
		if(selectTab.equals("LIST")){
			tabFolder.setSelection(item1);
		}
		else if(selectTab.equals("IMAGE")){
			tabFolder.setSelection(item2);
		}
		Label separator2 = new Label(m_parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = colnum;
		separator2.setLayoutData(data);
		// Though invisible, the button still takes the first grid cell of its row, which pushes
		// the two-cell Import button to the right edge.
		Button mappingButton = new Button(m_parent, SWT.NONE);
		mappingButton.setVisible(false);
		mappingButton.setText("Mapping");
		mappingButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		Button addButton = new Button(m_parent, SWT.PUSH);
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.horizontalSpan = 2;
		addButton.setLayoutData(data);
		addButton.setText("Import");
		// Import asks for confirmation only if at least one listed book is checked, then imports
		// all checked books with DoAdd and redraws every row, because importing sets registered
		// and clears checked on each imported book.
		addButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				boolean isChecked = false;
				// Before any search the input is null; an empty list stands in, so the "not
				// selected" message appears.
				ArrayList<BookRegister> al = (ArrayList<BookRegister>) tableViewer.getInput();
				if(al == null){
					al = new ArrayList<BookRegister>();
				}
				for(int i =0;i <al.size();i++){
					Object obj = al.get(i);
					if(obj instanceof BookRegister){
						if(((BookRegister)obj).getChecked()){
							isChecked = true;
							break;
						}
					}
				}
				if(!isChecked){
					String msg = "item is not selected.";
					MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
					return;
				}
				String msg = "Press the 'YES' button to complete this registration process.";
				boolean ans = MessageDialog.openQuestion(m_parent.getShell(), "Confirmation", msg);
				if(ans){
					boolean done = DoAdd();
					// The loop runs even when the import failed or was cancelled, so table rows
					// and album buttons always match the BookRegister states that DoAdd left
					// behind.
					for(int i=0;i<al.size();i++){
						Object obj = al.get(i);
						if(obj instanceof BookRegister){
							BookRegister br = (BookRegister)obj;
							tableViewer.update(br, null);
							setCheckTableViewer(br);
							setCheckAlbumViewer(br);
						}
					}
					msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
					if(!done) msg = "Registration of the Book MetaData was not completed.";
					MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		// The actions must exist before hookContextMenu, because fillContextMenu adds them each
		// time the menu opens.
		makeActions();
		hookContextMenu();
	}
	
	/**
	 * The scrolled composite scrolls only vertically and expands horizontally; the album inside
	 * uses a wrapping row layout, so its height follows from the width it is given.
	 */
	private void createAlbumViewer(Composite parent){
		sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayout(new FillLayout());
		// One scroll step is 120 + 20 = 140 pixels, the height of one album cell.
		sc.getVerticalBar().setIncrement(thumbnailImageSize+20);
		sc.setExpandHorizontal(true);
		// On resize the album is measured again at the new client width, so cells rewrap into more
		// or fewer rows; albumViewer is assigned below, before any resize event can arrive.
		sc.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
				Rectangle r = sc.getClientArea();
			    albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
			}
		});
		albumViewer = new Composite(sc, SWT.NONE);
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.wrap = true;
		albumViewer.setLayout(rl);
		sc.setContent(albumViewer);
		albumViewer.setSize(albumViewer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * Downloads the image straight from the URL and scales it so its longer edge is 120 pixels. If
	 * the URL is null or empty, or loading fails, it falls back to the bundled no-image icon. The
	 * caller owns the returned Image and disposeAlbumViewer frees it.
	 */
	public Image createThumbnailWithURL(String imageURL){
		Image newImage = null;
		
		if(imageURL != null){
			if(imageURL.length() > 0){
				URL url = null;
				InputStream is = null;
				try {
					url = new URL(imageURL);
					is = url.openStream();
					Image image = new Image(m_parent.getDisplay(), is);
					int width = thumbnailImageSize;
					int height = thumbnailImageSize;
					Rectangle r = image.getBounds();
					// Only larger images are scaled, and aspect is kept. For 300x200, a/b is
					// 300/120 = 2.5, so the height becomes 200/2.5 = 80 and the result is 120x80;
					// a square image takes the else branch and comes out 120x120.
					if(r.width > thumbnailImageSize || r.height > thumbnailImageSize){
						if(r.width > r.height){
							float a = r.width;
							float b = thumbnailImageSize;
							float c = r.height;
							float ans = a / b;
							height = (int)(c / ans);
						}
						else{
							float a = r.height;
							float b = thumbnailImageSize;
							float c = r.width;
							float ans = a / b;
							width = (int)(c / ans);
						}
						ImageData imgdata = image.getImageData().scaledTo(width, height);
						newImage = new Image(m_parent.getDisplay(), imgdata);
						image.dispose();
						image = null;
					}
					else{
						newImage = image;
					}
				}
				catch(Exception e){
					if(newImage != null){
						newImage.dispose();
						newImage = null;
					}
				}
				finally{
					if(is != null){
						try{
							is.close();
						}
						catch(IOException e){}
					}
				}
			}
		}
		// The fallback icon is scaled to exactly 120x120 when larger, without keeping its aspect,
		// and is used as it is otherwise.
		if(newImage == null){
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
			Image image = imgDes.createImage();
			Rectangle r = image.getBounds();
			if(r.width > thumbnailImageSize || r.height > thumbnailImageSize){
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize, thumbnailImageSize);
				newImage = new Image(m_parent.getDisplay(), imgdata);
				image.dispose();
				image = null;
			}
			else{
				newImage = image;
			}
		}
		
		return newImage;
	}
	
	/**
	 * Downloads into one fixed temporary file in the cache folder and reads it back as a
	 * thumbnail. Every call reuses that file name, so the save and the load must run back to back
	 * on one thread, as they do on the UI thread here. A failed download deletes the file, so the
	 * load falls back to the no-image icon.
	 */
	public Image createCatchThumbnail(String imageURL){
		saveThumbnailFile(imageURL, ".catchthumbnail.jpg");
		return loadThumbnailFile(".catchthumbnail.jpg");
	}
	
	/**
	 * Builds one album cell for a book: the thumbnail label, with a four-line tooltip and a popup
	 * menu, above a check button showing the title. The cell's data is the book, so the listeners
	 * find it through getParent().getData().
	 */
	public void addThumbnailWidget(BookRegister br, Image image){
		Composite item = new Composite(albumViewer, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		item.setLayout(gl);
		item.setData(br);
		GridData data = null;
		Label thumbnail = new Label(item, SWT.CENTER);
		thumbnail.setImage(image);
		thumbnail.setAlignment(SWT.CENTER);
		thumbnail.setToolTipText(br.getTitle()+"\n"+
								br.getAuthor()+"\n"+
								br.getPublisher()+"\n"+
								br.getPrice()
							);
		data = new GridData(GridData.FILL_BOTH);
		thumbnail.setLayoutData(data);
		Button titleButton = new Button(item, SWT.CHECK);
		titleButton.setText(br.getTitle());
		titleButton.setSelection(br.getChecked());
		data = new GridData(GridData.FILL_HORIZONTAL);
		titleButton.setLayoutData(data);
		// Ticking the title button writes the state into the book first, then copies it to the
		// table row.
		titleButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				BookRegister br = (BookRegister)button.getParent().getData();
				br.setChecked(button.getSelection());
				setCheckTableViewer(br);
			}
		});
		// Stored on the book so that changes made from the table can reach this button through
		// setCheckAlbumViewer.
		br.setAlbumCheckButton(titleButton);
 		// Fixes every cell at 120 by 140 pixels, which is what the scroll increment and the wrap
 		// width assume.
 		item.setLayoutData(new RowData(thumbnailImageSize, thumbnailImageSize+20));
		// A click on the picture toggles the book's check state and pushes it to both the album
		// button and the table row.
		thumbnail.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) {
				Label label = (Label)e.getSource();
				BookRegister br = (BookRegister)label.getParent().getData();
				br.setChecked(!br.getChecked());
				setCheckAlbumViewer(br);
				setCheckTableViewer(br);
			}
		});
		Menu menu = new Menu(thumbnail.getShell(), SWT.POP_UP);
		MenuItem menuitem3 = new MenuItem(menu, SWT.PUSH);
		menuitem3.setData(br);
		// Imports only this cell's book. DoAdd clears the checked flag and sets registered, so the
		// album button, the table check and the row icon are refreshed before the result message
		// appears.
		menuitem3.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				MenuItem menuitem = (MenuItem)e.getSource();
	       		Object obj = menuitem.getData();
	       		if(obj != null){
		    		if(obj instanceof BookRegister){
		    			BookRegister br = (BookRegister)obj;
		    			boolean done = DoAdd(br);
		    			tableViewer.update(br, null);
		    			br.getAlbumCheckButton().setSelection(br.getChecked());
						tableViewer.setChecked(br, br.getChecked());
						String msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
						if(!done) msg = "Registration of the Book MetaData was not completed.";
						MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
		    		}
		    	}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		menuitem3.setText("Import");
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem menuitem4 = new MenuItem(menu, SWT.PUSH);
		menuitem4.setData(br);
		// Opens the book's detail page URL in a browser.
		menuitem4.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				MenuItem menuitem = (MenuItem)e.getSource();
	       		Object obj = menuitem.getData();
	       		if(obj != null){
		    		if(obj instanceof BookRegister){
		    			BookRegister br = (BookRegister)obj;
		    			FileLauncher.LaunchBrowser(br.getURL());
		    		}
		    	}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		menuitem4.setText("Open Amazon Site");
		thumbnail.setMenu(menu);
	}
	
	/**
	 * Measures the album height at the current client width and lays it out again; it runs after
	 * every added thumbnail so the scroll range grows with the content.
	 */
	public void layoutAlbumView(){
	    Rectangle r = sc.getClientArea();
	    albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
	    albumViewer.layout();
	}
	
	/**
	 * Disposes every cell and shrinks the album to its empty height, ready for a new search.
	 */
	public void clearAlbumView(){
		disposeAlbumViewer();
		Rectangle r = sc.getClientArea();
	    albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
	    albumViewer.layout();
	}
	
	/**
	 * Adds one cell per element, each thumbnail read through the shared cache file, and lays the
	 * album out once at the end; each element must be a BookRegister.
	 */
	public void setAlbumView(ArrayList al){
		for(int i =0;i < al.size();i++){
			BookRegister br = (BookRegister)al.get(i);
			Image image = createCatchThumbnail(br.getIMAGEURL());
			addThumbnailWidget(br, image);
		}
		Rectangle r = sc.getClientArea();
	    albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
	    albumViewer.layout();
	}
	
	/**
	 * For each cell it first detaches and disposes the label's thumbnail image, which the view
	 * owns, and then disposes the label, the button and the cell itself.
	 */
	private void disposeAlbumViewer(){
		Control[] children = albumViewer.getChildren();
		for (int i=0;i<children.length;i++){
			if(children[i] instanceof Composite){
				Control[] controls = ((Composite)children[i]).getChildren();
				for ( int j=0 ; j<controls.length ; j++ ){
					// The label's image is cleared before disposal so that the label no longer
					// refers to a disposed image.
					if(controls[j] instanceof Label){
						Image image = ((Label)controls[j]).getImage();
						if(image != null){
							((Label)controls[j]).setImage(null);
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
	
	/**
	 * Copies the book's checked flag onto its table row; the check display is keyed by element,
	 * not by row index.
	 */
	private void setCheckTableViewer(BookRegister br){
		tableViewer.setChecked(br, br.getChecked());
	}
	
	/**
	 * A book has no album button until its thumbnail cell exists, which may be after its table row
	 * appears, so a null button is skipped.
	 */
	private void setCheckAlbumViewer(BookRegister br){
		if(br.getAlbumCheckButton() != null){
			Button button = br.getAlbumCheckButton();
			button.setSelection(br.getChecked());
		}
	}
	
	/**
	 * Sets each table item's check box again from the book it shows, walking the items in their
	 * current order.
	 */
	private void refreshCheckTableViewer(){
		for(int i = 0; i < tableViewer.getTable().getItemCount();i++){
			TableItem item = tableViewer.getTable().getItem(i);
			Object obj = item.getData();
			if(obj instanceof BookRegister){
				item.setChecked(((BookRegister)obj).getChecked());
			}
		}
	}
	
	private Image unregistImage = null;
	/**
	 * Allows text editing of table cells and writes edited values into the book under the column
	 * heading, which setColumnProperties makes the property name.
	 */
	public class TableCellModifier implements ICellModifier {
	    private TableViewer viewer_;

	    public TableCellModifier(TableViewer viewer) {
	        this.viewer_ = viewer;
	    }
	    
	    /**
	     * Editing is allowed only for the element that is the very same object as selectObj.
	     */
	    public boolean canModify(Object element, String property) {
	    	if(selectObj != null){
	    		if(selectObj == element){
	    			return true;
	    		}
	    	}
	        return false;
	    }

	    public Object getValue(Object element, String property) {
	    	BookRegister br = (BookRegister)element;
	        Object result = null;
	        result = br.get(property);
	        return result;
	    }

	    /**
	     * JFace hands this method the TableItem rather than the model element, so the book is
	     * taken from the item's data; only the edited column is refreshed.
	     */
	    public void modify(Object element, String property, Object value) {
	    	TableItem tableItem = (TableItem) element;
	    	BookRegister br = (BookRegister)tableItem.getData();
	    	br.put(property, (String)value);
	        this.viewer_.update(br, new String[]{ property });
	    }
	}
	
	/**
	 * Builds the checkbox table: nine columns sized and ordered from the memento, heading-click
	 * sorting, the content and label providers, check-state syncing, cell editors and a drop
	 * target for files.
	 */
	private void createTableViewer(Composite parent) {
		tableViewer = CheckboxTableViewer.newCheckList(
				parent,
				SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL
				);
		// Publishes the table selection to the workbench site, which registerContextMenu also
		// relies on.
		getSite().setSelectionProvider(tableViewer);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		// Saved positions are applied only if every column has one; a single missing entry clears
		// isOrders and keeps the default order.
		int[] orders = new int[tableHead.length];
		boolean isOrders = true;
		for(int i= 0;i < tableHead.length;i++){
			TableColumn tc = new TableColumn(tableViewer.getTable(),SWT.LEFT, i);
			Integer widthInt = null;
			// Column 0 is the checkbox column: fixed at 24 pixels, neither moveable nor resizable
			// and with no heading. Other columns take their saved width or 150 pixels.
			if(i > 0){
				if(memento != null){
					widthInt = memento.getInteger(
							"TABLECOLUMNWIDTH"+tableHead[i]
						);
				}
				if(widthInt == null){
					tc.setWidth(150);
				}
				else{
					tc.setWidth(widthInt.intValue());
				}
			}
			else{
				tc.setWidth(24);
			}
			
			Integer orderInt = null;
			if(memento != null){
				orderInt = memento.getInteger(
						"TABLECOLUMNORDER"+tableHead[i]
				);
			}
			if(orderInt == null){
				isOrders = false;
			}
			else{
				orders[i] = orderInt.intValue();
			}
			
			if(i != 0) tc.setText(tableHead[i]);
			
			if(i != 0) tc.setMoveable(true);
			else tc.setMoveable(false);

			if(i != 0) tc.setResizable(true);
			else tc.setResizable(false);
			
			// Each heading click installs a fresh sorter whose direction is the reverse of the
			// current sorter's, whatever column that sorter used. The first click sorts ascending;
			// a click on Title and then on Author sorts Author descending.
			if(i != 0){
				tc.addSelectionListener(new SelectionListener(){
					public void widgetSelected(SelectionEvent e) {
						TableColumn column = (TableColumn)e.getSource();
						// indexOf gives the creation index, which matches tableHead, even when the
						// user has dragged columns into a different display order.
						int colNum = tableViewer.getTable().indexOf(column);
						
						BookSorter newSorter = new BookSorter();
						BookSorter nowSorter = (BookSorter)tableViewer.getSorter();
						
						if(nowSorter != null){
							newSorter.setSortUp(!nowSorter.getSortUp());
						}
						newSorter.setColumnIndex(colNum);

						tableViewer.setSorter(newSorter);
						tableViewer.getTable().setSortColumn(column);
						int direction = SWT.DOWN;
						if(newSorter.getSortUp()){
							direction = SWT.UP;
						}
						tableViewer.getTable().setSortDirection(direction);
						// Once the sorter has reordered the items, the check boxes are set again
						// from each book's flag.
						refreshCheckTableViewer();
					}
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
			}
		}
		if(isOrders){
			tableViewer.getTable().setColumnOrder(orders);
		}
		tableViewer.setContentProvider(new ViewContentProvider());
		tableViewer.setLabelProvider(new ViewLabelProvider());
		// A raw SWT selection event with detail CHECK means a row's check box was toggled; the new
		// state goes into the book and then to the album button.
		tableViewer.getTable().addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				if(event.detail == SWT.CHECK){
					TableItem item = (TableItem)event.item;
					Object obj = item.getData();
					if(obj instanceof BookRegister){
						BookRegister br = (BookRegister)obj;
						br.setChecked(item.getChecked());
					}
					setCheckAlbumViewer((BookRegister)obj);
				}
			}
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection == null){
					return;
				}
			}
		});
		
		// Setting the headings as column properties means TableCellModifier receives headings such
		// as "Title" as property names.
		tableViewer.setColumnProperties(tableHead);
		CellEditor[] cellEditors = new CellEditor[]{
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
				new TextCellEditor(tableViewer.getTable()),
		};
		tableViewer.setCellEditors(cellEditors);
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));
		// Files dropped on a row set that book's path; addIBooksToDataDoc later records the path
		// if the file exists.
		FileTransfer fileTransfer = FileTransfer.getInstance();
		Transfer[] types = {fileTransfer};
		final DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		target.setTransfer(types);
		target.addDropListener(new DropTableAdapter());
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
	}
	
	/**
	 * Identity of the only element TableCellModifier will let the user edit.
	 */
	private Object selectObj = null;
	private class DropTableAdapter extends DropTargetAdapter {
    	/**
    	 * FileTransfer delivers an array of file paths and only the first is used. e.item is the
    	 * row under the pointer, and a drop on empty table space leaves it null, so nothing
    	 * changes.
    	 */
    	public void drop(DropTargetEvent e) {
			
			System.out.println("iBooks drop");

    		String[] paths = (String[])e.data;
    		TableItem item = (TableItem)e.item;
    		if(item != null){
    			BookRegister br = (BookRegister)item.getData();
    			br.setPath(paths[0]);
    			tableViewer.update(br, new String[]{ "Path" });
    		}
    	}
    	/**
    	 * Asks for selection and auto-scroll feedback while dragging, so the target row is
    	 * highlighted and the table scrolls near its edges.
    	 */
    	public void dragOver(DropTargetEvent e){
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
	
	/**
	 * Framework notification of database changes. For each delete request in the "data" collection
	 * whose document type is Book, it removes the thumbnail that addIBooksToDataDoc cached as the
	 * document id plus ".jpg", so id 42 maps to 42.jpg in the cache folder.
	 */
	public void Update(ArrayList reqs, Object sender) {
		for (int r = 0; r < reqs.size(); r++) {
			Request req = (Request)reqs.get(r);
			if (req.collection.compareTo("data") == 0) {
				Document datadoc = (Document)req.data;
				if(req.command == Request.CMD_DELDOCUMENT){
					long id = DomImpl.getID(datadoc);
					String type = DataDomImpl.getType(datadoc);
					if(type.equalsIgnoreCase("Book")){
						String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory()
											+ System.getProperty("file.separator")
											+ catchFolderName;
							File catchFolder = new File(catchDirName);
						if(!catchFolder.exists()){
							catchFolder.mkdir();
						}
						// The cache folder is created first if missing, so the existence check
						// below always runs against a real directory.
						String catchFileName = catchDirName + System.getProperty("file.separator") + id + ".jpg";
						File catchFile = new File(catchFileName);
						if(catchFile.exists()){
							catchFile.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the framework for every type document with the XPath "/type"; it returns null when the
	 * framework plugin is not active.
	 */
	protected ArrayList GetTypeDocuments(){
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return null;
		}

		String xpath = "/type";
		System.out.println("iBooks xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("iBooks Result size = " + list.size());
		
		return list;
	}

	/**
	 * Because the menu is cleared each time before it is shown, fillContextMenu rebuilds it on
	 * every opening; registering it with the site lets other plug-ins add entries at the
	 * "additions" separator.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				iBooks.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
	}

	/**
	 * The Import and open-page entries act on the first selected row only.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(singleAddAction);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator());
		manager.add(amazonUrlOpenAction);
		manager.add(new Separator("additions"));
	}
	private void fillLocalToolBar(IToolBarManager manager) {
	}

	/**
	 * Each action reads the first element of the table selection and does nothing unless it is a
	 * BookRegister; the preference action opens the preference page for this plug-in's id.
	 */
	private void makeActions() {
		singleAddAction = new Action() {
			public void run() {
				ISelection selection = tableViewer.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				if (obj != null && obj instanceof BookRegister) {
					BookRegister br = (BookRegister)obj;
					boolean done = DoAdd(br);
					tableViewer.update(br, null);
					setCheckTableViewer(br);
					setCheckAlbumViewer(br);
					String msg = "Succeed!! (MetaData of Book were registered with Concierge database.)";
					if(!done) msg = "Registration of the Book MetaData was not completed.";
					MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
				}
			}
		};
		singleAddAction.setText("Import");
		singleAddAction.setToolTipText("Import");
		amazonUrlOpenAction = new Action() {
			public void run() {
				ISelection selection = tableViewer.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				if (obj != null && obj instanceof BookRegister) {
					BookRegister br = (BookRegister)obj;
	    			FileLauncher.LaunchBrowser(br.getURL());
				}
			}
		};
		amazonUrlOpenAction.setText("Open Amazon Site");
		openPreferenceAction = new Action() {
			public void run() {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						null, "jp.quadevex.concierge.plugin.iBooks", null, null);
				dialog.open();
			}
		};
	}

	/**
	 * Edits the JVM-wide http.proxyHost and http.proxyPort system properties, which URL.openStream
	 * honours, so the setting applies to every later request in this process.
	 */
	public class ProxySettingDialog extends Dialog {
		private Text textHost;
		private Text textPort;
		protected ProxySettingDialog(Shell parentShell) {
			super(parentShell);
		}
		protected Point getInitialSize() {
			return new Point(320, 240);
		}
		
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			GridLayout gl;
			gl = new GridLayout(2, false);
			gl.marginWidth = 10;
			gl.marginHeight = 10;
			composite.setLayout(gl);
			Label proxyHostLabel = new Label(composite, SWT.NONE);
			proxyHostLabel.setText("Proxy Host:");
			textHost = new Text(composite, SWT.BORDER | SWT.SINGLE);
			textHost.setText(System.getProperty("http.proxyHost", ""));
			Label proxyPortLabel = new Label(composite, SWT.NONE);
			proxyPortLabel.setText("Proxy Port:");
			textPort = new Text(composite, SWT.BORDER | SWT.SINGLE);
			textPort.setText(System.getProperty("http.proxyPort", ""));
			GridData data = null;
			data = new GridData(GridData.FILL_HORIZONTAL);
			textHost.setLayoutData(data);
			data = new GridData(GridData.FILL_HORIZONTAL);
			textPort.setLayoutData(data);
			return composite;
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}		
		
		/**
		 * Only OK writes the two properties; Cancel just closes, and the return code records which
		 * button was pressed.
		 */
		protected void buttonPressed(int buttonId) {
			if (buttonId == IDialogConstants.OK_ID) {
				System.setProperty("http.proxyHost", textHost.getText());
				System.setProperty("http.proxyPort", textPort.getText());
			}
			setReturnCode(buttonId);
			close();
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Passing the focus request to the query text.
	 */
	public void setFocus() {
		queryText.setFocus();
	}
	
	/**
	 * Cancelling the search stops it at the next page boundary, and the thumbnail images and the
	 * shared icon are freed before the part's widgets go away.
	 */
	public void dispose() {
		if(currentJob != null){
			currentJob.cancel();
			currentJob = null;
		}
		if(albumViewer != null && !albumViewer.isDisposed()){
			disposeAlbumViewer();
		}
		if(unregistImage != null){
			unregistImage.dispose();
			unregistImage = null;
		}
		super.dispose();
	}
	
	/**
	 * Starts a new search for the query text. It cancels the previous job, gives the table a fresh
	 * empty list, clears the album and schedules a searchJob that fills both.
	 */
	public void DoSearch(){
		String urlAddress = null;
		if(urlPullDown.getSelectionIndex() == 1){
			urlAddress = "http://webservices.amazon.co.jp/";
		}
		else{
			urlAddress = "http://webservices.amazon.com/";
		}
		// The base address passed on is the web-service host prefix joined to the combo's text,
		// with a trailing slash.
		urlAddress = "http://webservices." + urlPullDown.getText() + "/";
		// DoSearch runs on the UI thread, so the old job's pending syncExec work can only run
		// after currentJob already points to the new job, and searchJob.refreshAlbumViewer then
		// drops it.
		if(currentJob != null){
			currentJob.cancel();
		}
		// This one list becomes both the viewer input and the job's allList, so rows appear as the
		// job appends to it.
		ArrayList<BookRegister> al = new ArrayList<BookRegister>();
		tableViewer.setInput(al);
		clearAlbumView();
		searchJob job = new searchJob("iBooks", queryText.getText(), 
				urlAddress, al, m_parent.getDisplay());
		// done() can be called from a worker thread, so the refresh and the album layout are
		// posted to the UI thread. A cancelled search does not return OK, so no refresh follows.
		job.addJobChangeListener(new JobChangeAdapter(){
			public void done(IJobChangeEvent event) {
				if(event.getResult().isOK()){
					System.out.println("iBooks searchJob done");
					if(tableViewer != null){
						Control control = tableViewer.getControl();
						if(control != null){
							if(!control.isDisposed()){
								control.getDisplay().asyncExec(new Runnable(){
									public void run() {
										tableViewer.refresh();
									}
								});
							}
						}
					}
					if(albumViewer != null && !albumViewer.isDisposed()){
						albumViewer.getDisplay().asyncExec(new Runnable(){
							public void run() {
								if(!albumViewer.isDisposed()){
									layoutAlbumView();
								}
							}
						});
					}
				}
			}
		});
		currentJob = job;
		// Marking the job as user-initiated lets the workbench show its progress to the user.
		job.setUser(true);
		job.schedule();
	}
	
	/**
	 * Fetches one result page at once on the calling thread and returns the parsed list. It reads
	 * the combo, so it must run on the UI thread; it returns null for a null or empty query and
	 * for any failure, which is only printed.
	 */
	public ArrayList Search(String query, int page){
		if(query == null) return null;
		if(query.length() == 0) return null;
		
		ArrayList booklist = null;
		URL url = null;
		InputStream is = null;
		try{
			String urlAddress = null;
			if(urlPullDown.getSelectionIndex() == 1){
				urlAddress = "http://webservices.amazon.co.jp/";
			}
			else{
				urlAddress = "http://webservices.amazon.com/";
			}
			urlAddress = "http://webservices." + urlPullDown.getText() + "/";
			String en = URLEncoder.encode(query, "UTF-8");
			urlAddress += "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=" + en;
			urlAddress += "&ResponseGroup=Medium";
			// Page 0 omits the page parameter so the service returns its first page; the search
			// loops request pages from 2 upward.
			if(page > 0){
				urlAddress += "&ItemPage=" + String.valueOf(page);
			}
			System.out.println("iBooks URL:" + urlAddress);
			url = new URL(urlAddress);
			is = url.openStream();

			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setValidating(true);
			// no external entities from the downloaded response
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			XmlSAX xs = new XmlSAX();
			saxParser.parse(inputSource, xs);
			booklist = xs.getList();
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
		finally{
			if(is != null){
				try{
					is.close();
				}
				catch(IOException e){}
			}
		}
		
		return booklist;
	}
	
	/**
	 * Sends one keyword request for books, with the query UTF-8 URL-encoded (for example "java
	 * swt" becomes "java+swt"), and parses it with a handler rooted at "ItemSearchResponse". It
	 * returns the handler so the caller can read both the book list and TotalPages.
	 */
	private XmlSAX SearchKeyword(String query, String baseUrlAddress, IProgressMonitor monitor, int page){
		try{
			URL url = null;
			String en = URLEncoder.encode(query, "UTF-8");
			String urlAddress = baseUrlAddress + "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=" + en;
			urlAddress += "&ResponseGroup=Medium";
			if(page > 0){
				urlAddress += "&ItemPage=" + String.valueOf(page);
			}
			System.out.println("iBooks URL:" + urlAddress);
			if(monitor != null){
				monitor.worked(0);
			}
			url = new URL(urlAddress);
			InputStream is = url.openStream();
			try{
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
				// no external entities from the downloaded response
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(monitor);
				saxParser.parse(inputSource, xs);
				return xs;
			}
			finally{
				// The stream is closed even when parsing throws; the exception then reaches the
				// catch clauses below.
				is.close();
			}
		}
		catch (UnsupportedEncodingException e) {
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		catch (ParserConfigurationException e) {
		}
		catch (SAXException e) {
		}
		// Any of the caught exceptions ends here with null, which the search jobs take as "keyword
		// search failed" and answer with an ASIN lookup or by stopping the page loop.
		return null;
	}
	/**
	 * Looks up a single item by code. The query is reduced to its digits, hyphens are dropped, and
	 * any other character aborts with null. For example "4-87311-336-9" becomes "4873113369", but
	 * a trailing X gives null, and so does a query of hyphens only.
	 */
	private XmlSAX SearchASIN(String query, String baseUrlAddress, IProgressMonitor monitor){
		InputStream is = null;
		try{
			URL url = null;
			String asin = "";
			for(int i=0;i < query.length();i++){
				char c = query.charAt(i);
				if('0' <= c && c <= '9'){
					asin += c;
				}
				else if(c == '-'){
					// skip.
				}
				else{
					asin = null;
					break;
				}
			}
			if(asin == null){
				return null;
			}
			if(asin.length() == 0){
				return null;
			}
			String en = URLEncoder.encode(asin, "UTF-8");
			String urlAddress = baseUrlAddress + "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemLookup&IdType=ASIN&ItemId=" + en;
			urlAddress += "&ResponseGroup=Medium";
			System.out.println("iBooks URL:" + urlAddress);
			if(monitor != null){
				monitor.worked(0);
			}
			url = new URL(urlAddress);
			is = url.openStream();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setValidating(true);
			// no external entities from the downloaded response
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			// The lookup response has a different root element, so the handler is built with
			// "ItemLookupResponse" and all its paths start there.
			XmlSAX xs = new XmlSAX("ItemLookupResponse", monitor);
			saxParser.parse(inputSource, xs);
			return xs;
		}
		catch (UnsupportedEncodingException e) {
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		catch (ParserConfigurationException e) {
		}
		catch (SAXException e) {
		}
		finally{
			if(is != null){
				try{
					is.close();
				}
				catch(IOException e){}
			}
		}
		return null;
	}

	/**
	 * SAX handler that keeps the slash-joined path of open element qNames and matches it without
	 * case against paths under rootTag. A BookRegister starts at each Item element; text pieces
	 * are appended to its fields, and it is added to the list at the end of the Item when not
	 * empty.
	 */
	public class XmlSAX extends DefaultHandler {
        /**
         * Null before the first element; startElement appends a segment and endElement removes the
         * last one, so it always names the element now open.
         */
        private String elementpath = null;
        private int totalPages_ = 0;
        private int totalResults_ = 0;
        private ArrayList<BookRegister> list = null;
        private BookRegister br = null;
        private String rootTag = null;
        private IProgressMonitor monitor = null;
        private boolean newAuthor = false;

        /**
         * Leaves rootTag and monitor null.
         */
        public XmlSAX(){
        }
        public XmlSAX(IProgressMonitor monitor){
        	this.rootTag = "ItemSearchResponse";
        	this.monitor = monitor;
        }
        public XmlSAX(String rootTag, IProgressMonitor monitor){
        	this.rootTag = rootTag;
        	this.monitor = monitor;
        }
        public int getTotalPages(){
        	return totalPages_;
        }
        public int getTotalResults(){
        	return totalResults_;
        }
        
        public void startDocument() {
            System.out.println("iBooks ===>startDocument");
            // A fresh list per parse; getList returns null until startDocument has run.
            list = new ArrayList<BookRegister>();
        }
        public ArrayList<BookRegister> getList(){
        	return list;
        }
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) {
            // For example a root R, then Items, then Item gives "R", then "R/Items", then
            // "R/Items/Item".
            if (elementpath == null) {
                elementpath = qName;
            } else {
                elementpath = elementpath + "/" + qName;
            }
            // True only between the start of an Author element and its first text chunk. With two
            // authors "A" and "B" the second chunk gets the separator and the field becomes "A,
            // B".
            newAuthor = elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/Author");

            if (elementpath.equalsIgnoreCase(
            		rootTag + "/Items/Item")) {
                br = new BookRegister();
    			if(monitor != null){
    				monitor.worked(0);
    			}
            }
        	if(monitor != null){
    			monitor.worked(0);
    		}
        }

        public void characters(char ch[], int start, int length) {
            // Totals are read from the text of one characters call; text that is not numeric makes
            // Integer.valueOf throw NumberFormatException.
            if (elementpath.equalsIgnoreCase(rootTag + "/Items/TotalResults")) {
            	String value = new String(ch, start, length);
            	totalResults_ = Integer.valueOf(value).intValue();
            }
            else if (elementpath.equalsIgnoreCase(rootTag + "/Items/TotalPages")) {
            	String value = new String(ch, start, length);
            	totalPages_ = Integer.valueOf(value).intValue();
            }
            else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/MediumImage/URL")) {
                // SAX may split one element's text over several characters calls, so each piece is
                // appended to what the book already holds rather than replacing it.
                String value = br.getIMAGEURL();
                value += new String(ch, start, length);
                br.setIMAGEURL(value);
            } 
            else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ASIN")) {
                // The item's ASIN is stored as the book's ISBN; the database lookup and the ISBN
                // column both use this value.
                String value = br.getISBN();
                value += new String(ch, start, length);
                br.setISBN(value);
            } 
            else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/DetailPageURL")) {
                String value = br.getURL();
                value += new String(ch, start, length);
                br.setURL(value);
            } 
            else if (elementpath.startsWith(rootTag + "/Items/Item/ItemAttributes")) {
                if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/Title")) {
                	String value = br.getTitle();
                    value += new String(ch, start, length);
                    br.setTitle(value);
        			monitor.subTask(value);
                } else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/Author")) {
                	String value = br.getAuthor();
                    // Repeated Author elements are joined with ", ". Split text chunks of a single
                    // author are appended as they are.
                    if(value.length() == 0 || !newAuthor) value += new String(ch, start, length);
                    else value += ", " + new String(ch, start, length);
                    newAuthor = false;
                    br.setAuthor(value);
                } else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/Publisher")) {
                	String value = br.getPublisher();
                    value += new String(ch, start, length);
                    br.setPublisher(value);
                } else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/PublicationDate")) {
                	String value = br.getYear();
                    value += new String(ch, start, length);
                    br.setYear(value);
                }
                else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/ISBN")) {
                	// no action.
                } else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/Binding")) {
                	String value = br.getCategory();
                    value += new String(ch, start, length);
                    br.setCategory(value);
                } else if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item/ItemAttributes/ListPrice/Amount")) {
                	String value = br.getPrice();
                    value += new String(ch, start, length);
                    br.setPrice(value);
                }
            } 
        }

        public void endElement(String namespaceURI, String localName,
                String qName) {
            // A finished item is kept only if it holds data, and it is first marked registered
            // when the database already has a Book with the same ISBN, so the table shows the icon
            // for earlier imports.
            if (elementpath.equalsIgnoreCase(rootTag + "/Items/Item")) {
                if (br != null) {
              		if (!br.isEmpty()) {
						boolean hasBook = hasBookDataIntoConciergeDatabase(br.getISBN());
						br.setRegist(hasBook);
                    	list.add(br);
                    }
                }
                br = null;
            }
            // Removes the last path segment, so "R/Items/Item" becomes "R/Items"; closing the root
            // leaves the empty string.
            String[] values = elementpath.split("/");
            elementpath = "";
            for(int i = 0;i < values.length - 1;i++){
            	if(elementpath.length() == 0){
            		elementpath = values[i];
            	}
            	else{
            		elementpath += "/" + values[i];
            	}
            }
        }

        public void endDocument() {
            System.out.println("iBooks ===>endDocument");
        }

        /**
         * Queries Book data documents whose ISBN body equals the value, quoted by xpathLiteral. A
         * null value turns into the text "null"; one or more hits return true.
         */
        protected boolean hasBookDataIntoConciergeDatabase(String value){
            String xpath = "/data[@name='Book']/ISBN[txt:body="+xpathLiteral(String.valueOf(value))+"]";
            Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
            ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
            if(list != null){
            	if(list.size() > 0){
            		return true;
            	}
            }

            return false;
        }
	}

	/**
	 * Quotes a value as an XPath string literal. Without an apostrophe it uses single quotes;
	 * without a double quote it uses double quotes; with both it builds a concat() call.
	 */
	private static String xpathLiteral(String value){
		if(value.indexOf('\'') < 0){
			return "'" + value + "'";
		}
		if(value.indexOf('"') < 0){
			return "\"" + value + "\"";
		}
		// Splitting on the apostrophe, with -1 so trailing empty pieces stay, and putting a
		// double-quoted apostrophe between the pieces turns a'b"c into concat('a', "'", 'b"c').
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = value.split("'", -1);
		for(int i = 0;i < parts.length;i++){
			if(i > 0){
				sb.append(", \"'\", ");
			}
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns a list with the single document stored for that file's absolute path, or an empty
	 * list if the framework has none.
	 */
	protected ArrayList GetDocumentsWithPath(String path){
		File file = new File(path);
		Document doc = FrameworkPlugin.getDocumentFromPath(file.getAbsolutePath());
		ArrayList<Document> docs = new ArrayList<Document>();
		if (doc != null) {
			docs.add(doc);
		}
		return docs;
	}

	/**
	 * Fills a new data document from a book. For each type element it creates a parser from the
	 * plug-in named by that element and adds the book value stored under the element's name to the
	 * first element with that name in the document. It then records the file path if the file
	 * exists, and caches the thumbnail as the document id plus ".jpg".
	 */
	protected void addIBooksToDataDoc(Document datadoc, ArrayList typeelems, BookRegister br){
		for(int i = 0;i < typeelems.size();i++){
			Element typeelem = (Element)typeelems.get(i);
			String pluginname = TypeDomImpl.getParser(typeelem);
			String itemname = TypeDomImpl.getElementName(typeelem);
			// A missing plug-in, parser or book value skips that element; a parser exception is
			// printed and the loop moves on to the next element.
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(pluginname);
			if(pp != null){
				ITypeParser parser = pp.createInstance();
				if(parser != null){
					String value = br.get(itemname);
					if(value != null){
						try{
							ArrayList al = DomImpl.getElements(datadoc, itemname);
							Iterator it = al.iterator();
							if(it.hasNext()){
								Element elem = (Element)it.next();
								parser.addToElement(elem, value);
							}
						}
						catch(Exception e){
							System.out.print(e.getMessage());
						}
					}
					parser = null;
				}
			}
		}
		String path = br.getPath();
		if(path == null) path = "";
		if(path.length() > 0){
			try{
				File file = new File(path);
				if(file.exists()){
					DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
				}
			}
			catch(Exception e){}
		}
		// The cached file name uses the new document's id, which is the name Update deletes when
		// that document is removed.
		String imageURL = br.getIMAGEURL();
		if(imageURL == null) imageURL = "";
		if(imageURL.length() > 0){
			long id = DomImpl.getID(datadoc);
			saveThumbnailFile(imageURL, id + ".jpg");
		}
	}
	
	/**
	 * Loads a cached image file, takes its first frame and scales it like createThumbnailWithURL;
	 * a missing file or any failure gives the no-image icon instead. The caller owns the returned
	 * Image.
	 */
	public Image loadThumbnailFile(String filename){
		Image newImage = null;
		try{
			String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() 
								+ System.getProperty("file.separator")
								+ catchFolderName;
				File catchFolder = new File(catchDirName);
			if(!catchFolder.exists()){
				catchFolder.mkdir();
			}
			String catchFileName = catchDirName + System.getProperty("file.separator") + filename;
			
			File catchFile = new File(catchFileName);
			if(catchFile.exists()){
				ImageLoader imgldr = new ImageLoader();
				ImageData[] imgdata = imgldr.load(catchFileName);
				// For 500x1000, a/b is 1000/120, about 8.33, so the width becomes 500/8.33 = 60
				// and the thumbnail is 60x120.
				if(imgdata.length > 0){
					ImageData imagedata = imgdata[0];
					int width = thumbnailImageSize;
					int height = thumbnailImageSize;
					if(imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize){
						if(imagedata.width > imagedata.height){
							float a = imagedata.width;
							float b = thumbnailImageSize;
							float c = imagedata.height;
							float ans = a / b;
							height = (int)(c / ans);
						}
						else{
							float a = imagedata.height;
							float b = thumbnailImageSize;
							float c = imagedata.width;
							float ans = a / b;
							width = (int)(c / ans);
						}
						ImageData newimagedata = imagedata.scaledTo(width, height);
						imagedata = null;
						imagedata = newimagedata;
					}
					newImage = new Image(m_parent.getDisplay(), imagedata);
				}
			}
			
		}
		catch(Exception e){
			System.err.println(e.getMessage());
			if(newImage != null){
				newImage.dispose();
				newImage = null;
			}
		}
		if(newImage == null){
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
			Image image = imgDes.createImage();
			Rectangle r = image.getBounds();
			if(r.width > thumbnailImageSize || r.height > thumbnailImageSize){
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize, thumbnailImageSize);
				newImage = new Image(m_parent.getDisplay(), imgdata);
				image.dispose();
				image = null;
			}
			else{
				newImage = image;
			}
		}		
		return newImage;
	}
	
	/**
	 * Subfolder of the local database directory holding both the per-document thumbnails and the
	 * temporary search thumbnail.
	 */
	private static final String catchFolderName = "ibooks";
	/**
	 * Replaces the named cache file with a fresh download. The old file is always deleted first,
	 * so a null or empty URL or a failed download leaves no file and the loader falls back to the
	 * no-image icon.
	 */
	public void saveThumbnailFile(String imageURL, String filename){
		String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory()
							+ System.getProperty("file.separator")
							+ catchFolderName;
		String catchFileName = catchDirName + System.getProperty("file.separator") + filename;
		try{
			File catchFolder = new File(catchDirName);
			if(!catchFolder.exists()){
				catchFolder.mkdir();
			}
			// Deleting before downloading keeps a stale image from another book from being shown
			// if this download fails.
			File catchFile = new File(catchFileName);
			if(catchFile.exists()){
				catchFile.delete();
			}
		}
		catch(Exception e){}
		
		if(imageURL != null){
			if(imageURL.length() > 0){
				InputStream is = null;
				BufferedOutputStream os = null;
				boolean saved = false;
				try{
					URL url = new URL(imageURL);
					is = url.openStream();
					os = new BufferedOutputStream(new FileOutputStream(catchFileName));
					int count = 0;
					byte[] buf = new byte[16384];
					// Copies in 16 KB chunks until read returns -1 at end of stream.
					while((count = is.read(buf, 0, buf.length)) != -1){
						os.write(buf, 0, count);
					}
					buf = (byte[])null;
					
					os.close();
					os = null;
					saved = true;
				}
				catch(Exception e){
					System.err.println(e.getMessage());
				}
				finally{
					if(os != null){
						try{
							os.close();
						}
						catch(IOException e){}
					}
					if(is != null){
						try{
							is.close();
						}
						catch(IOException e){}
					}
					// saved becomes true only after the output closed cleanly, so a partly written
					// file is removed.
					if(!saved){
						new File(catchFileName).delete();
					}
				}
			}
		}
	}

	/**
	 * Returns the first type document named Book, or null when the framework plugin is not active
	 * or no such type exists.
	 */
	protected Document GetIBooksTypeDocument(){
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return null;
		}

		String xpath = "/type[@name='Book']";
		System.out.println("iBooks xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("iBooks Result size = " + list.size());
		
		if(list == null) return null;
		if(list.size() > 0){
			return (Document)list.get(0);
		}
		return null;
	}
	
	/**
	 * Runs on the progress dialog's worker thread and only queues requests: for each book,
	 * deletion of any document already stored for its file, then the new data document. addDB
	 * submits the queue afterwards.
	 */
	private class AddIBooksWithProgress implements IRunnableWithProgress{
		private ArrayList _targetList = null;
		private ArrayList<Request> _reqs = null;
		public AddIBooksWithProgress(ArrayList targetList){
			_targetList = targetList;
		}
		/**
		 * Submits all queued requests in one update, with this bundle's symbolic name as the
		 * sender, then drops the queue so a second call does nothing.
		 */
		public void addDB(){
			if(_reqs != null){
				if(_reqs.size() > 0){
			        FrameworkPlugin.getDefault().updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
			    	_reqs.clear();
				}
			}
			_reqs = null;
		}
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try{
				// One unit of work per book, reported before that book is processed.
				monitor.beginTask("Add MetaData of Book to Concierge database...", _targetList.size());
				monitor.worked(0);
				_reqs = new ArrayList<Request>();

				Document typedoc = GetIBooksTypeDocument();
				ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);

				for(int i = 0; i <_targetList.size(); i++){
					// Cancellation is checked before each book, so the books queued before
					// cancelling are still submitted by addDB.
					if(monitor.isCanceled()){
						throw new InterruptedException("Cancel has been requested.");
					}
					BookRegister br = (BookRegister)_targetList.get(i);
					String value = "";
					value = br.getTitle();
					monitor.subTask("Create MetaData of Book: "+value);
					monitor.worked(1);
					// delete document.
					String path = br.getPath();
					// If a file path is set, any existing document for that file is queued for
					// deletion ahead of the new one, so the file does not end up registered twice.
					if(path != null){
						if(path.length() > 0){
							ArrayList docs = GetDocumentsWithPath(path);
							if(docs.size() > 0){
								for(int k = 0;k < docs.size();k++){
									_reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(k), "data"));
								}
							}
						}
					}
					// Each book gets a new data document built from the Book type, filled by
					// addIBooksToDataDoc.
					Document datadoc = DataDomImpl.createDocument(typedoc);
					addIBooksToDataDoc(datadoc, typeelems, br);

					_reqs.add(new Request(Request.CMD_ADDDOCUMENT, datadoc, "data"));

					// The book is marked registered and unchecked as soon as its request is
					// queued, before addDB writes anything.
					br.setRegist(true);
					br.setChecked(false);
				}
				monitor.subTask("Add MetaData of Book to Concierge database...");
				monitor.worked(0);
			}
			catch(Exception e){
				// Failures are wrapped in InvocationTargetException unless the user cancelled, in
				// which case the check below throws InterruptedException instead.
				System.err.println(e.getMessage());
				if(!monitor.isCanceled()) throw new InvocationTargetException(e);
			}
			// A cancel after the last book still ends in InterruptedException, so DoAdd reports
			// the import as not completed.
			if(monitor.isCanceled()){
				throw new InterruptedException("Cancel has been requested.");
			}
			monitor.worked(0);
			monitor.done();
		}
	}
	
	/**
	 * Imports one book through the progress dialog and returns whether the run finished without
	 * error or cancel; a null book opens no dialog and returns true.
	 */
	public boolean DoAdd(BookRegister br){
		ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
		if(br != null){
			targetList.add(br);
		}
		if(targetList.size() > 0){
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
			boolean done = false;
			try {
				// The dialog forks the work and allows cancelling. A failed or cancelled run
				// returns false, and addDB writes whatever was queued either way.
				dialog.run(true,true,addThread);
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
	/**
	 * Imports every checked book in the table input in one progress run, with the same result
	 * rules as DoAdd(BookRegister); if nothing is checked, no dialog opens and true is returned.
	 */
	public boolean DoAdd(){
		ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
		ArrayList al = (ArrayList<BookRegister>) tableViewer.getInput();
		for(int i =0;i <al.size();i++){
			Object obj = al.get(i);
			if(obj instanceof BookRegister){
				if(((BookRegister)obj).getChecked()){
					targetList.add((BookRegister)obj);
				}
			}
		}
		if(targetList.size() > 0){
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
			boolean done = false;
			try {
				dialog.run(true,true,addThread);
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
	
	/**
	 * Progress-dialog form of the paged search. Unlike searchJob, it appends to allList on the
	 * worker thread and loads thumbnails straight from their URLs in asyncExec runnables.
	 */
	private class SearchWithProgress implements IRunnableWithProgress{
		private String query = null; 
		private String baseUrlAddress = null;
		private ArrayList<BookRegister> allList = null;
		private Display display = null;
		private List<BookRegister> fifo = null;
		public SearchWithProgress(String query, String baseUrlAddress, ArrayList<BookRegister> allList, Display display){
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}
		/**
		 * Page 0 is fetched first; if it fails, the query is tried as an item code. Otherwise
		 * pages 2 to TotalPages follow, and the first failed page ends the loop. With TotalPages 3
		 * the requests use pages 0, 2 and 3.
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			int resultTotalPages = 0;
			monitor.beginTask("Book Search \"" + query + "\"", 100);
			monitor.worked(1);
			XmlSAX xs = SearchKeyword(query, baseUrlAddress, monitor, 0);
			if(xs != null){
				resultTotalPages = xs.getTotalPages();
				ArrayList<BookRegister> list = xs.getList();
				if(list != null){
					if(list.size() > 0){
						refreshTableViewer(list);
						refreshAlbumViewer(list);
						monitor.beginTask("Book Search \"" + query + "\"", resultTotalPages);
						monitor.worked(1);
						for(int i = 2; i <= resultTotalPages;i++){
							if(monitor.isCanceled()){
								throw new InterruptedException("Cancel has been requested.");
							}
							xs = SearchKeyword(query, baseUrlAddress, monitor, i);
							if(xs != null){
								list = xs.getList();
								if(list != null){
									refreshTableViewer(list);
									refreshAlbumViewer(list);
								}
								else break;
							}
							else break;
							monitor.worked(1);
						}
					}
				}
			}
			else{
				xs = SearchASIN(query, baseUrlAddress, monitor);
				if(xs != null){
					resultTotalPages = xs.getTotalPages();
					refreshTableViewer(xs.getList());
					refreshAlbumViewer(xs.getList());
				}
			}
			monitor.worked(resultTotalPages);
			monitor.done();
		}
		
		/**
		 * The worker adds to fifo and each runnable drains it on the UI thread. One runnable may
		 * take items added by later calls, which leaves later runnables nothing to do.
		 */
		private void refreshAlbumViewer(ArrayList<BookRegister> newList){
			if(newList == null) return;
			if(fifo == null){
				fifo = Collections.synchronizedList(new ArrayList<BookRegister>());
			}
			fifo.addAll(newList);
			display.asyncExec(new Runnable(){
				public void run() {
					while(fifo.size() != 0){
						BookRegister br =  (BookRegister)fifo.get(0);
						fifo.remove(0);
				    	Image image = createThumbnailWithURL(br.getIMAGEURL());
						addThumbnailWidget(br, image);
						layoutAlbumView();
					}
				}
			});
		}
		/**
		 * The rows are appended on the worker thread, and only the refresh is posted to the UI
		 * thread.
		 */
		private void refreshTableViewer(ArrayList<BookRegister> newList){
			if(newList == null) return;
			if(allList != null){
				allList.addAll(newList);
			}
			display.asyncExec(new Runnable(){
				public void run() {
					tableViewer.refresh();
				}
			});
		}
	}

	/**
	 * Background job that fills the table and album page by page. A cancel between pages returns
	 * CANCEL_STATUS, so the listener added in DoSearch skips the final refresh.
	 */
	private class searchJob extends Job{
		private String query = null; 
		private String baseUrlAddress = null;
		private ArrayList<BookRegister> allList = null;
		private Display display = null;
		private List<BookRegister> fifo = null;
		public searchJob(String name, String query, String baseUrlAddress, ArrayList<BookRegister> allList, Display display){
			super(name);
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}
		/**
		 * Same page order as SearchWithProgress: page 0, then an item-code lookup if it fails, or
		 * pages 2 to TotalPages if it succeeds.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			int resultTotalPages = 0;
			monitor.beginTask("Search " + "\"" + query + "\"", 100);
			monitor.worked(1);
			XmlSAX xs = SearchKeyword(query, baseUrlAddress, monitor, 0);
			if(xs != null){
				resultTotalPages = xs.getTotalPages();
				ArrayList<BookRegister> list = xs.getList();
				if(list != null){
					if(list.size() > 0){
						refreshTableViewer(list);
						refreshAlbumViewer(list);
						monitor.beginTask("Search " + "\"" + query + "\"", resultTotalPages);
						monitor.worked(1);
						for(int i = 2; i <= resultTotalPages;i++){
							if(monitor.isCanceled()){
								return Status.CANCEL_STATUS;
							}
							xs = SearchKeyword(query, baseUrlAddress, monitor, i);
							if(xs != null){
								list = xs.getList();
								if(list != null){
									refreshTableViewer(list);
									refreshAlbumViewer(list);
								}
								else break;
							}
							else break;
							monitor.worked(1);
						}
					}
				}
			}
			else{
				xs = SearchASIN(query, baseUrlAddress, monitor);
				if(xs != null){
					resultTotalPages = xs.getTotalPages();
					refreshTableViewer(xs.getList());
					refreshAlbumViewer(xs.getList());
				}
			}
			monitor.worked(resultTotalPages);
			monitor.done();
			return Status.OK_STATUS;
		}
		/**
		 * syncExec makes the worker wait until the thumbnails are built on the UI thread, so each
		 * page's cache-file downloads finish before the next page is fetched.
		 */
		private void refreshAlbumViewer(ArrayList<BookRegister> newList){
			if(newList == null) return;
			if(fifo == null){
				fifo = Collections.synchronizedList(new ArrayList<BookRegister>());
			}
			fifo.addAll(newList);
			display.syncExec(new Runnable(){
				public void run() {
					// If DoSearch has replaced this job, the queued books are dropped so old
					// results never enter the newly cleared album.
					if(currentJob != searchJob.this){
						fifo.clear();
						return;
					}
					while(fifo.size() != 0){
						BookRegister br =  (BookRegister)fifo.get(0);
						fifo.remove(0);
				    	Image image = createCatchThumbnail(br.getIMAGEURL());
						addThumbnailWidget(br, image);
						layoutAlbumView();
					}
				}
			});
		}
		/**
		 * allList is the same list DoSearch set as the viewer input. Appending to it and
		 * refreshing, both on the UI thread, is how new rows appear.
		 */
		private void refreshTableViewer(final ArrayList<BookRegister> newList){
			if(newList == null) return;
			display.asyncExec(new Runnable(){
				public void run() {
					if(allList != null){
						allList.addAll(newList);
					}
					tableViewer.refresh();
				}
			});
		}
	}
	/**
	 * Runs the same paged search inside a UI job, so every network request and thumbnail download
	 * runs on the display thread, and the view does not respond until each one returns.
	 */
	class SearchUIJob extends UIJob{
		private String query = null; 
		private String baseUrlAddress = null;
		public SearchUIJob(Display jobDisplay, String name, String query, String baseUrlAddress){
			super(jobDisplay, name);
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
		}
		/**
		 * Follows the same page and fallback order as searchJob.run, but adds results directly
		 * instead of posting them to the display.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			int resultTotalPages = 0;
			monitor.beginTask("Search " + "\"" + query + "\"", 100);
			monitor.worked(1);
			XmlSAX xs = SearchKeyword(query, baseUrlAddress, monitor, 0);
			if(xs != null){
				resultTotalPages = xs.getTotalPages();
				ArrayList<BookRegister> list = xs.getList();
				if(list != null){
					if(list.size() > 0){
						refreshTableViewer(list);
						refreshAlbumViewer(list);
						monitor.beginTask("Search " + "\"" + query + "\"", resultTotalPages);
						monitor.worked(1);
						for(int i = 2; i <= resultTotalPages;i++){
							if(monitor.isCanceled()){
								return Status.CANCEL_STATUS;
							}
							xs = SearchKeyword(query, baseUrlAddress, monitor, i);
							if(xs != null){
								list = xs.getList();
								if(list != null){
									refreshTableViewer(list);
									refreshAlbumViewer(list);
								}
								else break;
							}
							else break;
							monitor.worked(1);
						}
					}
				}
			}
			else{
				xs = SearchASIN(query, baseUrlAddress, monitor);
				if(xs != null){
					resultTotalPages = xs.getTotalPages();
					refreshTableViewer(xs.getList());
					refreshAlbumViewer(xs.getList());
				}
			}
			monitor.worked(resultTotalPages);
			monitor.done();
			return Status.OK_STATUS;
		}
		/**
		 * Builds one cell per book through the shared cache file and lays out the album after each
		 * cell.
		 */
		private void refreshAlbumViewer(ArrayList<BookRegister> newList){
			if(newList == null) return;
			for(int i =0;i < newList.size();i++){
				BookRegister br = (BookRegister)newList.get(i);
		    	Image image = createCatchThumbnail(br.getIMAGEURL());
				addThumbnailWidget(br, image);
				layoutAlbumView();
			}
		}
		/**
		 * Appends to whatever list is the table's current input, not to a list handed to the job.
		 */
		private void refreshTableViewer(ArrayList<BookRegister> newList){
			if(newList == null) return;
			ArrayList allList = (ArrayList<BookRegister>) tableViewer.getInput();
			if(allList != null){
				allList.addAll(newList);
			}
			tableViewer.refresh();
		}
	}
}
