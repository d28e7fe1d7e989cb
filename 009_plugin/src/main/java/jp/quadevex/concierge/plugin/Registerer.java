package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jp.quadevex.concierge.editor.DataDialog;
import jp.quadevex.concierge.editor.DataDialogInput;
import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.registerer.FileListDialog;
import jp.quadevex.concierge.plugin.registerer.TypeSelectionDialog;
import jp.quadevex.concierge.plugin.registerer.comparator.BaseComparator;
import jp.quadevex.concierge.plugin.registerer.comparator.IDComparator;
import jp.quadevex.concierge.plugin.registerer.comparator.PathComparator;
import jp.quadevex.concierge.plugin.registerer.comparator.TypeComparator;
import jp.quadevex.concierge.plugin.registerer.preferences.RegistererPreferencePage;
import jp.quadevex.concierge.util.SystemUtil;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class defines the view that is for register new documents and monitor updates of 
 * documents in the database.
 *
 */
public class Registerer extends ConciergeViewPart {
	private IMemento memento;
	private TableViewer typeviewer;
	private TableViewer fileviewer;
	private Action addAction;
	private Action editAction;
	private Action editedAction;
	private Action removeAction;
	private Action monitorAction;

	private static final Color BLACKCOLOR = new Color(null, 0, 0, 0);
	private static final Color GREENCOLOR = new Color(null, 0, 128, 0);
	private static final ImageDescriptor openeye = RegistererPlugin.getImageDescriptor("icons/openeye.png");
	private static final ImageDescriptor closeeye = RegistererPlugin.getImageDescriptor("icons/closeeye.png");
	private static final ImageDescriptor editicon = RegistererPlugin.getImageDescriptor("icons/editmetadata.png");
	private static final ImageDescriptor addicon = RegistererPlugin.getImageDescriptor("icons/additem.png");

	private SashForm sashform;
	private ArrayList<Document> typedocs;

	/**
	 * Convert type name.
	 * @param type original type name.
	 * @return converted type name.
	 */
	private String getLabelFromType(String type) {
		// Only the displayed label changes; the type name itself stays "Unclassified".
		if (type.equals("Unclassified")) {
			return "Not Classify";
		} else {
			return type;
		}
	}

	/**
	 *
	 * The content provider class is responsible for providing objects to the view. It can wrap existing objects in
	 * adapters or simply return objects as-is. These objects may be sensitive to the current input of the view, or ignore
	 * it and always show the same content (like Task List, for example). 
	 *
	 */
	private class TypeContentProvider implements IStructuredContentProvider {
		/**
		 * dispose
		 */
		public void dispose() {
		}
		/**
		 * Get elements.
		 * @param dataset input data.
		 * @return elements.
		 */
		public Object[] getElements(Object dataset) {
			// The viewer input must be an ArrayList of type documents.
			return ((ArrayList<Document>) dataset).toArray();
		}
		/**
		 * Input changed.
		 * @param viewer view.
		 * @param oldInput old input.
		 * @param newInput new input.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 *
	 * A programmatic interface to a label provider that presents objects in a table. A table label provider tells its table viewer how to label objects in a particular column of 
	 * the table. 
	 * If you provide a table label provider for a table viewer, you must provide information for all columns (including the 0th), and the information must be correct. It is also important to not have any images that overlap the viewer border due to padding around the element. In addition to the general methods inherited from class ILabelProvider, the methods here specify what each column looks like for the element. You should return the appropriate information/image even for optional columns that are currently invisible. This is to avoid a screen update when the user changes the visible order or visibility of the columns. 
	 *
	 */
	private class TypeLabelProvider implements ITableLabelProvider {
		/**
		 * Is label property.
		 * @param object object.
		 * @param property property.
		 * @return boolean.
		 */
		public boolean isLabelProperty(Object object, String property) {
			return false;
		}

		/**
		 * dispose
		 */
		public void dispose() {
		}

		/**
		 * Get column image.
		 * @param object object.
		 * @param index index.
		 * @return image.
		 */
		public Image getColumnImage(Object object, int index) {
			// Every column gets the same image; this table has a single column.
			return TypeDomImpl.getImage((Document) object, typeviewer.getTable().getDisplay());
		}

		/**
		 * Get column text.
		 * @param object object.
		 * @param index index.
		 * @return text.
		 */
		public String getColumnText(Object object, int index) {
			return getLabelFromType(TypeDomImpl.getTypeName((Document) object));
		}

		/**
		 * Remove listener.
		 * @param listener listener
		 */
		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * Add listener.
		 * @param listener listener
		 */
		public void addListener(ILabelProviderListener listener) {
		}

