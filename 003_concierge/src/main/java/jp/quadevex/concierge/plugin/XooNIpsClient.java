/*
 * Collects data documents dropped onto a table and exports them as a zip of XML import records,
 * each with an optional attached file. createPartControl builds a tree on the left and the table
 * on the right, installs a drop adapter that appends dropped documents to the table's ArrayList
 * input, and ties an Upload button to an action that calls DoExport. DoExport turns each document
 * into an import record through a switch on its type, then hands the records to
 * CreateZipFileWithHead, which writes one XML entry per record plus the attachments. The table
 * clears only when every document became a record and the zip was written. The table's ArrayList
 * input is the shared state: the drop adapter, Update, the upload action and DoExport all read it
 * or replace it.
 */
package jp.quadevex.concierge.plugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.IParserPlugin;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;
import jp.quadevex.concierge.util.DomImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A view whose widgets and action live in fields, so the action and the drop adapter, which are
 * created later, can reach them when the user acts.
 */
public class XooNIpsClient extends ConciergeViewPart
{
	/**
	 * Kept from createPartControl so the upload action, which runs later, can give DoExport a
	 * shell for its file and message dialogs.
	 */
	Composite _parent = null;
	/**
	 * Package-visible so the static drop adapter can read and replace its input. In the shown
	 * code, the input is either null or an ArrayList of Document rows.
	 */
	TableViewer itemTableViewer = null;
	/**
	 * Holds the fixed tree built by InitializeSettings. Nothing in this class reads its selection.
	 */
	private TreeViewer privateTreeViewer = null;

	/**
	 * Assigned by makeActions, which runs after the Upload button's listener is installed, so that
	 * listener checks for null before running it.
	 */
	Action uploadAction = null;

