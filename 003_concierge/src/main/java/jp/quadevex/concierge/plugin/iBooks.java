/*
 * Provides a workbench view that searches a remote book catalogue over HTTP, shows the hits both
 * as a checkbox table and as a wrapping grid of thumbnails, and registers checked books as data
 * documents in the framework's XML database. DoSearch starts a searchJob, which fetches result
 * pages and parses each with XmlSAX into BookRegister objects. It then pushes them onto the UI
 * thread, into the shared table input list and into the album. Each BookRegister's checked flag is
 * the shared state that both the table check boxes and the album check boxes mirror. DoAdd
 * collects the checked books, builds delete and add requests inside a progress dialog and submits
 * them afterwards, with mapping documents and cached thumbnail files in the local database folder
 * supporting that step.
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
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class iBooks extends ConciergeViewPart {

	private Combo urlPullDown = null;
	private Text queryText = null;
	private Composite m_parent = null;
	
	/**
	 * Read by the inner classes and jobs through outer. Its input is the ArrayList created in
	 * DoSearch, which the search job appends to.
	 */
	CheckboxTableViewer tableViewer;
	ScrolledComposite sc = null;
	/**
	 * Holds one Composite per book, and each carries its BookRegister as widget data. sc scrolls
	 * it vertically.
	 */
	Composite albumViewer = null;
	
	/**
	 * Edge length in pixels of the square box that thumbnails are fitted into. Album cells are
	 * this wide and 20 pixels taller, which leaves room for the title check box.
	 */
	private static final int thumbnailImageSize = 120;
	
	/**
	 * Kept from init so that createTableViewer can restore column widths and order. It is null
	 * when the view has no saved state.
	 */
	private IMemento memento = null;
	
	/**
	 * The array index is the table column index. Each name is also the BookRegister key read for
	 * that column and part of the memento keys, so renaming an entry changes both what is shown
	 * and which saved widths are found. Column 0 gets no header text and holds the registration
	 * icon.
	 */
	private String tableHead[] = {
			"Regist", "Title", "Author", "Publisher", "Year", "Category", "Price", "ISBN", "Path"
	};
	
	/**
	 * First element of the current table selection. TableCellModifier allows editing only on this
	 * element.
	 */
	private Object selectObj = null;
	/**
	 * The newest scheduled search. searchJob compares itself with this field to drop album output
	 * from a search that has been replaced.
	 */
	private Job currentSearchJob = null;
	/**
	 * Icon shown in column 0 for books not yet registered. It is created in createPartControl and
	 * disposed in dispose.
	 */
	private Image unregistImage = null;
	/**
	 * Subfolder of the local database directory that holds cached thumbnail files.
	 */
	private static final String catchFolderName = "ibooks";
	/**
	 * Root element name and collection name of stored mapping documents. MappingType is the
	 * mappingtype attribute value that marks this view's mappings in queries.
	 */
	private static final String MappingCollectionName = "mapping";
	private static final String MappingType = "ibooks";
	
	/**
	 * Starts cell editing at the column that was clicked.
	 */
	static class TableMouseAdapter extends MouseAdapter {
		
		private TableViewer viewer_;
		iBooks outer;
		
		public TableMouseAdapter(iBooks outer, TableViewer viewer) {
			this.outer = outer;
			this.viewer_ = viewer;
		}
		
		/**
		 * Walks the rows from the top visible index, and each column's bounds within a row, to
		 * find the cell under the click. It then asks the viewer to edit that element at that
		 * column. A click outside every cell leaves targetItem null and does nothing.
		 */
		public void mouseDown(MouseEvent e) {
			System.out.println("iBooks mouseDown");
			int x = e.x;
			int y = e.y;
			Point clickPoint = new Point(x, y);
			Table table = viewer_.getTable();
			int startRow = table.getTopIndex();
			int endRow = table.getItemCount();
			int columnCount = table.getColumnCount();
			TableItem targetItem = null;
			int column = 0;
			for (int i = startRow; i < endRow; i++) {
				TableItem item = table.getItem(i);
				for (int j = 0; j <= columnCount; j++) {
					Rectangle rect = item.getBounds(j);
					if (rect.contains(clickPoint)) {
						column = j;
						targetItem = item;
						break;
					}
				}
			}
			if (targetItem != null) {
				viewer_.editElement(targetItem.getData(), column);
			}
		}
	}
	
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * The input is the ArrayList set by DoSearch, and toArray takes a snapshot of its current
		 * contents at each refresh.
		 */
		public Object[] getElements(Object parent) {
			return ((ArrayList)parent).toArray();
		}
	}

	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		
		iBooks outer;
		
		ViewLabelProvider(iBooks outer) {
			this.outer = outer;
		}

		/**
		 * Column 0 returns no text, so only the icon shows. Every other column uses its header
		 * name from tableHead as the BookRegister key; for example, index 2 reads
		 * br.get("Author").
		 */
		public String getColumnText(Object element, int index) {
			BookRegister br = (BookRegister) element;
			if (index == 0) {
				return null;
			} else {
				return br.get(outer.tableHead[index]);
			}
		}

		/**
		 * Only column 0 gets an image, and only for books whose regist flag is false. Once
		 * registration sets the flag, the next update of that row clears the icon.
		 */
		public Image getColumnImage(Object element, int index) {
			if (index == 0) {
				BookRegister br = (BookRegister) element;
				if (!br.getRegist()) {
					return getImage(element);
				}
			}
			return null;
		}

		public Image getImage(Object element) {
			return outer.unregistImage;
		}

		public Color getForeground(Object element, int index) {
			return null;
		}

		public Color getBackground(Object element, int index) {
			return null;
		}
	}
	
	/**
	 * Orders rows by the string value of one column. The same sorter is reused across header
	 * clicks, so its direction flag flips on every click, whichever column was clicked.
	 */
	static class BookSorter extends ViewerSorter {
		
		private int sortKey_ = 0;
		private boolean sortUp_ = true;
		iBooks outer;

		BookSorter(iBooks outer) {
			this.outer = outer;
		}
		
		public boolean getSortUp() {
			return sortUp_;
		}

		public void setSortUp(boolean sortUp) {
			sortUp_ = sortUp;
		}

		public void setColumnIndex(int sortKey) {
			sortKey_ = sortKey;
		}
		
		/**
		 * Descending order is produced by swapping the two values rather than negating the result.
		 * Null values count as empty strings, so they sort first when ascending. Comparison is
		 * plain String.compareTo, so numbers compare as text: "900" sorts after "1200" because '9'
		 * is greater than '1'.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			String s1 = null,s2 = null;
			BookRegister br1 = (BookRegister) e1;
			BookRegister br2 = (BookRegister) e2;
			
			if(sortUp_) {
				s1 = br1.get(outer.tableHead[sortKey_]);
				s2 = br2.get(outer.tableHead[sortKey_]);
			} else {
				s2 = br1.get(outer.tableHead[sortKey_]);
				s1 = br2.get(outer.tableHead[sortKey_]);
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

/**
 * The workbench calls init before createPartControl, so the memento is available when the table
 * columns are built.
 */
public void init(IViewSite site, IMemento memento) throws PartInitException {
		
		super.init(site, memento);
		this.memento = memento;
		
	}

	/**
	 * Adds the table's column widths and column order to the state the framework saves.
	 */
	public void saveState(IMemento memento) {
		
		super.saveState(memento);
		
		saveColumnWidth(memento);
		
	}
	
	/**
	 * Stores each column's width under TABLECOLUMNWIDTH plus its header name, and each column's
	 * display position under TABLECOLUMNORDER plus its header name. For example, if getColumnOrder
	 * returns {0, 2, 1, ...}, Author (index 2) is stored with position 1 and Title (index 1) with
	 * position 2. createTableViewer inverts this mapping when restoring.
	 */
	private void saveColumnWidth(IMemento memento) {
		if(memento != null) {
			TableColumn[] columns = tableViewer.getTable().getColumns();
			for(int i = 0; i < columns.length; i++) {
				memento.putInteger(new StringBuffer("TABLECOLUMNWIDTH").append(tableHead[i]).toString(), columns[i].getWidth());
			}
			
			int[] order = tableViewer.getTable().getColumnOrder();
			for(int i = 0; i < order.length; i++) {
				memento.putInteger(new StringBuffer("TABLECOLUMNORDER").append(tableHead[order[i]]).toString(), i);
			}
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		
		m_parent = parent;
		
		// The icon is loaded from the ibooks plugin bundle and released in dispose.
		ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/unregist.png");
		unregistImage = imgDes.createImage();
	    
	    GridLayout gl = null;
	    GridData data = null;
	    
	    // The grid has three columns. The site combo, the query field and the Search button share
	    // the first row, and the separators and tab folder below span all three.
	    int colnum = 3;
	    
	    gl = new GridLayout(colnum, false);
	    parent.setLayout(gl);
	    
		urlPullDown = new Combo(m_parent, SWT.READ_ONLY);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	    urlPullDown.setLayoutData(data);
	    urlPullDown.setItems(PreferenceConstants.AMAZONURLS);
	    // Selects the combo entry that equals the stored AMAZONURL preference. If no entry
	    // matches, nothing is selected.
	    String amazonurl = iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL");
	    for (int i = 0; i < PreferenceConstants.AMAZONURLS.length; i++) {
		    if (amazonurl.equals(PreferenceConstants.AMAZONURLS[i])) {
		    	urlPullDown.select(i);
		    	break;
		    }	    	
	    }
	    // Writes the chosen site back to the preference store so that the next view opens with it.
	    // DoSearch reads the combo text directly.
	    urlPullDown.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo) e.getSource();
				String value = combo.getText();
				if (value != null && value.length() > 0) {
					iBooksPlugin.getDefault().getPreferenceStore().setValue("AMAZONURL", value);
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	    
	    queryText = new Text(m_parent, SWT.BORDER);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    queryText.setLayoutData(data);
	    queryText.setText("");
	    // Pressing Return in the text field raises a default selection, and that starts the
	    // search.
	    queryText.addSelectionListener(new SelectionListener() {
	    	public void widgetSelected(SelectionEvent e) {
	    		DoSearch();
	    	}
	    	public void widgetDefaultSelected(SelectionEvent e) {
	    		DoSearch();
	    	}
	    });
	      // Cancelling the Return traversal keeps the key in the text field, instead of activating
	      // a default button or moving focus. Only the default-selection handler above reacts to
	      // it.
	      queryText.addTraverseListener(new TraverseListener() {
	        public void keyTraversed(TraverseEvent e) {
	          if (e.detail == SWT.TRAVERSE_RETURN) {
	            e.doit = false;
	            e.detail = SWT.TRAVERSE_NONE;
	          }
	        }
	      });    
	    
	    Button searchButton = new Button(m_parent, SWT.PUSH);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	    searchButton.setLayoutData(data);
	    searchButton.setText("Search");
	    searchButton.addSelectionListener(new SelectionListener() {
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
	    // Remembers the chosen tab in the SELECTTABFOLDER preference, matching the tab label while
	    // ignoring case.
	    tabFolder.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (((TabItem)e.item).getText().equalsIgnoreCase("list")) {
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "LIST");
				} else if (((TabItem)e.item).getText().equalsIgnoreCase("image")) {
					iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "IMAGE");
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
	    });
	    TabItem item1 = new TabItem(tabFolder, SWT.NONE);
	    item1.setText("List");
	    createTableViewer(tabFolder);
	    item1.setControl(tableViewer.getControl());
	    
	    TabItem item2 = new TabItem(tabFolder, SWT.NONE);
	    item2.setText("Image");
	    createAlbumViewer(tabFolder);
	    item2.setControl(sc);
	    
	    // Restores the remembered tab. Any other stored value leaves the folder's default
	    // selection.
	    String selectTab = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTTABFOLDER");
	    if (selectTab.equals("LIST")) {
	    	tabFolder.setSelection(item1);
	    } else if (selectTab.equals("IMAGE")) {
	    	tabFolder.setSelection(item2);
	    }

	    Label separator2 = new Label(m_parent, SWT.SEPARATOR | SWT.HORIZONTAL);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    data.horizontalSpan = colnum;
	    separator2.setLayoutData(data);
	    
	    // This button is hidden and its handlers do nothing. It still takes the first grid cell of
	    // the bottom row, which is why the Add button below spans the remaining two columns and
	    // aligns to the end.
	    Button mappingButton = new Button(m_parent, SWT.NONE);
	    mappingButton.setVisible(false);
	    mappingButton.setText("Mapping");
	    mappingButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
	    });
	    
	    Button addButton = new Button(m_parent, SWT.PUSH);
	    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    data.horizontalSpan = 2;
	    addButton.setLayoutData(data);
	    addButton.setText("Add");
	    addButton.addSelectionListener(new SelectionListener() {
			// Stops with a message when no book is checked, then asks for confirmation and runs
			// DoAdd. Afterwards it updates every checked row so that column 0 drops the
			// unregistered icon for books that DoAdd marked as registered. The final message
			// depends on DoAdd's result.
			public void widgetSelected(SelectionEvent e) {
				
				boolean isChecked = false;
				ArrayList al = (ArrayList) tableViewer.getInput();
				for (int i = 0; i < al.size(); i++) {
					Object obj = al.get(i);
					if (obj instanceof BookRegister) {
						if (((BookRegister) obj).getChecked()) {
							isChecked = true;
							break;
						}
					}
				}
				if (!isChecked) {
					String msg = "item is not selected.";
					MessageDialog.openInformation(m_parent.getShell(), "Book", msg );
					return;
				}
				String msg = "Press the 'YES' button to complete this registration process.";
				boolean ans = MessageDialog.openQuestion(m_parent.getShell(), "Confirmation", msg );
				if (ans) {
					boolean done = DoAdd();
					for (int i = 0; i < al.size(); i++) {
						Object obj = al.get(i);
						if (obj instanceof BookRegister) {
							if (((BookRegister) obj).getChecked()) {
								tableViewer.update((BookRegister) obj, null);
							}
						}
					}
					msg = "Succeed!! (MetaData of Book were registered with XML-DB.)";
					if (!done) msg = "Registration of the Book MetaData was not completed.";
					MessageDialog.openInformation(m_parent.getShell(), "Book", msg );
				} else {
					return;
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
	    });

		// Both calls leave the action bars as they were, because makeActions and fillLocalToolBar
		// have empty bodies.
		makeActions();
		contributeToActionBars();
	}
	
	/**
	 * Builds the Image tab: a vertically scrolling container whose content is albumViewer with a
	 * wrapping horizontal RowLayout. The scroll increment of 140 pixels matches one cell's height
	 * (thumbnail size plus 20). Every resize recomputes the content size so the cells rewrap to
	 * the new width.
	 */
	private void createAlbumViewer(Composite parent) {
		
		sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayout(new FillLayout());
		sc.getVerticalBar().setIncrement(thumbnailImageSize + 20);
		sc.setExpandHorizontal(true);
		sc.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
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
	 * Downloads the image at imageURL and returns a new Image no larger than 120 by 120, keeping
	 * the aspect ratio. The longer side becomes 120, and the other side is divided by the same
	 * factor: a 300 by 200 image gives width 120 and height 200 / (300 / 120) = 80. Images that
	 * already fit are returned unscaled. Any failure, or a null or empty URL, yields the bundled
	 * NoImage icon instead. The caller owns the returned Image, and disposeAlbumViewer releases
	 * the ones shown in the album.
	 */
	public Image createThumbnail(String imageURL) {
		
		System.out.println(new StringBuffer("iBooks Image URL:").append(imageURL));
		
		Image newImage = null;
		
		if (imageURL != null && imageURL.length() > 0) {
			URL url = null;
			InputStream is = null;
			try {
				url = new URL(imageURL);
		    	is = url.openStream();
		    	Image image = new Image(m_parent.getDisplay(), is);
		    	
				int width = thumbnailImageSize;
				int height = thumbnailImageSize;
				
				Rectangle r = image.getBounds();
		    	if (r.width <= thumbnailImageSize && r.height <= thumbnailImageSize) {
		    		newImage = image;
		    	} else {
		    		if (r.width > r.height) {
		    			width = thumbnailImageSize;
		    			height = (int)((float)r.height / ((float)r.width / (float)thumbnailImageSize));
		    		} else {
		    			height = thumbnailImageSize;
		    			width = (int)((float)r.width / ((float)r.height / (float)thumbnailImageSize));
		    		}
					ImageData imgdata = image.getImageData().scaledTo(width, height);
		    		newImage = new Image(m_parent.getDisplay(), imgdata);
		    		// The full-size original is released once the scaled copy exists.
		    		image.dispose();
		    		image = null;
		    	}
		    	is.close();
				
			} catch (Exception e) {
				if (newImage != null) {
					newImage.dispose();
					newImage = null;
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		if (newImage == null) {

			// The fallback icon, if larger than the box, is scaled to exactly 120 by 120 without
			// keeping its proportions.
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
		    Image image = imgDes.createImage();

			Rectangle r = image.getBounds();
	    	if (r.width <= thumbnailImageSize && r.height <= thumbnailImageSize) {
	    		newImage = image;
	    	} else {
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize, thumbnailImageSize);
	    		newImage = new Image(m_parent.getDisplay(), imgdata);
	    		image.dispose();
	    		image = null;
	    	}
		}
		return newImage;
	}
	
 	/**
 	 * Gives the same result as createThumbnail, but decodes and scales ImageData so that only the
 	 * final Image is allocated. A 200 by 500 source gives height 120 and width 200 / (500 / 120) =
 	 * 48.
 	 */
 	public Image createThumbnail2(String imageURL) {
 		
 		System.out.println("iBooks createThumbnail2");
 		
 		Image newImage = null;
 		
 		if (imageURL != null && imageURL.length() > 0) {
 			URL url = null;
 			try {
 		    	url = new URL(imageURL);
 		    	InputStream is = url.openStream();
 		    	try {

 		    	ImageData imagedata = new ImageData(is);
 		    	int width = thumbnailImageSize;
 				int height = thumbnailImageSize;
 				
 		    	if (imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize) {
 		    		if (imagedata.width > imagedata.height) {
 		    			width = thumbnailImageSize;
 		    			height = (int)((float)imagedata.height / ((float)imagedata.width / (float)thumbnailImageSize));
 		    		} else {
 		    			height = thumbnailImageSize;
 		    			width = (int)((float)imagedata.width / ((float)imagedata.height / (float)thumbnailImageSize));
 		    		}
 		    		ImageData newimagedata = imagedata.scaledTo(width, height);
 		    		imagedata = null;
 		    		imagedata = newimagedata;
 		    	}
 		    	newImage = new Image(m_parent.getDisplay(), imagedata);
 		    	} finally {
 		    		is.close();
 		    	}
 			} catch (Exception e) {
 				System.err.println(e.getMessage());
 				if (newImage != null) {
 					newImage.dispose();
 					newImage = null;
 				}
 			}
 		}
 		
 		if (newImage == null) {

 			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
 		    Image image = imgDes.createImage();

 			Rectangle r = image.getBounds();
 	    	if (r.width <= thumbnailImageSize && r.height <= thumbnailImageSize) {
 	    		newImage = image;
 	    	} else {
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize, thumbnailImageSize);
 	    		newImage = new Image(m_parent.getDisplay(), imgdata);
 	    		image.dispose();
 	    		image = null;
 	    	}
 		}
 		return newImage;
 	}
 	
 	/**
 	 * Downloads through the cache file .catchthumbnail.jpg and loads it back scaled. Every call
 	 * reuses that one file name, so each download overwrites the previous one.
 	 */
 	public Image createThumbnail3(String imageURL) {
 		saveThumbnailFile(imageURL, ".catchthumbnail.jpg");
 		return loadThumbnailFile(".catchthumbnail.jpg");
 	}
	
	/**
	 * Adds one album cell for br: the thumbnail label above a check box titled with the book
	 * title. The cell's widget data is the BookRegister, and the listeners below read it back
	 * through getParent().getData().
	 */
	public void addThumbnailWidget(BookRegister br, Image image) {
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
	    // The tooltip shows title, author, publisher and price, one per line.
	    thumbnail.setToolTipText(new StringBuffer(String.valueOf(br.getTitle())).append("\n").append(br.getAuthor()).append("\n").
	    		append(br.getPublisher()).append("\n").append(br.getPrice()).toString());
	    data = new GridData(GridData.FILL_BOTH);
	    thumbnail.setLayoutData(data);
	    
	    Button titleButton = new Button(item, SWT.CHECK);
		titleButton.setText(br.getTitle());
		titleButton.setSelection(br.getChecked());
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    titleButton.setLayoutData(data);
		// Toggling the check box updates the shared checked flag on the book, then mirrors it into
		// the table row.
		titleButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				Button button = (Button) event.getSource();
				BookRegister br = (BookRegister) button.getParent().getData();
				if (br != null) {
					br.setChecked(button.getSelection());
			    	setCheckTableViewer(br);
				}
			}
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// Stored on the BookRegister so that a check made in the table can reach this button
		// through setCheckAlbumViewer.
		br.setAlbumCheckButton(titleButton);
		
		// Fixes every cell at 120 by 140 pixels so the RowLayout places them in an even grid.
		item.setLayoutData(new RowData(thumbnailImageSize, thumbnailImageSize + 20));
		
        // Releasing the mouse over the thumbnail opens the book's detail page URL in a browser.
        thumbnail.addMouseListener(new MouseListener(){
			public void mouseDoubleClick(MouseEvent event) {
				;
			}
			public void mouseDown(MouseEvent event) {
				;
			}
			public void mouseUp(MouseEvent event) {
				Label label = (Label) event.getSource();
				BookRegister br = (BookRegister) label.getParent().getData();
				if (br != null) {
					FileLauncher.LaunchBrowser(br.getURL());
				}
			}
			});                                                                          

	    // Context menu with a single entry that opens the same page. The MenuItem carries the
	    // BookRegister as its data.
	    Menu menu = new Menu(thumbnail.getShell(), SWT.POP_UP);
	    MenuItem menuitem = new MenuItem(menu, SWT.POP_UP);
	    menuitem.setData(br);
	    menuitem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				MenuItem menuitem = (MenuItem) event.getSource();
				Object obj = menuitem.getData();
				if (obj != null && obj instanceof BookRegister) {
					FileLauncher.LaunchBrowser(((BookRegister)obj).getURL());
				}
			}
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
	    menuitem.setText("Open Amazon Site");
	    thumbnail.setMenu(menu);
	}

	/**
	 * Computes the content height for the current client width so that the RowLayout wraps cells
	 * into rows, then lays them out. The value -1 is SWT.DEFAULT, which leaves the height free.
	 */
	public void layoutAlbumView() {
		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, -1));
		albumViewer.layout();
	}
	
	/**
	 * Disposes every album cell and its thumbnail, then shrinks the content to match.
	 */
	public void clearAlbumView() {
		
		disposeAlbumViewer();
		
		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, -1));
		albumViewer.layout();
		
	}
	
	/**
	 * Builds cells for the whole list on the calling thread, downloading each thumbnail in turn,
	 * and lays out once at the end.
	 */
	public void setAlbumView(ArrayList al) {

		for (int i = 0; i < al.size(); i++) {
			BookRegister br = (BookRegister) al.get(i);

			Image image = createThumbnail(br.getIMAGEURL());

			addThumbnailWidget(br, image);
		}

		Rectangle r = sc.getClientArea();
		albumViewer.setSize(albumViewer.computeSize(r.width, -1));
		albumViewer.layout();
	}
	
	/**
	 * Label does not dispose the image it shows. Each label's image is therefore detached and
	 * disposed before the label itself, otherwise every new search would leave the previous
	 * thumbnails allocated. After that, the child controls and the cell composites are disposed.
	 */
	private void disposeAlbumViewer() {
		
		Control children[] = albumViewer.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Composite) {

				Control controls[] = ((Composite) children[i]).getChildren();
				for (int j = 0; j < controls.length; j++) {
					if (controls[j] instanceof Label) {
						
						Image image = ((Label) controls[j]).getImage();
						if (image != null) {
							((Label) controls[j]).setImage(null);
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
	 * The BookRegister's checked flag is the source of truth. This helper and setCheckAlbumViewer
	 * copy it into the table row and the album check box.
	 */
	final void setCheckTableViewer(BookRegister br) {
		tableViewer.setChecked(br, br.getChecked());
	}

	private void setCheckAlbumViewer(BookRegister br) {
		if (br.getAlbumCheckButton() != null) {
			Button button = br.getAlbumCheckButton();
			button.setSelection(br.getChecked());
		}
	}
	
	/**
	 * Reapplies the checked flag stored on each row's BookRegister, so rows added or rebuilt by a
	 * refresh show the same state as the album.
	 */
	final void refreshCheckTableViewer() {

		for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
			
			TableItem item = tableViewer.getTable().getItem(i);
			Object obj = item.getData();
			if (obj instanceof BookRegister) {
				item.setChecked(((BookRegister)obj).getChecked());
			}
		}
		
	}
	
	/**
	 * Creates the checkbox table and restores saved widths and column order from the memento. It
	 * then attaches sorting, check syncing, cell editing, file drop and the context menu.
	 */
	private void createTableViewer(Composite parent) {
		tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		getSite().setSelectionProvider(tableViewer);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		// orders[position] receives the column index saved for that position; for example, a saved
		// TABLECOLUMNORDERAuthor of 1 gives orders[1] = 2. The array is applied only if every
		// column had a saved position, so a memento missing any one of them keeps the default
		// order.
		int orders[] = new int[tableHead.length];
		boolean isOrders = true;
		for (int i = 0; i < tableHead.length; i++) {
			TableColumn tc = new TableColumn(tableViewer.getTable(), SWT.LEFT, i);
			
			Integer widthInt = null;
			// Column 0 is fixed at 24 pixels for the check box and icon. Other columns use the
			// saved width, or 150 when none is saved.
			if (i > 0) {
				if(memento != null) {
					widthInt = memento.getInteger(new StringBuffer("TABLECOLUMNWIDTH").append(tableHead[i]).toString());
				}
				if (widthInt == null) {
					tc.setWidth(150);
				} else {
					tc.setWidth(widthInt.intValue());
				}
			} else {
				tc.setWidth(24);
			}
			
			Integer orderInt = null;
			if(memento != null) {
				orderInt = memento.getInteger(new StringBuffer("TABLECOLUMNORDER").append(tableHead[i]).toString());
			}
			
			if (orderInt == null) {
				isOrders = false;
			} else {
				orders[orderInt.intValue()] = i;
			}
				
			if (i != 0) {
				tc.setText(tableHead[i]);
			}
			if (i != 0) {
				tc.setMoveable(true);
			} else {
				tc.setMoveable(false);
			}
			if (i != 0) {
				tc.setResizable(true);
			} else {
				tc.setResizable(false);
			}
			if (i != 0) {
				// Clicking a header finds the column index by matching the header text in
				// tableHead, then flips the sort direction. A fresh sorter starts with sortUp_
				// true, so the first click flips it to false and sorts that column in reverse
				// order.
				tc.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent event) {
						TableColumn tc = (TableColumn) event.widget;
						BookSorter sorter = (tableViewer.getSorter() instanceof BookSorter) ? (BookSorter) tableViewer.getSorter() : new BookSorter(iBooks.this);
						int column = -1;
						for (int i = 0; i < tableHead.length; i++) {
							if (tableHead[i].equals(tc.getText())) {
								column = i;
								break;
							}
						}
						sorter.setColumnIndex(column);
						sorter.setSortUp(!sorter.getSortUp());
						tableViewer.setSorter(sorter);
						tableViewer.refresh();
					}
					public void widgetDefaultSelected(
							SelectionEvent e) {
					}
				});
			}
			
		}
		if (isOrders) {
			tableViewer.getTable().setColumnOrder(orders);
		}

		tableViewer.setContentProvider(new ViewContentProvider());
		tableViewer.setLabelProvider(new ViewLabelProvider(this));
		
		// When a row's check box changes, its state is copied into the BookRegister and then into
		// the album check box, which keeps both views in step.
		Listener tableViewerListener = new Listener() {

			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					TableItem item = (TableItem)event.item;
					Object obj = item.getData();
					if (obj instanceof BookRegister) {
						((BookRegister)obj).setChecked(item.getChecked());
					}
					setCheckAlbumViewer((BookRegister) obj);
				}
			}

		};

		tableViewer.getTable().addListener(SWT.Selection, tableViewerListener);
		
		// Tracks the selected element, which TableCellModifier lets the user edit.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection == null) {
					return;
				}
				selectObj = selection.getFirstElement();
			}
		});
		// The column properties are the header names. A cell editor therefore reports the header
		// as the property, and getValue and modify use it directly as the BookRegister key.
		tableViewer.setColumnProperties(tableHead);
		CellEditor[] cellEditors = new CellEditor[]{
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
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));
		
		// Files dropped from the desktop land on the row under the pointer; DropTableAdapter
		// handles the drop.
		FileTransfer fileTransfer = FileTransfer.getInstance();

		Transfer types[] = new Transfer[] {fileTransfer};

		DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
		target.setTransfer(types);
		target.addDropListener(new DropTableAdapter(this));
		
		// The menu is registered with the site so that other plugins can contribute to its
		// additions group.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
		
		// Opens the detail page of the first selected book in a browser.
		Action openAmazonAction = new Action() {
			public void run() {
				ISelection sel = tableViewer.getSelection();
				if (sel != null && sel instanceof IStructuredSelection) {
					Object obj = ((IStructuredSelection)sel).getFirstElement();
					if (obj != null && obj instanceof BookRegister) {
						FileLauncher.LaunchBrowser(((BookRegister)obj).getURL());
						}
				}
			}
		};
		openAmazonAction.setText("Open Amazon Site");
		
		menuMgr.add(openAmazonAction);
		menuMgr.add(new Separator("additions"));
		
	}