		/**
		 * Get background.
		 * @return background color.
		 * @param element element.
		 */
		public Color getBackground(Object element) {
			return null;
		}

		/**
		 * Get foreground.
		 * @return foreground color.
		 * @param element element.
		 */
		public Color getForeground(Object element) {
			return null;
		}
	}

	/**
	 *
	 * The content provider class is responsible for providing objects to the view. It can wrap existing objects in
	 * adapters or simply return objects as-is. These objects may be sensitive to the current input of the view, or ignore
	 * it and always show the same content (like Task List, for example). 
	 *
	 */
	private class FileContentProvider implements IStructuredContentProvider {
		/**
		 * Get elements.
		 * @param inputElement input element.
		 * @return object elements.
		 */
		public Object[] getElements(Object inputElement) {
			return ((ArrayList<Document>) inputElement).toArray();
		}

		/**
		 * dispose
		 */
		public void dispose() {
		}

		/**
		 * Input changed.
		 * @param viewer viewer.
		 * @param oldInput old input.
		 * @param newInput new input.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 *
	 * A programmatic interface to a label provider that presents objects in a table. A table label provider tells its table viewer how to label objects in a particular column of 
	 * the table. 
	 * If you provide a table label provider for a table viewer, you must provide information for all columns (including the 0th), and the information must be correct. It is also important to not have any images that overlap the viewer border due to padding around the element. In addition to the general methods inherited from class ILabelProvider, the methods here specify what each column looks like for the element. You should return the appropriate information/image even for optional columns that are currently invisible. This is to avoid a screen update when the user changes the visible order or visibility of the columns. 
	 *
	 */
	private class FileLabelProvider implements ITableLabelProvider, IColorProvider {
		/**
		 * Get column image.
		 * @param element element.
		 * @param columnIndex column index.
		 * @return image.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Get column text.
		 * @param element element.
		 * @param columnIndex column index.
		 * @return text.
		 */
		public String getColumnText(Object element, int columnIndex) {
			TableColumn tc = fileviewer.getTable().getColumn(columnIndex);
			String title = tc.getText();
			Document doc = (Document) element;
			// The column is chosen by its header text, so these titles must match those given in
			// createPartControl. An unknown title gives an empty cell. "Content" shows the file
			// information text.
			if (title == "File") {
				return DataDomImpl.getFilePath(doc);
			} else if (title == "Type") {
				return DataDomImpl.getAllTypes(doc);
			} else if (title == "ID") {
				return String.valueOf(DomImpl.getID(doc));
			} else if (title == "File information") {
				return DataDomImpl.getFileInformationText(doc);
			} else if (title == "Content") {
				return DataDomImpl.getFileInformationText(doc);
			} else {
				return null;
			}
		}

		/**
		 * Add listener.
		 * @param listener listener.
		 */
		public void addListener(ILabelProviderListener listener) {
		}

		/**
		 * dispose
		 */
		public void dispose() {
		}

		/**
		 * is label property.
		 * @param element element.
		 * @param property property.
		 * @return boolean.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		/**
		 * Remove listener.
		 * @param listener listener.
		 */
		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * Get background.
		 * @param element element.
		 * @return background.
		 */
		public Color getBackground(Object element) {
			return null;
		}

		/**
		 * Get foreground.
		 * @param element element.
		 * @return foreground.
		 */
		public Color getForeground(Object element) {
			// Green marks documents not yet edited, where the created time equals the
			// last-modified time. Edited ones are black.
			return isEdited((Document) element) ? BLACKCOLOR : GREENCOLOR;
		}
	}

	/**
	 * Get column width from stored position information.
	 * @param column column.
	 * @return width.
	 */
	private int getColumnWidth(String column) {
		// The result is null when no width was saved under this title, for example for a newly
		// added column. Such a column gets 100 pixels.
		Integer w = memento.getInteger(column);
		if (w != null) {
			return w;
		} else
			return 100;
	}

