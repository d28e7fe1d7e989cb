/*
 * Shows the keys produced by a ClassifyMethod as a list and passes the chosen key, with its
 * document list, to a SelectionAction. The table classlist is shared by show, the selection
 * listener and setSelection. It is rebuilt on each setDocuments, so setClassifyMethod must come
 * first, or the list stays empty. setSelection selects a key from code and runs the action once
 * itself.
 */
package jp.quadevex.concierge.plugin.indexer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;

/**
 *  項目リスト表示クラス
 *
 */
public class ItemList{

	private ListViewer viewer;
	
	private SelectionAction action = null;
	private ClassifyMethod classify = null;
	
	private Hashtable<String,ArrayList<Document>> classlist = null;
	
	private ISelectionChangedListener selectionListener = null;
			
	/**
	 * Adds keys in Hashtable enumeration order, which is unspecified; only the sorter set in the
	 * constructor gives a stable order.
	 */
	private void show() {
		if (classlist==null) return;
		Enumeration<String> e = classlist.keys();
		while (e.hasMoreElements()) {
			viewer.add(e.nextElement());
		}
	}

	/**
	 * コンストラクタ.
	 * @param parent 親コンポジット
	 * @param sort ソートするかどうか
	 */
	public ItemList(Composite parent, boolean sort) {

		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		parent.setLayout(gl);
		GraphicUtil.setBackground(parent, SWT.COLOR_WHITE);
		
		viewer = new ListViewer(parent, SWT.BORDER|SWT.V_SCROLL);
		viewer.getList().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if (sort) viewer.setSorter(new ViewerSorter());
		
		selectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {

				ISelection selection = viewer.getSelection();
				// Deselecting yields an empty selection, which is ignored.
				if (selection.isEmpty()) return;
				String selstr = (String)((IStructuredSelection)selection).getFirstElement();

				if (action!=null) action.run(selstr,classlist.get(selstr));
			}
		};
		viewer.addSelectionChangedListener(selectionListener);
	}

	/**
	 * 分類メソッド設定
	 * @param cm 分類アイテムクラス
	 */
	public void setClassifyMethod(ClassifyMethod cm) {
		this.classify = cm;
	}
	
	/**
	 * リストクリックアクション設定
	 * @param act リストアクションクラス
	 */
	public void setAction(SelectionAction act){
		this.action = act;
	}

	/**
	 * メタデータを分類してリスト表示
	 * @param docs メタデータリスト
	 */
	public void setDocuments(ArrayList<Document> docs) {
		
		// clear nulls the old table, so with no classify method set, classlist stays null and show
		// adds nothing.
		clear();
		
		if (classify!=null) classlist = classify.classify(docs);
		
		viewer.getList().removeAll();
		show();
	}
	
	/**
	 * リストアイテムを選択状態にする
	 * @param sel アイテム
	 * @return 選択できたかどうか
	 */
	public boolean setSelection(String sel) {
		// The listener is detached while selecting, so the action runs only through the explicit
		// call below and at most once.
		viewer.removeSelectionChangedListener(selectionListener);
		boolean cansel = false;
		// indexOf gives -1 for a key not in the list; then nothing is selected and false is
		// returned.
		int idx = viewer.getList().indexOf(sel);
		if (idx>=0) {
			viewer.getList().select(idx);
			action.run(sel,classlist.get(sel));
			cansel = true;
		}
		viewer.addSelectionChangedListener(selectionListener);
		return cansel;
	}
	
	/**
	 * リスト選択アイテムを取得
	 * @return 選択アイテム
	 */
	public String getSelection() {
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.isEmpty()) return null;
		else return (String)sel.getFirstElement();
	}

	public void setFocus() {
		viewer.getList().setFocus();
	}
	
	public void clear() {
		viewer.getList().removeAll();
		// Empties and drops the table, so later selections cannot reach stale keys.
		if (classlist!=null) {
			classlist.clear();
			classlist = null;
		}
	}
}
