/*
 * An Eclipse view that searches the Amazon product web service for books and lets the user
 * register chosen results as data documents in the framework's XML database. createPartControl
 * builds a search bar, a List tab (a checkbox table) and an Image tab (a wrapping grid of
 * thumbnails). DoSearch schedules a searchJob, which fetches result pages over HTTP and parses
 * them with XmlSAX into BookRegister objects. It hands each page to the UI thread, which appends
 * it to the table's input list and adds thumbnails. Both tabs show the same BookRegister objects,
 * and each object's checked flag is kept in step with the table row and the album check button.
 * Add runs DoAdd, which builds data documents for the checked books in a cancelable progress
 * dialog, queues them as requests and then sends them to the database, caching each cover image on
 * disk.
 */
package jp.quadevex.concierge.plugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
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
import jp.quadevex.concierge.plugin.ibooks.CcgParser;
import jp.quadevex.concierge.plugin.ibooks.MappingControlValue;
import jp.quadevex.concierge.plugin.ibooks.MappingDialog;
import jp.quadevex.concierge.plugin.ibooks.MappingRegisterWithControlValue;
import jp.quadevex.concierge.plugin.ibooks.preferences.PreferenceConstants;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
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
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Most methods use tableViewer, sc, albumViewer and m_parent without null checks, so they assume
 * createPartControl has already run.
 */
public class iBooks extends ConciergeViewPart
{
	private Combo urlPullDown = null;
	private Text queryText = null;
	private Composite m_parent = null;
	/**
	 * The input is the ArrayList of BookRegister that DoSearch creates. The Add handler and both
	 * DoAdd methods read that list back to find the checked rows.
	 */
	CheckboxTableViewer tableViewer;
	/**
	 * sc scrolls only vertically and holds albumViewer as its content. albumViewer holds one small
	 * composite per book.
	 */
	ScrolledComposite sc = null;
	Composite albumViewer = null;
	/**
	 * This is the largest width or height of a thumbnail in pixels. Each album cell is this wide
	 * and 20 pixels taller, which leaves room for the title check button.
	 */
	private static final int thumbnailImageSize = 120;
	/**
	 * init keeps this memento so that createTableViewer, which runs later, can restore the saved
	 * column widths and order.
	 */
	private IMemento memento = null;

	/**
	 * Each position is a table column. The entry is used three ways: as the key passed to
	 * BookRegister.get for that column's text and sort value, as the cell-modifier property name,
	 * and as the suffix of the memento keys. Index 0 is the check column, which shows no text.
	 */
	private String[] tableHead = new String[] {
		"Regist",
		"Title",
		"Author",
		"Publisher",
		"Year",
		"Category",
		"Price",
		"ISBN",
		"Path"
	};

	/**
	 * canModify compares against this object by identity, so only cells of the row held here can
	 * be edited.
	 */
	private Object selectObj = null;
	/**
	 * Created once in createPartControl, shared by every row of the label provider, and released
	 * in dispose.
	 */
	private Image unregistImage = null;