	/**
	 * Determine whether a XML document is edited after fetched from the database. 
	 * @param doc a Document before edited.
	 * @return true if edited.
	 */
	private boolean isEdited(Document doc) {
		long tcrt = DomImpl.getCreatedTime(doc);
		long tlmd = DomImpl.getLastModifiedTime(doc);
		// A document counts as edited once its times differ. For example, created 1000 and
		// modified 1000 is not edited; modified 1500 is.
		if (tcrt != tlmd) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determine whether this file tableViewer contains the specified document.
	 * @param doc a Document.
	 * @return true if this file tableViewer contains the specified document. 
	 */
	private boolean contains(Document doc) {
		Document ed = getByDocument(doc);
		if (ed != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return an editedDocument from this file tableviewer that has the same ID with specified doc.
	 * Return null if the corresponding document does not exist.
	 * @param doc the document.
	 * @return the corresponding document.
	 */
	private Document getByDocument(Document doc) {
		ArrayList<Document> docs = (ArrayList<Document>) fileviewer.getInput();
		for (int i = 0; i < docs.size(); i++) {
			// Matching is by ID, not identity, and the first match wins. The viewer input must
			// already be set (createPartControl does this).
			if (DomImpl.equalsByID(docs.get(i), doc)) {
				return docs.get(i);
			}
		}
		return null;
	}

	/**
	 * init
	 * @param site
	 * @param memento
	 * @throws PartInitException
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The memento is kept before createPartControl runs so that column widths and sash weights
		// can be restored. It is null when the view has no saved state.
		this.memento = memento;
		super.init(site, memento);
	}

	/**
	 * Save this Registerer(view part) state(Size, position, etc) and registered document informations etc. 
	 * @param memento object to store state information.
	 */
	public void saveState(IMemento memento) {
		super.saveState(memento);
		TableColumn[] tcs = fileviewer.getTable().getColumns();
		for (int i = 0; i < tcs.length; i++) {
			// The column header text is the memento key. getColumnWidth reads widths back by the
			// same titles, so renaming a column drops its saved width and it falls back to 100.
			memento.putInteger(tcs[i].getText(), tcs[i].getWidth());
		}
		int[] w = sashform.getWeights();
		// These keys are read back in createPartControl; renaming one here loses the saved sash
		// ratio.
		memento.putInteger("RegistererSashRatioU", w[0]);
		memento.putInteger("RegistererSashRatioD", w[1]);
		Configure.saveDocuments((ArrayList<Document>) fileviewer.getInput(), false);

	}

	/**
	 * Add Column to specified tableviewer.
	 * @param parent TableViewer to add.
	 * @param title Column name.
	 * @param width Initial width value.
	 * @param alignment Initial alignment input.(SWT.(LEFT, CENTER, RIGHT))
	 * @param rsz Specify whether this column is resizable.
	 * @param mv Specify whether this column is movable. 
	 */
	private void addColumn(final TableViewer parent, String title, int width, int alignment, boolean rsz, boolean mv,
		BaseComparator bc) {
		final Table tbl = parent.getTable();
		TableColumn tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText(title);
		tc.setWidth(width);
		// The column is created left-aligned; the requested alignment is applied here.
		tc.setAlignment(alignment);
		tc.setResizable(rsz);
		tc.setMoveable(mv);
		// A column without a comparator gets no sort listener and cannot be sorted by clicking its
		// header.
		if (bc == null)
			return;
		tc.setData("Comparator", bc);
		tc.setData("Direction", String.valueOf(SWT.UP));
		tc.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				ArrayList<Document> list = (ArrayList<Document>) parent.getInput();
				if (list == null)
					return;
				TableColumn tc = (TableColumn) e.widget;
				BaseComparator comp = (BaseComparator) tc.getData("Comparator");
				if (comp == null)
					return;
				// The list is sorted in place. The viewer is detached first and then given the
				// same list back, so it rebuilds its rows in the new order.
				parent.setInput(null);
				comp.setColumn(tc);
				comp.changeSortOrder();
				Collections.sort(list, comp);
				parent.setInput(list);
				// "Direction" is stored as a string holding SWT.UP or SWT.DOWN and flips on every
				// click. It starts at UP, so the first click shows DOWN. The comparator keeps its
				// own order, toggled by changeSortOrder, so both must change on every click to
				// stay in step.
				int newdir = (Integer.parseInt((String) tc.getData("Direction")) == SWT.UP) ? SWT.DOWN : SWT.UP;
				parent.getTable().setSortColumn(tc);
				parent.getTable().setSortDirection(newdir);
				tc.setData("Direction", String.valueOf(newdir));
			}
		});
	}

