/*
 * Exports framework data documents to a zip archive for import into XooNIps, from an Eclipse view
 * with a tree on the left and a table on the right. Documents dropped onto the table collect in
 * one ArrayList that serves as the table's input. Update edits that same list, and the Upload
 * button or action hands it to DoExport. DoExport builds one import XML per "iPapers" or "iBooks"
 * document, then CreateZipFileWithHead writes those XMLs and any attachment files into the chosen
 * zip. Each XML field comes from the matching element of the data document. The element is read
 * through the scheme of the parser plugin named in its "parser" attribute.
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

public class XooNIpsClient extends ConciergeViewPart {

	/**
	 * Parent composite saved by createPartControl; DoExport takes its shell for the file dialog
	 * and the message boxes.
	 */
	Composite _parent = null;

	/**
	 * The table's input is an ArrayList of data Documents, or null until the first drop; drop,
	 * Update and DoExport all read and change that same list object.
	 */
	TableViewer itemTableViewer = null;

	/**
	 * Holds only the fixed tree built by InitializeSettings; nothing in this class reacts to its
	 * selection.
	 */
	private TreeViewer privateTreeViewer = null;

	/**
	 * Built by makeActions; running it does the same as pressing the Upload button.
	 */
	Action uploadAction = null;

	/**
	 * Creation indices of the five table columns, in the order of tableHead. SWT passes these
	 * creation indices to the label provider, so moving a column on screen does not change which
	 * value it shows.
	 */
	private static final int ID_INDEX      	= 0;
	private static final int CONTENTS_INDEX = 1;
	private static final int FILE_INDEX     = 2;
	private static final int TYPE_INDEX     = 3;
	private static final int DATE_INDEX     = 4;

	// Table形式でテーブル表示するカラムの名称を定義
	private String tableHead [] = {"ID","Contents","File","Type","Date"};

	// ContentProviderクラス
	// TableViewer用データの構築したデータをもとに構築する
	// 今回はただ単にデータを受け渡すだけなのでinputChangedメソッドでは何も処理していない
	class TableViewContentProvider implements IStructuredContentProvider {
		/**
		 * Nothing to rebuild on a new input, because getElements reads the list each time it is
		 * asked.
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
		public void dispose() {}

		/**
		 * The input must be an ArrayList; its elements become the rows in list order.
		 */
		public Object[] getElements(Object parent) {
			return ((ArrayList)parent).toArray();
		}
	}

	// LabelProviderクラス
	// 各カラムのデータを設定する
	static class TableViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Stored at construction but not read by the methods here.
		 */
		final XooNIpsClient client;

		TableViewLabelProvider(XooNIpsClient client) {
			this.client = client;
		}

		/**
		 * Builds each cell from the row's Document: ID from DomImpl.getID, all of its text, the
		 * attached file path, the data type, and the last-modified time. A non-Document row, or an
		 * index past DATE_INDEX, falls through to getText.
		 */
		public String getColumnText(Object obj, int index) {
			if (obj instanceof Document) {
				Document datadoc = (Document)obj;
				if (index == ID_INDEX) {
					long id = DomImpl.getID(datadoc);
					return String.valueOf(id);
				} else if (index == CONTENTS_INDEX) {
					return DataDomImpl.getAllText(datadoc);
				} else if (index == FILE_INDEX) {
					try {
						// The FILE column shows the path that the framework maps to this
						// document's ID; an empty path or an exception leaves the cell blank.
						String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
						if ((filepath != null) && (filepath.length() > 0)) {
							return filepath;
						} else {
							return null;
						}
					} catch (Exception e) {
						System.err.println(e.getMessage());
						return null;
					}
				} else if (index == TYPE_INDEX) {
					return DataDomImpl.getType(datadoc);
				} else if (index == DATE_INDEX) {
					// The last-modified value is read as milliseconds and shown through
					// Date.toString, in the default time zone and locale.
					return new Date(DomImpl.getLastModifiedTime(datadoc)).toString();
				}
			}
			// LabelProvider.getText gives the object's toString, or an empty string for null.
			return getText(obj);
		}

		/**
		 * Only the FILE column gets an icon, the workbench's shared file image, and only when the
		 * document has a non-empty attached path.
		 */
		public Image getColumnImage(Object obj, int index) {
			if (index == FILE_INDEX) {
				Document datadoc = (Document)obj;
				String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
				if ((filepath != null) && (filepath.length() > 0)) {
					return PlatformUI.getWorkbench().getSharedImages()
							.getImage(ISharedImages.IMG_OBJ_FILE);
				}
			}
			return null;
		}

	}

	// リスト表示用Sorterクラス
	static class NameSorter extends ViewerSorter {
		/**
		 * Stored at construction but not read by this class.
		 */
		final XooNIpsClient client;

		NameSorter(XooNIpsClient client) {
			this.client = client;
		}
	}

	//左ツリーに表示するオブジェクト
	class TreeObject {
		/**
		 * Null for the root; the children list starts empty and grows only through addChild.
		 */
		private TreeObject parent = null;
		private ArrayList children = null;
		private String name = null;

		/**
		 * The constructor only records the parent; the caller must also call addChild on that
		 * parent, or the node will never show in the tree.
		 */
		public TreeObject(TreeObject parent, String name) {
			this.parent = parent;
			children = new ArrayList();
			this.name = name;
		}

		public TreeObject getParent() {
			return parent;
		}

		/**
		 * Returns a new array on each call, so changing it does not change the node's children.
		 */
		public TreeObject[] getChildren() {
			return  (TreeObject[]) children.toArray(new TreeObject[children.size()]);
		}

		public void addChild(TreeObject to) {
			children.add(to);
		}

		/**
		 * True once at least one child has been added; the content provider uses this to decide
		 * whether a node gets an expand arrow.
		 */
		public boolean hasChildren() {
			if (children.size() > 0) return true;
			return false;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return getName();
		}

		/**
		 * Tree rows are drawn with text only.
		 */
		public Image getImage() {
			return null; // 今回はアイコンを設定しない
		}

	}

	// Treeオブジェクト用のContentProvider実装
	class TreeViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

		/**
		 * The input node is the invisible root, so its children become the top-level rows;
		 * anything other than a TreeObject yields null.
		 */
		public Object[] getElements( Object inputElement ) {
			if ( inputElement instanceof TreeObject ) {
				return  ( (TreeObject) inputElement ).getChildren();
			}
			return null;
		}

		public void dispose() {
		}

		public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
		}

		public Object[] getChildren( Object parentElement ) {
			if ( parentElement instanceof TreeObject ) {
				return  ( (TreeObject) parentElement ).getChildren();
			}
			return null;
		}

		/**
		 * Walks up through the stored parent link; the root returns null.
		 */
		public Object getParent( Object element ) {
			if ( element instanceof TreeObject ) {
				return  ( (TreeObject) element ).getParent();
			}
			return null;
		}

		/**
		 * Only TreeObjects can have children; any other element is shown as a leaf.
		 */
		public boolean hasChildren( Object element ) {
			if ( element instanceof TreeObject ) {
				return  ( (TreeObject) element ).hasChildren();
			}
			return false;
		}

	}

	// Treeオブジェクト用のLabelProvider実装
	static class TreeViewLabelProvider extends
			LabelProvider implements ITableLabelProvider {

		final XooNIpsClient client;

		TreeViewLabelProvider(XooNIpsClient client) {
			this.client = client;
		}

		/**
		 * getText uses toString, which for a TreeObject is its name.
		 */
		@Override
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		/**
		 * Assumes every tree element is a TreeObject; the cast fails for anything else.
		 */
		public Image getColumnImage(Object obj, int index) {
			return ((TreeObject) obj).getImage();
		}
	}


	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// The order matters here: both viewers are created before makeActions and
		// InitializeSettings run, because those steps and the Upload listener use the viewer
		// fields.
		_parent = parent;

		parent.setLayout(new GridLayout(1, false));

		// The sash fills the whole view and places the tree and the right-hand composite side by
		// side.
		SashForm sf = new SashForm(_parent, SWT.NONE);
		sf.setLayoutData (new GridData (GridData.FILL_BOTH));
        sf.setLayout(new FillLayout());

		// ツリービューを作成
		privateTreeViewer = new TreeViewer (sf, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		privateTreeViewer.setContentProvider (new TreeViewContentProvider ());
		privateTreeViewer.setLabelProvider (new TreeViewLabelProvider (this));
		
		// With zero margins, the table and the Upload button sit flush against the sash.
		Composite rightComposite = new Composite(sf, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		rightComposite.setLayout(gl);

		// テーブルビューを作成
		itemTableViewer = new TableViewer(rightComposite, SWT.FULL_SELECTION	| SWT.MULTI	| SWT.H_SCROLL	| SWT.V_SCROLL);
		
		// FILL_BOTH lets the table take all the space that the Upload button leaves.
		itemTableViewer.getTable().setLayoutData (new GridData (GridData.FILL_BOTH));

		itemTableViewer.setContentProvider(new TableViewContentProvider());
		itemTableViewer.setLabelProvider(new TableViewLabelProvider(this));

		// テーブルビューのカラム設定
		itemTableViewer.getTable().setLinesVisible(true);
		itemTableViewer.getTable().setHeaderVisible(true);
		// Creates one left-aligned, 150-pixel, movable and resizable column per heading. It also
		// builds the identity order, 0 to 4, so the first on-screen order matches tableHead.
		int[] orders=new int[tableHead.length];
		for(int i=0;i<tableHead.length;i++) {
			TableColumn tc=new TableColumn(itemTableViewer.getTable(),SWT.LEFT,i);
			tc.setWidth(150);
			tc.setText(tableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			orders[i]=i;
		}
		// Setting the identity order explicitly leaves the columns as created until the user drags
		// one.
		itemTableViewer.getTable().setColumnOrder(orders);

		// Only DataDomTransfer data is accepted, and only as a move; the adapter adds the dropped
		// documents to the table list.
		DataDomTransfer dataDomTransfer = DataDomTransfer.getInstance();
		
	    Transfer[] transferTypes = new Transfer[] {dataDomTransfer};
		itemTableViewer.addDropSupport(DND.DROP_MOVE, transferTypes, new DropTableAdapter(this));

		Button uploadButton = new Button(rightComposite, SWT.NONE);
		uploadButton.setLayoutData (new GridData (GridData.HORIZONTAL_ALIGN_END));
		uploadButton.setText("Upload");
		// Does nothing while the table is empty or has no input, so DoExport never sees a null
		// list from here.
		uploadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same ArrayList the viewer shows is passed on, so the clear done by DoExport
				// after a full export empties this list.
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				if ((al == null) || ( al.size() == 0)) {
					return;
				}
				DoExport(_parent, al);
			}
		});

		// Tree and table start at a 30 to 70 split of the width.
		sf.setWeights(new int[] {30, 70});
		
		// Needs itemTableViewer and _parent to be set, since the action reads them when it runs.
		makeActions();

		InitializeSettings();

	}

	/**
	 * Builds a root with a null name holding one "Private" child. Only "Private" is visible,
	 * because the content provider lists the root's children as the top-level rows.
	 */
	private void InitializeSettings() {
		//ツリーを生成
		TreeObject root = new TreeObject (null, null) ;

		//ツリーオブジェクトを生成
		TreeObject treeObj;

		//このオブジェクトはrootの子オブジェクトとして登録
		treeObj = new TreeObject (root, "Private");
		// Registration is explicit, since the TreeObject constructor does not add a node to its
		// parent.
		root.addChild(treeObj);

		//ツリーのデータをセットします
		privateTreeViewer.setInput(root);
		
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		// Focus goes to the table, not the tree.
		itemTableViewer.getControl().setFocus();
	}

	/**
	 * Handles framework change notifications for documents already in the table. A delete removes
	 * the document from the table list and refreshes the table. A change re-renders the document's
	 * row.
	 */
	@Override
	public void Update(ArrayList requests, Object sender) {

		for(int r=0;r<requests.size();r++) {
			Request req=(Request)requests.get(r);

			//collectionがdataの場合だけ
			if(req.collection.compareTo("data")!=0) {
				continue;
			}

			// Assumes that data requests carry a Document in req.data.
			Document datadoc = (Document)req.data;

			// Commands other than delete and update are ignored.
			if(req.command==Request.CMD_DELDOCUMENT) {
				// 削除
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				if (al == null) {
					continue;
				}
				// remove uses equals, so the first element equal to this document is dropped; a
				// document not in the table leaves the list unchanged.
				al.remove(datadoc);
				// Setting the same list again makes the viewer rebuild its rows from the changed
				// list.
				itemTableViewer.setInput(al);
			} else if(req.command==Request.CMD_UPDDOCUMENT) {
				// 更新
				itemTableViewer.update(datadoc, null);
			}
		}

	}

	/**
	 * Receives drops on the table and merges the dropped documents into the table list.
	 */
	private static class DropTableAdapter extends DropTargetAdapter {

		final XooNIpsClient client;

		private DropTableAdapter(XooNIpsClient client) {
			this.client = client;
		}

		/**
		 * A list is created on the first drop. Each dropped document is appended unless the list
		 * already contains an equal one, so dropping the same documents twice adds no rows.
		 */
		public void drop(DropTargetEvent e) {
			System.out.println("Drop");

			// Other transfer types are ignored, and the table is left as it was.
			if (DataDomTransfer.getInstance().isSupportedType(e.currentDataType)) {
				ArrayList al = (ArrayList)client.itemTableViewer.getInput();
				if (al == null) {
					al = new ArrayList();
				}
				// DataDomTransfer is expected to deliver the dropped data as an array of
				// Documents.
				Document[] obj = (Document[])e.data;
				Document datadoc = null;
				for (int i=0; i<obj.length; i++) {
					datadoc =  obj[i];
					if (!al.contains(datadoc)) {
						al.add(datadoc);
					}
				}
				// Also needed the first time, so the viewer takes the newly created list as its
				// input.
				client.itemTableViewer.setInput(al);
			}
			
		}

		/**
		 * Adding FEEDBACK_SCROLL lets the table scroll while a drag hovers near its edges.
		 */
		public void dragOver(DropTargetEvent e){

			e.feedback |= DND.FEEDBACK_SCROLL;

		}
	}

	// アップロードボタンやアップロードアクションで実行されるメソッド
	public void DoExport(Composite parent, ArrayList datadoclist) {
		// A save dialog with a zip filter and a catch-all filter, offering a file name built from
		// the current time.
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		String[] filterNames = {"ZIP Files", "All Files (*.*)"};
		String[] filterExtensions = {"*.zip", "*.*"};
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);

		// The same instant names the file and is written as both the creation date and the
		// last-update date of every item built.
		Date dNow = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
		// The pattern gives fourteen digits, year down to second, followed by ".zip".
		dialog.setFileName(dateFormat.format(dNow) + ".zip");

		dialog.setText("Export XooNIps ImportFile");
		// A null result means the user cancelled, and nothing is exported.
		String resultPath = dialog.open();
		if (resultPath == null) {
			return;
		}

		System.out.println("Save to: " + resultPath);

		// Both ids are set to the document's position in the table list. They stay positional even
		// when documents are skipped, so a table of paper, other type, book yields items 0 and 2.
		int item_id = 0;
		int attachment_id = 0;
		// The contributor element gets the operating-system user name of the running JVM.
		String contributor = System.getProperty("user.name");
		// Every item is written with the language code "eng".
		String language = "eng";

		ArrayList importdoclist = new ArrayList();

		Document datadoc = null;
		// Each document is turned into an import item in table order, and the skipped ones are
		// counted by comparing sizes below.
		for (int i=0; i<datadoclist.size(); i++) {
			datadoc = (Document)datadoclist.get(i);
			item_id = i;  // zipの複数のentryの組み合わせで１アイテムのデータとする
			attachment_id = i;
			// Returns null for types other than "iPapers" and "iBooks", or when building fails;
			// that document is left out of the zip and kept in the table.
			XooNIpsImportData xoonipsimportdata = createXooNIpsImportDocument(datadoc, item_id, attachment_id, contributor, language, dNow, dNow);
			if (xoonipsimportdata != null) {
				importdoclist.add(xoonipsimportdata);
			}
		}

		// True when at least one document produced no import item.
		boolean skipped = importdoclist.size() < datadoclist.size();
		// With nothing to export, no file is written. A warning appears only if documents were
		// skipped, so an empty input list returns with no message.
		if (importdoclist.size() == 0) {
			if (skipped) {
				MessageDialog.openWarning(parent.getShell(), "Export", "None of the items could be exported.");
			}
			return;
		}

		// If the parent directory of the chosen path cannot be written, nothing is written, no
		// message appears, and the table is kept.
		File zipFile = new File(resultPath);
		try {
			if (zipFile.getParentFile().canWrite()) {
				// A RuntimeException from here skips every message and the table clear below, and
				// goes to the error dialog.
				CreateZipFileWithHead(importdoclist, zipFile);
				// The zip is written, but the table is not cleared, so the skipped documents stay;
				// the exported ones stay too.
				if (skipped) {
					MessageDialog.openWarning(parent.getShell(), "Export", "Some items could not be exported and remain in the table.");
					return;
				}
				// When CreateZipFileWithHead throws, this message and the clearing below are
				// skipped.
				String msg = "Export is successful.";
				MessageDialog.openInformation(parent.getShell(), "Export", msg);

				// テーブルの内容をクリア
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				al.clear();
				al=null;
				// The next drop then finds a null input and starts a new list.
				itemTableViewer.setInput(null);
			}
		} catch (Exception e) {
			MessageDialog.openError(parent.getShell(), "Export", "Export failed.");
		}

	}

	/**
	 * Writes one "<item_id>.xml" entry per import item, then a single "files/" directory entry,
	 * then "files/<attachment_id>" for each attachment that exists on disk. Errors in each item's
	 * steps are caught inside, and a failure to complete the archive is thrown to the caller as a
	 * RuntimeException.
	 */
	private void CreateZipFileWithHead(ArrayList importdoclist, File outFile) {
		// The output stream and the zip stream are opened lazily, by whichever entry is written
		// first, and closed in the finally block.
		ZipOutputStream zosAll = null;
		FileOutputStream fos = null;
		try {
			// Set to "files/" when the directory entry is first written, and used afterwards as
			// the prefix for every attachment entry name.
			String filesEntryName = null;
			// Entries are written per item. For items 0 and 1, each with an attachment, the order
			// is 0.xml, files/, files/0, 1.xml, files/1. An item whose XML or attachment step
			// throws is left out of the archive without any report.
			for (int i=0; i<importdoclist.size(); i++) {
				XooNIpsImportData xid = (XooNIpsImportData)importdoclist.get(i);

				try {
					Document importdoc = xid.getImportDoc();

					// Each item's XML is named after its item id, for example "2.xml" for the
					// third table row.
					String entryName = String.valueOf(xid.getItemID()) + ".xml";
					TransformerFactory tf = TransformerFactory.newInstance();
					// An identity transformer writes the DOM to bytes without changing its
					// structure.
					Transformer transformer = tf.newTransformer();
				    DOMSource domSource = new DOMSource();
				    domSource.setNode(importdoc);

				    StreamResult result = new StreamResult();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    result.setOutputStream(baos);
					transformer.transform(domSource, result);

					ByteArrayInputStream bais = null;
					try {
						// The bytes are kept in buf, so the same content can be read twice: once
						// to measure the entry, once to write it.
						byte[] buf = baos.toByteArray();
						// 一時ZipEntryを作成
						bais = new ByteArrayInputStream(buf);
						// The pre-pass writes the bytes into a throwaway zip so the returned entry
						// already carries their size and CRC; the real write must then produce the
						// same bytes.
						ZipEntry ze = createTempZipEntry(entryName, bais);
						if (bais != null) {
							try{bais.close();}catch(Exception e){}
							bais = null;
						}
						// The first entry written creates the output file, truncating any existing
						// file at that path.
						if (fos == null) {
							fos = new FileOutputStream(outFile);
						}
						if (zosAll == null) {
							zosAll = new ZipOutputStream(fos);
						}
						// A fresh stream over the same buf, because the first one was used up by
						// the pre-pass.
						bais = new ByteArrayInputStream(buf);
						// The entry arrives with its sizes and CRC set, so the zip stream checks
						// them against the data written here when the entry is closed.
						zosAll.putNextEntry(ze);
						// Data is copied in blocks of up to 1 MiB.
						byte buff[] = new byte[1024*1024];
						int count;
						while((count = bais.read(buff, 0, buff.length)) != -1){
							zosAll.write(buff, 0, count);
						}
						zosAll.closeEntry();
						buff = null;
					} catch(Exception e){
					} finally {
						if (bais != null) {
							try{bais.close();}catch(Exception e){}
							bais = null;
						}
					}

					// This stream is the in-memory buffer for the XML; closing it releases nothing
					// else.
					result.getOutputStream().close();
				} catch(Exception e){
				}

				// 添付ファイルを含める
				if (filesEntryName == null) {
					// The "files/" directory entry is written once, while the first item is
					// handled, whether or not any item has an attachment.
					filesEntryName = "files/";
					// A null input stream gives a directory entry with no data.
					try {
						// 一時ZipEntryを作成
						ZipEntry ze = createTempZipEntry(filesEntryName, null);

						if (fos == null) {
							fos = new FileOutputStream(outFile);
						}
						if (zosAll == null) {
							zosAll = new ZipOutputStream(fos);
						}

						// Empty entry: opened and closed with nothing written.
						zosAll.putNextEntry(ze);
						zosAll.closeEntry();
					} catch(Exception e){
					}
				}

				// Both streams are closed in the finally below on every path, including failures
				// halfway through.
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				try {
					// An item whose attachment path does not name an existing regular file gets no
					// entry under files/, but its XML is kept.
					File srcFile = new File(xid.getAttachmentFilePath());
					if (srcFile.exists() && srcFile.isFile()) {

						// 一時ZipEntryを作成
						fis = new FileInputStream(srcFile);
						bis = new BufferedInputStream(fis);
						// The entry name "files/<attachment_id>" matches the file_name attribute
						// that the item builders write, for example "files/3".
						String entryName = filesEntryName + xid.getAttachmentID();
						// The pre-pass reads the file once to fill in the size and CRC; the file
						// is then reopened for the real copy.
						ZipEntry ze = createTempZipEntry(entryName, bis);
						if (bis != null) {
							try{bis.close();}catch(Exception e){}
							bis = null;
						}
						if (fis != null) {
							try{fis.close();}catch(Exception e){}
							fis = null;
						}

						if (fos == null) {
							fos = new FileOutputStream(outFile);
						}
						if (zosAll == null) {
							zosAll = new ZipOutputStream(fos);
						}

						// The file is read a second time. Its bytes must be the same as in the
						// pre-pass, or closing the entry fails on the size or CRC check.
						fis = new FileInputStream(srcFile);
						bis = new BufferedInputStream(fis);
						zosAll.putNextEntry(ze);
						byte buff[] = new byte[1024*1024];
						int count;
						while((count = bis.read(buff, 0, buff.length)) != -1){
							zosAll.write(buff, 0, count);
						}
						zosAll.closeEntry();
						buff = null;
					}

				} catch(Exception e){
				} finally {
					// Closing the buffered stream also closes the file stream below it; the second
					// close has no further effect.
					if (bis != null) {
						try{bis.close();}catch(Exception e){}
						bis = null;
					}
					if (fis != null) {
						try{fis.close();}catch(Exception e){}
						fis = null;
					}
				}

			}

			// finish writes the zip's central directory; without it the archive could not be read.
			zosAll.finish();

		} catch(Exception e){
			// A failure to complete the archive reaches DoExport as a RuntimeException, which it
			// shows as "Export failed."
			throw new RuntimeException(e);
		} finally {
			// Closing the zip stream also closes the file stream beneath it; failures while
			// closing are ignored.
			if (zosAll != null) {
				try{zosAll.close();}catch(Exception e){}
				zosAll = null;
			}
			if (fos != null) {
				try{fos.close();}catch(Exception e){}
				fos = null;
			}
		}

	}

	/**
	 * Writes one entry into an in-memory zip and returns that entry, now carrying the size,
	 * compressed size and CRC that the zip stream filled in. Errors while writing the data are
	 * swallowed and the entry is still returned; a failure of finish returns null.
	 */
	private ZipEntry createTempZipEntry(String entryName, InputStream is) {
		ByteArrayOutputStream tos = null;
		ZipOutputStream zos = null;
		ZipEntry ze = null;
		try {
			// Only the entry's metadata is kept; the compressed bytes in this buffer are
			// discarded.
			tos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(tos);
			try {
				// New entries use the default compression method, so the zip stream computes their
				// sizes and CRC on close.
				ze = new ZipEntry(entryName);
				zos.putNextEntry(ze);
				// Null is passed for directory entries, which get no data.
				if (is != null) {
					byte buff[] = new byte[1024*1024];
					int count;
					while((count = is.read(buff, 0, buff.length)) != -1){
						zos.write(buff, 0, count);
					}
					buff = null;
				}
				// Closing the entry is the step that stores the computed size, compressed size and
				// CRC in ze.
				zos.closeEntry();
			} catch(Exception e){
			}
			// finish completes the throwaway archive; an exception here makes the method return
			// null.
			zos.finish();
		} catch(Exception exce){
			// A null entry passed on to putNextEntry fails there, and the caller's inner catch
			// leaves that entry out.
			ze = null;
		}

		if (tos != null) {
			try{tos.close();}catch(Exception e){}
			tos = null;
		}
		if (zos != null) {
			try{zos.close();}catch(Exception e){}
			zos = null;
		}

		// The entry belongs to no open stream now, so it can be added to the real archive.
		return ze;
	}

	/**
	 * Picks the builder by the document's data type, "iPapers" or "iBooks"; any other type yields
	 * null, and DoExport leaves that document out.
	 */
	private XooNIpsImportData createXooNIpsImportDocument(Document datadoc, int item_id, int attachment_id, String contributor, String lang, Date last_update_date, Date creation_date) {
		XooNIpsImportData xoonipsimportdata = null;
		// The type string is compared with equals, so the match is exact and case-sensitive.
		String type = DataDomImpl.getType(datadoc);
		if (type.equals("iPapers")) {
			xoonipsimportdata = createXooNIpsImportDocument_Paper(datadoc, item_id, attachment_id, contributor, lang, last_update_date, creation_date);
		} else if (type.equals("iBooks")) {
			xoonipsimportdata = createXooNIpsImportDocument_Book(datadoc, item_id, attachment_id, contributor, lang, last_update_date, creation_date);
		}

		return xoonipsimportdata;
	}

	/**
	 * Every import document has an "item" root with version "1.00"; the root is attached before
	 * being returned, so callers only add children to it.
	 */
	private Element createRootElement(Document importdoc) {
		Element e_root = importdoc.createElement("item");
		e_root.setAttribute("version", "1.00");
		importdoc.appendChild(e_root);
		return e_root;
	}

	/**
	 * A new formatter on each call, in the default time zone with no zone suffix.
	 */
	private SimpleDateFormat newISO8601Format() {
		return new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
	}


	@SuppressWarnings("unused")
	private XooNIpsImportData createXooNIpsImportDocument_Bulletin(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date) {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = this.createRootElement(importdoc);
			
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpbulletin");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");
			ArrayList al1 = DomImpl.getElements(datadoc ,"Title");
			for(int i=0;i<al1.size();i++) {
	            Element elem3 = (Element)al1.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem2 = importdoc.createElement("title");
						DomImpl.setElementText(elem2, value);
						elem1.appendChild(elem2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem1);

			Element elem2 = importdoc.createElement("contributor");
			DomImpl.setElementText(elem2, contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");
			ArrayList al11 = DomImpl.getElements(datadoc ,"Keywords");
			for(int i=0;i<al11.size();i++) {
	            Element elem3 = (Element)al11.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem21 = importdoc.createElement("keyword");
						DomImpl.setElementText(elem21, value);
						elem11.appendChild(elem21);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem11);

			Element elem3 = importdoc.createElement("description");
			e_basic.appendChild(elem3);

			Element elem4 = importdoc.createElement("doi");
			e_basic.appendChild(elem4);

			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5, value);
			e_basic.appendChild(elem5);

			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6, value1);
			e_basic.appendChild(elem6);

			Element elem7 = importdoc.createElement("publication_year");
			ArrayList al12 = DomImpl.getElements(datadoc ,"Year");
			if (al12.size() > 0) {
	            Element elem31 = (Element)al12.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value2 = null;
	                	Element e = (Element)al2.get(0);
	                	value2 = DomImpl.getAllText(e);
	                	if (value2 == null) {
	                		value2 = "";
	                	}
	                	DomImpl.setElementText(elem7, value2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem7);

			Element elem8 = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8, value2);
			e_basic.appendChild(elem8);

			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9, value3);
			e_basic.appendChild(elem9);

			Element elem10 = importdoc.createElement("lang");
			DomImpl.setElementText(elem10, language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

		} catch(Exception e) {
			System.err.println(e.getMessage());
		}

		return null;
	}


	@SuppressWarnings("unused")
	private XooNIpsImportData createXooNIpsImportDocument_Diary(Document datadoc, int item_id, int attachment_id, String contributor, String lang, Date last_update_date, Date creation_date) {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = this.createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

		} catch(Exception e) {
			System.err.println(e.getMessage());
		}

		return null;
	}

	@SuppressWarnings("unused")
	private XooNIpsImportData createXooNIpsImportDocument_File(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date) {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = this.createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpfile");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");
			ArrayList al1 = DomImpl.getElements(datadoc ,"Title");
			for(int i=0;i<al1.size();i++) {
	            Element elem3 = (Element)al1.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem2 = importdoc.createElement("title");
						DomImpl.setElementText(elem2, value);
						elem1.appendChild(elem2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem1);

			Element elem2 = importdoc.createElement("contributor");
			DomImpl.setElementText(elem2, contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");
			ArrayList al11 = DomImpl.getElements(datadoc ,"Keywords");
			for(int i=0;i<al11.size();i++) {
	            Element elem3 = (Element)al11.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem21 = importdoc.createElement("keyword");
						DomImpl.setElementText(elem21, value);
						elem11.appendChild(elem21);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem11);

			Element elem3 = importdoc.createElement("description");
			e_basic.appendChild(elem3);

			Element elem4 = importdoc.createElement("doi");
			e_basic.appendChild(elem4);

			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5, value);
			e_basic.appendChild(elem5);

			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6, value1);
			e_basic.appendChild(elem6);

			Element elem7 = importdoc.createElement("publication_year");
			ArrayList al12 = DomImpl.getElements(datadoc ,"Year");
			if (al12.size() > 0) {
	            Element elem31 = (Element)al12.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value2 = null;
	                	Element e = (Element)al2.get(0);
	                	value2 = DomImpl.getAllText(e);
	                	if (value2 == null) {
	                		value2 = "";
	                	}
	                	DomImpl.setElementText(elem7, value2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem7);

			Element elem8 = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8, value2);
			e_basic.appendChild(elem8);

			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9, value3);
			e_basic.appendChild(elem9);

			Element elem10 = importdoc.createElement("lang");
			DomImpl.setElementText(elem10, language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

		} catch(Exception e) {
			System.err.println(e.getMessage());
		}

		return null;
	}

	/**
	 * Builds an xnpbook import item. The "basic" element is filled from Title, Keywords and Year,
	 * plus the export time, the contributor and the language. The "detail" element gets one
	 * combined author string, Publisher, ISBN, URL and, when the document has an attached file on
	 * disk, a "file" element. Any exception is printed, and null is returned.
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Book(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date) {
		try {

			// Each call builds its own empty DOM document to hold the import XML.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = this.createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			// The basic and detail elements both carry the item id, which also names the XML entry
			// in the zip.
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			// The itemtype text tells the importer which item kind the XML holds.
			Element elem = importdoc.createElement("itemtype");
			DomImpl.setElementText(elem, "xnpbook");
			e_basic.appendChild(elem);
			
			// Every Title element adds one title per matching child. Title elements whose parser
			// plugin is not found add nothing, and the titles element is written even when it
			// stays empty.
			Element elem1 = importdoc.createElement("titles");
			ArrayList al1 = DomImpl.getElements(datadoc ,"Title");
			for(int i=0;i<al1.size();i++) {
	            Element elem3 = (Element)al1.get(i);
	            String typename = elem3.getAttribute("parser");
	            // The plugin is looked up by the value of the element's "parser" attribute.
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                // The name of the scheme root's first child gives the element name to look for
	                // inside the field, so the field layout follows its parser.
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                // All matching descendants are used, in document order, each becoming one
	                // title.
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	// A title with no text is written as an empty element rather than left
	                	// out.
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem2 = importdoc.createElement("title");
						DomImpl.setElementText(elem2, value);
						elem1.appendChild(elem2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem1);

			// Text is the JVM user name passed in by DoExport.
			Element elem2 = importdoc.createElement("contributor");
			DomImpl.setElementText(elem2, contributor);
			e_basic.appendChild(elem2);

			// Built in the same way as the titles: one keyword per matching child of every
			// Keywords element.
			Element elem11 = importdoc.createElement("keywords");
			ArrayList al11 = DomImpl.getElements(datadoc ,"Keywords");
			for(int i=0;i<al11.size();i++) {
	            Element elem3 = (Element)al11.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem21 = importdoc.createElement("keyword");
						DomImpl.setElementText(elem21, value);
						elem11.appendChild(elem21);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem11);

			// Description and doi are written empty for books.
			Element elem3 = importdoc.createElement("description");
			e_basic.appendChild(elem3);

			Element elem4 = importdoc.createElement("doi");
			e_basic.appendChild(elem4);

			// Both dates are formatted with newISO8601Format; DoExport passes the same instant for
			// both.
			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5, value);
			e_basic.appendChild(elem5);

			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6, value1);
			e_basic.appendChild(elem6);

			// Stays null when there is no Year element, no plugin for it, or no matching child;
			// only the first Year element and its first match are read.
			String value2 = null;
			ArrayList al12 = DomImpl.getElements(datadoc ,"Year");
			if (al12.size() > 0) {
	            Element elem31 = (Element)al12.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	Element e = (Element)al2.get(0);
	                	value2 = DomImpl.getAllText(e);
	                	if (value2 == null) {
	                		value2 = "";
	                	}
	                }
	                p = null;
	            }
			}

			String year = null;
			String month = null;
			String day = null;
			
			// 年がない場合は各項目に"0"を設定する
			String[] values = (value2 != null) ? value2.split("-") : new String[0];
			// The year text is split on "-". "2005-03-12" gives year 2005, month 03 and day 12;
			// "2005" gives 2005 with month and day "0"; a missing year gives "0" for all three. An
			// empty year text splits into one empty part, so publication_year is empty and month
			// and day are "0".
			if (values.length > 0) {
				year = values[0];
			}
			if (values.length > 1) {
				month = values[1];
			}
			if (values.length > 2) {
				day = values[2];
			}

			// Parts past the third are ignored; the split parts are written as they are, without
			// any numeric check.
			Element elem7 = importdoc.createElement("publication_year");
			if (year != null) {
				DomImpl.setElementText(elem7, year);
			} else {
				DomImpl.setElementText(elem7, "0");
			}
			e_basic.appendChild(elem7);

			Element elem8 = importdoc.createElement("publication_month");
			if (month != null) {
				DomImpl.setElementText(elem8, month);
			} else {
				DomImpl.setElementText(elem8, "0");
			}
			e_basic.appendChild(elem8);

			Element elem9 = importdoc.createElement("publication_mday");
			if (day != null) {
				DomImpl.setElementText(elem9, day);
			} else {
				DomImpl.setElementText(elem9, "0");
			}
			e_basic.appendChild(elem9);

			Element elem10 = importdoc.createElement("lang");
			DomImpl.setElementText(elem10, language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);

			// Author, editor, publisher, isbn, url and file belong under detail, after basic.
			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

			// All persons of all Author elements are joined with "," and no space into a single
			// author element. Persons whose name comes out empty are left out.
			Element elem14 = importdoc.createElement("author");
			String value11 = "";
			ArrayList al13 = DomImpl.getElements(datadoc ,"Author");
			for(int i=0;i<al13.size();i++) {
	            Element elem31 = (Element)al13.get(i);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                // Persons are read from "ppl:person" children directly; the plugin must exist,
	                // but its scheme is not consulted.
	                ArrayList al2 = DomImpl.getElements(elem31, "ppl:person");
	                for(int j=0;j<al2.size();j++) {
						String firstname = null;
						String middlename = null;
						String lastname = null;
						String preposition = null;
						Element elem41 = (Element)al2.get(j);
	                    ArrayList al3 = DomImpl.getElements(elem41, "ppl:firstname");
						// Only the first of each name part counts; a missing part becomes an empty
						// string and is skipped when the name is built.
						firstname = (al3.size() > 0) ? DomImpl.getElementText((Element)al3.get(0)) : "";
	                    ArrayList al31 = DomImpl.getElements(elem41, "ppl:middlename");
						middlename = (al31.size() > 0) ? DomImpl.getElementText((Element)al31.get(0)) : "";
	                    ArrayList al32 = DomImpl.getElements(elem41, "ppl:lastname");
						lastname = (al32.size() > 0) ? DomImpl.getElementText((Element)al32.get(0)) : "";
	                    ArrayList al33 = DomImpl.getElements(elem41, "ppl:preposition");
						preposition = (al33.size() > 0) ? DomImpl.getElementText((Element)al33.get(0)) : "";
						// Name parts go in the order preposition, last, middle, first, with single
						// spaces. Preposition "van", last "Gogh" and first "Vincent" give "van
						// Gogh Vincent".
						String name = "";
						if (preposition.length() > 0) {
							name += preposition;
						}
						if (lastname.length() > 0) {
							if (name.length() > 0) {
								name += " ";
							}
							name += lastname;
						}
						if (middlename.length() > 0) {
							if (name.length() > 0) {
								name += " ";
							}
							name += middlename;
						}
						if (firstname.length() > 0) {
							if (name.length() > 0) {
								name += " ";
							}
							name += firstname;
						}
						// Two persons "Smith John" and "Doe Jane" give "Smith John,Doe Jane".
						if (name.length() > 0) {
							if (value11.length() > 0) {
								value11 += ",";
							}
							value11 += name;
						}
	                }
			    }
			}
			DomImpl.setElementText(elem14, value11);
			e_detail.appendChild(elem14);

			// Books always carry an empty editor element.
			Element elem15 = importdoc.createElement("editor");
			e_detail.appendChild(elem15);

			// Publisher, ISBN and URL each take only the first matching child of the first such
			// element; without one, the element stays empty but is still written.
			Element elem16 = importdoc.createElement("publisher");
			ArrayList al14 = DomImpl.getElements(datadoc ,"Publisher");
			if (al14.size() > 0) {
	            Element elem31 = (Element)al14.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value3 = null;
	                	Element e = (Element)al2.get(0);
	                	value3 = DomImpl.getAllText(e);
	                	if (value3 == null) {
	                		value3 = "";
	                	}
	                	DomImpl.setElementText(elem16, value3);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem16);

			// Read in the same way as the publisher.
			Element elem17 = importdoc.createElement("isbn");
			ArrayList al15 = DomImpl.getElements(datadoc ,"ISBN");
			if (al15.size() > 0) {
	            Element elem31 = (Element)al15.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value3 = null;
	                	Element e = (Element)al2.get(0);
	                	value3 = DomImpl.getAllText(e);
	                	if (value3 == null) {
	                		value3 = "";
	                	}
	                	DomImpl.setElementText(elem17, value3);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem17);

			// This url goes under detail; the url under basic stays empty.
			Element elem18 = importdoc.createElement("url");
			ArrayList al16 = DomImpl.getElements(datadoc ,"URL");
			if (al16.size() > 0) {
	            Element elem31 = (Element)al16.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value3 = null;
	                	Element e = (Element)al2.get(0);
	                	value3 = DomImpl.getAllText(e);
	                	if (value3 == null) {
	                		value3 = "";
	                	}
	                	DomImpl.setElementText(elem18, value3);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem18);

			// Set only when a file element is written; it then makes the import item carry the
			// attachment.
			String attachment_filepath = null;
			
			//IDに対応した添付ファイルのパスを取得
            String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
            // The attached path is printed to standard output on every build.
            System.out.println("filepath = " + filepath);
            // Only an existing regular file at a non-empty path gets a file element; otherwise the
            // book is exported without an attachment.
            if ((filepath != null) && (filepath.length() > 0)) {
                File file = new File(filepath);
                if (file.exists() && file.isFile()) {
					Element e_file = importdoc.createElement("file");
					// The file element names the item it belongs to by the same item id as the
					// basic element.
					e_file.setAttribute("item_id", String.valueOf(item_id));
					// file_type_name
					String file_type_name = "";
					// The file type name is "book_pdf" for iBooks documents and empty otherwise.
					if (DataDomImpl.getType(datadoc).equals("iBooks")) {
						file_type_name = "book_pdf";
					}
					e_file.setAttribute("file_type_name", file_type_name);
					// original_file_name
					e_file.setAttribute("original_file_name", file.getName());
					// file_name
					String file_name = "files/" + String.valueOf(attachment_id);
					e_file.setAttribute("file_name", file_name);
					// file_size
					String filesize = String.valueOf(file.length());
					e_file.setAttribute("file_size", filesize);
					// mime_type
					String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
					if (mimeType == null) {
						mimeType = "";
					}
					e_file.setAttribute("mime_type", mimeType);

					// An empty caption element is always included inside the file element.
					Element elem19 = importdoc.createElement("caption");
					e_file.appendChild(elem19);

					e_detail.appendChild(e_file);
					
					// The absolute path is what the zip writer later opens for the "files/" entry.
					attachment_filepath = file.getAbsolutePath();
                }
            }

            XooNIpsImportData xoonipsimportdata = null;
            // The import item pairs the XML with its item id, which names the XML entry.
            xoonipsimportdata = new XooNIpsImportData(importdoc, item_id);
            // Without a file on disk, no attachment is recorded, and the zip gets no entry under
            // files/ for this item.
            if (attachment_filepath != null) {
            	xoonipsimportdata.addAttachment(attachment_filepath, attachment_id);
            }
            return xoonipsimportdata;

		} catch(Exception e) {
			// Any exception during building is printed only as its message, and the document is
			// left out of the export.
			System.err.println(e.getMessage());
		}

		return null;
	}

	/**
	 * Builds an xnppaper import item. The "basic" element holds titles, contributor, keywords, a
	 * DOI taken from IDs, dates, the year and fixed "0" month and day. The "detail" element holds
	 * authors, journal, volume, number, page, abstract, a PubMed id and, when the document has an
	 * attached file on disk, a file element. Any exception is printed, and null is returned.
	 */
	private XooNIpsImportData createXooNIpsImportDocument_Paper(Document datadoc, int item_id, int attachment_id, String contributor, String language, Date last_update_date, Date creation_date) {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document importdoc = db.newDocument();

			Element e_root = this.createRootElement(importdoc);
			Element e_basic = importdoc.createElement("basic");
			e_basic.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_basic);

			Element elem = importdoc.createElement("itemtype");
			// The itemtype for papers; apart from their sources, title, contributor and keyword
			// handling is the same as for books.
			DomImpl.setElementText(elem, "xnppaper");
			e_basic.appendChild(elem);
			
			Element elem1 = importdoc.createElement("titles");
			ArrayList al1 = DomImpl.getElements(datadoc ,"Title");
			for(int i=0;i<al1.size();i++) {
	            Element elem3 = (Element)al1.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem2 = importdoc.createElement("title");
						DomImpl.setElementText(elem2, value);
						elem1.appendChild(elem2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem1);

			Element elem2 = importdoc.createElement("contributor");
			DomImpl.setElementText(elem2, contributor);
			e_basic.appendChild(elem2);

			Element elem11 = importdoc.createElement("keywords");
			ArrayList al11 = DomImpl.getElements(datadoc ,"Keywords");
			for(int i=0;i<al11.size();i++) {
	            Element elem3 = (Element)al11.get(i);
	            String typename = elem3.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem3, s_node.getNodeName());
	                for (int j=0;j<al2.size();j++) {
	                	String value = null;
	                	Element e = (Element)al2.get(j);
	                	value = DomImpl.getAllText(e);
	                	if (value == null) {
	                		value = "";
	                	}
						Element elem21 = importdoc.createElement("keyword");
						DomImpl.setElementText(elem21, value);
						elem11.appendChild(elem21);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem11);

			Element elem3 = importdoc.createElement("description");
			e_basic.appendChild(elem3);

			// The DOI comes from the first IDs element. Its matching children are scanned in
			// order, and the first with a "doi" or "DOI" attribute value supplies the text;
			// otherwise doi stays empty.
			Element elem4 = importdoc.createElement("doi");
			ArrayList al12 = DomImpl.getElements(datadoc ,"IDs");
			if (al12.size() > 0) {
	            Element elem31 = (Element)al12.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                // The scan stops at the first child with a value, so later DOIs are ignored.
	                for (int i=0;i<al2.size();i++) {
	                	String value = null;
	                	Element e = (Element)al2.get(i);
	                	// The lower-case attribute is tried first, the upper-case one only when
	                	// the first lookup yields null.
	                	value = DomImpl.getAttribute(e, "doi");
	                	if (value == null) {
	                		value = DomImpl.getAttribute(e, "DOI");
	                	}
	                	if (value != null) {
	                		DomImpl.setElementText(elem4, value);
	                		break;
	                	}
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem4);

			Element elem5 = importdoc.createElement("last_update_date");
			SimpleDateFormat sdf = newISO8601Format();
			String value = sdf.format(last_update_date);
			DomImpl.setElementText(elem5, value);
			e_basic.appendChild(elem5);

			Element elem6 = importdoc.createElement("creation_date");
			SimpleDateFormat sdf1 = newISO8601Format();
			String value1 = sdf1.format(creation_date);
			DomImpl.setElementText(elem6, value1);
			e_basic.appendChild(elem6);

			// Unlike the book builder, the Year text is copied whole, so "2005-03" goes into
			// publication_year as is.
			Element elem7 = importdoc.createElement("publication_year");
			ArrayList al13 = DomImpl.getElements(datadoc ,"Year");
			if (al13.size() > 0) {
	            Element elem31 = (Element)al13.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value2 = null;
	                	Element e = (Element)al2.get(0);
	                	value2 = DomImpl.getAllText(e);
	                	if (value2 == null) {
	                		value2 = "";
	                	}
	                	DomImpl.setElementText(elem7, value2);
	                }
	                p = null;
	            }
			}
			e_basic.appendChild(elem7);

			// Papers always get "0" for publication month and day.
			Element elem8 = importdoc.createElement("publication_month");
			String value2 = String.valueOf(0);
			DomImpl.setElementText(elem8, value2);
			e_basic.appendChild(elem8);

			Element elem9 = importdoc.createElement("publication_mday");
			String value3 = String.valueOf(0);
			DomImpl.setElementText(elem9, value3);
			e_basic.appendChild(elem9);

			Element elem10 = importdoc.createElement("lang");
			DomImpl.setElementText(elem10, language);
			e_basic.appendChild(elem10);

			Element elem12 = importdoc.createElement("url");
			e_basic.appendChild(elem12);

			Element elem13 = importdoc.createElement("changelogs");
			e_basic.appendChild(elem13);

			Element e_detail = importdoc.createElement("detail");
			e_detail.setAttribute("id", String.valueOf(item_id));
			e_root.appendChild(e_detail);

			// Every person of every Author element becomes its own author element, in order.
			Element elem14 = importdoc.createElement("authors");
			ArrayList al14 = DomImpl.getElements(datadoc ,"Author");
			for(int i=0;i<al14.size();i++) {
	            Element elem31 = (Element)al14.get(i);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                s_root.getFirstChild();
	                // Persons are read from "ppl:person" children, whatever scheme the plugin
	                // gives.
	                ArrayList al2 = DomImpl.getElements(elem31, "ppl:person");
	                for (int j=0;j<al2.size();j++) {
						String firstname = null;
						String middlename = null;
						String lastname = null;
						String preposition = null;
						Element elem41 = (Element)al2.get(j);
	                    ArrayList al3 = DomImpl.getElements(elem41, "ppl:firstname");
						firstname = (al3.size() > 0) ? DomImpl.getElementText((Element)al3.get(0)) : "";
	                    ArrayList al31 = DomImpl.getElements(elem41, "ppl:middlename");
						middlename = (al31.size() > 0) ? DomImpl.getElementText((Element)al31.get(0)) : "";
	                    ArrayList al32 = DomImpl.getElements(elem41, "ppl:lastname");
						lastname = (al32.size() > 0) ? DomImpl.getElementText((Element)al32.get(0)) : "";
	                    ArrayList al33 = DomImpl.getElements(elem41, "ppl:preposition");
						preposition = (al33.size() > 0) ? DomImpl.getElementText((Element)al33.get(0)) : "";
						// Built in the same preposition, last, middle, first order as for books.
						String value4 = "";
						if (preposition.length() > 0) {
							value4 += preposition;
						}
						if (lastname.length() > 0) {
							if (value4.length() > 0) {
								value4 += " ";
							}
							value4 += lastname;
						}
						if (middlename.length() > 0) {
							if (value4.length() > 0) {
								value4 += " ";
							}
							value4 += middlename;
						}
						if (firstname.length() > 0) {
							if (value4.length() > 0) {
								value4 += " ";
							}
							value4 += firstname;
						}

						// Unlike books, a person whose name parts are all empty still gets an
						// empty author element.
						Element elem21 = importdoc.createElement("author");
						DomImpl.setElementText(elem21, value4);
						elem14.appendChild(elem21);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem14);

			// Journal, volume, number, page and abstract each take the text of the first matching
			// child of the first element with that name, or stay empty.
			Element elem15 = importdoc.createElement("journal");
			ArrayList al15 = DomImpl.getElements(datadoc ,"Journal");
			if (al15.size() > 0) {
	            Element elem31 = (Element)al15.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(0);
	                	value4 = DomImpl.getAllText(e);
	                	if (value4 == null) {
	                		value4 = "";
	                	}
	                	DomImpl.setElementText(elem15, value4);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem15);

			// Volume comes from the first Volume element.
			Element elem16 = importdoc.createElement("volume");
			ArrayList al16 = DomImpl.getElements(datadoc ,"Volume");
			if (al16.size() > 0) {
	            Element elem31 = (Element)al16.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(0);
	                	value4 = DomImpl.getAllText(e);
	                	if (value4 == null) {
	                		value4 = "";
	                	}
	                	DomImpl.setElementText(elem16, value4);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem16);

			// Number comes from the first Number element.
			Element elem17 = importdoc.createElement("number");
			ArrayList al17 = DomImpl.getElements(datadoc ,"Number");
			if (al17.size() > 0) {
	            Element elem31 = (Element)al17.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(0);
	                	value4 = DomImpl.getAllText(e);
	                	if (value4 == null) {
	                		value4 = "";
	                	}
	                	DomImpl.setElementText(elem17, value4);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem17);

			// The "page" element is filled from the "Pages" field.
			Element elem18 = importdoc.createElement("page");
			ArrayList al18 = DomImpl.getElements(datadoc ,"Pages");
			if (al18.size() > 0) {
	            Element elem31 = (Element)al18.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(0);
	                	value4 = DomImpl.getAllText(e);
	                	if (value4 == null) {
	                		value4 = "";
	                	}
	                	DomImpl.setElementText(elem18, value4);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem18);

			// Abstract comes from the first Abstract element.
			Element elem19 = importdoc.createElement("abstract");
			ArrayList al19 = DomImpl.getElements(datadoc ,"Abstract");
			if (al19.size() > 0) {
	            Element elem31 = (Element)al19.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                if (al2.size() > 0) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(0);
	                	value4 = DomImpl.getAllText(e);
	                	if (value4 == null) {
	                		value4 = "";
	                	}
	                	DomImpl.setElementText(elem19, value4);
	                }
	                p = null;
	            }
			}
			e_detail.appendChild(elem19);

			// Read from the same IDs element as the DOI: the first child with a "pubmed" or
			// "PUBMED" attribute value supplies the text.
			Element elem20 = importdoc.createElement("pubmed_id");
			ArrayList al110 = DomImpl.getElements(datadoc ,"IDs");
			if (al110.size() > 0) {
	            Element elem31 = (Element)al110.get(0);
	            String typename = elem31.getAttribute("parser");
	            IParserPlugin pp = FrameworkPlugin.getParserPlugin(typename);
	            if (pp != null) {
	                ITypeParser p = pp.createInstance();
	                Document schemedoc = p.getScheme();
	                Element s_root = schemedoc.getDocumentElement();
	                Node s_node = s_root.getFirstChild();
	                ArrayList al2 = DomImpl.getElements(elem31, s_node.getNodeName());
	                for (int i=0;i<al2.size();i++) {
	                	String value4 = null;
	                	Element e = (Element)al2.get(i);
	                	value4 = DomImpl.getAttribute(e, "pubmed");
	                	if (value4 == null) {
	                		value4 = DomImpl.getAttribute(e, "PUBMED");
	                	}
	                	if (value4 != null) {
	                		DomImpl.setElementText(elem20, value4);
	                		break;
	                	}
	                }
	                p = null;
	            }
			}			
			e_detail.appendChild(elem20);

			// Same attachment handling as for books; only the file type name differs.
			String attachment_filepath = null;
            String filepath = FrameworkPlugin.getPathFromID(DomImpl.getID(datadoc));
            System.out.println("filepath = " + filepath);
            if ((filepath != null) && (filepath.length() > 0)) {
                File file = new File(filepath);
                if (file.exists() && file.isFile()) {
					Element e_file = importdoc.createElement("file");
					e_file.setAttribute("item_id", String.valueOf(item_id));
					// file_type_name
					String file_type_name = "";
					// The file type name is "paper_pdf_reprint" for iPapers documents and empty
					// otherwise.
					if (DataDomImpl.getType(datadoc).equals("iPapers")) {
						file_type_name = "paper_pdf_reprint";
					}
					e_file.setAttribute("file_type_name", file_type_name);
					// original_file_name
					e_file.setAttribute("original_file_name", file.getName());
					// file_name
					String file_name = "files/" + String.valueOf(attachment_id);
					// Must match the zip entry name "files/<attachment_id>".
					e_file.setAttribute("file_name", file_name);
					// file_size
					String filesize = String.valueOf(file.length());
					e_file.setAttribute("file_size", filesize);
					// mime_type
					String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
					if (mimeType == null) {
						mimeType = "";
					}
					e_file.setAttribute("mime_type", mimeType);

					Element elem21 = importdoc.createElement("caption");
					e_file.appendChild(elem21);

					e_detail.appendChild(e_file);
					
					attachment_filepath = file.getAbsolutePath();
                }
            }

            // The paper's item, with an attachment only when a file element was written.
            XooNIpsImportData xoonipsimportdata = null;
            xoonipsimportdata = new XooNIpsImportData(importdoc, item_id);
            if (attachment_filepath != null) {
            	xoonipsimportdata.addAttachment(attachment_filepath, attachment_id);
            }
            return xoonipsimportdata;

		} catch(Exception e) {
			System.err.println(e.getMessage());
		}

		return null;
	}


	/**
	 * Creates the Upload action; it reads the table list when run, so it needs createPartControl
	 * to have set the viewer and _parent.
	 */
	private void makeActions() {
		uploadAction = new Action() {
			public void run() {
				// An empty or missing table list ends the action with no dialog.
				ArrayList al = (ArrayList)itemTableViewer.getInput();
				if ((al == null) || ( al.size() == 0)) {
					return;
				}

				DoExport(_parent, al);
			}
		};
		// Its text matches the Upload button, and the tooltip describes the export.
		uploadAction.setText("Upload");
		uploadAction.setToolTipText("Upload metadata to XooNIps");
		// Uses the workbench's shared info-task image.
		uploadAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_OBJS_INFO_TSK));
	}
}