	/**
	 * The input must be an ArrayList. Its elements become the rows in list order, and any sorter
	 * reorders them afterwards.
	 */
	class ViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return ((ArrayList)parent).toArray();
		}
	}
	/**
	 * Static, so it reaches the view's fields through the books reference passed to its
	 * constructor.
	 */
	static class ViewLabelProvider extends LabelProvider
		implements ITableLabelProvider, ITableColorProvider
	{

		public String getColumnText(Object element, int index)
		{
			BookRegister br = (BookRegister)element;

			// Column 0 holds only the checkbox and the status icon, so it has no text.
			if(index == 0){
				return null;
			}

			return br.get(books.tableHead[index]);
		}

		public Image getColumnImage(Object element, int index)
		{

			// A book that has not been registered yet gets the shared icon in column 0. Once its
			// regist flag is true the cell has no image, which is how the list shows what is
			// already in the database.
			if(index == 0){
				BookRegister br = (BookRegister)element;
				if(br.getRegist() == false){
					return getImage(element);
				}
			}
			return null;
		}

		public Image getImage(Object element) {
			return books.unregistImage;
		}

		public Color getForeground(Object element, int index) {
			return null;
		}
		public Color getBackground(Object element, int index) {
			return null;
		}

		final iBooks books;

		ViewLabelProvider(
			iBooks books) {
			this.books = books;
		}
	}

	/**
	 * sortKey_ is an index into tableHead, and sortUp_ chooses ascending (true) or descending. A
	 * new sorter starts at column 0, ascending.
	 */
	static class BookSorter extends ViewerSorter
	{
		private int sortKey_;
		private boolean sortUp_;

		public boolean getSortUp(){
			return sortUp_;
		}

		public void setSortUp(boolean sortUp){
			sortUp_ = sortUp;
		}

		public void setColumnIndex(int sortKey){
			sortKey_ = sortKey;
		}

		/**
		 * For descending order the two values are swapped before comparing rather than negating
		 * the result. The comparison is plain String.compareTo, so numbers sort as text. For
		 * example, a Price of "1000" sorts before "900", because '1' is less than '9'.
		 */
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			String s1 = null;
			String s2 = null;

			BookRegister br1 = (BookRegister)e1;
			BookRegister br2 = (BookRegister)e2;

			if(sortUp_ == true){
				s1 = br1.get(books.tableHead[sortKey_]);
				s2 = br2.get(books.tableHead[sortKey_]);
			}
			else{
				s2 = br1.get(books.tableHead[sortKey_]);
				s1 = br2.get(books.tableHead[sortKey_]);
			}

			// A missing value becomes the empty string, so books without that field come first in
			// ascending order and last in descending order.
			if(s1 == null) s1 = "";
			if(s2 == null) s2 = "";

			return s1.compareTo(s2);
		}

		BookSorter(iBooks books){
			this.books = books;
			sortKey_ = 0;
			sortUp_ = true;
		}

		final iBooks books;
	}

	/**
	 * The memento can be null when the view has no saved state. createTableViewer then falls back
	 * to default widths and order.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);

		this.memento = memento;
	}

	public void saveState(IMemento memento)
	{
		super.saveState(memento);

		// Column widths and order are written on top of whatever the superclass saves.
		saveColumnWidth(memento);
	}

	/**
	 * Keys are "TABLECOLUMNWIDTH" or "TABLECOLUMNORDER" followed by the column's tableHead name. A
	 * renamed heading therefore loses its saved values.
	 */
	private void saveColumnWidth(IMemento memento)
	{
		if(memento != null){
			TableColumn[] columns = tableViewer.getTable().getColumns();
			for(int i=0; i<columns.length; i++ ) {
				// This assumes the table has exactly as many columns as tableHead has entries, in
				// creation order.
				memento.putInteger("TABLECOLUMNWIDTH"+tableHead[i], columns[i].getWidth());
			}
			int[] order = tableViewer.getTable().getColumnOrder();
			for(int i=0; i<order.length; i++ ) {
				// For each display position i, the column shown there is stored with the value i.
				memento.putInteger("TABLECOLUMNORDER"+tableHead[order[i]], i);
			}
		}
	}


	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{
		m_parent = parent;

		// The image comes from this plugin's bundle. createImage allocates an operating-system
		// resource, which dispose releases.
		ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/unregist.png");
		unregistImage = imgDes.createImage();

		{

			GridLayout gl = null;
			GridData data = null;
			// The top row holds the site combo, the query field and the Search button. The
			// separators, tab folder and bottom row span all three columns.
			int colnum = 3;
			gl = new GridLayout(colnum, false);
			parent.setLayout(gl);

			//---------------------------------------
			// AmazonのURL選択
			//---------------------------------------
			urlPullDown = new Combo(m_parent, SWT.READ_ONLY);
			data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			urlPullDown.setLayoutData(data);
			urlPullDown.setItems(PreferenceConstants.AMAZONURLS);
			String amazonurl = iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL");
			// This selects the combo entry equal to the stored AMAZONURL preference. If nothing
			// matches, nothing is selected and the combo's text stays empty.
			for(int i=0; i<PreferenceConstants.AMAZONURLS.length; i++){
				if( amazonurl.equals(PreferenceConstants.AMAZONURLS[i]) ){
					urlPullDown.select(i);
					break;
				}
			}
			// Only the preference is updated here. DoSearch reads the combo's current text
			// directly.
			urlPullDown.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo)e.getSource();
					String value = combo.getText();
					if(value != null && value.length() > 0){
						iBooksPlugin.getDefault().getPreferenceStore().setValue("AMAZONURL", value);
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});


			//---------------------------------------
			// 検索フィールド
			//---------------------------------------
			queryText = new Text(m_parent, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			queryText.setLayoutData(data);
			queryText.setText("");
			// Pressing Enter in a single-line Text fires widgetDefaultSelected, which runs the
			// same search as the button.
			queryText.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e) {
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					DoSearch();
				}
			});
			queryText.addTraverseListener(new TraverseListener()
			{
				public void keyTraversed(TraverseEvent e) 
				{
					// The Return traversal is cancelled so the keystroke stays in the field. It
					// then reaches the default-selection listener instead of moving focus or
					// triggering a dialog default button.
					if(e.detail == SWT.TRAVERSE_RETURN){
						e.doit = false;
						e.detail = SWT.TRAVERSE_NONE;
					}
				}
			});

			//---------------------------------------
			// 検索ボタン
			//---------------------------------------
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

			{
				Label separator = new Label(m_parent, SWT.SEPARATOR|SWT.HORIZONTAL);
				data = new GridData(GridData.FILL_HORIZONTAL);
				data.horizontalSpan = colnum;
				separator.setLayoutData(data);
			}

			TabFolder tabFolder = new TabFolder (parent, SWT.NONE);
			data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = colnum;
			tabFolder.setLayoutData(data);
			// The chosen tab is stored by its label ("LIST" or "IMAGE") so it can be reopened the
			// next time the view is created.
			tabFolder.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					if( ((TabItem)e.item).getText().equalsIgnoreCase("list") ){
						iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "LIST");
					}
					else if( ((TabItem)e.item).getText().equalsIgnoreCase("image") ){
						iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "IMAGE");
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			//---------------------------------------
			// Listビュー
			//---------------------------------------
			TabItem item1 = new TabItem (tabFolder, SWT.NONE);
			item1.setText("List");
			// createTableViewer assigns the tableViewer field, so it must run before the tab can
			// take its control.
			createTableViewer(tabFolder);
			item1.setControl ( tableViewer.getControl() );

			//---------------------------------------
			// Image
			//---------------------------------------
			TabItem item2 = new TabItem (tabFolder, SWT.NONE);
			item2.setText("Image");
			{
				//---------------------------------------
				// アルバムビュー
				//---------------------------------------
				createAlbumViewer(tabFolder);
				item2.setControl ( sc );
			}

			// Any other stored value, including an empty one, leaves the tab folder on its default
			// first tab.
			String selectTab = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTTABFOLDER");
			if(selectTab.equals("LIST")){
				tabFolder.setSelection(item1);
			}
			else if(selectTab.equals("IMAGE")){
				tabFolder.setSelection(item2);
			}

			//---------------------------------------
			// セパレータ
			//---------------------------------------
			{
				Label separator1 = new Label(m_parent, SWT.SEPARATOR|SWT.HORIZONTAL);
				data = new GridData(GridData.FILL_HORIZONTAL);
				data.horizontalSpan = colnum;
				separator1.setLayoutData(data);
			}

			//---------------------------------------
			//　マッピングボタン
			//---------------------------------------
			Button mappingButton = new Button(m_parent, SWT.NONE);
			// The hidden button still takes the first grid cell of the bottom row. With Add
			// spanning the other two, the row fills all three columns and Add sits at the right
			// edge.
			mappingButton.setVisible(false);
			mappingButton.setText("Mapping");
			mappingButton.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			//---------------------------------------
			//　追加ボタン
			//---------------------------------------
			Button addButton = new Button(m_parent, SWT.PUSH);
			data = new GridData(GridData.HORIZONTAL_ALIGN_END);
			data.horizontalSpan=2;
			addButton.setLayoutData(data);
			addButton.setText("Add");
			addButton.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					//---------------------------------------
					// データの入力チェックを行う
					//---------------------------------------
					boolean isChecked = false;
					// The input is null until the first search, so the loop guards against that.
					// Finding one checked book is enough to go on.
					ArrayList al = (ArrayList)tableViewer.getInput();
					for(int i=0; al != null && i<al.size(); i++){
						Object obj = al.get(i);
						if(obj instanceof  BookRegister){
							if(((BookRegister)obj).getChecked() == true){
								isChecked = true;
								break;
							}
						}
					}

					if(isChecked == false){
						String msg = "item is not selected.";
						MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
						return;
					}
					else{
						String msg = "Press the 'YES' button to complete this registration process.";
						boolean ans = MessageDialog.openQuestion(m_parent.getShell(), "Confirmation", msg);
						if(ans == true){
							//---------------------------------------
							// 追加処理
							//---------------------------------------
							DoAdd();
							// DoAdd sets this when the worker threw or was cancelled. Skipping the
							// rest here keeps the success message from appearing after a failure.
							if(addFailed){
								return;
							}

							//---------------------------------------
							// 登録後、表示を更新する
							//---------------------------------------
							for(int i=0; i<al.size(); i++){
								Object obj = al.get(i);
								if(obj instanceof  BookRegister){
									if(((BookRegister)obj).getChecked()){
										tableViewer.update((BookRegister)obj, null);
									}
								}
							}

							msg = "Succeed!! (MetaData of Book were registered with XML-DB.)";
							MessageDialog.openInformation(m_parent.getShell(), "Book", msg);
						}
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});


		}

		makeActions();
		contributeToActionBars();
	}

	/**
	 * The composite scrolls only vertically and expands to the viewport width. Thumbnails wrap in
	 * rows of a horizontal RowLayout.
	 */
	private void createAlbumViewer(Composite parent)
	{
		sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayout(new FillLayout());
		// Each scroll-bar step is 140 pixels, one thumbnail cell height (120 + 20).
		sc.getVerticalBar().setIncrement(140);
		sc.setExpandHorizontal(true);

		// After each resize the content is re-laid out at the new width so the thumbnails wrap
		// again.
		sc.addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e) {
				layoutAlbumView();
			}
		});

		albumViewer = new Composite(sc, SWT.NONE);
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.wrap = true;
		albumViewer.setLayout(rl);
		sc.setContent(albumViewer);
		albumViewer.setSize(albumViewer.computeSize(-1, -1));
	}

	/**
	 * This runs on the calling thread, downloading the image and creating an Image on m_parent's
	 * Display, so it needs the UI thread. It never returns null: on an empty URL or any failure it
	 * returns the bundled NoImage picture. The caller owns the returned image.
	 */
	public Image createThumbnail(String imageURL)
	{
		System.out.println("iBooks Image URL:"+imageURL);
		Image newImage = null;
		if(imageURL != null && imageURL.length() > 0){
			URL url = null;
			InputStream is = null;
			try{
				url = new URL(imageURL);
				is = url.openStream();

				Image image = new Image(m_parent.getDisplay(), is);

				int width = iBooks.thumbnailImageSize;
				int height = iBooks.thumbnailImageSize;

				Rectangle r = image.getBounds();
				// The longer side becomes 120 pixels and the other side keeps the aspect ratio.
				// For example, a 300×450 cover is taller than wide, so height = 120 and width =
				// 300 / (450 / 120) = 300 / 3.75 = 80. Smaller images are used unscaled.
				if(r.width > iBooks.thumbnailImageSize || r.height > iBooks.thumbnailImageSize){
					if(r.width > r.height){
						width = iBooks.thumbnailImageSize;
						height = (int)((float)r.height / ((float)r.width / (float)iBooks.thumbnailImageSize));
					}
					else{
						height = iBooks.thumbnailImageSize;
						width = (int)((float)r.width / ((float)r.height / (float)iBooks.thumbnailImageSize));
					}

					ImageData imgdata = image.getImageData().scaledTo(width, height);
					newImage = new Image(m_parent.getDisplay(), imgdata);
					// The full-size image is released once its scaled copy exists.
					image.dispose();
					image = null;
				}
				else{
					newImage = image;
				}

				is.close();
			}
			catch (Exception e){
				// A half-built image is released so the placeholder below takes its place.
				if(newImage != null){
					newImage.dispose();
					newImage = null;
				}
			}
			finally{
				if(is != null){
					try{ is.close(); } catch (IOException e){}
				}
			}
		}

		// The placeholder is scaled to a 120×120 square when larger, without keeping its aspect
		// ratio.
		if(newImage == null){
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
			Image image = imgDes.createImage();

			Rectangle r = image.getBounds();
			if(r.width > iBooks.thumbnailImageSize || r.height > iBooks.thumbnailImageSize){
				ImageData imgdata = image.getImageData().scaledTo(iBooks.thumbnailImageSize, iBooks.thumbnailImageSize);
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
	 * Like createThumbnail, but it decodes to ImageData and scales before any Image exists, so
	 * only one OS image is created. Failures print the exception message and fall back to the
	 * placeholder.
	 */
	public Image createThumbnail2(String imageURL)
	{
		System.out.println("iBooks createThumbnail2");
		Image newImage = null;
		if(imageURL != null && imageURL.length() > 0){
			URL url = null;
			try{
				url = new URL(imageURL);
				InputStream is = url.openStream();
				try{

				ImageData imagedata = new ImageData(is);

				int width = thumbnailImageSize;
				int height = thumbnailImageSize;

				if(imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize){
					if(imagedata.width > imagedata.height){
						width = thumbnailImageSize;
						height = (int)((float)imagedata.height / ((float)imagedata.width / (float)thumbnailImageSize));
					}
					else{
						height = thumbnailImageSize;
						width = (int)((float)imagedata.width / ((float)imagedata.height / (float)thumbnailImageSize));
					}

					ImageData newimagedata = imagedata.scaledTo(width, height);
					imagedata = null;
					imagedata = newimagedata;
				}

				newImage = new Image(m_parent.getDisplay(), imagedata);
				}
				finally{
					is.close();
				}
			}
			catch (Exception e){
				System.err.println(e.getMessage());
				if(newImage != null){
					newImage.dispose();
					newImage = null;
				}
			}
		}

		if(newImage == null){
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
			Image image = imgDes.createImage();

			Rectangle r = image.getBounds();
			if(r.width > iBooks.thumbnailImageSize || r.height > iBooks.thumbnailImageSize){
				ImageData imgdata = image.getImageData().scaledTo(iBooks.thumbnailImageSize, iBooks.thumbnailImageSize);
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
	 * This goes through the disk cache under one fixed file name. Each call overwrites that file
	 * and reads it back, and an empty URL yields the placeholder.
	 */
	public Image createThumbnail3(String imageURL)
	{
		saveThumbnailFile(imageURL, ".catchthumbnail.jpg");
		return loadThumbnailFile(".catchthumbnail.jpg");
	}

	/**
	 * This is static and creates no Image, so the search job calls it off the UI thread. It
	 * returns null on an empty URL or any failure, and the caller then uses the placeholder.
	 */
	private static ImageData loadThumbnailData(String imageURL)
	{
		if(imageURL == null || imageURL.length() == 0)
			return null;

		InputStream is = null;
		try{
			is = new URL(imageURL).openStream();
			ImageData imagedata = new ImageData(is);
			// Same fit rule as createThumbnail. For example, 500×400 is wider than tall, so width
			// = 120 and height = 400 / (500 / 120) = 96.
			if(imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize){
				int width = thumbnailImageSize;
				int height = thumbnailImageSize;
				if(imagedata.width > imagedata.height){
					height = (int)((float)imagedata.height / ((float)imagedata.width / (float)thumbnailImageSize));
				}
				else{
					width = (int)((float)imagedata.width / ((float)imagedata.height / (float)thumbnailImageSize));
				}
				imagedata = imagedata.scaledTo(width, height);
			}
			return imagedata;
		}
		catch (Exception e){
			return null;
		}
		finally{
			if(is != null){
				try{ is.close(); } catch (IOException e){}
			}
		}
	}
	
	/**
	 * This adds one album cell to albumViewer and must run on the UI thread. The label now shows
	 * the image, and disposeAlbumViewer releases it later. The cell does not appear until
	 * layoutAlbumView runs.
	 */
	public void addThumbnailWidget(BookRegister br, Image image)
	{
		Composite item = new Composite(albumViewer, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight= 0;
		gl.verticalSpacing = 0;
		item.setLayout(gl);
		// Listeners below find the book through the cell's data. They reach the cell as the parent
		// of the clicked label or button.
		item.setData(br);

		GridData data = null;
		Label thumbnail = new Label(item,SWT.CENTER);
		thumbnail.setImage(image);
		thumbnail.setAlignment(SWT.CENTER);
		thumbnail.setToolTipText(
			br.getTitle() + "\n" +
			br.getAuthor() + "\n" +
			br.getPublisher() + "\n" +
			br.getPrice()
		);
		data = new GridData(GridData.FILL_BOTH);
		thumbnail.setLayoutData(data);

		// The check button mirrors the book's checked flag and shows its title.
		Button titleButton = new Button(item, SWT.CHECK);
		titleButton.setText(br.getTitle());
		titleButton.setSelection(br.getChecked());
		data = new GridData(GridData.FILL_HORIZONTAL);
		titleButton.setLayoutData(data);
		titleButton.addSelectionListener(new SelectionListener(){
			// The book's flag is updated first, then the table row is synced from it. The
			// BookRegister is the one record both views follow.
			public void widgetSelected(SelectionEvent e)
			{
				Button button = (Button)e.getSource();
				Object obj = button.getParent().getData();
				if(obj instanceof BookRegister){
					((BookRegister)obj).setChecked(button.getSelection());
					setCheckTableViewer((BookRegister)obj);
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// The button is stored on the book so a checkbox click in the table can update this album
		// button too.
		br.setAlbumCheckButton(titleButton);

		// The cell is 120 wide and 140 high: the thumbnail area plus 20 pixels for the title
		// button.
		item.setLayoutData( new RowData(thumbnailImageSize, iBooks.thumbnailImageSize+20) );
		thumbnail.addMouseListener(new MouseAdapter(){
			// A double-click toggles the checked flag and then pushes the new value to both the
			// album button and the table row.
			public void mouseDoubleClick(MouseEvent e)
			{
				Label label = (Label)e.getSource();
				Object obj = label.getParent().getData();
				if(obj instanceof BookRegister){
					BookRegister target = (BookRegister)obj;
					target.setChecked(!target.getChecked());
					setCheckAlbumViewer(target);
					setCheckTableViewer(target);
				}
			}
		});

		// Each thumbnail gets its own popup menu whose item carries the book. Choosing it opens
		// the book's detail page in a browser.
		Menu menu = new Menu(thumbnail.getShell(), SWT.POP_UP);

		MenuItem menuitem = new MenuItem(menu, SWT.PUSH);
		menuitem.setData(br);
		menuitem.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
				MenuItem menuitem = (MenuItem)e.getSource();
				Object obj = menuitem.getData();
				if(obj != null && obj instanceof BookRegister){
					FileLauncher.LaunchBrowser( ((BookRegister)obj).getURL() );
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		menuitem.setText("Open Amazon Site");

		thumbnail.setMenu(menu);
	}

	/**
	 * The width is fixed to the visible client area and the height is computed for that width. The
	 * wrapping RowLayout therefore grows downward, and the scrolled composite can scroll over the
	 * full height.
	 */
	public void layoutAlbumView()
	{
		Rectangle r = sc.getClientArea();
		albumViewer.setSize( albumViewer.computeSize(r.width, -1) );
		albumViewer.layout();
	}

	/**
	 * Thumbnails and their images are released, then the empty composite is resized to the current
	 * width.
	 */
	public void clearAlbumView()
	{
		disposeAlbumViewer();

		Rectangle r = sc.getClientArea();
		albumViewer.setSize( albumViewer.computeSize(r.width, -1) );
		albumViewer.layout();
	}

	/**
	 * This downloads each cover on the calling thread and adds cells in list order, laying out
	 * once at the end.
	 */
	public void setAlbumView(ArrayList al)
	{
		for(int i=0; i<al.size(); i++){
			BookRegister br = (BookRegister)al.get(i);

			Image image = createThumbnail( br.getIMAGEURL() );
			addThumbnailWidget( br, image );
		}

		Rectangle r = sc.getClientArea();
		albumViewer.setSize( albumViewer.computeSize(r.width, -1) );
		albumViewer.layout();
	}

	/**
	 * SWT widgets do not dispose images set on them. Each label's image is therefore detached and
	 * disposed before the cell's controls, then the cell itself.
	 */
	private void disposeAlbumViewer()
	{
		Control[] children = albumViewer.getChildren();
		for(int i=0; i<children.length; i++){
			if(children[i] instanceof Composite){
				Control[] controls = (((Composite)children[i]).getChildren());
				for(int j=0; j<controls.length; j++){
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
	 * The check mark on the table row is set from the book's flag.
	 */
	final void setCheckTableViewer(BookRegister br)
	{
		tableViewer.setChecked(br, br.getChecked());
	}

	/**
	 * Books built by XmlSAX have no album button until addThumbnailWidget runs, which is why the
	 * null check is needed.
	 */
	private void setCheckAlbumViewer(BookRegister br)
	{
		if(br.getAlbumCheckButton() != null){
			Button button = br.getAlbumCheckButton();
			button.setSelection(br.getChecked());
		}
	}

	/**
	 * Every table row's check mark is re-applied from its BookRegister. The sort handler calls
	 * this after a sorted refresh so the marks match the model.
	 */
	final void refreshCheckTableViewer()
	{
		for(int i=0; i<tableViewer.getTable().getItemCount(); i++)
		{
			TableItem item = tableViewer.getTable().getItem(i);
			Object obj =  item.getData();
			if(obj instanceof BookRegister){
				item.setChecked(((BookRegister)obj).getChecked());
			}
		}
	}

	/**
	 * This builds the checkbox table with one column per tableHead entry, restoring widths and
	 * order from the memento, and wires sorting, checkbox syncing, cell editors, file dropping and
	 * a context menu.
	 */
	private void createTableViewer(Composite parent)
	{
		tableViewer = CheckboxTableViewer.newCheckList(
			parent,
			SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
		);
		// The table's selection becomes the view's workbench selection, which other parts and the
		// context menu can see.
		this.getSite().setSelectionProvider( tableViewer );
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		{
			// orders collects the stored value for each column. isOrders stays true only if every
			// column has a stored value.
			int[] orders = new int[tableHead.length];
			boolean isOrders = true; 
			for(int i=0; i<tableHead.length; i++)
			{
				TableColumn tc = new TableColumn(
					tableViewer.getTable(),
					SWT.LEFT, i);

				Integer widthInt = null;
				// Data columns use the saved width or else 150 pixels. The check column is always
				// 24 pixels and cannot be moved or resized.
				if(i > 0){
					if(memento != null){
						widthInt = memento.getInteger("TABLECOLUMNWIDTH"+tableHead[i]);
					}
					if(widthInt == null){
						tc.setWidth(150);
					}
					else{
						tc.setWidth(widthInt);
					}
				}
				else{
					tc.setWidth(24);
				}

				Integer orderInt = null;
				if(memento != null){
					orderInt = memento.getInteger("TABLECOLUMNORDER"+tableHead[i]);
				}
				// One missing entry, as on a first run, means the stored order is not applied at
				// all.
				if(orderInt == null){
					isOrders = false;
				}
				else{
					// orders[i] receives the value stored under column i's name.
					orders[i] = orderInt;
				}

				if(i != 0)
					tc.setText(tableHead[i]);

				if(i != 0)
					tc.setMoveable(true);
				else
					tc.setMoveable(false);

				if(i != 0)
					tc.setResizable(true);
				else
					tc.setResizable(false);
					
				if(i != 0){
					// Only the data columns sort when their header is clicked. The column index
					// comes from indexOf, which is the creation index and matches tableHead even
					// after columns are moved.
					tc.addSelectionListener(new SelectionListener(){
						public void widgetSelected(SelectionEvent e)
						{
							TableColumn column = (TableColumn)e.getSource();
							int index = tableViewer.getTable().indexOf(column);
							BookSorter sorter;
							// When a BookSorter is already set, any header click flips the
							// direction, even on another column. For example: Title gives
							// ascending, Title again gives descending, and Author then gives
							// ascending.
							if(tableViewer.getSorter() instanceof BookSorter){
								sorter = (BookSorter)tableViewer.getSorter();
								sorter.setSortUp(!sorter.getSortUp());
							}
							else{
								sorter = new BookSorter(iBooks.this);
							}
							sorter.setColumnIndex(index);
							tableViewer.setSorter(sorter);
							tableViewer.refresh();
							refreshCheckTableViewer();
						}
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
				}
			}
			if(isOrders){
				tableViewer.getTable().setColumnOrder(orders);
			}
		}
		tableViewer.setContentProvider(new ViewContentProvider());
		tableViewer.setLabelProvider(new ViewLabelProvider(this));
		// A raw SWT listener is used because a checkbox click arrives as a Selection event with
		// detail CHECK. The book's flag is updated from the row, then the album button is updated
		// to match.
		tableViewer.getTable().addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event)
			{
				if(event.detail == SWT.CHECK){
					TableItem item = (TableItem)event.item;
					Object obj =  item.getData();
					if(obj instanceof BookRegister){
						((BookRegister)obj).setChecked(item.getChecked());
					}
					setCheckAlbumViewer((BookRegister)obj);
				}
			}
		});


		tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection == null)
					return;
			}
		});
				
		// These names are what the cell modifier receives as property and passes to
		// BookRegister.get and put.
		tableViewer.setColumnProperties(tableHead);
		String[] items = (String[])null;
		CellEditor[] cellEditors = {
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable()),
			new TextCellEditor(tableViewer.getTable())
		};
		tableViewer.setCellEditors(cellEditors);
		// Whether a cell can be edited, and how its value is read and written back, is decided by
		// TableCellModifier.
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));

		FileTransfer fileTransfer = FileTransfer.getInstance();
		Transfer types[] = new Transfer[]{fileTransfer};
		// Files dragged from the desktop can be dropped on a row. DropTableAdapter stores the
		// first file's path in that book.
		DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		target.setTransfer(types);
		target.addDropListener(new DropTableAdapter(this));

		//---------------------------------------
		//　ポップアップメニュー
		//---------------------------------------
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		this.getSite().registerContextMenu(menuMgr, tableViewer);
		
		Action openAmazonAction = new Action(){
			public void run()
			{
				// Only the first selected book is opened when several rows are selected.
				IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
				Object obj = selection.getFirstElement();
				if(obj instanceof BookRegister){
					FileLauncher.LaunchBrowser( ((BookRegister)obj).getURL() );
				}
			}
		};
		openAmazonAction.setText("Open Amazon Site");
		menuMgr.add(openAmazonAction);

		menuMgr.add(new Separator("additions"));
	}

	/**
	 * This scans rows from the top visible index and their column bounds for the one containing
	 * the click point. When a cell is found, editing of that cell starts.
	 */
	static class TableMouseAdapter extends MouseAdapter
	{
		public void mouseDown(MouseEvent e)
		{
			System.out.println("iBooks mouseDown");

			int x = e.x;
			int y = e.y;

			Point clickPoint = new Point(x,y);
			Table table = viewer_.getTable();
			int startRow = table.getTopIndex();
			int endRow = table.getItemCount();
			int columnCount = table.getColumnCount();
			TableItem targetItem = null;
			int column = 0;
			for (int i = startRow; i < endRow; i++)
			{
				TableItem item = table.getItem(i);
				for(int j=0; j <= columnCount; j++)
				{
					Rectangle rect = item.getBounds(j);
					if (rect.contains(clickPoint))
					{
						column = j;
						targetItem = item;
						break;
					}
				}
			}

			//Finally if the item is not null then display the editor
			if (targetItem != null)
			{
				viewer_.editElement(targetItem.getData(), column);
			}
		}
		public TableMouseAdapter(
			iBooks books,
			TableViewer viewer
		){
			this.books = books;
			viewer_ = viewer;
		}
		
		private TableViewer viewer_;

		final iBooks books;
	}

	public class TableCellModifier implements ICellModifier {
		private TableViewer viewer_;
		public TableCellModifier(
			TableViewer viewer
		){
			this.viewer_ = viewer;
		}

		/**
		 * This returns true only when the element is the object held in selectObj, so every other
		 * row stays read-only.
		 */
		public boolean canModify(Object element, String property) {
			if(selectObj != null && selectObj == element){
				return true;
			}
			return false;
		}
		
		public Object getValue(Object element, String property) {
			BookRegister br = (BookRegister)element;
			Object result = null;
				
			// The property is a tableHead name, so the editor starts from that column's current
			// text.
			result = br.get(property);
			return result;
		}
		public void modify(Object element, String property, Object value) {
			// JFace passes the TableItem here, not the model element, so the book is taken from
			// the item's data. Updating only the edited property redraws just that cell.
			TableItem tableItem = (TableItem)element;
			BookRegister br = (BookRegister)tableItem.getData();
				
			br.put(property, value);
				
			viewer_.update( br, new String[] { property } );
		}
	}


	private static class DropTableAdapter extends DropTargetAdapter
	{
		public void drop(DropTargetEvent e)
		{
			System.out.println("iBooks drop");

			// FileTransfer delivers an array of absolute file paths. Only the first is used, and a
			// drop outside any row is ignored.
			String[] paths = (String[])e.data;
			TableItem item = (TableItem)e.item;
			if(item != null){
				BookRegister br = (BookRegister)item.getData();
				br.setPath(paths[0]);
				books.tableViewer.update(br, new String[]{"Path"});
			}
		}
		public void dragOver(DropTargetEvent e){
			// Select feedback highlights the row under the cursor, and scroll feedback scrolls the
			// table near its edges.
			e.feedback |= DND.FEEDBACK_SELECT|DND.FEEDBACK_SCROLL;
			books.tableViewer.getTable().update();
		}

		public void dragEnter(DropTargetEvent e){
			System.out.println("iBooks dragEnter");
		}

		public void dragLeave(DropTargetEvent e){
			System.out.println("iBooks dropLeave");
		}

		private DropTableAdapter(
			iBooks books
		){
			this.books = books;
		}

		final iBooks books;
	}

	/**
	 * The framework calls this with change requests. Here only deletions of data documents of type
	 * "Book" matter: their cached cover, named after the document ID, is removed.
	 */
	public void Update(ArrayList reqs, Object sender)
	{
		for(int r=0; r<reqs.size(); r++){
			Request req = (Request)reqs.get(r);
			if(req.collection.compareTo("data") == 0){
				//===============================================
				// データが更新された
				//===============================================
				Document datadoc = (Document)req.data;

				if(req.command == Request.CMD_DELDOCUMENT){
					//---------------------------------------------
					// データドキュメントが削除された場合、
					// jpgファイルの削除を行う
					//---------------------------------------------
					long id = DomImpl.getID(datadoc);
					String type = DataDomImpl.getType(datadoc);
					if(type.equalsIgnoreCase("Book")){
						// The cache folder is "ibooks" under the local database directory. A
						// document with ID 42 maps to "42.jpg", the same name addIBooksToDataDoc
						// writes.
						String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + System.getProperty("file.separator") + iBooks.catchFolderName;
						File catchFolder = new File(catchDirName);
						if( catchFolder.exists() == false){
							catchFolder.mkdir();
						}

						String catchFileName = catchDirName + System.getProperty("file.separator") + id + ".jpg";
						File catchFile = new File(catchFileName);
						if( catchFile.exists() == true){
							catchFile.delete();
						}
					}
				}
			}
		}
	}


	/**
	 * This returns every document of the "type" collection, or null when the framework plugin is
	 * not running.
	 */
	protected ArrayList GetTypeDocuments()
	{
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null){
			return null;
		}

		String xpath = "/type";
		System.out.println("iBooks xpath = " + xpath);

		// 4: クエリによる取得
		Request req = new Request(
			Request.CMD_XPATHQUERY,
			xpath,
			"type"
		);
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("iBooks Result size = " + list.size());
		return list;
	}

	/**
	 * The view's toolbar is filled through fillLocalToolBar, whose body is empty.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
	}

	private void makeActions()
	{
	}

	/**
	 * A dialog to edit the JVM's HTTP proxy host and port.
	 */
	public static class ProxySettingDialog extends Dialog
	{
		protected ProxySettingDialog(
			iBooks books,
			Shell parentShell
		){
			super(parentShell);
			this.books = books;
		}

		protected Point getInitialSize()
		{
			return new Point(320,240);
		}

		protected Control createDialogArea(Composite parent)
		{
			Composite composite = (Composite)super.createDialogArea(parent);

			GridLayout gl = new GridLayout(2, false);
			gl.marginWidth = 10;
			gl.marginHeight = 10;
			composite.setLayout(gl);

			Label proxyHostLabel = new Label(composite, SWT.NONE);
			proxyHostLabel.setText("Proxy Host:");

			textHost = new Text(composite, SWT.SINGLE | SWT.BORDER);
			// The fields start from the current system properties, or empty when they are not set.
			textHost.setText( System.getProperty("http.proxyHost", "") );

			Label proxyPortLabel = new Label(composite, SWT.NONE);
			proxyPortLabel.setText("Proxy Port:");

			textPort = new Text(composite, SWT.SINGLE | SWT.BORDER);
			textPort.setText( System.getProperty("http.proxyPort", "") );

			GridData data = null;

			data = new GridData(GridData.FILL_HORIZONTAL);
			textHost.setLayoutData(data);

			data = new GridData(GridData.FILL_HORIZONTAL);
			textPort.setLayoutData(data);

			return composite;
		}

		protected void createButtonsForButtonBar(Composite parent)
		{
			createButton(parent,
				IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true
			);
			createButton(parent,
				IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false
			);
		}

		protected void buttonPressed(int buttonId)
		{
			// On OK, the JVM-wide http.proxyHost and http.proxyPort properties are set. The JDK's
			// HTTP URL connections read these, so later searches and image downloads use the
			// proxy. Cancel changes nothing.
			if(buttonId == IDialogConstants.OK_ID){
				System.setProperty("http.proxyHost", this.textHost.getText());
				System.setProperty("http.proxyPort", this.textPort.getText());
			}
			setReturnCode(buttonId);
			close();
			super.buttonPressed(buttonId);
		}

		private Text textHost;
		private Text textPort;

		final iBooks books;

	}

	public void dispose()
	{
		// Clearing currentJob matters as well as cancelling it. The running job checks currentJob
		// == this before adding each thumbnail, so it stops touching widgets this view is about to
		// dispose.
		if(currentJob != null){
			currentJob.cancel();
			currentJob = null;
		}
		// Thumbnail images are released before the widgets go away, then the shared status icon.
		if(albumViewer != null && albumViewer.isDisposed() == false){
			disposeAlbumViewer();
		}
		if(unregistImage != null){
			unregistImage.dispose();
			unregistImage = null;
		}
		super.dispose();
	}

	/**
	 * Passing the focus request to the query field.
	 */
	public void setFocus() {
		queryText.setFocus();
	}

	/**
	 * ログ出力用にURL中のSubscriptionIdを伏せる
	 */
	private static String maskSubscriptionId(String urlAddress)
	{
		// The regex replaces the value up to the next '&' or the end of the string. For example,
		// "SubscriptionId=abc&Operation=x" becomes "SubscriptionId=***&Operation=x".
		return urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=***");
	}

	/**
	 * Runs on the UI thread. It resets both tabs, then schedules a background job that fills them
	 * page by page.
	 */
	public void DoSearch(){

		String urlAddress = null;
		if(urlPullDown.getSelectionIndex() == 1){
			urlAddress = "http://webservices.amazon.co.jp/";
		}
		else{
			urlAddress = "http://webservices.amazon.com/";
		}

		urlAddress = "http://webservices."+urlPullDown.getText()+"/";

		ArrayList al = new ArrayList();
		// The table keeps this exact list object as its input. The job appends each page to it on
		// the UI thread, so rows show up without another setInput.
		tableViewer.setInput(al);

		this.clearAlbumView();

		// A search still running is cancelled, and its later thumbnails are dropped.
		if(currentJob != null){
			currentJob.cancel();
		}
		searchJob job = new searchJob(this, "iBooks", queryText.getText(), urlAddress, al, m_parent.getDisplay());
		// currentJob is set before scheduling, so the cancelled job's checks fail at once and none
		// of its pending thumbnails are added.
		currentJob = job;
		job.addJobChangeListener(
			new JobChangeAdapter() {
				// done runs on a worker thread, so the final relayout and refresh are posted to
				// the UI thread. They run after any UI work the job already queued.
				public void done(IJobChangeEvent event) {
					m_parent.getDisplay().asyncExec(new Runnable(){
						public void run(){
							layoutAlbumView();
						}
					});
					
					m_parent.getDisplay().asyncExec(new Runnable(){
						public void run(){
							tableViewer.refresh();
						}
					});
				}
			}
		);

		// A user job shows progress to the user and can be cancelled from the progress UI.
		job.setUser(true);
		job.schedule();
	}
	
	/**
	 * This fetches one result page synchronously on the calling thread and reads the combo, so it
	 * needs the UI thread. It returns null for a null or empty query or any failure. The page
	 * totals it reads are not returned.
	 */
	public ArrayList Search(String query, int page)
	{
		if(query == null)
			return null;

		if(query.length() == 0)
			return null;

		ArrayList booklist = null;
		int totalPages = 0;
		int totalResults = 0;
		URL url = null;
		try{

			String urlAddress = null;
			if(urlPullDown.getSelectionIndex() == 1){
				urlAddress = "http://webservices.amazon.co.jp/";
			}
			else{
				urlAddress = "http://webservices.amazon.com/";
			}

			urlAddress = "http://webservices."+urlPullDown.getText()+"/";

			// The query is percent-encoded as UTF-8 so spaces and non-ASCII words survive in the
			// URL.
			String en = URLEncoder.encode( query, "UTF-8" );

			urlAddress += "onca/xml?Service=AWSECommerceService&";
			urlAddress += "SubscriptionId="+iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
			urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords="+en;

			urlAddress += "&ResponseGroup=Medium";

			// Page 0 sends no ItemPage parameter, so the service returns its first page.
			if(page > 0){
				urlAddress += "&ItemPage="+String.valueOf(page);
			}

			System.out.println("iBooks URL:"+maskSubscriptionId(urlAddress));

			url = new URL(urlAddress);
			InputStream is = url.openStream();
			try{

			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// The parser validates, and external general and parameter entities are turned off, so
			// no external entity is fetched while reading the response.
			saxParserFactory.setValidating(true);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser saxParser = saxParserFactory.newSAXParser();

			InputSource inputSource = new InputSource(is);
			// A NullProgressMonitor is passed because XmlSAX calls subTask on its monitor for
			// every title without a null check.
			XmlSAX xs = new XmlSAX(this, new NullProgressMonitor());
			saxParser.parse(inputSource, xs);
			booklist = xs.getList();
			totalPages = xs.getTotalPages();
			totalResults = xs.getTotalResults();

			}
			finally{
				is.close();
			}
		}
		catch (Exception e){
			System.err.println(e.getMessage());
		}
		return booklist;
	}
	/**
	 * A SAX handler that builds a list of BookRegister from an ItemSearch or ItemLookup response.
	 * It tracks the current element as a slash-joined path from the root, for example
	 * "ItemSearchResponse/Items/Item/ItemAttributes/Title", and routes text by that path. Each
	 * instance is meant for one parse, and the list is available from getList afterwards.
	 */
	public static class XmlSAX extends DefaultHandler {

		public int getTotalPages()
		{
			return totalPages_;
		}

		public int getTotalResults()
		{
			return totalResults_;
		}

		public void startDocument(){
			System.out.println("iBooks ===>startDocument");
			// The list is created here, so getList returns null until parsing has started.
			list = new ArrayList();
		}

		public ArrayList getList(){return list;}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		{
			if(elementpath == null){
				elementpath = qName;
			}
			else{
				elementpath += ("/"+qName);
			}
			// This is true only right after an Author start tag. characters uses it to tell a new
			// author from a later text chunk of the same one.
			newAuthor = elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/Author");

			if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item")){
				// Each Item starts a fresh book, and endElement of the same Item decides whether
				// to keep it.
				br = new BookRegister();
				if(monitor_ != null) monitor_.worked(0);
			}

			if(monitor_ != null) monitor_.worked(0);

		}

		/**
		 * SAX may split one element's text across several calls. For that reason each field
		 * appends the new chunk to what the book already holds rather than replacing it.
		 */
		public void characters(char[] ch, int start, int length)
		{
			if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/TotalResults")){
				String value = new String(ch, start, length);
				// The totals are parsed from a single chunk. They are read by the search code to
				// decide how many pages to fetch.
				totalResults_ = Integer.valueOf(value);
			}
			else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/TotalPages")){
				String value = new String(ch, start, length);
				totalPages_ = Integer.valueOf(value);
			}
			else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/MediumImage/URL")){
				String value = br.getIMAGEURL();
				value += new String(ch, start, length);
				this.br.setIMAGEURL( value );
			}
			else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ASIN")){
				String value= br.getISBN();
				value += new String(ch, start, length);
				this.br.setISBN( value );
			}
			else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/DetailPageURL")){
				String value= br.getURL();
				value += new String(ch, start, length);
				this.br.setURL( value );
			}
			else if(elementpath.startsWith(this.rootTag+"/Items/Item/ItemAttributes")){
				if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/Title")){
					String value = br.getTitle();
					value += new String(ch, start, length);
					this.br.setTitle( value );
					monitor_.subTask(value);

				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/Author")){
					// Several Author elements are joined with ", ". For example, authors A and B
					// give "A, B". Later chunks of one Author element are appended as they are.
					String value = br.getAuthor();
					if(value.length()==0 || !newAuthor){
						value += new String(ch, start, length);
					}
					else{
						value += ", "+ (new String(ch, start, length));
					}
					newAuthor = false;
					this.br.setAuthor( value );
				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/Publisher")){
					String value = br.getPublisher();
					value += new String(ch, start, length);
					this.br.setPublisher( value );
				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/PublicationDate")){
					String value = br.getYear();
					value += new String(ch, start, length);
					this.br.setYear( value );
				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/ISBN")){
					// ISBN要素は使用しない（ASINを使用する）
				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/Binding")){
					String value = br.getCategory();
					value += new String(ch, start, length);
					this.br.setCategory( value );
				}
				else if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item/ItemAttributes/ListPrice/Amount")){
					String value = br.getPrice();
					value += (new String(ch, start, length));
					this.br.setPrice( value );
				}
			}
		}

		/**
		 * When an Item closes, its book is kept only if it has some data. The last path segment is
		 * then dropped to return to the parent element.
		 */
		public void endElement(String namespaceURI, String localName, String qName)
		{
			if(elementpath.equalsIgnoreCase(this.rootTag+"/Items/Item")){
				if(br != null && br.isEmpty() == false){
					list.add(br);
				}
				br = null;
			}

			// For example, "R/Items/Item/ASIN" splits into four parts, and the first three are
			// joined back into "R/Items/Item".
			String[] values = elementpath.split("/");
			elementpath = "";
			for(int i=0; i<values.length-1; i++ )
			{
				if(elementpath.length() == 0){
					elementpath = values[i];
				}
				else{
					elementpath += "/" + values[i];
				}
			}
		}

		public void endDocument(){
			System.out.println("iBooks ===>endDocument");
		}

		/**
		 * With no root tag, none of the compared paths starts with the expected response root. The
		 * two-argument form expects an ItemSearch response, and the three-argument form takes the
		 * root name, such as "ItemLookupResponse".
		 */
		public XmlSAX(
			iBooks books
		){
			this.books = books;
			elementpath = null;
			totalPages_ = 0;
			totalResults_ = 0;
			list = null;
			br = null;
			this.rootTag = null;
			this.monitor_ = null;
		}

		public XmlSAX(
			iBooks books,
			IProgressMonitor monitor
		){
			this.books = books;
			elementpath = null;
			totalPages_ = 0;
			totalResults_ = 0;
			list = null;
			br = null;
			this.rootTag = "ItemSearchResponse";
			this.monitor_ = monitor;
		}

		public XmlSAX(
			iBooks books,
			String rootTag,
			IProgressMonitor monitor
		){
			this.books = books;
			elementpath = null;
			totalPages_ = 0;
			totalResults_ = 0;
			list = null;
			br = null;
			this.rootTag = rootTag;
			this.monitor_ = monitor;
		}

		/**
		 * elementpath is null before the first element. totalPages_ and totalResults_ stay 0 when
		 * the response lacks them.
		 */
		private String elementpath;
		private int totalPages_;
		private int totalResults_;
		private ArrayList list;
		private BookRegister br;
		private String rootTag;
		private IProgressMonitor monitor_;
		private boolean newAuthor;

		final iBooks books;
	}

	/**
	 * The list holds the one data document the framework has for this file path, or is empty when
	 * there is none.
	 */
	protected ArrayList GetDocumentsWithPath(String path)
	{
		File file = new File(path);
		Document doc = FrameworkPlugin.getDocumentFromPath(file.getAbsolutePath());
			
		ArrayList docs = new ArrayList();
		if(doc != null) docs.add(doc);
		return docs;
	}

	protected void addIBooksToDataDoc(
		Document datadoc,
		ArrayList typeelems,
		BookRegister br
	){
		for(int i=0; i<typeelems.size(); i++)
		{
			Element typeelem = (Element)typeelems.get(i);
			String pluginname = TypeDomImpl.getParser(typeelem);
			String itemname = TypeDomImpl.getElementName(typeelem);
			IParserPlugin pp = FrameworkPlugin.getParserPlugin(pluginname);
			if(pp != null){
				ITypeParser parser = pp.createInstance();
				if(parser != null){
					// Type elements whose names are not book properties get nothing written, when
					// BookRegister.get returns null for them.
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
						catch (Exception e){
							// A failing element is only printed, and the remaining elements are
							// still filled.
							System.out.print(e.getMessage());
						}
					}
					parser=null;
				}
			}
		}

		String path = br.getPath();
		if(path == null) path = "";
		// The path is stored as absolute and only when the file exists now. Any error leaves the
		// document without a path.
		if(path.length() > 0){
			try{
				File file = new File(path);
				if(file.exists() == true){
					DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
				}
			}
			catch (Exception e){
			}
		}

		String imageURL = br.getIMAGEURL();
		if(imageURL!= null && imageURL.length() > 0){
			long id = DomImpl.getID(datadoc);
			saveThumbnailFile(imageURL, id+".jpg");
		}
	}

	/**
	 * This reads a cached image from the cache folder, creating the folder when it is missing. It
	 * scales the image to fit 120 pixels with the same rule as createThumbnail, and returns the
	 * placeholder when the file is absent, unreadable or empty. Needs the UI thread.
	 */
	public Image loadThumbnailFile(String filename)
	{
		Image newImage = null;

		try{
			String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + System.getProperty("file.separator") + iBooks.catchFolderName;
			File catchFolder = new File(catchDirName);
			if( catchFolder.exists() == false){
				catchFolder.mkdir();
			}

			String catchFileName = catchDirName + System.getProperty("file.separator") + filename;
			File catchFile = new File(catchFileName);
			if( catchFile.exists() == true){

				ImageLoader imgldr = new ImageLoader();
				// ImageLoader returns one ImageData per frame, and only the first frame is used.
				ImageData[] imgdata = imgldr.load(catchFileName);
				if(imgdata.length > 0){
					ImageData imagedata = imgdata[0];

					int width = thumbnailImageSize;
					int height = thumbnailImageSize;

					if(imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize){
						if(imagedata.width > imagedata.height){
							width = thumbnailImageSize;
							height = (int)((float)imagedata.height / ((float)imagedata.width / (float)thumbnailImageSize));
						}
						else{
							height = thumbnailImageSize;
							width = (int)((float)imagedata.width / ((float)imagedata.height /(float) thumbnailImageSize));
						}

						ImageData newimagedata = imagedata.scaledTo(width, height);
						imagedata = null;
						imagedata = newimagedata;
					}

					newImage = new Image(m_parent.getDisplay(), imagedata);
				}
			}

		}
		catch (Exception e){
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
			if(r.width > iBooks.thumbnailImageSize || r.height > iBooks.thumbnailImageSize){
				ImageData imgdata = image.getImageData().scaledTo(iBooks.thumbnailImageSize, iBooks.thumbnailImageSize);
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
	 * This downloads imageURL into the cache folder under filename. Any old file of that name is
	 * deleted first, so a failed download leaves no stale copy. Errors are printed rather than
	 * thrown.
	 */
	public void saveThumbnailFile(String imageURL, String filename)
	{
		String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + System.getProperty("file.separator") +iBooks.catchFolderName;
		String catchFileName = catchDirName + System.getProperty("file.separator") + filename;
		try{
			File catchFolder = new File(catchDirName);
			if( catchFolder.exists() == false){
				catchFolder.mkdir();
			}

			File catchFile = new File(catchFileName);
			if( catchFile.exists() == true){
				catchFile.delete();
			}
		}
		catch (Exception e){}

		// With no URL the old file is still removed, so loading that name afterwards gives the
		// placeholder.
		if(imageURL == null || imageURL.length() == 0)
			return;
			
		InputStream is = null;
		BufferedOutputStream os = null;
		try{
			URL url = new URL(imageURL);
			is = url.openStream();

			os = new BufferedOutputStream(
				new FileOutputStream(catchFileName)
			);
			
			int count=0;
			byte[] buf = new byte[16*1024];
			// The data is copied in 16 KB chunks until read returns -1 at end of stream.
			while((count = is.read(buf, 0, buf.length)) != -1){
				os.write(buf, 0, count);
			}
			buf = null;

			os.close();
			// Setting os to null marks success. finally keeps the file only in that case.
			os = null;
			is.close();
		}
		catch (Exception e){
			System.err.println(e.getMessage());
		}
		finally{
			// os is non-null only when copying failed after the file was opened, so the partial
			// file is closed and deleted.
			if(os != null){
				try{ os.close(); } catch (IOException e){}
				new File(catchFileName).delete();
			}
			if(is != null){
				try{ is.close(); } catch (IOException e){}
			}
		}
	}
	
	/**
	 * Like addIBooksToDataDoc, but each element's value follows the user's mapping. Mode 0 takes
	 * the named book property. Otherwise, or when that property is null, the mapping's fixed text
	 * is used, and "" when the element has no mapping.
	 */
	protected void SetMapRegToDataDoc(
		Document datadoc,
		MappingRegisterWithControlValue mapreg,
		BookRegister br
	){
		MappingControlValue mcv = null;
		for(int j=0; j<mapreg.count(); j++)
		{
			CcgParser ccgparser = mapreg.getCcgParser(j);
			if(ccgparser != null){
				IParserPlugin pp = FrameworkPlugin.getParserPlugin( ccgparser.getParserPluginName() );
				if(pp == null){
					// A parser plugin that is not installed falls back to the one named "common".
					pp = FrameworkPlugin.getParserPlugin( "common" );
				}

				if(pp != null){
					ITypeParser parser = pp.createInstance();
					if(parser != null){
						String value = null;
						mcv = (MappingControlValue)mapreg.getControlValue( ccgparser.getParserName() );
						if(mcv != null){
							// モード0: 項目の値をマッピングする
							if(mcv.GetMode() == 0){
								// For example, a mapping with mode 0 and item "Title" writes the
								// book's title. Any other mode writes the mapping's text.
								value = br.get( mcv.GetItem() );
							}

							if(value == null){
								value = mcv.GetText();
							}
						}
						if(value == null) value = "";

						try{
							
							ArrayList al = DomImpl.getElements(datadoc, ccgparser.getParserName());
							Iterator it = al.iterator();
							if(it.hasNext()){
								Element elem = (Element)it.next();
								parser.addToElement(elem, value);
							}
						}
						catch (Exception e){
							System.out.print(e.getMessage());
						}
					}
					parser=null;
				}
			}
		}

		String path = br.getPath();
		if(path == null) path = "";
		if(path.length() > 0){
			try{
				File file = new File(path);
				if(file.exists() == true){
					DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
				}
			}
			catch (Exception e){
			}
		}
	}
	
	/**
	 * This returns the first type document whose name attribute is "Book", or null when there is
	 * none or the framework plugin is not running.
	 */
	protected Document GetIBooksTypeDocument()
	{
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null){
			return null;
		}

		String xpath = "/type[@name='Book']";
		System.out.println("iBooks xpath = " + xpath);

		Request req = new Request(
			Request.CMD_XPATHQUERY,
			xpath,
			"type"
		);
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("iBooks Result size = " + list.size());
		if(list != null && list.size() > 0){
			return (Document)list.get(0);
		}
		return null;
	}
	
	
	
	/**
	 * This worker runs in a ProgressMonitorDialog thread and only builds requests. They are sent
	 * to the database later by addDB on the UI thread. Each book's regist flag is set as soon as
	 * its add request is queued.
	 */
	private class AddIBooksWithProgress
		implements IRunnableWithProgress {
		private ArrayList _targetList = null;
		private ArrayList _reqs = null;
			
		public AddIBooksWithProgress(ArrayList targetList) {
			this._targetList = targetList;
		}
		
		/**
		 * All queued requests go to the framework in one update call, tagged with this plugin's
		 * bundle name. _reqs is then dropped, so a second call sends nothing.
		 */
		public void addDB(){
			if(_reqs != null && _reqs.size() > 0){
				FrameworkPlugin.getDefault().updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				_reqs.clear();
			}
			_reqs = null;
		}
			
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try{
				// The task has one unit per book, and each book reports one unit when it starts.
				monitor.beginTask("Add MetaData of Book to XML-DB...", _targetList.size());
				monitor.worked(0);

				_reqs = new ArrayList();

				// The Book type document and its elements are read once and shared by every book's
				// new data document.
				Document typedoc = GetIBooksTypeDocument();
				ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);

				for(int i=0; i<_targetList.size(); i++)
				{
					if (monitor.isCanceled()){
						throw new InterruptedException("Cancel has been requested.");
					}
					
					BookRegister br = (BookRegister)_targetList.get(i);

					String value = "";
					value = br.getTitle();
					monitor.subTask("Create MetaData of Book: "+value);
					monitor.worked(1);

					String path = br.getPath();
					if(path != null && path.length() > 0){
						// For a book with a file path, delete requests for the document already
						// stored for that file are queued before the new add. This way
						// re-registering a file replaces its entry instead of duplicating it.
						ArrayList docs = GetDocumentsWithPath(path);
						if(docs.size() > 0){
							for(int k=0; k<docs.size(); k++){
								// 2: 既存ドキュメントの削除
								_reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(k), "data"));
							}
						}
					}
					Document datadoc = DataDomImpl.createDocument(typedoc);
					addIBooksToDataDoc(datadoc, typeelems, br);
					// 1: ドキュメントの挿入
					_reqs.add(new Request(Request.CMD_ADDDOCUMENT, datadoc, "data"));
					br.setRegist(true);
				}
				monitor.subTask("Add MetaData of Book to XML-DB...");
				monitor.worked(0);
			}
			catch (InterruptedException e){
				System.err.println(e.getMessage());
			}
			catch (Exception e){
				System.err.println(e.getMessage());
				// Any other failure is wrapped, which makes DoAdd show an error and skip addDB.
				throw new InvocationTargetException(e);
			}
				
			if (monitor.isCanceled()){
				throw new InterruptedException("Cancel has been requested.");
			}
			monitor.worked(0);
			monitor.done();
		}
	}
	
	
	
	
	/**
	 * The same as AddIBooksWithProgress, but each data document follows the given mapping
	 * register's type and control values. Here other failures are only printed.
	 */
	private class AddWithProgress
		implements IRunnableWithProgress {
		private ArrayList _targetList = null;
		private MappingRegisterWithControlValue _mapreg = null;
		private ArrayList _reqs = null;
			
		public AddWithProgress(ArrayList targetList, MappingRegisterWithControlValue mapreg) {
			this._targetList = targetList;
			this._mapreg = mapreg;
		}
		
		public void addDB(){
			if(_reqs != null && _reqs.size() > 0){
				FrameworkPlugin.getDefault().updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				_reqs.clear();
			}
			_reqs = null;
		}
			
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try{
				monitor.beginTask("Add Book Data to DB...", _targetList.size());
				monitor.worked(0);

				_reqs = new ArrayList();

				for(int i=0; i<_targetList.size(); i++)
				{
					if (monitor.isCanceled()){
						throw new InterruptedException("Cancel has been requested.");
					}
						
					BookRegister br = (BookRegister)_targetList.get(i);

					String value = "";
					value = br.getTitle();
					monitor.subTask("Create MetaData: "+value);
					monitor.worked(1);

					String path = br.getPath();
					if(path != null && path.length() > 0){
						ArrayList docs = GetDocumentsWithPath(path);
						if(docs.size() > 0){
							for(int k=0; k<docs.size(); k++){
								_reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(k), "data"));
							}
						}
					}
					Document datadoc = DataDomImpl.createDocument(_mapreg.getTypeDoc());
					SetMapRegToDataDoc(datadoc, _mapreg, br);
					_reqs.add(new Request(Request.CMD_ADDDOCUMENT, datadoc, "data"));
					br.setRegist(true);
				}
				monitor.subTask("Add MetaData to XML-DB...");
				monitor.worked(0);
			}
			catch (Exception e){
				System.err.println(e.getMessage());
			}

			if (monitor.isCanceled()){
				throw new InterruptedException("Cancel has been requested.");
			}
			monitor.worked(0);
			monitor.done();
		}
	}
	
	/**
	 * This collects the checked books from the table input and runs AddIBooksWithProgress in a
	 * forked, cancelable progress dialog. addFailed reports a failure or cancel to the Add button
	 * handler.
	 */
	public void DoAdd(){
		addFailed = false;

		ArrayList targetList = new ArrayList();
		ArrayList al = (ArrayList)tableViewer.getInput();
		for(int i=0; i<al.size(); i++){
			Object obj = al.get(i);
			if(obj instanceof  BookRegister){
				if(((BookRegister)obj).getChecked() == true){
					targetList.add(obj);
				}
			}
		}

		if(targetList.size() > 0){
			// Runs forked and cancelable. A failed run shows an error and writes nothing.
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
			try {
				dialog.run(true, true, addThread);
			} catch (InvocationTargetException e) {
				addFailed = true;
				MessageDialog.openError(m_parent.getShell(), "Book", "Registration failed: " + e.getTargetException().getMessage());
				return;
			} catch (InterruptedException e) {
				// After a cancel, execution falls through to addDB, so books queued before the
				// cancel are still written.
				addFailed = true;
			}
			catch (Exception e){
			}

			// Runs when the dialog ended normally or by cancel, and sends whatever was queued
			// to the database on the UI thread.
			addThread.addDB();
		}
	}






	/**
	 * A progress-dialog version of the search with the same page order as searchJob. It builds
	 * thumbnails on the UI thread, including the image download, and appends to allList on the
	 * worker thread.
	 */
	class SearchWithProgress
		implements IRunnableWithProgress
	{
		public SearchWithProgress(String query, String baseUrlAddress, ArrayList allList, Display display)
		{
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}

		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
		{
			monitor.beginTask("Book Search \"" + query + "\"", 100);
			monitor.worked(1);
			
			// Page 0 returns the first page and sets resultTotalPages, which bounds the loop over
			// the later pages.
			ArrayList list = this.SearchKeyword(monitor, 0);
			if(list != null && list.size() > 0){
				refreshTableViewer(list);
				refreshAlbumViewer(list);

				monitor.beginTask("Book Search \"" + query + "\"", this.resultTotalPages);
				monitor.worked(1);

				for(int i=2; i<=this.resultTotalPages; i++){
					if(monitor.isCanceled()){
						throw new InterruptedException("Cancel has been requested.");
					}

					list = this.SearchKeyword(monitor, i);
					if(list == null){
						break;
					}
					refreshTableViewer(list);
					refreshAlbumViewer(list);

					monitor.worked(1);
				}
			}
			else{
				list = this.SearchASIN(monitor);
				if(list != null){
					refreshTableViewer(list);
					refreshAlbumViewer(list);
				}
			}

			monitor.worked(this.resultTotalPages);
			monitor.done();
		}

		/**
		 * New books queue in fifo. Each posted runnable drains the whole queue, so a runnable that
		 * runs late may find it already empty.
		 */
		private void refreshAlbumViewer(ArrayList newList){
			if(fifo == null)
				fifo = Collections.synchronizedList( new ArrayList() );

			fifo.addAll(newList);

			display.asyncExec(
				new Runnable() {
					public void run() 
					{
						while(fifo.size() != 0){
							BookRegister br = (BookRegister)fifo.get(0);
							fifo.remove(0);

							Image image = createThumbnail( br.getIMAGEURL() );
							addThumbnailWidget( br, image );

							layoutAlbumView();
						}
					}
				}
			);
		}

		private void refreshTableViewer(ArrayList newList){
			allList.addAll(newList);
			display.asyncExec(
				new Runnable() {
					public void run() 
					{
						tableViewer.refresh();
					}
				}
			);
		}

		/**
		 * The result is the parsed books of one page, or null on any network, encoding or parse
		 * error. The page totals from the response are kept in fields.
		 */
		private ArrayList SearchKeyword(IProgressMonitor monitor, int page)
		{
			try{
				URL url = null;
				String en = URLEncoder.encode( query, "UTF-8" );

				String urlAddress = baseUrlAddress;
				urlAddress += "onca/xml?Service=AWSECommerceService&";
				urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
				urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=" + en;
				urlAddress += "&ResponseGroup=Medium";

				if(page > 0){
					urlAddress += "&ItemPage="+String.valueOf(page);
				}

				System.out.println("iBooks URL:"+maskSubscriptionId(urlAddress));
				monitor.worked(0);

				url = new URL(urlAddress);
				InputStream is = url.openStream();
				try{

				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser saxParser = saxParserFactory.newSAXParser();

				InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(iBooks.this, monitor);
				saxParser.parse(inputSource, xs);
				this.resultTotalPages = xs.getTotalPages();
				this.resulttotalResults = xs.getTotalResults();

				return xs.getList();
				}
				finally{
					is.close();
				}
			}
			catch (UnsupportedEncodingException e){}
			catch (IOException e){}
			catch (ParserConfigurationException e){}
			catch (SAXException e){}
			return null;
		}

		/**
		 * The ASIN lookup is tried only when the query has nothing but digits and hyphens. The
		 * hyphens are removed, for example "4-10-123456-7" becomes "4101234567". Any other
		 * character or an empty result returns null without a request.
		 */
		private ArrayList SearchASIN(IProgressMonitor monitor)
		{
			try{
				URL url = null;
				String asin = "";
				for(int i=0; i<query.length(); i++)
				{
					char c = query.charAt(i);
					if(('0' <= c && c <= '9')){
						asin += c;
					}
					else if(c == '-'){
					}
					else{
						return null;
					}
				}
				
				if(asin.length() == 0){
					return null;
				}

				String en = URLEncoder.encode( asin, "UTF-8");

				String urlAddress = baseUrlAddress;
				urlAddress += "onca/xml?Service=AWSECommerceService&";
				urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
				urlAddress += "&Operation=ItemLookup&IdType=ASIN&ItemId=" + en;
				urlAddress += "&ResponseGroup=Medium";

				System.out.println("iBooks URL:"+maskSubscriptionId(urlAddress));
				monitor.worked(0);

				url = new URL(urlAddress);
				InputStream is = url.openStream();
				try{

				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser saxParser = saxParserFactory.newSAXParser();

				InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(iBooks.this, "ItemLookupResponse", monitor);
				saxParser.parse(inputSource, xs);
				this.resultTotalPages = xs.getTotalPages();
				this.resulttotalResults = xs.getTotalResults();

				return xs.getList();
				}
				finally{
					is.close();
				}
			}
			catch (UnsupportedEncodingException e){}
			catch (IOException e){}
			catch (ParserConfigurationException e){}
			catch (SAXException e){}
			return null;
		}

		private String query = null;
		private String baseUrlAddress = null;
		private int resultTotalPages = 0;
		private int resulttotalResults = 0;
		private ArrayList allList = null;
		private Display display = null;
		List fifo = null;
	}


	/**
	 * The background job behind DoSearch. It fetches the first page, then the remaining pages one
	 * by one. Each page is handed to the UI thread, and the job waits while that page's thumbnails
	 * are built. It holds no widgets itself and reaches the view through books and display.
	 */
	static class searchJob extends Job {

		public searchJob(iBooks books, String name, String query, String baseUrlAddress, ArrayList allList, Display display) {
			super(name);
			this.books = books;
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}

		protected IStatus run(IProgressMonitor monitor) {

			monitor.beginTask("Search \"" + query + "\"", 100);
			monitor.worked(1);

			// Page 0 sends no ItemPage parameter and returns the first page. It also stores
			// resultTotalPages. For example, with 3 total pages the later requests are pages 2 and
			// 3, and a failed page ends the loop early.
			ArrayList list = this.SearchKeyword(monitor, 0);
			if(list != null && list.size() > 0){
				refreshTableViewer(list);
				refreshAlbumViewer(list);

				monitor.beginTask("Search \"" + query + "\"", this.resultTotalPages);
				monitor.worked(1);

				for(int i=2; i<=this.resultTotalPages; i++){
					// Cancellation is checked between pages, and rows already added stay in the
					// table.
					if(monitor.isCanceled()){
						return Status.CANCEL_STATUS;
					}

					list = this.SearchKeyword(monitor, i);
					if(list == null){
						break;
					}
					refreshTableViewer(list);
					refreshAlbumViewer(list);

					monitor.worked(1);
				}
			}
			else{
				// When the keyword search returned nothing or failed, the query is retried as an
				// ASIN lookup.
				list = this.SearchASIN(monitor);
				if(list != null){
					refreshTableViewer(list);
					refreshAlbumViewer(list);
				}
			}


			// worked is given the page total so the progress bar can reach its end before done.
			monitor.worked(this.resultTotalPages);
			monitor.done();

			return Status.OK_STATUS;
		}

		private void refreshAlbumViewer(ArrayList newList){
			if(fifo == null)
				fifo = Collections.synchronizedList( new ArrayList() );

			fifo.addAll(newList);

			// Each image is downloaded on the job thread, and syncExec makes the job wait while
			// the UI thread builds its thumbnail. Only then is the next page fetched. Each run
			// empties the whole fifo.
			while(fifo.size() != 0 && books.currentJob == this){
				final BookRegister br = (BookRegister)fifo.get(0);
				fifo.remove(0);
				final ImageData imagedata = loadThumbnailData( br.getIMAGEURL() );

				display.syncExec(
					new Runnable() {
						public void run()
						{
							// A newer search has replaced this job, so its thumbnail is dropped.
							if(books.currentJob != searchJob.this){
								return;
							}
							// A null download result gets the placeholder. The image is created
							// here because an Image needs the Display's thread.
							Image image = (imagedata != null) ? new Image(display, imagedata) : books.createThumbnail(null);
							books.addThumbnailWidget( br, image );

							books.layoutAlbumView();
						}
					}
				);
			}
		}
		private void refreshTableViewer(ArrayList newList){
			// allList is the same list DoSearch set as the table input. The rows are appended on
			// the UI thread, which also reads the list, and the refresh makes them appear.
			final ArrayList pageList = newList;
			display.asyncExec(
				new Runnable() {
					public void run()
					{
						allList.addAll(pageList);
						books.tableViewer.refresh();
					}
				}
			);
		}

		/**
		 * Like SearchWithProgress.SearchKeyword, but the stream is also closed in finally, so it
		 * is released when parsing throws.
		 */
		private ArrayList SearchKeyword(IProgressMonitor monitor, int page) {
			InputStream is = null;
			try{
				URL url = null;
				String en = URLEncoder.encode( query, "UTF-8" );

				String urlAddress = baseUrlAddress;
				urlAddress += "onca/xml?Service=AWSECommerceService&";
				urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
				urlAddress += "&Operation=ItemSearch&SearchIndex=Books&Keywords=" + en;
				urlAddress += "&ResponseGroup=Medium";

				if(page > 0){
					urlAddress += "&ItemPage="+String.valueOf(page);
				}

				System.out.println("iBooks URL:"+maskSubscriptionId(urlAddress));
				monitor.worked(0);

				url = new URL(urlAddress);
				is = url.openStream();

				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser saxParser = saxParserFactory.newSAXParser();

				InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(books, monitor);
				saxParser.parse(inputSource, xs);
				this.resultTotalPages = xs.getTotalPages();
				this.resultTotalResults = xs.getTotalResults();

				is.close();

				return xs.getList();
			}
			catch (UnsupportedEncodingException e){}
			catch (IOException e){}
			catch (ParserConfigurationException e){}
			catch (SAXException e){}
			finally{
				if(is != null){
					try{ is.close(); } catch (IOException e){}
				}
			}
			return null;
		}

		/**
		 * The same digits-and-hyphens filter as SearchWithProgress.SearchASIN decides whether a
		 * lookup request is made at all.
		 */
		private ArrayList SearchASIN(IProgressMonitor monitor)
		{
			try{
				URL url = null;
				String asin = "";
				for(int i=0; i<query.length(); i++)
				{
					char c = query.charAt(i);
					if(('0' <= c && c <= '9')){
						asin += c;
					}
					else if(c == '-'){
					}
					else{
						return null;
					}
				}

				if(asin.length() == 0){
					return null;
				}

				String en = URLEncoder.encode( asin, "UTF-8");

				String urlAddress = baseUrlAddress;
				urlAddress += "onca/xml?Service=AWSECommerceService&";
				urlAddress += "SubscriptionId=" + iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID");
				urlAddress += "&Operation=ItemLookup&IdType=ASIN&ItemId=" + en;
				urlAddress += "&ResponseGroup=Medium";

				System.out.println("iBooks URL:"+maskSubscriptionId(urlAddress));
				monitor.worked(0);

				url = new URL(urlAddress);
				InputStream is = url.openStream();
				try{

				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setValidating(true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				SAXParser saxParser = saxParserFactory.newSAXParser();

				InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(books, "ItemLookupResponse", monitor);
				saxParser.parse(inputSource, xs);
				this.resultTotalPages = xs.getTotalPages();
				this.resultTotalResults = xs.getTotalResults();

				return xs.getList();
				}
				finally{
					is.close();
				}
			}
			catch (UnsupportedEncodingException e){}
			catch (IOException e){}
			catch (ParserConfigurationException e){}
			catch (SAXException e){}
			return null;
		}

		private String query = null;
		private String baseUrlAddress = null;
		private int resultTotalPages = 0;
		private int resultTotalResults = 0;
		private ArrayList allList = null;
		private Display display = null;
		List fifo = null;

		final iBooks books;
	}

	/**
	 * This registers the checked books through the mapping register at index. An index outside
	 * mapRegs does nothing. Worker errors and cancellation are ignored here, and addDB sends
	 * whatever was queued.
	 */
	public void DoAdd(final int index){
		if(index < 0 || mapRegs.size() <= index){
			return;
		}
		
		MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(index);

		ArrayList targetList = new ArrayList();
		ArrayList al = (ArrayList)tableViewer.getInput();
		for(int i=0; i<al.size(); i++){
			Object obj = al.get(i);
			if(obj instanceof  BookRegister){
				if(((BookRegister)obj).getChecked() == true){
					targetList.add(obj);
				}
			}
		}

		if(targetList.size() > 0){
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddWithProgress addThread = new AddWithProgress(targetList, mapreg);
			try {
				dialog.run(true, true, addThread);
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
			catch (Exception e){
			}

			addThread.addDB();
		}
	}

	/**
	 * One mapping register is made per type document. When the type query fails, mapRegs stays an
	 * empty list.
	 */
	private void createMappingRegister()
	{
		mapRegs = new ArrayList();
		
		ArrayList typedocs = GetTypeDocuments();
		if(typedocs == null){
			return;
		}
		
		for(int i=0; i<typedocs.size(); i++){
			Document typedoc = (Document)typedocs.get(i);
			
			MappingRegisterWithControlValue mapreg = new MappingRegisterWithControlValue(typedoc);
			mapRegs.add(mapreg);
		}
	}
	
	/**
	 * When no registers exist, all of them are built. Otherwise only the register holding this
	 * exact typedoc object, compared by identity, rebuilds its parsers. Control values whose key
	 * matches no parser name, compared case-insensitively, are then dropped. For example, keys
	 * Title and Memo with only a "title" parser leave Title.
	 */
	private void updateMappingRegister(Document typedoc)
	{
		if(mapRegs == null){
			createMappingRegister();
			return;
		}
		
		for(int j=0; j<mapRegs.size(); j++){
			MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(j);
		
			if(mapreg.getTypeDoc() == typedoc){
				mapreg.createCcgParsers();

				String[] keys = mapreg.getControlValuesKeys();
				for(int k=0; k<keys.length; k++){
					String key = keys[k];
					int l=0;
					for(l=0; l<mapreg.count(); l++){
						if(mapreg.getParserName(l).equalsIgnoreCase(key))
							break;
					}
					if(l >= mapreg.count()){
						mapreg.removeControlValue(key);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * This returns the index of the mapping register to use, or -1 when there are none or the
	 * dialog was cancelled. With openCheck, a type already stored in the preference is returned
	 * without showing the dialog. When nothing is stored, the dialog preselects the "iBooks" type
	 * if present.
	 */
	public int DoMappingDialog(boolean openCheck){
		int ccgTypesIndex = -1;

		if(mapRegs.size() > 0){
			String[] ccgTypes = new String[ mapRegs.size() ];
			for(int i=0; i<mapRegs.size(); i++){
				ccgTypes[i] = ((MappingRegisterWithControlValue)mapRegs.get(i)).getCcgType();
			}

			String ccgtype = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTMAPPINGCCGTYPE");
			for(int i=0; i<ccgTypes.length; i++){
				// There is no break, so when several types share the stored name, the last one
				// wins.
				if(ccgTypes[i].equals(ccgtype)){
					ccgTypesIndex = i;
				}
			}
			if(openCheck == true && ccgTypesIndex >= 0 && ccgTypesIndex < ccgTypes.length){
				return ccgTypesIndex;
			}
			
			if(ccgTypesIndex == -1){
				ccgtype = "iBooks";
				for(int i=0; i<ccgTypes.length; i++){
					if(ccgTypes[i].equals(ccgtype)){
						ccgTypesIndex = i;
					}
				}
			}

			
			MappingDialog dlg = new MappingDialog(m_parent.getShell());
			dlg.setOutputTypes(ccgTypes, mapRegs, ccgTypesIndex);
			dlg.setInputTypes(BookRegister.properties);
			int btnid = dlg.open();
			if( btnid == IDialogConstants.OK_ID ){
				ccgTypesIndex = dlg.getOutputTypesIndex();
				// On OK, every register's mapping is saved before the chosen type is stored as the
				// new preference.
				saveAllMapping();
				iBooksPlugin.getDefault().getPreferenceStore().setValue(
					"SELECTMAPPINGCCGTYPE",
					ccgTypes[ccgTypesIndex]
				);
			}
			else{
				ccgTypesIndex = -1;
			}
			dlg = null;
		}

		return ccgTypesIndex;
	}

	/**
	 * This serializes one register as a "mapping" document with mappingtype "ibooks". The ccgid
	 * attribute is empty when the ID is -1. Each parser name gets an "element" child, which holds
	 * item, text and mode children for whichever values are set. Any failure returns null, so that
	 * register is skipped.
	 */
	private Document writeMappingDoc(MappingRegisterWithControlValue mapreg)
	{
		Document doc = null;

		try{
			doc = DomImpl.createDocument("mapping", true);
			Element root_elem = doc.getDocumentElement();
			root_elem.setAttribute("mappingtype", "ibooks");

			long ccgid = mapreg.getCcgID();
			if(ccgid == -1){
				root_elem.setAttribute("ccgid", "");
			}
			else{
				root_elem.setAttribute("ccgid", String.valueOf(ccgid));
			}

			String[] itemnames = mapreg.getParserNames();

			for(int i=0; i<itemnames.length; i++)
			{
				Element itemname_elem = doc.createElement("element");
				itemname_elem.setAttribute("name", itemnames[i]);
				root_elem.appendChild(itemname_elem);

				MappingControlValue mcv = (MappingControlValue)mapreg.getControlValue( itemnames[i] );
				if(mcv != null){
					String item = mcv.GetItem();
					if(item != null){
						Element item_elem = doc.createElement("item");
						DomImpl.setElementText(item_elem, item);
						itemname_elem.appendChild(item_elem);
					}

					String text = mcv.GetText();
					if(text != null){
						Element text_elem = doc.createElement("text");
						DomImpl.setElementText(text_elem, text);
						itemname_elem.appendChild(text_elem);
					}

					String mode = mcv.GetModeString();
					if(mode != null){
						Element item_elem = doc.createElement("mode");
						DomImpl.setElementText(item_elem, mode);
						itemname_elem.appendChild(item_elem);
					}
				}
			}
		}
		catch (Exception e){
			doc = null;
		}
		return doc;
	}

	/**
	 * All stored ibooks mapping documents are deleted in one update, then one new document per
	 * register is added in a second. Stale mappings therefore never stay alongside new ones.
	 */
	private void saveAllMapping()
	{
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null){
			return;
		}

		{
			String xpath = new String();
			xpath += ("/"+iBooks.MappingCollectionName);
			xpath += "[@mappingtype=";
			xpath+= "'";
			xpath += iBooks.MappingType;
			xpath+= "'";
			xpath += "]";
			
			System.out.println("iBooks xpath = " + xpath);

			Request req = new Request(
				Request.CMD_XPATHQUERY,
				xpath,
				"mapping"
			);
			ArrayList docs = plugin.getDocumentsOfQuery(req);
			System.out.println("iBooks Result size = " + docs.size());
			if(docs.size() > 0){
				ArrayList reqs = new ArrayList();
				for(int i=0; i<docs.size(); i++){
					reqs.add( new Request( Request.CMD_DELDOCUMENT, docs.get(i), "mapping") );
				}

				plugin.updateDocuments(reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				reqs.clear();
				reqs = null;
			}

			docs = null;
		}
		
		{
			ArrayList reqs = new ArrayList();
			for(int i=0; i<mapRegs.size(); i++){
				Document doc = writeMappingDoc( (MappingRegisterWithControlValue)mapRegs.get(i) );
				if(doc != null){
					reqs.add(new Request(Request.CMD_ADDDOCUMENT, doc, "mapping"));
				}
			}
			
			if(reqs.size() > 0){
				plugin.updateDocuments(reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
			}
		}
	}

	/**
	 * This loads stored control values into each register from the first mapping document with
	 * matching mappingtype and ccgid. An item is accepted only when it names a BookRegister
	 * property. When nothing is stored and the type is "iBooks", each parser name that equals a
	 * book property, such as "Title", is mapped to that property in mode 0.
	 */
	private void updateAllMapping()
	{
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null){
			return;
		}

		for(int m=0; m<mapRegs.size(); m++)
		{
			MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(m);

			String xpath = new String();
			xpath += ("/"+iBooks.MappingCollectionName);
			xpath += "[";
			xpath += "@mappingtype=";
			xpath+= "'";
			xpath += iBooks.MappingType;
			xpath+= "'";

			xpath += " and ";
			
			xpath += "@ccgid=";
			xpath += "'";
			xpath += mapreg.getCcgID();
			xpath += "'";
			
			xpath += "]";

			System.out.println("iBooks xpath = " + xpath);

			Request req = new Request(
				Request.CMD_XPATHQUERY,
				xpath,
				"mapping"
			);
			ArrayList mapDocs = plugin.getDocumentsOfQuery(req);
			System.out.println("iBooks Result size = " + mapDocs.size());
			if(mapDocs.size() > 0){
				// 先頭のマッピングドキュメントのみ使用する
				{
					Document mapDoc = (Document)mapDocs.get(0);

					Element root_elem = mapDoc.getDocumentElement();
					NodeList nl_itemname = root_elem.getElementsByTagName("element");
					for(int i=0; i<nl_itemname.getLength(); i++){
						Element itemname_elem = (Element)nl_itemname.item(i);
						String itemname = itemname_elem.getAttribute("name");

						MappingControlValue mcv = (MappingControlValue)mapreg.getControlValue( itemname );
						// A stored element gets a new control value only when the register still
						// has a parser of that name, so mappings for removed elements are ignored.
						if(mcv == null){
							String[] itemnames = mapreg.getParserNames();
							for(int j=0; j<itemnames.length; j++)
							{
								if(itemnames[j].equalsIgnoreCase(itemname))
								{
									mcv = new MappingControlValue();
									mapreg.putControlValue(itemname, mcv);
									break;
								}
							}
						}

						if(mcv != null){
							NodeList nl = itemname_elem.getChildNodes();
							for(int j=0; j<nl.getLength(); j++){
								Element mcv_elem = (Element)nl.item(j);
								String key = mcv_elem.getNodeName();
								String value = DomImpl.getElementText(mcv_elem);
								if(key.equalsIgnoreCase("item")){
									for(int k=0; k<BookRegister.properties.length; k++){
										if(BookRegister.properties[k].equalsIgnoreCase(value)){
											mcv.SetItem(value);
											break;
										}
									}
								}
								else if(key.equalsIgnoreCase("text")){
									mcv.SetText(value);
								}
								else if(key.equalsIgnoreCase("mode")){
									mcv.SetModeString(value);
								}
							}
							
							mcv = null;
						}
					}
				}
			}
			else{
				String ccgtype = mapreg.getCcgType();
				if(ccgtype.equals("iBooks")){
					String[] itemnames = mapreg.getParserNames();
					for(int j=0; j<itemnames.length; j++)
					{
						MappingControlValue mcv = new MappingControlValue();
						for(int k=0; k<BookRegister.properties.length; k++){
							if(BookRegister.properties[k].equalsIgnoreCase(itemnames[j])){
								mcv.SetItem(itemnames[j]);
								mcv.SetMode(0);
								mapreg.putControlValue(itemnames[j], mcv);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private ArrayList mapRegs = null;
	/**
	 * volatile because the search job's thread and the UI thread both read it, and each job
	 * compares it with itself to know whether it is still current.
	 */
	private volatile searchJob currentJob = null;
	/**
	 * DoAdd sets this on failure or cancel, and the Add button handler reads it right after DoAdd
	 * returns.
	 */
	private boolean addFailed = false;
	/**
	 * Name of the cache folder under the local database directory that holds the cover images.
	 */
	private static final String catchFolderName = "ibooks";
	private static final String MappingCollectionName = "mapping";
	private static final String MappingType = "ibooks";
}