/**
 * Allows editing only for the element that is currently selected, so a click on an unselected row
 * has to select it first. Values are read and written by column property, which is the header
 * name.
 */
public class TableCellModifier implements ICellModifier {

	private TableViewer viewer_;

	public TableCellModifier(TableViewer viewer) {
		this.viewer_ = viewer;
	}

	public boolean canModify(Object element, String property) {
		if (selectObj != null && selectObj == element) {
			return true;
		}
		return false;
	}

	public Object getValue(Object element, String property) {
		
	    BookRegister br = (BookRegister) element;
	    Object result = null;
		result = br.get(property);
	    return result;
	}

	/**
	 * JFace passes the TableItem here rather than the element, so the BookRegister is taken from
	 * the item's data. Only the edited property's column is refreshed.
	 */
	public void modify(Object element, String property, Object value) {
		
	    TableItem tableItem = (TableItem) element;
	    BookRegister br = (BookRegister)tableItem.getData();
	    br.put(property, value);
	    viewer_.update(br, new String[] { property });
	}
}

/**
 * Receives file drops on the table. A drop sets the Path of the book on the target row, and a drop
 * outside any row is ignored. The Path later decides which existing data document registration
 * replaces, and which file path is stored with the new document.
 */
private static class DropTableAdapter extends DropTargetAdapter {

