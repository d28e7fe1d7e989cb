/*
 * Lets the user edit the list of documents related to one data document. setDocument must be
 * called before open, because createDialogArea reads the edited document's title and path.
 * setDocument also stores the sender and seeds relateditems from the document's stored related
 * documents. The table viewer uses relateditems itself as its input, so drops append to that list
 * and the Remove menu deletes from it. On OK the IDs in the list are written back to the document
 * and an update request is sent with the sender, and every button closes the dialog.
 */
package jp.quadevex.concierge.widget;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

public class BindingItemDialog extends Dialog {

	/**
	 * Built in createDialogArea; the drop listener and the remove action refresh it after they
	 * change relateditems.
	 */
	private TableViewer tableviewer = null;

	private Document document = null;

	/**
	 * The same list object is the viewer's input, so changes made through the viewer are what OK
	 * writes back.
	 */
	private ArrayList<Document> relateditems = new ArrayList<Document>();

	/**
	 * Supplied by setDocument and handed unchanged to FrameworkPlugin.updateDocuments on OK.
	 */
	private Object sender = null;

	private Action removeAction = null;

	/**
	 * 指定されたドキュメントが編集対象自身または既存の関連アイテムなのか判定
	 *
	 * @param doc
	 *            ドキュメント
	 * @return 含まれていれば真
	 */
	private boolean contains(Document doc) {
		// Identity is by DomImpl.getID rather than object equality, so a different Document object
		// with an ID already present counts as contained.
		long did = DomImpl.getID(doc);
		if (DomImpl.getID(document) == did)
			return true;

		for (int i = 0; i < relateditems.size(); i++) {
			long id = DomImpl.getID(relateditems.get(i));
			if (did == id)
				return true;
		}
		return false;
	}

	/**
	 * 関連アイテム追加
	 *
	 * @param doc
	 *            データドキュメント
	 */
	private void addItem(Document doc) {
		// Adds without checking for duplicates; the drop listener calls contains first.
		relateditems.add(doc);
	}

	/**
	 * 関連アイテム表示用コンテントプロバイダー
	 *
	 */
	private class ItemContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// The input is relateditems, set in createDialogArea, so the rows follow that list's
			// order.
			return ((ArrayList) inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * 関連アイテム表示用ラベルプロバイダー
	 *
	 */
	private class ItemLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Column 0 is the file path and column 1 the title, matching the order the columns are
			// created in createDialogArea; any other index gets null.
			if (columnIndex == 0)
				return DataDomImpl.getFilePath((Document) element);
			else if (columnIndex == 1)
				return DataDomImpl.getTitle((Document) element);
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

	/**
	 * ドラッグアンドドロップリスナー
	 */
	private class DropListener extends DropTargetAdapter {
		@Override
		public void dragEnter(DropTargetEvent event) {
		}

		@Override
		public void dragLeave(DropTargetEvent event) {
		}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
		}

		@Override
		public void dragOver(DropTargetEvent event) {
		}

		@Override
		public void drop(DropTargetEvent e) {
			if (e == null || e.currentDataType == null)
				return;

			// Only data of a type DataDomTransfer accepts reaches the cast to Document[] below.
			if (!DataDomTransfer.getInstance().isSupportedType(e.currentDataType))
				return;

			Document[] docs = (Document[]) e.data;
			for (int i = 0; i < docs.length; i++) {
				// Skips nulls, non-data documents, the edited document itself and IDs already
				// listed. Because contains sees items added earlier in this loop, two dropped
				// documents with ID 7 add only the first.
				if (docs[i] == null || !DataDomImpl.isInstance(docs[i]) || contains(docs[i]))
					continue;
				addItem(docs[i]);
			}
			// One refresh after the whole batch shows every added row.
			tableviewer.refresh();
		}

		@Override
		public void dropAccept(DropTargetEvent e) {
		}

	}

	public BindingItemDialog(Shell parentShell) {
		super(parentShell);
		// サイズ変更可
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
	}