	/**
	 * Column positions. They must match the order of tableHead, because createPartControl creates
	 * columns in that order and the label provider switches on these numbers.
	 */
	private final static int ID_INDEX = 0;
	private final static int CONTENTS_INDEX = 1;
	private final static int FILE_INDEX = 2;
	private final static int TYPE_INDEX = 3;
	private final static int DATE_INDEX = 4;
	/**
	 * Header texts, one per column. Its length sets how many columns createPartControl creates and
	 * the size of the column order array.
	 */
	private String [] tableHead = { "ID", "Contents", "File", "Type", "Date" };
	/**
	 * Content provider for the table. It casts the input, so any non-null input set on the table
	 * must be an ArrayList.
	 */
	class TableViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
		}
		public void dispose()
		{
		}
		public Object[] getElements(Object parent)
		{
			// toArray gives a fresh array, so later changes to the list appear only after the
			// viewer is refreshed or given its input again. This is why the drop adapter and
			// Update call setInput after changing the list.
			return ((ArrayList)parent).toArray();
		}
	}
	/**
	 * Computes each cell from a Document row, using the static helpers of the data utilities and
	 * the framework.
	 */
	static class TableViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		final XooNIpsClient xooNIpsClient;
		TableViewLabelProvider(XooNIpsClient client) {
			xooNIpsClient = client;
		}
		/**
		 * Only Document rows get per-column text. Any other object, or an index outside 0 to 4,
		 * falls through to LabelProvider.getText, which shows the object's toString.
		 */
		public String getColumnText(Object obj, int index)
		{
			if(obj instanceof Document){
				Document datadoc = (Document)obj;
				if(index == ID_INDEX){
					// The numeric ID is shown as a decimal string, so an ID of 42 appears as "42".
					long id = DomImpl.getID(datadoc);
					return String.valueOf(id);
				} else if(index == CONTENTS_INDEX){
					return DataDomImpl.getAllText(datadoc);
				} else if(index == FILE_INDEX){
					try{
						// The framework maps the document's ID to an attached file path. A null or
						// empty path gives a blank cell. An exception is printed to standard error
						// and also gives a blank cell, so one bad row does not break the table.
						String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
						if(filepath != null && filepath.length() > 0)
							return filepath;
						else
							return null;
					} catch(Exception e){
						System.err.println(e.getMessage());
					}
					return null;
				} else if(index == TYPE_INDEX){
					return DataDomImpl.getType(datadoc);
				} else if(index == DATE_INDEX){
					// The stored time is passed to Date as milliseconds, so the cell shows Date's
					// default toString form in the local time zone.
					return (new Date(DomImpl.getLastModifiedTime(datadoc))).toString();
				}
			}
			return getText(obj);
		}
		/**
		 * Shows the shared file icon only in the File column, and only when the ID maps to a
		 * non-empty path, which is the same test getColumnText uses. Here the row is cast without
		 * an instanceof check, so table rows must be Documents.
		 */
		public Image getColumnImage(Object obj, int index)
		{
			if(index == FILE_INDEX){
				Document datadoc = (Document)obj;
				String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
				if(filepath != null && filepath.length() > 0)
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			}
			return null;
		}
	}
	/**
	 * Inherits ViewerSorter's default ordering, which compares the label text of elements, and
	 * keeps a reference to the view.
	 */
	static class NameSorter extends ViewerSorter
	{
		NameSorter(XooNIpsClient client) {
			xooNIpsClient = client;
		}
		final XooNIpsClient xooNIpsClient;
	}
	/**
	 * Node of the left-hand tree. Each node keeps a parent link and a child list, so the tree
	 * content provider can walk the tree in both directions.
	 */
	class TreeObject
	{
		private TreeObject parent = null;
		private ArrayList children = null;
		private String name = null;
		/**
		 * A null parent marks the root. The name becomes the node's label through toString.
		 */
		public TreeObject(TreeObject parent, String name)
		{
			this.parent = parent;
			children = new ArrayList();
			this.name = name;
		}
		public TreeObject getParent()
		{
			return parent;
		}
		public TreeObject[] getChildren()
		{
			// Copies the children into a new typed array, so callers cannot change the node's own
			// list through the result.
			return (TreeObject[])children.toArray(new TreeObject[children.size()]);
		}
		public void addChild(TreeObject to)
		{
			children.add(to);
		}
		public boolean hasChildren()
		{
			// A node is shown as expandable only when at least one child was added with addChild.
			if(children.size() > 0)return true;
			return false;
		}
		public String getName()
		{
			return name;
		}
		/**
		 * LabelProvider.getText uses toString, so this name is what the tree displays. The root's
		 * null name is never displayed, because the root is only the viewer input.
		 */
		public String toString()
		{
			return getName();
		}
		public Image getImage()
		{
			// No node has an icon.
			return null;
		}
	}
	/**
	 * Serves TreeObject inputs. Any other input gives no top-level elements and no children.
	 */
	class TreeViewContentProvider implements IStructuredContentProvider, ITreeContentProvider
	{
		/**
		 * Receives the root set by InitializeSettings, so the root's children form the visible top
		 * level.
		 */
		public Object[] getElements(Object inputElement){
			if(inputElement instanceof TreeObject)
				return ((TreeObject)inputElement).getChildren();
			return null;
		}
		public void dispose(){
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput){
		}
		public Object[] getChildren(Object parentElement)
		{
			if(parentElement instanceof TreeObject)
				return ((TreeObject)parentElement).getChildren();
			return null;
		}
		public Object getParent(Object element){
			// The parent link lets the viewer reveal or expand a node by walking upward. It
			// returns null for the root and for any non-TreeObject element.
			if(element instanceof TreeObject)
				return ((TreeObject)element).getParent();
			return null;
		}
		public boolean hasChildren(Object element){
			if(element instanceof TreeObject)
				return ((TreeObject)element).hasChildren();
			return false;
		}
	}
	/**
	 * Label provider for the tree. Text comes from TreeObject.toString and images come from
	 * TreeObject.getImage.
	 */
	static class TreeViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		final XooNIpsClient xooNIpsClient;
		TreeViewLabelProvider(XooNIpsClient client) {
			xooNIpsClient = client;
		}
		public String getColumnText(Object obj, int index)
		{
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index)
		{
			// Casts without checking, so every element shown in the tree must be a TreeObject.
			return ((TreeObject)obj).getImage();
		}
	}

	/**
	 * Builds the widgets in a fixed order: the sash holding the tree and the right-hand panel,
	 * then the table with its columns and drop support, then the Upload button. After that it
	 * creates the action and fills the tree. The action and the tree setup depend on the viewers
	 * already existing.
	 */
	public void createPartControl(Composite parent)
	{
		_parent = parent;

		// A single-column grid, so the sash fills the whole view.
		parent.setLayout(new GridLayout(1, false));
		// The sash splits the view horizontally. Its first child, the tree, goes on the left and
		// the second child, the right-hand panel, goes on the right.
		SashForm sf = new SashForm(_parent, SWT.NONE);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.setLayout(new FillLayout());
		// Single selection with both scroll bars. The providers must be set before
		// InitializeSettings calls setInput.
		privateTreeViewer = new TreeViewer(sf, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		privateTreeViewer.setContentProvider(new TreeViewContentProvider());
		privateTreeViewer.setLabelProvider(new TreeViewLabelProvider(this));

		// The right-hand panel stacks the table above the Upload button in one column. Zero
		// margins let both line up with the sash edges.
		Composite rightComposite = new Composite(sf, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		rightComposite.setLayout(gl);

		// Multiple selection and full-row highlighting. The label provider fills each cell by
		// column index.
		itemTableViewer = new TableViewer(rightComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		// FILL_BOTH gives the table all the space left over after the button's single row.
		itemTableViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		itemTableViewer.setContentProvider(new TableViewContentProvider());
		itemTableViewer.setLabelProvider(new TableViewLabelProvider(this));
		itemTableViewer.getTable().setLinesVisible(true);
		itemTableViewer.getTable().setHeaderVisible(true);

		// Builds the identity order 0, 1, 2, 3, 4 for the five header texts.
		int [] orders = new int[tableHead.length];
		for(int i = 0;i < tableHead.length;i ++){
			// Each column is inserted at index i, so creation index matches the index constants.
			// Columns are movable, but the label provider still receives the creation index after
			// the user drags a column to a new display position.
			TableColumn tc = new TableColumn(itemTableViewer.getTable(), SWT.LEFT, i);
			tc.setWidth(150);
			tc.setText(tableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			orders[i] = i;
		}
		// Sets the display order explicitly to the creation order, so a table that starts at the
		// identity order is guaranteed even though the columns are movable.
		itemTableViewer.getTable().setColumnOrder(orders);

		// One shared transfer instance identifies the data-document type. The drop adapter checks
		// drops against this same instance.
		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
		Transfer[] transferTypes = new Transfer[]{dataDomTransfer};
		// Only move operations are accepted. The adapter receives the dropped documents as an
		// array and merges them into the table.
		itemTableViewer.addDropSupport(DND.DROP_MOVE, transferTypes, new DropTableAdapter(this));

		// Right-aligned in its own row under the table.
		Button uploadButton = new Button(rightComposite, SWT.NONE);
		uploadButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		uploadButton.setText("Upload");
		uploadButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// The button only delegates to the action, so the toolbar path and the button path
				// both run the same export.
				if(uploadAction != null)uploadAction.run();
			}
		});

		// The tree gets 30 parts and the panel 70 parts of the width, so with 1000 pixels
		// available the tree gets about 300.
		sf.setWeights(new int[]{30, 70});

		// Runs after the widgets exist, but the action reads _parent and the table input only when
		// it runs, never at creation time.
		makeActions();

		// Fills the tree last, after both viewers have their providers.
		InitializeSettings();
	}

	private void InitializeSettings()
	{
		// The root is only the viewer input, with no parent and no name. Its single child,
		// "Private", is the one visible node.
		TreeObject root = new TreeObject(null, null);
		root.addChild(new TreeObject(root, "Private"));

		privateTreeViewer.setInput(root);
	}

	/**
	 * Applies the framework's change notifications to the table. It ignores every request whose
	 * collection is not "data". A delete request removes that document from the table's list, and
	 * an update request refreshes that row's labels. For example, a delete for a document that was
	 * never dropped leaves the list unchanged, because ArrayList.remove simply finds nothing to
	 * remove.
	 */
	public void Update(ArrayList requests, Object sender)
	{
		for(int r = 0;r < requests.size();r ++){
			Request req = (Request)(requests.get(r));
			// compareTo returning 0 means the strings are equal. The collection must be non-null,
			// because it is the receiver of the call.
			if(req.collection.compareTo("data") == 0){
				Document datadoc = (Document)req.data;
				if(req.command == Request.CMD_DELDOCUMENT){
					// The input is null until the first drop and again after a fully successful
					// export. In both cases there is nothing to remove.
					ArrayList al = (ArrayList)itemTableViewer.getInput();
					if(al != null){
						// ArrayList.remove uses the document's equals method and removes only the
						// first match. The drop adapter keeps the list free of duplicates, so that
						// first match is the only one.
						al.remove(datadoc);
						// Setting the same list again makes the viewer read the new contents,
						// because the content provider works from a snapshot.
						itemTableViewer.setInput(al);
					}
				} else if(req.command == Request.CMD_UPDDOCUMENT){
					// Refreshes the labels of that element only. The viewer ignores elements it
					// does not show, so updates to documents outside the table have no effect.
					itemTableViewer.update(datadoc, null);
				}
			}
		}
	}

	/**
	 * Merges dropped documents into the table's list. It is static, so it reaches the view only
	 * through the reference given to its constructor.
	 */
	private static class DropTableAdapter extends DropTargetAdapter
	{
		private DropTableAdapter(XooNIpsClient client) {
			xooNIpsClient = client;
		}

		final XooNIpsClient xooNIpsClient;

		// This method will be called if the user drops data over valid target.
		public void drop(DropTargetEvent e)
		{
			System.out.println("Drop");
			// Accepts the drop only when its data type is the data-document type. Other drops fall
			// through without changing the table.
			if (DataDomTransfer.getInstance().isSupportedType(e.currentDataType)) {
				// Before the first drop, and after a fully successful export, the input is null,
				// so a fresh list is started.
				ArrayList al = (ArrayList)xooNIpsClient.itemTableViewer.getInput();
				if(al == null){
					al = new ArrayList();
				}
				// The transfer is expected to deliver a Document array for this data type. Any
				// other payload would fail this cast.
				Document[] obj = (Document[]) e.data;
				for(int i=0;i<obj.length;i++){
					Document datadoc = obj[i];
					// contains uses equals, so documents already in the list are skipped. Dropping
					// A and B, and then B and C, gives the list A, B, C.
					if(!al.contains(datadoc))
						al.add(datadoc);
				}
				// Setting the list as input both installs a newly created list and refreshes an
				// existing one.
				xooNIpsClient.itemTableViewer.setInput(al);
			}
		}//drop()

		// This method will be called to determine the feedback.
		public void dragOver(DropTargetEvent e)
		{
			// Scroll the table while dragging over it
			e.feedback |= DND.FEEDBACK_SCROLL;
		}//dragOver()
	}

	/**
	 * Asks for a target path, builds an import record for each document, and writes the records
	 * into one zip. It warns when some documents could not become records. After a complete
	 * success it clears the table. A cancelled dialog, or a target directory that cannot be
	 * written, returns without writing anything and without showing a message.
	 */
	public void DoExport(Composite parent, ArrayList datadoclist)
	{
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		// The first filter shows zip files. The "." entry goes with "All Files", and which files
		// it shows is left to the platform's file dialog.
		String[] filter = {"*.zip", "."};
		dialog.setFilterNames(new String[]{"ZIP Files", "All Files (*.*)"});
		dialog.setFilterExtensions(filter);

		Date dNow = new Date( );
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The suggested name is the current time as fourteen digits, year through second, followed
		// by ".zip".
		dialog.setFileName(dateFormat.format(dNow)+".zip");
		dialog.setText("Export XooNIps ImportFile");

		// open returns null when the user cancels.
		String resultPath = dialog.open();
		if(resultPath == null)return;
		System.out.println("Save to: " + resultPath);

		ArrayList importdoclist = new ArrayList();
		for(int i = 0;i < datadoclist.size();i ++){
			Document datadoc = (Document)datadoclist.get(i);
			// The list index is used as both the item ID and the attachment ID, so the third
			// document gets 2 for both. The contributor is the OS user name, the language is
			// "eng", and both dates are the same export time.
			XooNIpsImportData xoonipsimportdata = createXooNIpsImportDocument(datadoc, i, i, System.getProperty("user.name"), "eng", dNow, dNow);
			// A document of a type with no import form is left out of the zip and kept in the table.
			if(xoonipsimportdata != null)importdoclist.add(xoonipsimportdata);
		}
		// For example, three documents where one has a type with no builder give two records, so
		// skipped is true.
		boolean skipped = importdoclist.size() < datadoclist.size();
		// With no records, there is nothing to write. The warning appears only if documents were
		// present but none could be converted.
		if(importdoclist.size() == 0){
			if(skipped)MessageDialog.openWarning(parent.getShell(), "Export", "None of the items could be exported.");
			return;
		}

		File zipFile = new File(resultPath);
		try{
			// Writes only when the chosen file's parent directory is writable. Otherwise the
			// method returns without a message.
			if(zipFile.getParentFile().canWrite()){
				// Failures while writing come back as a RuntimeException, which is caught below
				// and reported in an error dialog.
				CreateZipFileWithHead(importdoclist, zipFile);
				if(skipped){
					// After a partial export the whole list stays in the table, including the
					// documents that were written.
					MessageDialog.openWarning(parent.getShell(), "Export", "Some items could not be exported and remain in the table.");
					return;
				}
				String msg = "Export is successful.";
				MessageDialog.openInformation(parent.getShell(), "Export", msg);

				// Empties the shared list before dropping it as input, so no other holder of that
				// list keeps stale rows. The next drop then starts a new list.
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				al.clear();
				al = null;
				itemTableViewer.setInput(null);
			}
		} catch(Exception ex){
			// Reports any failure from the write or the dialogs. The table is left as it was.
			MessageDialog.openError(parent.getShell(), "Export", "Export failed: " + ex.getMessage());
		}
	}
	/**
	 * Writes the zip entries in this order: "N.xml" for each record's item ID N, a single "files/"
	 * directory entry after the first record, and "files/M" for each record whose attachment file
	 * exists, where M is the attachment ID. For IDs 0 and 1 the order is 0.xml, files/, files/0,
	 * 1.xml, files/1. Each entry's data is read twice: once to compute size and CRC through
	 * createTempZipEntry, and once to write the data. The output file is opened only when the
	 * first entry is ready.
	 */
	private void CreateZipFileWithHead(ArrayList importdoclist, File outFile)
	{
		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;
		// Holds the first exception seen. Later entries are still attempted, and this exception is
		// rethrown wrapped after the streams are closed.
		Exception failure = null;

		try{
			// Stays null until the directory entry is written, so that entry is added exactly
			// once, after the first record's XML.
			String filesEntryName = null;
			for(int i = 0;i < importdoclist.size();i ++){
				XooNIpsImportData xid = (XooNIpsImportData)importdoclist.get(i);
				try{
					Document importdoc = xid.getImportDoc();
					// A record with item ID 2 becomes the entry "2.xml".
					String entryName = String.valueOf(xid.getItemID()) + ".xml";

					TransformerFactory tf = TransformerFactory.newInstance();
					// A transformer with no stylesheet copies the DOM as it is, so this serializes
					// the import document to XML bytes in memory.
					Transformer transformer = tf.newTransformer();
					DOMSource domSource = new DOMSource();
					domSource.setNode(importdoc);
					StreamResult result = new StreamResult();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					result.setOutputStream(baos);
					transformer.transform(domSource, result);

					BufferedInputStream bis = null;
					try{
						// The bytes are kept so that two independent streams can read the same
						// data: one to measure it and one to write it.
						byte [] buf = baos.toByteArray();
						bis = new BufferedInputStream(new ByteArrayInputStream(buf));
						// Returns an entry with size and CRC already filled in. Using it on the
						// real stream avoids a data descriptor after the entry, and the real write
						// must produce exactly the same bytes.
						ZipEntry ze = createTempZipEntry(entryName, bis);
						if(bis != null){
							try{bis.close();} catch(Exception e){}
							bis = null;
						}

						// The file is created or truncated only when the first entry is about to
						// be written. Later entries reuse the same streams.
						if(fos == null)fos = new FileOutputStream(outFile);
						if(zosAll == null)zosAll = new ZipOutputStream(fos);

						bis = new BufferedInputStream(new ByteArrayInputStream(buf));
						zosAll.putNextEntry(ze);
						// Copies the data in chunks of at most 1 MiB.
						byte[] buff = new byte[1024*1024];
						int count;
						while((count = bis.read(buff, 0, buff.length)) != -1){
							zosAll.write(buff, 0, count);
						}
						zosAll.closeEntry();
						buff = null;
					} catch(Exception e){
						// An entry that fails to write is recorded, and the loop goes on to this
						// record's attachment and the next records.
						if(failure == null)failure = e;
					}
					if(bis != null){
						try{bis.close();} catch(Exception e){}
						bis = null;
					}
					// Closing the in-memory stream releases nothing. It only finishes the
					// transform's result.
					result.getOutputStream().close();
				} catch(Exception e){
					if(failure == null)failure = e;
				}
				if(filesEntryName == null){
					filesEntryName = "files/";
					try{
						// A null stream gives an empty entry. A name ending in "/" is treated as a
						// directory by ZipEntry.
						ZipEntry ze = createTempZipEntry(filesEntryName, null);
						if(fos == null)fos = new FileOutputStream(outFile);
						if(zosAll == null)zosAll = new ZipOutputStream(fos);
						zosAll.putNextEntry(ze);
						zosAll.closeEntry();
					}catch(Exception e){
						if(failure == null)failure = e;
					}
				}
				BufferedInputStream bis = null;
				try{
					// The path comes from the record, and is set only when the builder found an
					// existing file for the document.
					File srcFile = new File(xid.getAttachmentFilePath());
					// A file that is missing at write time is skipped without recording a failure.
					// The record's XML still refers to it.
					if(srcFile.exists() && srcFile.isFile()){
						bis = new BufferedInputStream(new FileInputStream(srcFile));
						// The entry name "files/" plus the attachment ID must match the file_name
						// attribute that the book and paper builders write. For ID 3 both are
						// "files/3".
						String entryName = filesEntryName + xid.getAttachmentID();
						ZipEntry ze = createTempZipEntry(entryName, bis);
						if(bis != null){
							try{bis.close();} catch(Exception e){}
							bis = null;
						}

						if(fos == null)fos = new FileOutputStream(outFile);
						if(zosAll == null)zosAll = new ZipOutputStream(fos);

						// Opens the file again, because the first stream was used up while
						// measuring the entry.
						bis = new BufferedInputStream(new FileInputStream(srcFile));
						zosAll.putNextEntry(ze);
						byte[] buff = new byte[1024*1024];
						int count;
						while((count = bis.read(buff, 0, buff.length)) != -1){
							zosAll.write(buff, 0, count);
						}
						zosAll.closeEntry();
						buff = null;
					}
				} catch(Exception e){
					if(failure == null)failure = e;
				}

				if(bis != null){
					try{bis.close();} catch(Exception e){}
					bis = null;
				}
			}
			// finish writes the zip's central directory after the last entry and must come before
			// the streams are closed.
			zosAll.finish();
			if(zosAll != null){
				try{zosAll.close();} catch(Exception e){}
				zosAll = null;
			}
			if(fos != null){
				try{fos.close();} catch(Exception e){}
				fos = null;
			}
		} catch(Exception e){
			// Keeps an earlier entry failure in preference to this one and closes what was opened,
			// ignoring close errors.
			if(failure == null)failure = e;
			if(zosAll != null){
				try{zosAll.close();} catch(Exception e2){}
			}
			if(fos != null){
				try{fos.close();} catch(Exception e2){}
			}
		}
		// Wrapping the failure lets DoExport, which catches Exception, report it with the wrapped
		// message.
		if(failure != null)throw new RuntimeException(failure);
	}
	// Writes the data into a throwaway zip stream so the entry gets its size and CRC filled in
	private ZipEntry createTempZipEntry(String entryName, InputStream is)
	{
		// Writes the data into an in-memory zip and discards it, keeping only the entry. The input
		// stream is read to its end, so callers open a fresh stream for the real write. Errors
		// while writing the data are ignored, so the entry can come back without complete size and
		// CRC fields. The entry is null only if creating the streams or finish fails.
		ZipEntry ze = null;
		ByteArrayOutputStream tos = null;
		ZipOutputStream zos = null;
		try{
			tos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(tos);

			try{
				ze = new ZipEntry(entryName);
				zos.putNextEntry(ze);
				if(is != null){
					byte[] buff = new byte[1024*1024];
					int count;
					while((count = is.read(buff, 0, buff.length)) != -1){
						zos.write(buff, 0, count);
					}
					buff = null;
				}
				zos.closeEntry();
			} catch(Exception e){
			}
			zos.finish();
		} catch(Exception e){
			ze = null;
		}

		if(tos != null){
			try{tos.close();} catch(Exception e){}
			tos = null;
		}
		if(zos != null){
			try{zos.close();} catch(Exception e){}
			zos = null;
		}

		return ze;
	}

	/**
	 * Chooses a builder by the document's type: "iPapers" uses the paper form and "iBooks" uses
	 * the book form. Any other type gives null, which DoExport counts as skipped. The type must be
	 * non-null, because equals is called on it.
	 */
	private XooNIpsImportData createXooNIpsImportDocument(Document datadoc, int item_id, int attachment_id, String contributor, String lang, Date last_update_date, Date creation_date)
	{
		XooNIpsImportData xoonipsimportdata = null;

		String type = DataDomImpl.getType(datadoc);
		if(type.equals("iPapers")){
			xoonipsimportdata = createXooNIpsImportDocument_Paper(datadoc, item_id, attachment_id, contributor, lang, last_update_date, creation_date);
		} else if(type.equals("iBooks")){
			xoonipsimportdata = createXooNIpsImportDocument_Book(datadoc, item_id, attachment_id, contributor, lang, last_update_date, creation_date);
		}

		return xoonipsimportdata;
	}
	/**
	 * Each import document gets a single "item" root with version "1.00". Call this once per new
	 * document, because a DOM document accepts only one root element.
	 */
	private Element createRootElement(Document importdoc)
	{
		Element e_root = importdoc.createElement("item");
		e_root.setAttribute("version", "1.00");
		importdoc.appendChild(e_root);
		return e_root;
	}
	/**
	 * Formats local time to the second as 19 characters, with a literal T and no zone offset or
	 * milliseconds. A new instance is made on each call, because SimpleDateFormat keeps mutable
	 * state.
	 */
	private SimpleDateFormat newISO8601Format(){
		return new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
	}
	private XooNIpsImportData createXooNIpsImportDocument_Bulletin(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date)
	{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = createRootElement(importdoc);

			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpbulletin");
			e_basic.appendChild(elem);

			elem = importdoc.createElement("titles");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Title");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("title");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("contributor");
			DomImpl.setElementText(elem, contributor);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("keywords");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Keywords");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("keyword");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("description");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("doi");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem, value);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem, value1);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_year");
			ArrayList al1 = DomImpl.getElements(datadoc, "Year");
			if(al1.size() > 0){
				Element elem3 = (Element)(al1.get(0));
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp != null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();

					ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
					if(al2.size() > 0){
						String value2 = null;
						Element e = (Element)(al2.get(0));
						value2 = DomImpl.getAllText(e);
						if(value2 == null)value2 = "";
						DomImpl.setElementText(elem, value2);
					}

					p = null;
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem, value2);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem, value3);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("lang");
			DomImpl.setElementText(elem, language);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("url");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("changelogs");
			{
			}
			e_basic.appendChild(elem);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);
		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	private XooNIpsImportData createXooNIpsImportDocument_Diary(Document datadoc, int item_id, int attachment_id, String contributor, String lang, Date last_update_date, Date creation_date)
	{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = createRootElement(importdoc);

			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);
		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	private XooNIpsImportData createXooNIpsImportDocument_File(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date)
	{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = createRootElement(importdoc);

			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpfile");
			e_basic.appendChild(elem);

			elem = importdoc.createElement("titles");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Title");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("title");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("contributor");
			DomImpl.setElementText(elem, contributor);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("keywords");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Keywords");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("keyword");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("description");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("doi");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem, value);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem, value1);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_year");
			ArrayList al1 = DomImpl.getElements(datadoc, "Year");
			if(al1.size() > 0){
				Element elem3 = (Element)(al1.get(0));
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp != null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();

					ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
					if(al2.size() > 0){
						String value2 = null;
						Element e = (Element)(al2.get(0));
						value2 = DomImpl.getAllText(e);
						if(value2 == null)value2 = "";
						DomImpl.setElementText(elem, value2);
					}

					p = null;
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem, value2);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem, value3);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("lang");
			DomImpl.setElementText(elem, language);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("url");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("changelogs");
			{
			}
			e_basic.appendChild(elem);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);
		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	/**
	 * Builds a book import record. The "basic" section holds the item type, titles, contributor,
	 * keywords, dates, publication year, month and day, and language. The "detail" section holds
	 * author, editor, publisher, ISBN, URL and an optional file description. Any exception is
	 * printed and gives null, which DoExport treats as a skipped document.
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Book(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date)
	{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = createRootElement(importdoc);

			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpbook");
			e_basic.appendChild(elem);

			elem = importdoc.createElement("titles");
			{
				// Each Title element names its parser through the "parser" attribute. The parser's
				// scheme root's first child names the sub-elements to collect. Every match becomes
				// its own title element. Titles whose parser is not registered are left out.
				ArrayList al1 = DomImpl.getElements(datadoc, "Title");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							// Matches with no text still produce an empty title element, so the
							// number of titles follows the number of matches.
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("title");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("contributor");
			DomImpl.setElementText(elem, contributor);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("keywords");
			{
				// Same scheme-driven collection as for titles, with each match written as a
				// keyword element.
				ArrayList al1 = DomImpl.getElements(datadoc, "Keywords");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("keyword");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}

						p = null;
					}
				}
			}
			e_basic.appendChild(elem);

			// The description and DOI are written as empty elements, so the record always has both
			// fields.
			elem = importdoc.createElement("description");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("doi");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem, value);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem, value1);
			e_basic.appendChild(elem);

			// Stays null when there is no Year element, no registered parser, or no match. Only
			// the first Year element and its first match are read.
			String value2 = null;
			ArrayList al1 = DomImpl.getElements(datadoc, "Year");
			if(al1.size() > 0){
				Element elem3 = (Element)(al1.get(0));
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp != null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();

					ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
					if(al2.size() > 0){
						Element e = (Element)(al2.get(0));
						value2 = DomImpl.getAllText(e);
						if(value2 == null)value2 = "";
					}

					p = null;
				}
			}
			String year = null;
			String month = null;
			String day = null;
			// Splits the year text on dashes. A value such as "7-8-9" gives year 7, month 8 and
			// day 9. A value "7" gives year 7 with month and day 0. No Year at all gives 0 for all
			// three. An empty year text gives the single part "", so publication_year is written
			// empty, not 0.
			String[] values = value2 != null ? value2.split("-") : new String[0];
			if(values.length > 0){
				year = values[0];
			}
			if(values.length > 1){
				month = values[1];
			}
			if(values.length > 2){
				day = values[2];
			}
			elem = importdoc.createElement("publication_year");
			if(year != null){
				DomImpl.setElementText(elem, year);
			} else {
				DomImpl.setElementText(elem, "0");
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_month");
			if(month != null){
				DomImpl.setElementText(elem, month);
			} else {
				DomImpl.setElementText(elem, "0");
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("publication_mday");
			if(day != null){
				DomImpl.setElementText(elem, day);
			} else {
				DomImpl.setElementText(elem, "0");
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("lang");
			DomImpl.setElementText(elem, language);
			e_basic.appendChild(elem);

			elem = importdoc.createElement("url");
			{
			}
			e_basic.appendChild(elem);

			elem = importdoc.createElement("changelogs");
			{
			}
			e_basic.appendChild(elem);

			// The detail section takes the same ID as the basic section, which ties the two halves
			// of the record together.
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

			// Collects every person under every Author element whose parser is registered and
			// joins their names with commas into one author element.
			elem = importdoc.createElement("author");
			{
				String value11 = "";
				ArrayList al11 = DomImpl.getElements(datadoc, "Author");
				for(int i = 0;i < al11.size();i ++){
					Element elem3 = (Element)(al11.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						// Persons are matched by the fixed name "ppl:person". The parser is only
						// checked for registration, and its scheme is not read here.
						ArrayList al2 = DomImpl.getElements(elem3, "ppl:person");
						for(int j = 0;j < al2.size();j ++){
							String firstname = null;
							String middlename = null;
							String lastname = null;
							String preposition = null;
							Element elem2 = (Element)(al2.get(j));

							ArrayList al3 = DomImpl.getElements(elem2, "ppl:firstname");
							// A missing name part becomes "", so the joining below needs no null
							// checks.
							firstname = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";

							al3 = DomImpl.getElements(elem2, "ppl:middlename");
							middlename = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";

							al3 = DomImpl.getElements(elem2, "ppl:lastname");
							lastname = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";

							al3 = DomImpl.getElements(elem2, "ppl:preposition");
							preposition = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";

							// Joins the parts in the order preposition, last name, middle name,
							// first name, with single spaces and no spaces for empty parts. Parts
							// "a", "", "c", "d" in that order give "a c d".
							String name = "";
							if(preposition.length() > 0){
								name += preposition;
							}
							if(lastname.length() > 0){
								if(name.length() > 0){
									name += " ";
								}
								name += lastname;
							}
							if(middlename.length() > 0){
								if(name.length() > 0){
									name += " ";
								}
								name += middlename;
							}
							if(firstname.length() > 0){
								if(name.length() > 0){
									name += " ";
								}
								name += firstname;
							}
							// A person with every part empty adds nothing, so no empty name and no
							// doubled comma appear. Two people "a b" and "c" give "a b,c".
							if(name.length() > 0){
								if(value11.length() > 0){
									value11 += ",";
								}
								value11 += name;
							}
						}
					}
				}
				DomImpl.setElementText(elem, value11);
			}
			e_detail.appendChild(elem);

			// Written empty, so the record always has an editor field.
			elem = importdoc.createElement("editor");
			{
			}
			e_detail.appendChild(elem);

			elem = importdoc.createElement("publisher");
			{
				// Only the first Publisher element and its first scheme match are used. If nothing
				// is found, the element stays empty.
				String value11 = null;
				ArrayList al11 = DomImpl.getElements(datadoc, "Publisher");
				if(al11.size() > 0){
					Element elem3 = (Element)(al11.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							Element e = (Element)(al2.get(0));
							value11 = DomImpl.getAllText(e);
							if(value11 == null)value11 = "";
							DomImpl.setElementText(elem, value11);
						}

						p = null;
					}
				}
			}
			e_detail.appendChild(elem);

			elem = importdoc.createElement("isbn");
			{
				// ISBN follows the same rule as publisher: first element and first match,
				// otherwise empty.
				String value11 = null;
				ArrayList al11 = DomImpl.getElements(datadoc, "ISBN");
				if(al11.size() > 0){
					Element elem3 = (Element)(al11.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							Element e = (Element)(al2.get(0));
							value11 = DomImpl.getAllText(e);
							if(value11 == null)value11 = "";
							DomImpl.setElementText(elem, value11);
						}

						p = null;
					}
				}
			}
			e_detail.appendChild(elem);

			elem = importdoc.createElement("url");
			{
				// The URL goes inside the detail section. This is separate from the empty url
				// element already written in the basic section.
				String value11 = null;
				ArrayList al11 = DomImpl.getElements(datadoc, "URL");
				if(al11.size() > 0){
					Element elem3 = (Element)(al11.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();

						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							Element e = (Element)(al2.get(0));
							value11 = DomImpl.getAllText(e);
							if(value11 == null)value11 = "";
							DomImpl.setElementText(elem, value11);
						}

						p = null;
					}
				}
			}
			e_detail.appendChild(elem);

			String attachment_filepath = null;
			// The attachment is the file the framework maps to this document's ID. It is described
			// in the record only when it exists as a regular file at build time.
			String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
			System.out.println("filepath = "+filepath);
			if(filepath != null && filepath.length() > 0){
				File file = new File(filepath);
				if(file.exists() && file.isFile()){
					Element e_file = importdoc.createElement("file");
					e_file.setAttribute("item_id", String.valueOf(item_id));
					String file_type_name = "";
					// The type check repeats the dispatch test, so every book file gets the
					// "book_pdf" type name.
					if(DataDomImpl.getType(datadoc).equals("iBooks")){
						file_type_name = "book_pdf";
					}
					e_file.setAttribute("file_type_name", file_type_name);
					e_file.setAttribute("original_file_name", file.getName());
					// Must equal the zip entry name that CreateZipFileWithHead gives the
					// attachment, so the record points at the stored copy.
					String file_name = new String("files/") + String.valueOf(attachment_id);
					e_file.setAttribute("file_name", file_name);
					// The size in bytes at build time, taken from File.length.
					String filesize = String.valueOf(file.length());
					e_file.setAttribute("file_size", filesize);
					// The MIME type is guessed from the file name through the JDK's name map. A
					// name it does not recognize gives an empty attribute.
					String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
					if(mimeType == null)mimeType = "";
					e_file.setAttribute("mime_type", mimeType);

					elem = importdoc.createElement("caption");
					{
					}
					e_file.appendChild(elem);
					e_detail.appendChild(e_file);
					// The absolute path is what the zip writer reopens later, so the attachment
					// does not depend on the working directory.
					attachment_filepath = file.getAbsolutePath();
				}
			}

			// The record carries the document and its item ID. An attachment is added only when
			// the file was found above, so a document without a file still gets an XML entry.
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc, item_id);
			if(attachment_filepath != null){
				xoonipsimportdata.addAttachment(attachment_filepath, attachment_id);
			}
			return xoonipsimportdata;

		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	/**
	 * Builds a paper import record. The basic section has the same layout as the book record, plus
	 * a DOI taken from IDs. The detail section holds one author element per person, then journal,
	 * volume, number, page, abstract, PubMed ID and an optional file description. Exceptions are
	 * printed and give null, which DoExport counts as skipped.
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Paper(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date)
	{
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();
			
			Element e_root = createRootElement(importdoc);
			
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);
			
			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnppaper");
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("titles");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Title");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("title");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}
						
						p = null;
					}
				}
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("contributor");
			DomImpl.setElementText(elem, contributor);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("keywords");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Keywords");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int j = 0;j < al2.size();j ++){
							String value = null;
							Element e = (Element)(al2.get(j));
							value = DomImpl.getAllText(e);
							if(value == null)value = "";
							Element elem2 = importdoc.createElement("keyword");
							DomImpl.setElementText(elem2, value);
							elem.appendChild(elem2);
						}
						
						p = null;
					}
				}
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("description");
			{
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("doi");
			{
				// Only the first IDs element is read. Its scheme matches are scanned in order, and
				// the first one with a "doi" or "DOI" attribute supplies the value. Without one,
				// the DOI element stays empty.
				ArrayList al1 = DomImpl.getElements(datadoc, "IDs");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int i = 0;i < al2.size();i ++){
							String value = null;
							Element e = (Element)(al2.get(i));
							value = DomImpl.getAttribute(e, "doi");
							if(value == null)value = DomImpl.getAttribute(e, "DOI");
							if(value != null){
								DomImpl.setElementText(elem, value);
								break;
							}
						}
						
						p = null;
					}
				}
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem, value);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem, value1);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("publication_year");
			// Unlike the book record, the year text is written unchanged, and month and day are
			// always 0.
			ArrayList al11 = DomImpl.getElements(datadoc, "Year");
			if(al11.size() > 0){
				Element elem3 = (Element)(al11.get(0));
				String typename = elem3.getAttribute("parser");
				IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
				if(pp != null){
					ITypeParser p = pp.createInstance();
					Document schemedoc = p.getScheme();
					Element s_root = schemedoc.getDocumentElement();
					Node s_node = s_root.getFirstChild();
					
					ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
					if(al2.size() > 0){
						String value2 = null;
						Element e = (Element)(al2.get(0));
						value2 = DomImpl.getAllText(e);
						if(value2 == null)value2 = "";
						DomImpl.setElementText(elem, value2);
					}
					
					p = null;
				}
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem, value2);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem, value3);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("lang");
			DomImpl.setElementText(elem, language);
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("url");
			{
			}
			e_basic.appendChild(elem);
			
			elem = importdoc.createElement("changelogs");
			{
			}
			e_basic.appendChild(elem);
			
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);
			
			// Unlike the book form, each person becomes its own author element, even when every
			// name part is empty.
			elem = importdoc.createElement("authors");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Author");
				for(int i = 0;i < al1.size();i ++){
					Element elem3 = (Element)(al1.get(i));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						// The scheme is fetched, but persons are matched by the fixed name
						// "ppl:person".
						ArrayList al2 = DomImpl.getElements(elem3, "ppl:person");
						for(int j = 0;j < al2.size();j ++){
							String firstname = null;
							String middlename = null;
							String lastname = null;
							String preposition = null;
							Element elem2 = (Element)(al2.get(j));
							
							ArrayList al3 = DomImpl.getElements(elem2, "ppl:firstname");
							firstname = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";
							
							al3 = DomImpl.getElements(elem2, "ppl:middlename");
							middlename = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";
							
							al3 = DomImpl.getElements(elem2, "ppl:lastname");
							lastname = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";
							
							al3 = DomImpl.getElements(elem2, "ppl:preposition");
							preposition = al3.size() > 0 ? DomImpl.getElementText((Element)(al3.get(0))) : "";
							
							// Same order as the book form: preposition, last name, middle name,
							// first name, with one space between parts that are not empty.
							String value4 = "";
							if(preposition.length() > 0){
								value4 += preposition;
							}
							if(lastname.length() > 0){
								if(value4.length() > 0){
									value4 += " ";
								}
								value4 += lastname;
							}
							if(middlename.length() > 0){
								if(value4.length() > 0){
									value4 += " ";
								}
								value4 += middlename;
							}
							if(firstname.length() > 0){
								if(value4.length() > 0){
									value4 += " ";
								}
								value4 += firstname;
							}
							
							Element elem21 = importdoc.createElement("author");
							DomImpl.setElementText(elem21, value4);
							elem.appendChild(elem21);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("journal");
			{
				// Journal, volume, number, pages and abstract each take the first matching
				// element's first scheme match, and stay empty when nothing is found.
				ArrayList al1 = DomImpl.getElements(datadoc, "Journal");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							String value4 = null;
							Element e = (Element)(al2.get(0));
							value4 = DomImpl.getAllText(e);
							if(value4 == null)value4 = "";
							DomImpl.setElementText(elem, value4);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("volume");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Volume");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							String value4 = null;
							Element e = (Element)(al2.get(0));
							value4 = DomImpl.getAllText(e);
							if(value4 == null)value4 = "";
							DomImpl.setElementText(elem, value4);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("number");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Number");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							String value4 = null;
							Element e = (Element)(al2.get(0));
							value4 = DomImpl.getAllText(e);
							if(value4 == null)value4 = "";
							DomImpl.setElementText(elem, value4);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("page");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Pages");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							String value4 = null;
							Element e = (Element)(al2.get(0));
							value4 = DomImpl.getAllText(e);
							if(value4 == null)value4 = "";
							DomImpl.setElementText(elem, value4);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("abstract");
			{
				ArrayList al1 = DomImpl.getElements(datadoc, "Abstract");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						if(al2.size() > 0){
							String value4 = null;
							Element e = (Element)(al2.get(0));
							value4 = DomImpl.getAllText(e);
							if(value4 == null)value4 = "";
							DomImpl.setElementText(elem, value4);
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			elem = importdoc.createElement("pubmed_id");
			{
				// Reads the IDs again. The first match with a "pubmed" or "PUBMED" attribute
				// supplies the PubMed ID.
				ArrayList al1 = DomImpl.getElements(datadoc, "IDs");
				if(al1.size() > 0){
					Element elem3 = (Element)(al1.get(0));
					String typename = elem3.getAttribute("parser");
					IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
					if(pp != null){
						ITypeParser p = pp.createInstance();
						Document schemedoc = p.getScheme();
						Element s_root = schemedoc.getDocumentElement();
						Node s_node = s_root.getFirstChild();
						
						ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
						for(int i = 0;i < al2.size();i ++){
							String value4 = null;
							Element e = (Element)(al2.get(i));
							value4 = DomImpl.getAttribute(e, "pubmed");
							if(value4 == null)value4 = DomImpl.getAttribute(e, "PUBMED");
							if(value4 != null){
								DomImpl.setElementText(elem, value4);
								break;
							}
						}
						
						p = null;
					}
				}
			}
			e_detail.appendChild(elem);
			
			String attachment_filepath = null;
			String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
			System.out.println("filepath = "+filepath);
			if(filepath != null && filepath.length() > 0){
				File file = new File(filepath);
				if(file.exists() && file.isFile()){
					Element e_file = importdoc.createElement("file");
					e_file.setAttribute("item_id", String.valueOf(item_id));
					String file_type_name = "";
					// As in the book form, the file type name follows the dispatch type, so every
					// paper file gets "paper_pdf_reprint".
					if(DataDomImpl.getType(datadoc).equals("iPapers")){
						file_type_name = "paper_pdf_reprint";
					}
					e_file.setAttribute("file_type_name", file_type_name);
					e_file.setAttribute("original_file_name", file.getName());
					// Must equal the zip entry name for the attachment, "files/" followed by the
					// attachment ID.
					String file_name = new String("files/") + String.valueOf(attachment_id);
					e_file.setAttribute("file_name", file_name);
					String filesize = String.valueOf(file.length());
					e_file.setAttribute("file_size", filesize);
					String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
					if(mimeType == null)mimeType = "";
					e_file.setAttribute("mime_type", mimeType);
					
					elem = importdoc.createElement("caption");
					{
					}
					e_file.appendChild(elem);
					e_detail.appendChild(e_file);
					attachment_filepath = file.getAbsolutePath();
				}
			}
			
			// The attachment is added only when the file existed while the record was being built.
			XooNIpsImportData xoonipsimportdata = new XooNIpsImportData(importdoc, item_id);
			if(attachment_filepath != null){
				xoonipsimportdata.addAttachment(attachment_filepath, attachment_id);
			}
			return xoonipsimportdata;
			
		} catch(Exception e){
			System.err.println(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Creates the action that the Upload button runs, with its label, tooltip and shared info
	 * icon.
	 */
	private void makeActions()
	{
		uploadAction = new Action(){
			public void run(){
				Composite parent = _parent;
				// The list is read when the action runs, so it exports whatever the table holds at
				// that moment.
				ArrayList datadoclist = (ArrayList)itemTableViewer.getInput();
				// With a null or empty list the action does nothing, so DoExport always receives
				// at least one document.
				if(datadoclist != null && datadoclist.size() > 0){
					DoExport(parent, datadoclist);
				}
			}
		};
		uploadAction.setText("Upload");
		uploadAction.setToolTipText("Upload metadata to XooNIps");
		uploadAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
			getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
	}
	public void setFocus(){
		// Focus goes to the table, which is where the drop and upload work happens.
		itemTableViewer.getControl().setFocus();
	}
}