	iBooks outer;
	
	private DropTableAdapter(iBooks outer) {
		this.outer = outer;
	}

	public void drop(DropTargetEvent e) {
		
		System.out.println("iBooks drop");

		// With FileTransfer, the dropped data is a String array of file paths. Only the first path
		// is used.
		String path[] = (String[]) e.data;
		
		TableItem item = (TableItem)e.item;
		if (item != null) {
			BookRegister br = (BookRegister)item.getData();

			br.setPath(path[0]);
			outer.tableViewer.update(br, new String[] { "Path" });
		}
		
	}

	public void dragOver(DropTargetEvent e) {
		// Highlights the row under the pointer, and scrolls near the edges, while dragging.
		e.feedback |= DND.FEEDBACK_SELECT|DND.FEEDBACK_SCROLL;
		
		outer.tableViewer.getTable().update();
		
	}

	public void dragEnter(DropTargetEvent e) {
		
		System.out.println("iBooks dragEnter");

	}
	public void dragLeave(DropTargetEvent e) {
		
		System.out.println("iBooks dropLeave");

	}
}
	
	/**
	 * Reacts to framework change requests. For each deletion of a data document whose type is
	 * Book, it removes the thumbnail cached as <id>.jpg in the ibooks cache folder, which is the
	 * file addIBooksToDataDoc wrote for that document. Requests for other collections and other
	 * commands are ignored.
	 */
	public void Update( ArrayList reqs, Object sender)
	{
	    for(int r = 0; r < reqs.size(); r++)
	    {
	      	  Request req = (Request)reqs.get(r);
	      	  if(req.collection.compareTo("data") == 0)
	      	  {
    			  Document datadoc = (Document) req.data;
	      	      if(req.command == Request.CMD_DELDOCUMENT)
	      	      {
	    			  long id = DomImpl.getID(datadoc);
	    			  
	    			  String type = DataDomImpl.getType(datadoc);
	    			  if (type.equalsIgnoreCase("Book")) {
	    				  String catchDirName = new StringBuffer(String.valueOf(FrameworkPlugin.getLocalDatabaseDirectory())).append(System.getProperty("file.separator")).append(catchFolderName).toString();
	    				  File catchFolder = new File(catchDirName);
	    				  if (!catchFolder.exists()) {
	    					  catchFolder.mkdir();
	    				  }
	    				  String catchFileName = new StringBuffer(catchDirName).append(System.getProperty("file.separator")).append(id).append(".jpg").toString();
	    				  File catchFile = new File(catchFileName);
	    				  if (catchFile.exists()) {
	    					  catchFile.delete();
	    				  }
	    			  }
	      	      }
	      	  }
	    }
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
	}

	private void makeActions() {
	}
	
	/**
	 * Passing the focus request to the query text field.
	 */
	public void setFocus() {
		queryText.setFocus();
	}

	/**
	 * Releases the unregistered icon created in createPartControl.
	 */
	public void dispose() {
		super.dispose();
		if (unregistImage != null) {
			unregistImage.dispose();
			unregistImage = null;
		}
	}

	/**
	 * Starts a new search. It replaces the table input with a fresh empty list, clears the album,
	 * cancels any running search, and schedules a searchJob that fills the new list. The service
	 * base address sent to the job is built from the site currently chosen in the combo.
	 */
	public void DoSearch() {
		
		String urlAddress = null;
		
		if (urlPullDown.getSelectionIndex() == 1) {
			urlAddress = "http://webservices.amazon.co.jp/";
		} else {
			urlAddress = "http://webservices.amazon.com/";
		}
		
	    urlAddress = new StringBuffer("http://webservices.").append(urlPullDown.getText()).append("/").toString();

		ArrayList al = new ArrayList();
		tableViewer.setInput(al);
		
		clearAlbumView();
		
		// Cancelling is only a request, so an older job may still deliver pages. Each job appends
		// to its own list, so its rows never reach the new input, and searchJob compares itself
		// with currentSearchJob before adding album cells.
		if (currentSearchJob != null) {
			currentSearchJob.cancel();
		}
		searchJob job = new searchJob(this, "iBooks", queryText.getText(), urlAddress, al, m_parent.getDisplay());
		currentSearchJob = job;
		job.addJobChangeListener(new IJobChangeListener() {
			public void awake(IJobChangeEvent event) {
			}
			public void aboutToRun(IJobChangeEvent event) {
			}
			// When the job ends, the table check marks are re-synced on the UI thread.
			public void done(IJobChangeEvent event) {
				final IJobChangeEvent change = event;
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						refreshCheckTableViewer();
						if (change.getJob().getState() == Job.RUNNING) {
							change.getJob().cancel();
						}
					}
				});
			}
			public void running(IJobChangeEvent event) {
			}
			public void scheduled(IJobChangeEvent event) {
			}
			public void sleeping(IJobChangeEvent event) {
			}
		});
		// Marks the job as user-initiated, so the workbench can show its progress to the user.
		job.setUser(true);
		job.schedule();
	}
	
	
	/**
	 * Runs one item search synchronously on the calling thread and returns the parsed books. It
	 * returns null when the query is null or empty, or when building, fetching or parsing fails. A
	 * page above 0 adds ItemPage to the request, and page 0 leaves it out. The subscription id
	 * comes from the SUBSCRIPTIONID preference and is masked in the printed URL.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList Search(String query, int page) {
		
		if (query == null) {
			return null;
		}
		if (query.length() == 0) {
			return null;
		}
		
		ArrayList booklist = null;
		URL url = null;
		try {
			String urlAddress = null;
			if (urlPullDown.getSelectionIndex() == 1) {
				urlAddress = "http://webservices.amazon.co.jp/";
			} else {
				urlAddress = "http://webservices.amazon.com/";
			}
			urlAddress = new StringBuffer("http://webservices.").append(urlPullDown.getText()).append("/").toString();
			String en = URLEncoder.encode(query, "UTF-8");
			urlAddress = new StringBuffer(urlAddress).append("onca/xml?Service=AWSECommerceService&").toString();
			urlAddress = new StringBuffer(urlAddress).append("SubscriptionId=").append(iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID")).toString();
			urlAddress = new StringBuffer(urlAddress).append("&Operation=ItemSearch&SearchIndex=Books&Keywords=").append(en).toString();
			urlAddress = new StringBuffer(urlAddress).append("&ResponseGroup=Medium").toString();
			if (page > 0) {
				urlAddress = new StringBuffer(urlAddress).append("&ItemPage=").append(String.valueOf(page)).toString();
			}
			
			System.out.println(new StringBuffer("iBooks URL:").append(urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=****")));
			
			url = new URL(urlAddress);
	    	InputStream is = url.openStream();
	    	try {
	    	// The parser validates and does not resolve external general or parameter entities, so
	    	// the response cannot pull in outside content.
	    	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	    	saxParserFactory.setValidating(true);
	    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			XmlSAX xs = new XmlSAX(this, new NullProgressMonitor());
			saxParser.parse(inputSource, xs);
	    	booklist = xs.getList();
	    	xs.getTotalPages();
	    	xs.getTotalResults();
	    	} finally {
	    		is.close();
	    	}

		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		
		return booklist;
	}
	
	
	/**
	 * SAX handler that turns an item search or lookup response into BookRegister objects. It keeps
	 * the path of open elements as a slash-joined string, such as
	 * ItemSearchResponse/Items/Item/ItemAttributes/Title, and compares it case-insensitively with
	 * paths built on rootTag. An Item element opens a new BookRegister and text under known paths
	 * is appended to its fields. Closing the Item adds the book to the list if it is not empty.
	 */
	public static class XmlSAX extends DefaultHandler {
		
		private String elementpath = null;
		private int totalPages_ = 0;
		private int totalResults_ = 0;
		private ArrayList list = null;
		private BookRegister br = null;
		private String rootTag = null;
		private IProgressMonitor monitor = null;
		private boolean newAuthor = false;
		iBooks outer;
		
		public XmlSAX(iBooks outer) {
			this.outer = outer;
		}
		/**
		 * Uses ItemSearchResponse as the root. Lookups pass ItemLookupResponse through the
		 * three-argument constructor instead.
		 */
		public XmlSAX(iBooks outer, IProgressMonitor monitor) {
			this.outer = outer;
			rootTag = "ItemSearchResponse";
			this.monitor = monitor;
		}
		public XmlSAX(iBooks outer, String rootTag, IProgressMonitor monitor) {
			this.outer = outer;
			this.rootTag = rootTag;
			this.monitor = monitor;
		}

		public int getTotalPages() {
			return totalPages_;
		}
		
		public int getTotalResults() {
			return totalResults_;
		}
		
		/**
		 * A new list is created for each document, so results start empty on every parse.
		 */
		public void startDocument() {
			System.out.println("iBooks ===>startDocument");
			list = new ArrayList();
		}
		public ArrayList getList() {
			return list;
		}
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			
			if(elementpath == null) {
				elementpath = qName;
			} else {
				elementpath = new StringBuffer(elementpath).append("/").append(qName).toString();
			}
			// True only while the path is exactly the Author element. characters clears it after
			// the first chunk, so later chunks of the same author are not separated.
			newAuthor = elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/Author").toString());
			
			if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item").toString())) {
				br = new BookRegister();
				if (monitor != null) {
					monitor.worked(0);
				}
			}
			if(monitor != null) {
				monitor.worked(0);
			}

		}
		
		/**
		 * SAX may deliver one element's text in several chunks, so each field appends to its
		 * current value instead of replacing it. TotalResults and TotalPages are parsed as
		 * integers from the chunk.
		 */
		public void characters(char[] ch, int start, int length) {
			
			if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/TotalResults").toString())) {

				String value = new String(ch, start, length);
				totalResults_ = Integer.valueOf(value);
				
			} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/TotalPages").toString())) {
				
				String value = new String(ch, start, length);
				totalPages_ = Integer.valueOf(value);
				
			} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/MediumImage/URL").toString())) {
				
				String value = br.getIMAGEURL();
				value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
				br.setIMAGEURL(value);
				
			} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ASIN").toString())) {
				
				// The ISBN column is filled from the ASIN element; the ItemAttributes/ISBN branch
				// below stores nothing.
				String value = br.getISBN();
				value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
				br.setISBN(value);
				
			} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/DetailPageURL").toString())) {
				
				String value = br.getURL();
				value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
				br.setURL(value);
				
			} else if(elementpath.startsWith(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes").toString())) {
				
				if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/Title").toString())) {
					
					String value = br.getTitle();
					value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
					br.setTitle(value);
					// Shows the title being parsed as the monitor's sub-task.
					monitor.subTask(value);
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/Author").toString())) {
					
					// Several Author elements in one item are joined with ", ", so "A" then "B"
					// gives "A, B". Later chunks of one Author element are appended as they are.
					String value = br.getAuthor();
					if (value.length() == 0 || !newAuthor) {
						value = new StringBuffer(value).append(new String(ch, start, length)).toString();
					} else {
						value = new StringBuffer(value).append(", ").append(new String(ch, start, length)).toString();
					}
					newAuthor = false;
					br.setAuthor(value);
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/Publisher").toString())) {
					
					String value = br.getPublisher();
					value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
					br.setPublisher(value);
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/PublicationDate").toString())) {
					
					String value = br.getYear();
					value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
					br.setYear(value);
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/ISBN").toString())) {
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/Binding").toString())) {
					
					String value = br.getCategory();
					value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
					br.setCategory(value);
					
				} else if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item/ItemAttributes/ListPrice/Amount").toString())) {
					
					String value = br.getPrice();
					value = new StringBuffer(String.valueOf(value)).append(new String(ch, start, length)).toString();
					br.setPrice(value);
					
				}
			}
		}
		
		/**
		 * Pops the last segment off the path, so ItemSearchResponse/Items/Item becomes
		 * ItemSearchResponse/Items, and closing the root leaves an empty string. An Item is added
		 * to the list only when it holds data, and br is reset afterwards.
		 */
		public void endElement(String namespaceURI, String localName, String qName) {
			
			if(elementpath.equalsIgnoreCase(new StringBuffer(String.valueOf(rootTag)).append("/Items/Item").toString())) {
				if(br != null && !br.isEmpty()) {
					list.add(br);
				}
				br = null;
			}
			
			String values[] = elementpath.split("/");
			elementpath = "";
			for (int i = 0; i < values.length - 1; i++) {
				if (elementpath.length() == 0) {
					elementpath = values[i];
				} else {
					elementpath = new StringBuffer(elementpath).append("/").append(values[i]).toString();
				}
			}
		}

		public void endDocument() {
			System.out.println("iBooks ===>endDocument");
		}
	}
	
	/**
	 * Progress-dialog form of the paged search, which hands results to the view's display through
	 * asyncExec. It throws InterruptedException when cancelled between pages.
	 */
	class SearchWithProgress implements IRunnableWithProgress {
		
		private String query = null;
		private String baseUrlAddress = null;
		private int resultTotalPages = 0;
		private int resulttotalResults = 0;
		private ArrayList allList = null;
		private Display  display = null;
		List fifo = null;
		
		public SearchWithProgress(String query, String baseUrlAddress, ArrayList allList, Display display) {
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}
		
		/**
		 * Fetches page 0, then pages 2 through TotalPages from the first response, so a TotalPages
		 * of 3 gives three requests (0, 2 and 3). The monitor is restarted with TotalPages units
		 * after the first page. If the keyword search finds nothing, a lookup by ASIN is tried
		 * instead.
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			
			monitor.beginTask(new StringBuffer("Book Search \"").append(this.query).append("\"").toString(), 100); 
			
			monitor.worked(1);

			ArrayList list = SearchKeyword(monitor, 0);
			if (list != null && list.size() > 0) {

				refreshTableViewer(list);
				refreshAlbumViewer(list);
				
				monitor.beginTask(new StringBuffer("Book Search \"").append(this.query).append("\"").toString(), resultTotalPages);
				monitor.worked(1);

				for (int i = 2; i <= resultTotalPages; i++) {
					if (monitor.isCanceled()) {
						throw new InterruptedException("Cancel has been requested.");
					}
					list = SearchKeyword(monitor, i);
					if (list == null) {
						break;
					}
					
					refreshTableViewer(list);
					refreshAlbumViewer(list);
					
					monitor.worked(1);
				}
			} else {
				list = SearchASIN(monitor);
				if (list != null) {
					refreshTableViewer(list);
					refreshAlbumViewer(list);
				}
			}
			monitor.worked(resultTotalPages);
			monitor.done();
		}

		/**
		 * Queues the books, and one asyncExec runnable drains the queue on the UI thread. The list
		 * is synchronized because the worker thread adds to it while the UI thread removes from
		 * it.
		 */
		private void refreshAlbumViewer(ArrayList newList) {
			if(fifo == null) {
			    fifo
			        = Collections.synchronizedList(new ArrayList());
			}
			fifo.addAll(newList);
			display.asyncExec(new Runnable(){
				public void run() {
			  		while(fifo.size() != 0) {
			  			BookRegister br = (BookRegister) fifo.get(0);
			  			fifo.remove(0);
						Image image = createThumbnail(br.getIMAGEURL());
						addThumbnailWidget(br, image);
						layoutAlbumView();
			  		}
				}
			});
		}
		
		/**
		 * Appends to the list that is the table's input, then refreshes the table on the UI
		 * thread.
		 */
		private void refreshTableViewer(ArrayList newList) {
			allList.addAll(newList);
			display.asyncExec(new Runnable(){
				public void run() {
					tableViewer.refresh();
				}
			});
		}
		
		/**
		 * Builds the keyword request the same way Search does and parses it with an
		 * ItemSearchResponse handler. It records TotalPages and TotalResults in the fields that
		 * run reads. Any encoding, I/O, configuration or parse error yields null, which run treats
		 * as the end of paging.
		 */
		private ArrayList SearchKeyword(IProgressMonitor monitor, int page) {
			
			try {
				URL url = null;
				String en = URLEncoder.encode(query, "UTF-8");
				String urlAddress = new StringBuffer(String.valueOf(baseUrlAddress)).append("onca/xml?Service=AWSECommerceService&").toString();
				urlAddress = new StringBuffer(urlAddress).append("SubscriptionId=").append(iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID")).toString();
				urlAddress = new StringBuffer(urlAddress).append("&Operation=ItemSearch&SearchIndex=Books&Keywords=").append(en).toString();
				urlAddress = new StringBuffer(urlAddress).append("&ResponseGroup=Medium").toString();
				if (page > 0) {
					urlAddress = new StringBuffer(urlAddress).append("&ItemPage=").append(String.valueOf(page)).toString();
				}
				System.out.println(new StringBuffer("iBooks URL:").append(urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=****")));
				monitor.worked(0);
				url = new URL(urlAddress);
		    	InputStream is = url.openStream();
		    	try {
		    	javax.xml.parsers.SAXParserFactory saxParserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
		    	saxParserFactory.setValidating(true);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	javax.xml.parsers.SAXParser saxParser = saxParserFactory.newSAXParser();
				org.xml.sax.InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(iBooks.this, monitor);
				saxParser.parse(inputSource, xs);
		    	resultTotalPages = xs.getTotalPages();
		    	resulttotalResults = xs.getTotalResults();
		    	return xs.getList();
		    	} finally {
		    		is.close();
		    	}

			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			}
			return null;
		}

		/**
		 * Treats the query as a number with optional hyphens: digits are kept, hyphens are
		 * dropped, and any other character returns null without sending a request. For example,
		 * 4-06-123 becomes ItemId 406123. A query that leaves no digits also returns null.
		 */
		private ArrayList SearchASIN(IProgressMonitor monitor) {
			
			try {
				URL url = null;
				String asin = "";
				for (int i = 0; i < query.length(); i++) {
					char c = query.charAt(i);
					if ('0' <= c && c <= '9') {
						asin = new StringBuffer(asin).append(c).toString();
					} else if (c == '-') {
					} else {
						return null;
					}
				}
				if (asin.length() == 0) {
					return null;
				}
				String en = URLEncoder.encode(asin, "UTF-8");
				String urlAddress = new StringBuffer(String.valueOf(baseUrlAddress)).append("onca/xml?Service=AWSECommerceService&").toString();
				urlAddress = new StringBuffer(urlAddress).append("SubscriptionId=").append(iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID")).toString();
				urlAddress = new StringBuffer(urlAddress).append("&Operation=ItemLookup&IdType=ASIN&ItemId=").append(en).toString();
				urlAddress = new StringBuffer(urlAddress).append("&ResponseGroup=Medium").toString();
				
				System.out.println(new StringBuffer("iBooks URL:").append(urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=****")));
				
				monitor.worked(0);
				
				url = new URL(urlAddress);
		    	InputStream is = url.openStream();
		    	try {
		    	javax.xml.parsers.SAXParserFactory saxParserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
		    	saxParserFactory.setValidating(true);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	javax.xml.parsers.SAXParser saxParser = saxParserFactory.newSAXParser();
				org.xml.sax.InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(iBooks.this, "ItemLookupResponse", monitor);
				saxParser.parse(inputSource, xs);
		    	resultTotalPages = xs.getTotalPages();
		    	resulttotalResults = xs.getTotalResults();
		    	return xs.getList();
		    	} finally {
		    		is.close();
		    	}

			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			}
			return null;
		}

	}
	/**
	 * Workbench-job form of the paged search, run off the UI thread. It feeds the table through
	 * its own allList and the album through a synchronized queue. It drops album output once
	 * DoSearch has started a newer job.
	 */
	static class searchJob extends Job {
		private String query;
		private String baseUrlAddress;
		private int resultTotalPages;
		private int resulttotalResults;
		private ArrayList allList;
		private Display display;
		List fifo;
		iBooks outer;
		
		public searchJob(iBooks outer, String name, String query, String baseUrlAddress, ArrayList allList, Display display) {
			super(name);
			this.outer = outer;
			this.query = null;
			this.baseUrlAddress = null;
			this.resultTotalPages = 0;
			this.resulttotalResults = 0;
			this.allList = null;
			this.display = null;
			this.fifo = null;
			this.query = query;
			this.baseUrlAddress = baseUrlAddress;
			this.allList = allList;
			this.display = display;
		}
		/**
		 * Fetches page 0 first. If that yields books, the monitor is restarted with TotalPages
		 * units, and pages 2 through TotalPages follow. Paging stops at the first failed page, or
		 * returns CANCEL_STATUS when cancelled, and rows already delivered stay in the list. With
		 * no keyword hits the ASIN lookup is tried instead.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			monitor.beginTask(new StringBuffer("Search \"").append(this.query).append("\"").toString(), 100); 
			monitor.worked(1);
			ArrayList list = SearchKeyword(monitor, 0);
			if (list != null && list.size() > 0) {
				refreshTableViewer(list);
				refreshAlbumViewer(list);
				monitor.beginTask(new StringBuffer("Search \"").append(this.query).append("\"").toString(), resultTotalPages);
				monitor.worked(1);
				for (int i = 2; i <= resultTotalPages; i++) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					list = SearchKeyword(monitor, i);
					if (list == null) {
						break;
					}
					refreshTableViewer(list);
					refreshAlbumViewer(list);
					monitor.worked(1);
				}
			} else {
				list = SearchASIN(monitor);
				if (list != null) {
					refreshTableViewer(list);
					refreshAlbumViewer(list);
				}
			}
			monitor.worked(resultTotalPages);
			monitor.done();
			return Status.OK_STATUS;
		}
		/**
		 * syncExec blocks the job until the UI thread has built the cells, so thumbnail downloads
		 * run on the UI thread one page at a time. If this job is no longer currentSearchJob, the
		 * queued books are discarded, so a replaced search cannot add cells to the cleared album.
		 */
		private void refreshAlbumViewer(ArrayList newList) {
			if(fifo == null) {
			    fifo
			        = Collections.synchronizedList(new ArrayList());
			}
			fifo.addAll(newList);
			display.syncExec(new Runnable(){
				public void run() {
					if (outer.currentSearchJob != searchJob.this) {
						fifo.clear();
						return;
					}
			  		while(fifo.size() != 0) {
			  			BookRegister br = (BookRegister) fifo.get(0);
			  			fifo.remove(0);
						Image image = outer.createThumbnail(br.getIMAGEURL());
						outer.addThumbnailWidget(br, image);
						outer.layoutAlbumView();
			  		}
				}
			});
		}
		/**
		 * allList is the list DoSearch set as input for this job. The refresh and the check
		 * re-sync both run on the UI thread.
		 */
		private void refreshTableViewer(ArrayList newList) {
			allList.addAll(newList);
			display.asyncExec(new Runnable(){
				public void run() {
					outer.tableViewer.refresh();
					outer.refreshCheckTableViewer();
				}
			});
		}
		/**
		 * Builds the keyword request from the base address, the SUBSCRIPTIONID preference and the
		 * URL-encoded query. It parses the response with an ItemSearchResponse handler and records
		 * the page and result counts for run. It returns null on any encoding, I/O, configuration
		 * or parse error.
		 */
		private ArrayList SearchKeyword(IProgressMonitor monitor, int page) {
			try {
				URL url = null;
				String en = URLEncoder.encode(query, "UTF-8");
				String urlAddress = new StringBuffer(String.valueOf(baseUrlAddress)).append("onca/xml?Service=AWSECommerceService&").toString();
				urlAddress = new StringBuffer(urlAddress).append("SubscriptionId=").append(iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID")).toString();
				urlAddress = new StringBuffer(urlAddress).append("&Operation=ItemSearch&SearchIndex=Books&Keywords=").append(en).toString();
				urlAddress = new StringBuffer(urlAddress).append("&ResponseGroup=Medium").toString();
				if (page > 0) {
					urlAddress = new StringBuffer(urlAddress).append("&ItemPage=").append(String.valueOf(page)).toString();
				}
				System.out.println(new StringBuffer("iBooks URL:").append(urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=****")));
				monitor.worked(0);
				url = new URL(urlAddress);
		    	InputStream is = url.openStream();
		    	try {
		    	javax.xml.parsers.SAXParserFactory saxParserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
		    	saxParserFactory.setValidating(true);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	javax.xml.parsers.SAXParser saxParser = saxParserFactory.newSAXParser();
				org.xml.sax.InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(outer, monitor);
				saxParser.parse(inputSource, xs);
		    	resultTotalPages = xs.getTotalPages();
		    	resulttotalResults = xs.getTotalResults();
		    	is.close();
		    	return xs.getList();
		    	} finally {
		    		is.close();
		    	}
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			}
			return null;
		}
		/**
		 * Applies the same digit-and-hyphen filter as SearchWithProgress: 978-4-06 becomes 978406,
		 * and a query containing a letter returns null before any request. The lookup response is
		 * parsed with ItemLookupResponse as its root.
		 */
		private ArrayList SearchASIN(IProgressMonitor monitor) {
			try {
				URL url = null;
				String asin = "";
				for (int i = 0; i < query.length(); i++) {
					char c = query.charAt(i);
					if ('0' <= c && c <= '9') {
						asin = new StringBuffer(asin).append(c).toString();
					} else if (c == '-') {
					} else {
						return null;
					}
				}
				if (asin.length() == 0) {
					return null;
				}
				String en = URLEncoder.encode(asin, "UTF-8");
				String urlAddress = new StringBuffer(String.valueOf(baseUrlAddress)).append("onca/xml?Service=AWSECommerceService&").toString();
				urlAddress = new StringBuffer(urlAddress).append("SubscriptionId=").append(iBooksPlugin.getDefault().getPreferenceStore().getString("SUBSCRIPTIONID")).toString();
				urlAddress = new StringBuffer(urlAddress).append("&Operation=ItemLookup&IdType=ASIN&ItemId=").append(en).toString();
				urlAddress = new StringBuffer(urlAddress).append("&ResponseGroup=Medium").toString();
				System.out.println(new StringBuffer("iBooks URL:").append(urlAddress.replaceAll("SubscriptionId=[^&]*", "SubscriptionId=****")));
				monitor.worked(0);
				url = new URL(urlAddress);
		    	InputStream is = url.openStream();
		    	try {
		    	javax.xml.parsers.SAXParserFactory saxParserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
		    	saxParserFactory.setValidating(true);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	javax.xml.parsers.SAXParser saxParser = saxParserFactory.newSAXParser();
				org.xml.sax.InputSource inputSource = new InputSource(is);
				XmlSAX xs = new XmlSAX(outer, "ItemLookupResponse", monitor);
				saxParser.parse(inputSource, xs);
		    	resultTotalPages = xs.getTotalPages();
		    	resulttotalResults = xs.getTotalResults();
		    	return xs.getList();
		    	} finally {
		    		is.close();
		    	}
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			}
			return null;
		}

	}

	/**
	 * Registers the checked books using the mapping register at index, and builds the mapping
	 * registers on first use. An index outside the register list returns without doing anything.
	 * The work runs in a forked, cancellable progress dialog, and addDB is called after the dialog
	 * in every case, so requests queued before a cancel or failure are still submitted.
	 */
	public void DoAdd(int index) {
		
		if (mapRegs == null) {
			createMappingRegister();
			updateAllMapping();
		}
		if (index < 0 || mapRegs.size() <= index) {
			return;
		}
		
		MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(index);

		ArrayList targetList = new ArrayList();
		ArrayList al = (ArrayList) tableViewer.getInput();
		for (int i = 0; i < al.size(); i++) {
			Object obj = al.get(i);
			if (obj instanceof BookRegister) {
				if (((BookRegister) obj).getChecked()) {
					targetList.add(obj);
				}
			}
		}
		
		if (targetList.size() > 0) {
			
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddWithProgress addThread = new AddWithProgress(targetList, mapreg);
			try {
				dialog.run(true, true, addThread);
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			} catch (Exception e) {
			}
			addThread.addDB();
		}
		
	}
	
	/**
	 * Builds delete and add requests for a list of books under one mapping register. addDB sends
	 * them on the caller's thread after the dialog closes.
	 */
	private class AddWithProgress implements IRunnableWithProgress {
	
		private ArrayList _targetList = null;
		private MappingRegisterWithControlValue _mapreg = null;
		private ArrayList _reqs = null;
		
		public AddWithProgress(ArrayList targetList, MappingRegisterWithControlValue mapreg) {
			_targetList = targetList;
			_mapreg = mapreg;
		}
		
		public void addDB() {
			if (_reqs != null && _reqs.size() > 0) {
				FrameworkPlugin.getDefault().updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				_reqs.clear();	
			}
			_reqs = null;
		}
		
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			
			try {
				monitor.beginTask("Add Book Data to DB...", _targetList.size());

				monitor.worked(0);

				_reqs = new ArrayList();
	
				for (int i = 0; i < _targetList.size(); i++) {
					if (monitor.isCanceled()) {
						throw new InterruptedException("Cancel has been requested.");
					}

					BookRegister br = (BookRegister) _targetList.get(i);
					
					String value = "";
					
					value = br.getTitle();
					monitor.subTask(new StringBuffer("Create MetaData: ").append(value).toString());
					monitor.worked(1);
					
					// A book with a file path replaces whatever data document already points at
					// that file: a delete request for that document is queued before the add.
					String path = br.getPath();
					if (path != null && path.length() > 0) {
						ArrayList docs = GetDocumentsWithPath(path);
						if (docs.size() > 0) {
							for (int k = 0; k < docs.size(); k++) {
								_reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(k), "data"));
							}
						}
					}
					
					Document datadoc = DataDomImpl.createDocument(_mapreg.getTypeDoc());
					
					SetMapRegToDataDoc(datadoc, _mapreg, br);
					
					_reqs.add(new Request(Request.CMD_ADDDOCUMENT, datadoc, "data"));
					
					// The book is marked as registered before submission, and the Add handler
					// reads this flag to drop the unregistered icon.
					br.setRegist(true);
								
				}

				monitor.subTask("Add MetaData to XML-DB...");
	
				monitor.worked(0);
	
			} catch (Exception e) {
				// Errors are printed and swallowed, so the dialog ends normally unless the monitor
				// was cancelled.
				System.err.println(e.getMessage());
			}
			
			if (monitor.isCanceled()) {
				throw new InterruptedException("Cancel has been requested.");
			}
	
			monitor.worked(0);
		
			monitor.done();
		}
	
	}

	//for mapping
	
	public int DoMappingDialog(boolean openCheck) {
		
		// Returns the index of the mapping register to use, or -1. With openCheck true and a saved
		// SELECTMAPPINGCCGTYPE that matches a register type, the index is returned without opening
		// a dialog. Otherwise the dialog opens preselected on the saved type, or on the type named
		// iBooks if the saved one is not found. OK saves all mappings and the chosen type, and
		// Cancel returns -1. With no registers it returns -1 at once.
		int ccgTypesIndex = -1;
		
		if (mapRegs == null) {
			createMappingRegister();
			updateAllMapping();
		}
		if (mapRegs.size() > 0) {
		
			String ccgTypes[] = new String[mapRegs.size()];

			for (int i = 0; i < mapRegs.size(); i++) {
				ccgTypes[i] = ((MappingRegisterWithControlValue)mapRegs.get(i)).getCcgType();
			}
			
			String ccgtype = iBooksPlugin.getDefault().getPreferenceStore().getString("SELECTMAPPINGCCGTYPE");
			
			// The loop does not stop at a match, so when type names repeat the last one is taken.
			for (int i = 0; i < ccgTypes.length; i++) {
				if (ccgTypes[i].equals(ccgtype)) {
					ccgTypesIndex = i;
				}
			}
			
			if ( openCheck && ccgTypesIndex >= 0 && ccgTypesIndex < ccgTypes.length) {
				return ccgTypesIndex;
			}
			
			if (ccgTypesIndex == -1) {
				ccgtype = "iBooks";
				for (int i = 0; i < ccgTypes.length; i++) {
					if (ccgTypes[i].equals(ccgtype)) {
						ccgTypesIndex = i;
					}
				}
			}
			
			MappingDialog dlg = new MappingDialog(m_parent.getShell());
			dlg.setOutputTypes(ccgTypes, mapRegs, ccgTypesIndex);
			dlg.setInputTypes(BookRegister.properties);
			if (dlg.open() == Window.OK) {
				ccgTypesIndex = dlg.getOutputTypesIndex();
				//for Save
				saveAllMapping();
				iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTMAPPINGCCGTYPE", ccgTypes[ccgTypesIndex]);
			} else {
				ccgTypesIndex = -1;
			}
			dlg = null;
		}
		
		return ccgTypesIndex;
	}

	/**
	 * Returns the data document stored for this file's absolute path, as a list of zero or one
	 * element.
	 */
	protected ArrayList GetDocumentsWithPath(String path) {
		
		ArrayList docs = new ArrayList();
		
		File file = new File(path);
		Document doc = FrameworkPlugin.getDocumentFromPath(file.getAbsolutePath());

		if (doc != null) {
			docs.add(doc);
		}
		
		return docs;
	}
	
	/**
	 * Fills datadoc from the Book type definition. Each type element's name is used as the
	 * BookRegister key, and the value is added through the parser named by that element to the
	 * first element of that name in datadoc. Elements without a parser plugin, a parser instance
	 * or a book value are skipped. Afterwards it records the file path if the file exists, and
	 * caches the thumbnail as <id>.jpg, the file that Update deletes along with the document.
	 */
	protected void addIBooksToDataDoc(Document datadoc, ArrayList typeelems, BookRegister br) {
		
		for (int i = 0; i < typeelems.size(); i++) {
			
			Element typeelem = (Element) typeelems.get(i);
			String pluginname = TypeDomImpl.getParser(typeelem);
			String itemname = TypeDomImpl.getElementName(typeelem);

			IParserPlugin pp = FrameworkPlugin.getParserPlugin(pluginname);
			if (pp != null) {
				ITypeParser parser = pp.createInstance();
				if (parser != null) {
					
					String value = br.get(itemname);
					if (value != null) {
						try {
							ArrayList al = DomImpl.getElements(datadoc, itemname);
							Iterator it = al.iterator();
							if (it.hasNext()) {
								Element elem = (Element)it.next();
								parser.addToElement(elem, value);
							}
						} catch (Exception e) {
							System.out.print(e.getMessage());
						}
					}
					parser = null;
				}
			}
		}
		
		String path = br.getPath();
		if (path == null) {
			path = "";
		}
		if (path.length() > 0) {
			try {
				File file = new File(path);
				if (file.exists()) {
					DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
				}				
			} catch (Exception e) {
			}
		}

		String imageURL = br.getIMAGEURL();
		if (imageURL != null && imageURL.length() > 0) {
			long id =  DomImpl.getID(datadoc);
			saveThumbnailFile(imageURL, new StringBuffer().append(id).append(".jpg").toString());
		}
		
	}
	
	/**
	 * Loads a cached thumbnail by file name from the ibooks cache folder, creating the folder if
	 * it is missing. Only the first frame is used, scaled into 120 by 120 with the aspect ratio
	 * kept. It falls back to the bundled NoImage icon when the file is missing or unreadable.
	 */
	public Image loadThumbnailFile(String filename) {
		
		Image newImage = null;
		try {
			String catchDirName = new StringBuffer(String.valueOf(FrameworkPlugin.getLocalDatabaseDirectory())).append(System.getProperty("file.separator")).append(catchFolderName).toString();
			File catchFolder = new File(catchDirName);
			if (!catchFolder.exists()) {
				catchFolder.mkdir();
			}
			String catchFileName = new StringBuffer(catchDirName).append(System.getProperty("file.separator")).append(filename).toString();
			File catchFile = new File(catchFileName);
			if (catchFile.exists()) {

				ImageLoader imgldr = new ImageLoader();
				ImageData[] imgdata = imgldr.load(catchFileName);
				if (imgdata.length > 0) {
					ImageData imagedata = imgdata[0];

					int width = thumbnailImageSize;
					int height = thumbnailImageSize;

					if (imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize) {
						if (imagedata.width > imagedata.height) {
							width = thumbnailImageSize;
							height = (int)((float)imagedata.height / ((float)imagedata.width / (float)thumbnailImageSize));
						} else {
							height = thumbnailImageSize;
							width = (int)((float)imagedata.width / ((float)imagedata.height / (float)thumbnailImageSize));
						}
						ImageData newimagedata = imagedata.scaledTo(width, height);
						imagedata = null;
						imagedata = newimagedata;
					}

					newImage = new Image(m_parent.getDisplay(), imagedata);
				}
			}
			
		} catch (Exception e) {
			System.err.println(e.getMessage());
			if (newImage != null) {
				newImage.dispose();
				newImage = null;
			}
		}
		
		if (newImage == null) {

			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
		    Image image = imgDes.createImage();

			Rectangle r = image.getBounds();
	    	if (r.width <= thumbnailImageSize && r.height <= thumbnailImageSize) {
	    		newImage = image;
	    	} else {
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize, thumbnailImageSize);
	    		newImage = new Image(m_parent.getDisplay(), imgdata);
	    		image.dispose();
	    		image = null;
	    	}
		}
		return newImage;
	}
	
	/**
	 * Replaces the cache file with a fresh download. The old file is deleted first, so a failed
	 * download leaves no file rather than a stale image. A successful copy closes os and sets it
	 * to null, which tells the finally block to keep the file. If the copy fails midway, os is
	 * still set, so the partial file is closed and deleted. A null or empty URL only deletes.
	 */
	public void saveThumbnailFile(String imageURL, String filename) {
		
		String catchDirName = new StringBuffer(String.valueOf(FrameworkPlugin.getLocalDatabaseDirectory())).append(System.getProperty("file.separator")).append(catchFolderName).toString();
		String catchFileName = new StringBuffer(catchDirName).append(System.getProperty("file.separator")).append(filename).toString();
		try {
			File catchFolder = new File(catchDirName);
			if (!catchFolder.exists()) {
				catchFolder.mkdir();
			}
			File catchFile = new File(catchFileName);
			if (catchFile.exists()) {
				catchFile.delete();
			}
		} catch (Exception e) {
		}
		
		if (imageURL != null && imageURL.length() > 0) {
			
			try {
				
				URL url = new URL(imageURL);
		    	InputStream is = url.openStream();
		    	BufferedOutputStream os = null;
		    	try {
		    		os = new BufferedOutputStream(new FileOutputStream(catchFileName));
		    		byte[] buf = new byte[16384];
		    		int count;
		    		while((count = is.read(buf, 0, buf.length)) != -1) {
		    			os.write(buf, 0, count);
		    		}
		    		buf = null;
		    		os.close();
		    		os = null;
		    	} finally {
		    		if (os != null) {
		    			try {
		    				os.close();
		    			} catch (IOException e) {
		    			}
		    			new File(catchFileName).delete();
		    		}
		    		is.close();
		    	}
		    	
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Fills datadoc under a mapping register. Each parser slot uses the plugin named by the slot,
	 * or the common plugin when that one is not found. The value comes from the slot's control
	 * value: in mode 0 it is the book field named by its item, falling back to its fixed text when
	 * that field is null. In other modes only the fixed text is used. When there is no control
	 * value, or both are null, the empty string is written. For example, mode 0 with item Title
	 * writes the title, and mode 1 with text paper writes paper.
	 */
	protected void SetMapRegToDataDoc(Document datadoc, MappingRegisterWithControlValue mapreg, BookRegister br) {
		MappingControlValue mcv = null;
		for (int j = 0; j < mapreg.count(); j++) {
			CcgParser ccgparser = mapreg.getCcgParser(j);
			if (ccgparser != null) {
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(ccgparser.getParserPluginName());
				if (pp == null) {
					pp = FrameworkPlugin.getParserPlugin("common");
				}
				if (pp != null) {
					ITypeParser parser = pp.createInstance();
					if (parser != null) {
						
						String value = null;
						mcv = (MappingControlValue) mapreg.getControlValue(ccgparser.getParserName());
						if (mcv != null) {
							if(mcv.GetMode() == 0) {
								value = br.get(mcv.GetItem());
							}
							if( value == null) {
							    value = mcv.GetText();
							}
						}
						if (value == null) {
							value = "";
						}
	                        
							try {
								ArrayList al = DomImpl.getElements(datadoc, ccgparser.getParserName());
								Iterator it = al.iterator();
								if (it.hasNext()) {
									Element elem = (Element)it.next();
									parser.addToElement(elem, value);
								}
							} catch (Exception e) {
								System.out.print(e.getMessage());
							}
					}
					parser = null;
				}
			}
		}
		
		String path = br.getPath();
		if (path == null) {
			path = "";
		}
		if (path.length() > 0) {
			try {
				File file = new File(path);
				if (file.exists()) {
					DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
				}				
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Queries the type collection for the type named Book and returns the first match. It returns
	 * null when the framework plugin is missing or nothing matches.
	 */
	protected Document GetIBooksTypeDocument() {
		
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return null;
		}
		
		String xpath = null;
		xpath = new StringBuffer("/type").append("[@name=").append("'").append("Book").append("'").append("]").toString();
		System.out.println(new StringBuffer("iBooks xpath = ").append(xpath));
		
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		
	    System.out.println(new StringBuffer("iBooks Result size = ").append(list.size()));

		if (list != null && list.size() > 0) {
			return (Document) list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Registers books under the Book type definition rather than a chosen mapping, and DoAdd()
	 * uses it. Unlike AddWithProgress, a failure that is not a cancel is rethrown as
	 * InvocationTargetException, which makes DoAdd report that registration did not complete.
	 */
	private class AddIBooksWithProgress implements IRunnableWithProgress {
		private ArrayList _targetList = null;
		private ArrayList _reqs = null;
		
		public AddIBooksWithProgress(ArrayList targetList) {
			_targetList = targetList;
		}
		
		public void addDB() {
			if (_reqs != null && _reqs.size() > 0) {
				FrameworkPlugin.getDefault().updateDocuments(_reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
				_reqs.clear();	
			}
			_reqs = null;
		}
		
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			
			try {
				monitor.beginTask("Add MetaData of Book to XML-DB...", _targetList.size());

				monitor.worked(0);

				_reqs = new ArrayList();

				// The type document and its element list are fetched once and reused for every
				// book.
				Document typedoc = GetIBooksTypeDocument();
				ArrayList typeelems = TypeDomImpl.getAllElements(typedoc);
	
				for (int i = 0; i < _targetList.size(); i++) {
					
					if (monitor.isCanceled()) {
						throw new InterruptedException("Cancel has been requested.");
					}

					BookRegister br = (BookRegister) _targetList.get(i);
					
					String value = "";
					
					value = br.getTitle();
					monitor.subTask(new StringBuffer("Create MetaData of Book: ").append(value).toString());
					monitor.worked(1);
					
					String path = br.getPath();
					if (path != null && path.length() > 0) {
						ArrayList docs = GetDocumentsWithPath(path);
						if (docs.size() > 0) {
							for (int k = 0; k < docs.size(); k++) {
								_reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(k), "data"));
							}
						}
					}
					
					Document datadoc = DataDomImpl.createDocument(typedoc);
					
					addIBooksToDataDoc(datadoc, typeelems, br);
					
					_reqs.add(new Request(Request.CMD_ADDDOCUMENT, datadoc, "data"));
					
					br.setRegist(true);
					
				}

				monitor.subTask("Add MetaData of Book to XML-DB...");
	
				monitor.worked(0);
	
			} catch (Exception e) {
				System.err.println(e.getMessage());
				if (!monitor.isCanceled()) throw new InvocationTargetException(e);
			}
			
			if (monitor.isCanceled()) {
				throw new InterruptedException("Cancel has been requested.");
			}
	
			monitor.worked(0);
		
			monitor.done();
		}
	}

	/**
	 * Registers every checked row and reports whether it succeeded. It returns true when nothing
	 * is checked; otherwise it returns true only if the progress dialog returned normally, and
	 * false after a cancel or failure. addDB runs in both cases and sends whatever requests were
	 * queued.
	 */
	public boolean DoAdd() {
	
		ArrayList targetList = new ArrayList();
		ArrayList al = (ArrayList) tableViewer.getInput();
		for (int i = 0; i < al.size(); i++) {
			Object obj = al.get(i);
			if (obj instanceof BookRegister) {
				if (((BookRegister) obj).getChecked()) {
					targetList.add(obj);
				}
			}
		}
		
		if (targetList.size() > 0) {
		
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
			AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
			boolean done = false;
			try {
				dialog.run(true, true, addThread);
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
	 * Serializes a mapping register into a mapping document. The root carries mappingtype ibooks
	 * and ccgid, which is empty when the register's id is -1. Each parser name gets an element
	 * child holding optional item, text and mode children, the same structure updateAllMapping
	 * reads back. Any exception returns null, and saveAllMapping skips such registers.
	 */
	private Document writeMappingDoc(MappingRegisterWithControlValue  mapreg) {
		
        Document doc = null;

        try {
        	doc = DomImpl.createDocument(MappingCollectionName, true);

            Element root_elem = doc.getDocumentElement();
            
            root_elem.setAttribute("mappingtype", MappingType);
            long ccgid = mapreg.getCcgID();
            if (ccgid == -1) {
                root_elem.setAttribute("ccgid", "");
            } else {
                root_elem.setAttribute("ccgid", String.valueOf(ccgid));
            }
            
            String itemnames[] = mapreg.getParserNames();
            for (int i = 0; i < itemnames.length; i++) {
	            Element itemname_elem = doc.createElement("element");
	            itemname_elem.setAttribute("name", itemnames[i]);
	            root_elem.appendChild(itemname_elem);
                
                MappingControlValue mcv = (MappingControlValue) mapreg.getControlValue(itemnames[i]);
                if (mcv != null) {
                	
	                String item = mcv.GetItem();
	                if (item != null) {
		                Element item_elem = doc.createElement("item");
		                DomImpl.setElementText(item_elem, item);
		                itemname_elem.appendChild(item_elem);
	                }
	                
	                String text = mcv.GetText();
	                if (text != null) {
		                Element text_elem = doc.createElement("text");
		                DomImpl.setElementText(text_elem, text);
		                itemname_elem.appendChild(text_elem);
	                }
	                
	                String mode = mcv.GetModeString();
	                if (mode != null) {
		                Element item_elem = doc.createElement("mode");
		                DomImpl.setElementText(item_elem, mode);
		                itemname_elem.appendChild(item_elem);
	                }

                }
            }

        } catch (Exception e) {
        	
        	doc = null;
        	
        }
    	
        return doc;
        
    }
	
	/**
	 * One MappingRegisterWithControlValue per type document. It stays null until DoAdd(int) or
	 * DoMappingDialog builds it on first use.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList mapRegs = null;

	/**
	 * Fetches every document in the type collection. It returns null only when the framework
	 * plugin is missing.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList GetTypeDocuments() {
		
		ArrayList list = null;
		
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return list;
		}
		
		String xpath = "/type";
		System.out.println(new StringBuffer("iBooks xpath = ").append(xpath).toString());
		
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		list = plugin.getDocumentsOfQuery(req);
		
		System.out.println(new StringBuffer("iBooks Result size = ").append(list.size()));

		return list;
	}

	/**
	 * Rebuilds the register list from scratch. With no type documents the list stays empty rather
	 * than null.
	 */
	private void createMappingRegister() {
		
		mapRegs = new ArrayList();
		
		ArrayList typedocs = GetTypeDocuments();
		if (typedocs == null) {
			return;
		}

		for (int i = 0; i < typedocs.size(); i++) {

			Document typedoc = (Document) typedocs.get(i);
			
			mapRegs.add(new MappingRegisterWithControlValue(typedoc));
			
    	}
    	
	}

	/**
	 * Works on the register whose type document is this exact object. It rebuilds that register's
	 * parsers and removes control values whose key no longer matches any parser name, compared
	 * ignoring case. If the registers were never built, it just builds them.
	 */
	private void updateMappingRegister(Document typedoc) {
		
		if (mapRegs == null) {
			createMappingRegister();
			return;
		}

		for (int j = 0; j < mapRegs.size(); j++) {
			MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(j);
			if (mapreg.getTypeDoc() == typedoc) {
				mapreg.createCcgParsers();
				String[] keys = mapreg.getControlValuesKeys();
				for (int k = 0; k < keys.length; k++) {
					String key = keys[k];
					int l = 0;
					for (l = 0; l < mapreg.count(); l++) {
						if (mapreg.getParserName(l).equalsIgnoreCase(key)) {
							break;
						}
					}
					if (l >= mapreg.count()) {
						mapreg.removeControlValue(key);
					}
				}
				break;
			}
    	}
		
	}

	/**
	 * Replaces all stored mappings of this view in two updates. The first deletes every mapping
	 * document with mappingtype ibooks, and the second adds a freshly written document for each
	 * register.
	 */
	private void saveAllMapping() {
		
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return;
		}
		
		ArrayList docs = null;
		
		String xpath = new String();
		xpath = new StringBuffer(xpath).append("/").append(MappingCollectionName).toString();
		xpath = new StringBuffer(xpath).append("[@mappingtype=").toString();
		xpath = new StringBuffer(xpath).append("'").append(MappingType).append("'").toString();
		xpath = new StringBuffer(xpath).append("]").toString();
		System.out.println(new StringBuffer("iBooks xpath = ").append(xpath).toString());
		
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "mapping");
		docs = plugin.getDocumentsOfQuery(req);
		
	    System.out.println(new StringBuffer("iBooks Result size = ").append(docs.size()).toString());
	    
	    if (docs.size() > 0) {
	    	ArrayList reqs = new ArrayList();
			for (int i = 0; i < docs.size(); i++) {
				reqs.add(new Request(Request.CMD_DELDOCUMENT, docs.get(i), "mapping"));
			}
			plugin.updateDocuments(reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
			reqs.clear();	
			reqs = null;
		}
		docs = null;
		
		ArrayList reqs = new ArrayList();
		for (int i = 0; i < mapRegs.size(); i++) {
			Document doc = writeMappingDoc((MappingRegisterWithControlValue) mapRegs.get(i));
			if (doc != null) {
				reqs.add(new Request(Request.CMD_ADDDOCUMENT, doc, "mapping"));
			}
		}
		if (reqs.size() > 0) {
			plugin.updateDocuments(reqs, iBooksPlugin.getDefault().getBundle().getSymbolicName());
		}

	}
	
	/**
	 * Loads saved mappings into the registers, looking up for each register the mapping document
	 * with mappingtype ibooks and that register's ccgid. In a found document, element entries
	 * become control values for parser names that match ignoring case. An item is accepted only if
	 * it names a BookRegister property, while text and mode are taken as stored. A register of
	 * type iBooks with no saved document gets a default instead: each parser name that equals a
	 * book property maps to that property in mode 0.
	 */
	private void updateAllMapping() {
		
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) {
			return;
		}

		for (int m = 0; m < mapRegs.size(); m++) {
			MappingRegisterWithControlValue mapreg = (MappingRegisterWithControlValue)mapRegs.get(m);

			ArrayList mapDocs = null;
			
			String xpath = new String();
			xpath = new StringBuffer(xpath).append("/").append(MappingCollectionName).toString();
			xpath = new StringBuffer(xpath).append("[").toString();
			xpath = new StringBuffer(xpath).append("@mappingtype=").toString();
			xpath = new StringBuffer(xpath).append("'").append(MappingType).append("'").toString();
			xpath = new StringBuffer(xpath).append(" and ").toString();
			xpath = new StringBuffer(xpath).append("@ccgid=").toString();
			xpath = new StringBuffer(xpath).append("'").append(mapreg.getCcgID()).append("'").toString();
			xpath = new StringBuffer(xpath).append("]").toString();
			System.out.println(new StringBuffer("iBooks xpath = ").append(xpath).toString());
			
			Request req = new Request(Request.CMD_XPATHQUERY, xpath, "mapping");
			mapDocs = plugin.getDocumentsOfQuery(req);
			
		    System.out.println(new StringBuffer("iBooks Result size = ").append(mapDocs.size()).toString());
		    
		    if (mapDocs.size() > 0) {
				// only the first mapping document found is applied
				Document mapDoc = (Document) mapDocs.get(0);
				
				Element root_elem = mapDoc.getDocumentElement();

				NodeList nl_itemname = root_elem.getElementsByTagName("element");
			    for(int i = 0; i < nl_itemname.getLength(); i++) {
					
				    Element itemname_elem = (Element) nl_itemname.item(i);
				    String itemname = itemname_elem.getAttribute("name");
				    
			    	MappingControlValue mcv = (MappingControlValue) mapreg.getControlValue(itemname);
			    	if (mcv == null) {
			    		String[] itemnames = mapreg.getParserNames();
			    		for (int j = 0; j < itemnames.length; j++) {
			    			if (itemnames[j].equalsIgnoreCase(itemname)) {
						    	mcv = new MappingControlValue();
						    	mapreg.putControlValue(itemname, mcv);
			    				break;
			    			}
			    		}
			    	}
			    	if (mcv != null) {
				    	NodeList nl = itemname_elem.getChildNodes();
				    	for(int j = 0; j < nl.getLength(); j++) {
							
						    Element mcv_elem = (Element) nl.item(j);
						    String key = mcv_elem.getNodeName();
						    String value = DomImpl.getElementText(mcv_elem);

						    if (key.equalsIgnoreCase("item")) {
						    	int k;
								for(k = 0;k < BookRegister.properties.length;k++){
									if(BookRegister.properties[k].equalsIgnoreCase(value)){
										mcv.SetItem(value);
										break;
									}
								}
						    } else if (key.equalsIgnoreCase("text")) {
						    	mcv.SetText(value);
						    } else if (key.equalsIgnoreCase("mode")) {
						    	mcv.SetModeString(value);
						    }
				    	}
				    	mcv = null;
			    	}
			    }
			} else {
				String ccgtype = mapreg.getCcgType();
				if (ccgtype.equals("iBooks")) {
					String itemnames[] = mapreg.getParserNames();
					for (int j = 0; j < itemnames.length; j++) {
						MappingControlValue mcv = new MappingControlValue();
						for ( int k = 0; k < BookRegister.properties.length; k++) {
							if (BookRegister.properties[k].equalsIgnoreCase(itemnames[j])) {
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
	
	/**
	 * Edits the JVM-wide http.proxyHost and http.proxyPort system properties, which later URL
	 * connections, such as the searches and thumbnail downloads, read. The fields start with the
	 * current values, or empty.
	 */
	public static class ProxySettingDialog extends Dialog {

		private Text textHost;
		private Text textPort;
    	iBooks outer;
		
		protected ProxySettingDialog(iBooks outer, Shell parentShell) {
			super(parentShell);
			this.outer = outer;
		}
		/**
		 * Returns the initial size to use for the shell.
		 */
		protected Point getInitialSize() {
			return new Point(320,240);
		}
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
		    GridData data = null;
		    GridLayout gl = null;
		    
		    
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
		    
		    data = new GridData(GridData.FILL_HORIZONTAL);
		    textHost.setLayoutData(data);
		    data = new GridData(GridData.FILL_HORIZONTAL);
		    textPort.setLayoutData(data);
			
			return composite;
		}
		/**
		 * Adds OK and Cancel buttons to this dialog's button bar.
		 * 
		 * @param parent
		 *            the button bar composite
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		/**
		 * OK copies the two fields into the system properties, and any button then closes the
		 * dialog.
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

}