	/**
	 * Buttons other than OK close without writing, so drops and removals made in the dialog are
	 * not stored in the document.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// OKボタンをクリックした場合
		if (buttonId == Dialog.OK) {
			// The list is always written and announced, even when empty. IDs are stored as
			// decimal strings, so ID 42 becomes "42".
			int idsz = relateditems.size();
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < idsz; i++) {
				ids.add(String.valueOf(DomImpl.getID(relateditems.get(i))));
			}
			DataDomImpl.setRelatedIDs(document, ids);
			// setRelatedIDs keeps the stored IDs for an empty list, so the last removal clears them here.
			if (idsz == 0)
				DataDomImpl.setElementContent(DataDomImpl.getElement(document, "relatedID", "Unclassified"), "");
			// アップデートリクエストを出し、関連アイテムを変更
			FrameworkPlugin.updateDocuments(new Request(Request.CMD_UPDDOCUMENT,
					document, "data"), sender);
		}
		// Reached for every button id, including after the update on OK.
		close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		comp.setLayout(new GridLayout(1, false));

		Group header = new Group(comp, SWT.NONE);
		header.setLayout(new GridLayout(2, false));
		GridData hgd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Same width hint as the table, so the header group lines up with it.
		hgd.widthHint = 540;
		header.setLayoutData(hgd);
		Label ttll = new Label(header, SWT.NONE);
		ttll.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		ttll.setText("Title");
		Label ttlv = new Label(header, SWT.NONE);
		ttlv.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ttlv.setText(DataDomImpl.getTitle(document));
		Label fpl = new Label(header, SWT.NONE);
		fpl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		fpl.setText("File");
		Label fpv = new Label(header, SWT.NONE);
		fpv.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fpv.setText(DataDomImpl.getFilePath(document));

		Composite tvcomp = new Composite(comp, SWT.NONE);
		tvcomp.setLayout(new GridLayout(1, false));
		GridData tvgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tvgd.widthHint = 240;
		tvgd.heightHint = 320;
		tvcomp.setLayoutData(tvgd);

		tableviewer = new TableViewer(tvcomp, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData tgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tgd.widthHint = 540;
		tgd.heightHint = 320;
		tableviewer.getControl().setLayoutData(tgd);
		Table tbl = tableviewer.getTable();
		tbl.setLinesVisible(true);
		tbl.setHeaderVisible(true);
		// Column creation order must match the indices used in ItemLabelProvider.getColumnText.
		TableColumn tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText("File");
		tc.setWidth(330);
		tc.setMoveable(false); // 移動禁止
		tc.setResizable(true); // 幅変更可
		tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText("Title");
		tc.setWidth(200);
		tc.setMoveable(false); // 移動禁止
		tc.setResizable(true); // 幅変更可

		tableviewer.setContentProvider(new ItemContentProvider());
		tableviewer.setLabelProvider(new ItemLabelProvider());
		tableviewer.setInput(relateditems);

		// Accepts move or copy drops, but only DataDomTransfer data, so other drag sources are
		// refused.
		DropTarget target = new DropTarget(tbl, DND.DROP_MOVE | DND.DROP_COPY);
		Transfer[] transfer = { DataDomTransfer.getInstance() };
		target.setTransfer(transfer);
		target.addDropListener(new DropListener());

		getShell().setText("Edit related items");

		/* アクションの実装部分 */

		// リムーブ
		removeAction = new Action() {
			public void run() {
				IStructuredSelection sels = (IStructuredSelection) tableviewer.getSelection();
				if (sels == null || sels.isEmpty())
					return;

				// This is relateditems, so the removal below directly changes what OK saves.
				ArrayList<Document> input = (ArrayList<Document>) tableviewer.getInput();

				Iterator<Document> itr = sels.iterator();
				while (itr.hasNext()) {
					// Each selected Document is removed from the list with List.remove(Object).
					input.remove(itr.next());
				}
				tableviewer.refresh();
			}
		};

		// Right-clicking the table opens this menu, whose single item runs removeAction.
		Menu menu = new Menu(tableviewer.getControl().getShell(), SWT.POP_UP);
		MenuItem rmitem = new MenuItem(menu, SWT.PUSH);
		rmitem.setText("Remove");
		rmitem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				removeAction.run();
			}
		});

		tableviewer.getControl().setMenu(menu);

		return comp;
	}

	@Override
	protected void initializeBounds() {
		// Fixed screen position, then the shell is sized to its preferred size, which follows the
		// width and height hints above.
		getShell().setLocation(200, 200);
		getShell().setSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	public void setDocument(Document doc, Object sender) {
		this.sender = sender;
		document = doc;
		ArrayList<Document> reldocs = DataDomImpl.getRelatedAsDocument(doc);
		if (reldocs != null) {
			relateditems.addAll(reldocs);
		}
	}

	/**
	 * ウィンドウを閉じるイベントを禁止
	 */
	protected boolean canHandleShellCloseEvent() {
		// Returning false makes the shell ignore the window close event, so the dialog closes only
		// through its buttons.
		return false;
	}

}