	/**
	 * This method is called on startup of this view.
	 * @param parent the parent composite of this view.
	 */
	public void createPartControl(Composite parent) {
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 3;
		gl.marginHeight = 3;
		gl.verticalSpacing = 0;
		parent.setLayout(gl);
		sashform = new SashForm(parent, SWT.HORIZONTAL);
		sashform.setLayoutData(new GridData(GridData.FILL_BOTH));

		typeviewer = new TableViewer(sashform, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		typeviewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		addColumn(typeviewer, "Type", 100, SWT.LEFT, true, false, null);
		final Font typefont = new Font(parent.getDisplay(), "Vernada", 10, SWT.NONE);
		typeviewer.getTable().setFont(typefont);
		typeviewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				typefont.dispose();
			}
		});
		typeviewer.setContentProvider(new TypeContentProvider());
		typeviewer.setLabelProvider(new TypeLabelProvider());
		typeviewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[] { FileTransfer.getInstance() }, new TableDropListener());
		typeviewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click on the type list clears its selection.
				typeviewer.getTable().deselectAll();
			}
		});
		typedocs = TypeManager.getSortedTypeDocuments(true, false, true);
		ArrayList<Document> tdocs = new ArrayList<Document>();
		// Only type documents with dialog mode set are offered as drop targets in the type list.
		for (int i = 0; i < typedocs.size(); i++) {
			Document tdoc = typedocs.get(i);
			if (TypeDomImpl.getDialogMode(tdoc)) {
				tdocs.add(tdoc);
			}
		}
		typedocs = tdocs;
		typeviewer.setInput(typedocs);

		// For new document registeration.
		fileviewer = new TableViewer(sashform, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		fileviewer.getTable().setLinesVisible(true);
		fileviewer.getTable().setHeaderVisible(true);
		fileviewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[] { FileTransfer.getInstance() }, new FileTableDropListener());
		// A saved state gives stored widths, with 100 for any missing title. Without one, the
		// fixed defaults below are used.
		if (memento != null) {
			addColumn(fileviewer, "File", getColumnWidth("File"), SWT.LEFT, true, false, new PathComparator());
			addColumn(fileviewer, "Type", getColumnWidth("Type"), SWT.LEFT, true, false, new TypeComparator());
			addColumn(fileviewer, "ID", getColumnWidth("ID"), SWT.LEFT, true, false, new IDComparator());
			addColumn(fileviewer, "Content", getColumnWidth("Content"), SWT.LEFT, true, false, null);
		} else {
			addColumn(fileviewer, "File", 300, SWT.LEFT, true, false, new PathComparator());
			addColumn(fileviewer, "Type", 100, SWT.LEFT, true, false, new TypeComparator());
			addColumn(fileviewer, "ID", 150, SWT.LEFT, true, false, new IDComparator());
			addColumn(fileviewer, "Content", 300, SWT.LEFT, true, false, null);
		}
		fileviewer.setContentProvider(new FileContentProvider());
		fileviewer.setLabelProvider(new FileLabelProvider());
		fileviewer.setInput(Configure.loadDocuments());
		fileviewer.getTable().addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click anywhere in the file table runs Edit on the current selection.
				editAction.run();
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}
		});
		try {
			// getInteger returns an Integer, so unboxing throws NullPointerException when there is
			// no memento or either key was never saved. The catch then falls back to a 30/70
			// split. The keys must match those written in saveState.
			int uratio = memento.getInteger("RegistererSashRatioU");
			int dratio = memento.getInteger("RegistererSashRatioD");
			sashform.setWeights(new int[] { uratio, dratio });
		} catch (Exception e) {
			sashform.setWeights(new int[] { 30, 70 });
		}

		// Register database listener.
		FrameworkPlugin.addDatabaseListener(
			"data",
			new CCGUpdateThread(fileviewer.getControl(), new ICCGUpdateListener() {
				public void updated(CCGUpdateEvent ev) {
					// Failed updates and changes to the "ccgconfig" collection are ignored; only
					// successful data changes reach the list.
					if ((ev.success == false) || // Failed to update DB.
						ev.collection.equals("ccgconfig")) { // Configurations has been changed.
						return;
					}

					switch (ev.type) {
					case ADD_DOCUMENT :
						// When there is no active page, or this view is not open there, added
						// documents cannot be shown. They are copied into a typed list and stored
						// through Configure.saveDocuments with true instead.
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						if (page == null) {
							ArrayList<Document> docs = new ArrayList<Document>();
							for (int i = 0; i < ev.documents.size(); i++) {
								docs.add(ev.documents.get(i));
							}
							Configure.saveDocuments(docs, true);
							break;
						}
						ConciergeViewPart registerer = (ConciergeViewPart) page.findView("jp.quadevex.concierge.plugin.registerer");
						if (registerer == null) {
							ArrayList<Document> docs = new ArrayList<Document>();
							for (int i = 0; i < ev.documents.size(); i++) {
								docs.add(ev.documents.get(i));
							}
							Configure.saveDocuments(docs, true);
							break;
						}
						// addDocuments skips documents whose ID is already listed, so repeated
						// events do not create duplicate rows.
						addDocuments(ev.documents);
						String msg = new StringBuilder("Added ").append(ev.documents.size()).append(" documents").toString();
						RegistererPlugin.getDefault().setConsoleMessage(msg);
						break;
					case DEL_DOCUMENT :
						ArrayList<Document> docsd = (ArrayList<Document>) fileviewer.getInput();
						ArrayList<Document> rmdocs = new ArrayList<Document>();
						for (int i = 0; i < docsd.size(); i++) {
							Document ddoc = docsd.get(i);
							Document ndoc = DomImpl.findDocument(ev.documents, ddoc);
							if (ndoc != null) {
								rmdocs.add(ddoc);
							}
						}
						docsd.removeAll(rmdocs);
						fileviewer.refresh();
						break;
					case UPD_DOCUMENT :
						ArrayList<Document> docsu = (ArrayList<Document>) fileviewer.getInput();
						for (int i = 0; i < docsu.size(); i++) {
							Document doc = DomImpl.findDocument(ev.documents, docsu.get(i));
							if (doc != null) {
								// An updated document's contents are copied into the listed object
								// rather than replacing it. The list keeps the same objects, so
								// selections and references into it stay valid.
								DomImpl.copyDocumentContents(doc, docsu.get(i));
							}
						}
						fileviewer.refresh();
						break;
					}
				}
			}));
		makeActions();
		hookContextMenu();
		contributeToActionBars();
	}

	/**
	 * Recursive function to get all regular(not start with "." files which is regarded files like invisible file in UNIX system) files under specified path (dir).
	 * @param dir in string that specifies path.
	 * @return file path Arraylist.
	 */
	private ArrayList<String> getAllFiles(String dir) {
		ArrayList<String> files = new ArrayList<String>();
		File f = new File(dir);
		File[] cf = f.listFiles(); // Can get not only regular files but directories. 
		if (cf == null) {
			return files;
		}
		// Names starting with "." are skipped. Hidden directories are therefore never searched.
		// Every result is an absolute path to a non-directory. For example, a directory holding
		// a.txt, .git/ and sub/b.txt yields a.txt and sub/b.txt, in the order listFiles returns
		// them.
		for (int i = 0; i < cf.length; i++) {
			if (cf[i].getName().startsWith(".")) {
				continue;
			}
			if (cf[i].isDirectory()) {
				files.addAll(getAllFiles(cf[i].getAbsolutePath()));
			} else {
				files.add(cf[i].getAbsolutePath());
			}
		}
		return files;
	}

	/**
	 * Create new documents for unregistered files and add the type data to registered ones.
	 * @param adddocs receives the newly created documents.
	 * @param upddocs receives the updated registered documents, or null to leave them as they are.
	 * @param files file paths.
	 * @param typedoc type document.
	 */
	private void getUpdateDocuments(ArrayList<Document> adddocs, ArrayList<Document> upddocs, ArrayList<String> files, Document typedoc) {
		for (int i = 0; i < files.size(); i++) {
			ArrayList<Document> docs = FrameworkPlugin.getDocumentsByOriginalPath(files.get(i));
			// A path with no stored document gets a new document built from the type. Existing
			// documents only gain the type when upddocs is non-null, and a document that already
			// holds data of this type is left out of upddocs.
			if (docs == null || docs.size() <= 0) {
				Document ndoc = DataDomImpl.createDocument(typedoc);
				DataDomImpl.setFilePath(ndoc, files.get(i));
				DataDomImpl.filloutFileInformation(ndoc);
				adddocs.add(ndoc);
			} else {
				// Write typedoc to existing documents.
				if (upddocs != null) {
					for (int j = 0; j < docs.size(); j++) {
						String type = TypeDomImpl.getTypeName(typedoc);
						Element te = DataDomImpl.getDataOfType(docs.get(j), type);
						if (te == null) {
							DataDomImpl.addDataOfType(docs.get(j), typedoc);
							upddocs.add(docs.get(j));
						}
					}
				}
			}
		}
	}

	/**
	 * DROP listener for the fileviewer. 
	 */
	private class FileTableDropListener extends DropTargetAdapter {
		public void drop(DropTargetEvent e) {
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
				String[] files = (String[]) e.data;
				if (files == null) {
					return;
				}
				for (int i = 0; i < files.length; i++) {
					files[i] = SystemUtil.convert(files[i]);
				}
				ArrayList<Document> newdocs = new ArrayList<Document>();
				ArrayList<Document> upddocs = null;
				boolean registered = false;
				for (int i = 0; i < files.length; i++) {
					// Allow to drag multiple files.
					if (FrameworkPlugin.isDocumentedByOriginalPath(files[i])) {
						registered = true;
						continue;
					}
					TypeSelectionDialog tsd = new TypeSelectionDialog(getViewSite().getShell());
					tsd.setFile(FilenameUtils.getName(files[i]));
					if (tsd.open() == Dialog.CANCEL) {
						continue;
					}

					String type = tsd.getType();
					// This option label is compared verbatim, leading spaces included. Unlike the
					// Add action, which matches the full path, the preference match here uses only
					// the file name.
					if (type.equals("    [Use preference configuration]")) {
						type = RegistererPreferencePage.getManualType(FilenameUtils.getName(files[i]));
						if (type == null) {
							// matched type is null so 
							// register this file as Unclassified.
							if (MessageDialog.openConfirm(getViewSite().getShell(), "No match", "The file does not match any regex in the preference.\n Register as Unclassified?") == false) {
								// Declining stops the whole drop. Nothing is sent, including
								// documents already prepared for earlier files.
								return;
							} else {
								type = "Unclassified";
							}
						}
					}

					Document tdoc = TypeManager.getTypeDocument(type);

					// This marks where this file's new documents begin in newdocs. Only those
					// receive this file's chosen type, since each dropped file can get a different
					// type.
					int first = newdocs.size();
					File ff = new File(files[i]);
					if (ff.isDirectory()) {
						// Check child files.
						FileListDialog fld = new FileListDialog(fileviewer.getControl().getShell());
						fld.setCheckExtension(RegistererPreferencePage.getExtensions());
						fld.setFiles(getAllFiles(files[i]));
						if (fld.open() == Dialog.CANCEL) {
							// Cancelling the file list also abandons the whole drop, including
							// work done for earlier files.
							return;
						}
						ArrayList<String> sfiles = fld.getFilesToBeRegistered();
						// For a folder type, the dropped folder itself is registered along with
						// the chosen files.
						if (TypeDomImpl.getFolderType(tdoc)) {
							// Add folder path.
							sfiles.add(files[i]);
						}
						if (upddocs == null) {
							upddocs = new ArrayList<Document>();
						}
						getUpdateDocuments(newdocs, upddocs, sfiles, tdoc);
					} else {
						ArrayList sfiles = new ArrayList<String>();
						sfiles.add(files[i]);
						getUpdateDocuments(newdocs, upddocs, sfiles, tdoc);
					}
					// Only the documents created for this file get its type.
					for (int j = first; j < newdocs.size(); j++) {
						DataDomImpl.setDefaultType(newdocs.get(j), type);
					}
				}
				if (registered) {
					MessageDialog.openInformation(getViewSite().getShell(), "Already registered", "Some files are already registered.");
				}
				// The request for new documents is added first. The request for existing documents
				// that gained the type follows, only when there are any.
				Request r = new Request(Request.CMD_ADDDOCUMENT, newdocs, "data");
				ArrayList<Request> reqs = new ArrayList<Request>();
				reqs.add(r);
				if (upddocs != null && upddocs.size() > 0) {
					r = new Request(Request.CMD_UPDDOCUMENT, upddocs, "data");
					reqs.add(r);
				}
				FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.getDefault().getBundle().getSymbolicName());
			}
		}
	}

	/**
	 * DROP listener for the typeviewer. 
	 */
	private class TableDropListener extends DropTargetAdapter {
		public void drop(DropTargetEvent e) {
			if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
				String[] files = (String[]) e.data;
				if (files == null) {
					return;
				}
				for (int i = 0; i < files.length; i++) {
					files[i] = SystemUtil.convert(files[i]);
				}
				// The type comes from the row the files were dropped on, and it applies to every
				// file in this drop.
				if (e.item == null) {
					return;
				}
				Document tdoc = (Document) e.item.getData();
				ArrayList<Document> newdocs = new ArrayList<Document>();
				ArrayList<Document> upddocs = null;
				boolean registered = false;
				for (int i = 0; i < files.length; i++) {
					// Allow to drag multiple files.
					if (FrameworkPlugin.isDocumentedByOriginalPath(files[i])) {
						registered = true;
						continue;
					}
					File ff = new File(files[i]);
					if (ff.isDirectory()) {
						// Check child files.
						FileListDialog fld = new FileListDialog(fileviewer.getControl().getShell());
						fld.setCheckExtension(RegistererPreferencePage.getExtensions());
						fld.setFiles(getAllFiles(files[i]));
						if (fld.open() == Dialog.CANCEL) {
							return;
						}
						ArrayList<String> sfiles = fld.getFilesToBeRegistered();
						if (TypeDomImpl.getFolderType(tdoc)) {
							// Add folder path.
							sfiles.add(files[i]);
						}
						if (upddocs == null) {
							upddocs = new ArrayList<Document>();
						}
						getUpdateDocuments(newdocs, upddocs, sfiles, tdoc);
					} else {
						ArrayList sfiles = new ArrayList<String>();
						sfiles.add(files[i]);
						getUpdateDocuments(newdocs, upddocs, sfiles, tdoc);
					}
				}
				if (registered) {
					MessageDialog.openInformation(getViewSite().getShell(), "Already registered", "Some files are already registered.");
				}
				String type = TypeDomImpl.getTypeName(tdoc);
				for (int i = 0; i < newdocs.size(); i++) {
					DataDomImpl.setDefaultType(newdocs.get(i), type);
				}
				ArrayList<Request> reqs = new ArrayList<Request>();
				if (newdocs.size() > 0) {
					Request r = new Request(Request.CMD_ADDDOCUMENT, newdocs, "data");
					reqs.add(r);
				}
				if (upddocs != null && upddocs.size() > 0) {
					Request r = new Request(Request.CMD_UPDDOCUMENT, upddocs, "data");
					reqs.add(r);
				}
				// Nothing is sent when every file was already registered or nothing was selected.
				if (reqs.size() > 0) {
					FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.getDefault().getBundle().getSymbolicName());
				}
			}
		}

	}

	/**
	 * Show context menu.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied and refilled by fillContextMenu each time it is shown.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(fileviewer.getControl());
		fileviewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, fileviewer);
	}

	/**
	 * Contribute to action bars.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Fill local pull down menu.
	 * @param manager menu manager.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
	}

	/**
	 * Fill context menu.
	 * @param manager menu manager.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(editAction);
		manager.add(removeAction);
		manager.add(editedAction);
		// The additions group lets other contributions join the menu registered with the site
		// below.
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * Fill local tool bar.
	 * @param manager menu manager.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(addAction);
		manager.add(editAction);
		manager.add(removeAction);
		manager.add(editedAction);
		manager.add(monitorAction);
	}

	/**
	 * Define contributions.
	 */
	private void makeActions() {
		addAction = new Action() {
			public void run() {
				FileDialog fd = new FileDialog(getViewSite().getShell(), SWT.OPEN);
				String path = fd.open();
				if (path == null) {
					return;
				}
				ArrayList<Document> docs = FrameworkPlugin.getDocumentsByOriginalPath(path);
				if (docs != null && docs.size() > 0) {
					if (MessageDialog.openConfirm(getViewSite().getShell(), "Already registered", "The specified file is already registered. \nShow this item to the view?") == false) {
						return;
					} else {
						// Only the first stored document for the path is looked up. If it is not
						// listed, the stored documents are added to the view; otherwise the
						// existing row is selected.
						Document doc = getByDocument(docs.get(0));
						if (doc == null) {
							addDocuments(docs);
						} else {
							fileviewer.setSelection(new StructuredSelection(doc));
						}
					}
					return;
				}
				TypeSelectionDialog tsd = new TypeSelectionDialog(getViewSite().getShell());
				if (tsd.open() == Dialog.CANCEL) {
					return;
				}
				// The registration check above uses the path as the dialog returned it; the
				// converted path is used from here on.
				path = SystemUtil.convert(path);
				String type = tsd.getType();
				ArrayList<Document> newdocs = new ArrayList<Document>();
				if (type.equals("    [Use preference configuration]")) {
					type = RegistererPreferencePage.getManualType(path);
					if (type == null) {
						// matched type is null so 
						// register this file as Unclassified.
						if (MessageDialog.openConfirm(getViewSite().getShell(), "No match", "The file does not match any regex in the preference.\n Register as Unclassified?") == false) {
							return;
						} else {
							type = "Unclassified";
						}
					}
				}
				Document mdoc = null;
				// "Unclassified" documents are created without a type document.
				if (type.equals("Unclassified")) {
					mdoc = DataDomImpl.createDocument();
				} else {
					Document tdoc = TypeManager.getTypeDocument(type);
					mdoc = DataDomImpl.createDocument(tdoc);
				}
				DataDomImpl.setDefaultType(mdoc, type);
				DataDomImpl.setFilePath(mdoc, path);
				DataDomImpl.filloutFileInformation(mdoc);
				newdocs.add(mdoc);
				Request r = new Request(Request.CMD_ADDDOCUMENT, newdocs, "data");
				ArrayList<Request> reqs = new ArrayList<Request>();
				reqs.add(r);
				FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.getDefault().getBundle().getSymbolicName());
			}
		};
		addAction.setToolTipText("Add item.");
		addAction.setText("Add");
		addAction.setImageDescriptor(addicon);

		editAction = new Action() {
			public void run() {
				IStructuredSelection sels = (IStructuredSelection) fileviewer.getSelection();
				Iterator<Document> it = sels.iterator();
				ArrayList<DataDialogInput> ddilist = new ArrayList<DataDialogInput>();
				while (it.hasNext()) {
					Document doc = it.next();
					// Each selected document is opened in the dialog with its own default type.
					DataDialogInput ddi = new DataDialogInput(doc, DataDomImpl.getDefaultType(doc), false);
					ddilist.add(ddi);
				}
				DataDialog dd = new DataDialog(getViewSite().getShell(), SWT.NONE);
				dd.setDocuments(ddilist, "jp.quadevex.concierge.plugin.registerer");
				dd.open();
			}
		};
		editAction.setToolTipText("Edit item.");
		editAction.setText("Edit");
		editAction.setImageDescriptor(editicon);

		editedAction = new Action() {
			public void run() {
				if (MessageDialog.openConfirm(fileviewer.getControl().getShell(), "Confirm", "Remove edited items from the list. OK?") == false) {
					return;
				}
				ArrayList<Document> edocs = (ArrayList<Document>) fileviewer.getInput();
				ArrayList<Document> ndocs = new ArrayList<Document>();
				for (int i = 0; i < edocs.size(); i++) {
					Document doc = edocs.get(i);
					// This only rebuilds the view's list. No request is sent to the database. The
					// shorter list is what saveState and dispose persist.
					if (isEdited(doc) == false) {
						ndocs.add(doc);
					}
				}
				fileviewer.setInput(ndocs);
			}
		};
		editedAction.setToolTipText("Remove edited items.");
		editedAction.setText("Remove edited items");
		editedAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_CUT));

		removeAction = new Action() {
			public void run() {
				IStructuredSelection sel = (IStructuredSelection) fileviewer.getSelection();
				if (sel == null || sel.size() == 0) {
					return;
				}
				if (MessageDialog.openConfirm(fileviewer.getTable().getShell(), "Registerer", "Delete?") == false) {
					return;
				}
				ArrayList<Request> reqs = new ArrayList<Request>();
				ArrayList<Document> ddocs = new ArrayList<Document>();
				Iterator<Document> en = sel.iterator();
				while (en.hasNext())
					ddocs.add(en.next());
				// This only asks for deletion. Rows leave the list when the DEL_DOCUMENT event
				// arrives in the database listener.
				reqs.add(new Request(Request.CMD_DELDOCUMENT, ddocs, "data"));
				FrameworkPlugin.updateDocuments(reqs, RegistererPlugin.getDefault().getBundle().getSymbolicName());
			}
		};
		removeAction.setToolTipText("Delete item.");
		removeAction.setText("Delete");
		removeAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		monitorAction = new Action() {
			public void run() {
				// The icon is the only record of whether monitoring is on. Each click swaps the
				// icon and calls the matching plugin method, so the two never drift apart.
				// Monitoring starts switched on when the actions are made.
				if (monitorAction.getImageDescriptor().equals(openeye)) {
					monitorAction.setImageDescriptor(closeeye);
					RegistererPlugin.getDefault().unmonitoringDirectory();
				} else {
					monitorAction.setImageDescriptor(openeye);
					RegistererPlugin.getDefault().monitoringDirectory();
				}
			}
		};
		monitorAction.setToolTipText("File monitor On/Off.");
		monitorAction.setImageDescriptor(openeye);
		// Monitoring is started every time this view's controls are created, to match the open-eye
		// icon set just above.
		RegistererPlugin.getDefault().monitoringDirectory();
	}
	/**
	 * Save document configuration and dispose resources.
	 */
	public void dispose() {
		ArrayList<Document> docs = (ArrayList<Document>) fileviewer.getInput();
		// The list is persisted with false here, as in saveState. The event path for a closed view
		// uses true. Where the workbench has already cleared the viewer's input, saveState has
		// saved the list.
		if (docs != null) Configure.saveDocuments(docs, false);
		super.dispose();
	}
	/**
	 * Add document to file viewer.
	 * @param newdocs an arraylist of documents to be added.
	 */
	public void addDocuments(ArrayList<Document> newdocs) {
		ArrayList<Document> docs = (ArrayList<Document>) fileviewer.getInput();
		ArrayList<Document> seldocs = new ArrayList<Document>();
		for (int i = 0; i < newdocs.size(); i++) {
			// contains checks the list as it grows, so a duplicate ID within newdocs is added only
			// once.
			if (contains(newdocs.get(i)) == false) {
				docs.add(newdocs.get(i));
				seldocs.add(newdocs.get(i));
			}
		}
		fileviewer.refresh();
		// Only rows added by this call are selected. When nothing was added, the selection is
		// cleared.
		fileviewer.setSelection(new StructuredSelection(seldocs));
	}

	/**
	 * setFocus
	 */
	public void setFocus() {
		typeviewer.getControl().setFocus();
	}

}
