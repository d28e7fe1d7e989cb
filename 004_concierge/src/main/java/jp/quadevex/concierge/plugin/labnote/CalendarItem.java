/*
 * Builds one day cell of a calendar view: a weekday label and a day-number label on the first row
 * and, spanning both columns below, a row-wrapped strip of note items, one NoteItem per LabNote
 * document. Mouse presses and moves on these widgets are passed on to the listeners registered on
 * the cell, with e.data set to the cell. Before that, itemselect records which note, if any, was
 * hit, so a listener can call getSelectedNoteDocument to tell a note click from a bare-day click.
 * The items list, droot, the shared label font and the single tooltip belong to the cell and are
 * used by every NoteItem. Notes are loaded by setDocuments or updateAll, then refreshed, hidden or
 * removed by matching document IDs.
 */
package jp.quadevex.concierge.plugin.labnote;

import java.util.ArrayList;

import jp.quadevex.concierge.editor.EditorManager;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Document;

public class CalendarItem {
	// 日付ラベル部分
	private Composite droot;
	private Label tlabel;
	private Label dlabel;
	// フォント
	private Font labelfont;
	private static final boolean showHoliday = false;

	// アイテムを構成する個々の情報
	public class NoteItem{
		/**
		 * Each NoteItem owns a borderless one-column composite holding one CLabel that shows the
		 * document's title and its category colour and icon; it reads and writes the outer cell's
		 * itemselect, tooltip, listeners and labelfont.
		 */
		private Composite root; // 個々のアイテムを構成するルートコンポジット
		private CLabel titlectrl;
		private Document document;
		static final String defaultTitle = "untitled";

		// ========================== GUIイベント処理 ========================

		/**
		 * 引数のparentの下に個々のアイテムルートコンポジットを作成します。
		 */
		public NoteItem(Composite parent, Document doc, Category curcat){
			root = new Composite(parent, SWT.NO_BACKGROUND);
			// droot uses RowLayout, so RowData(SWT.DEFAULT, SWT.DEFAULT) lets the item take its preferred size.
			root.setLayoutData(new RowData(SWT.DEFAULT, SWT.DEFAULT));
			// One column with zero margins and spacing lets the title label fill the item
			// composite edge to edge.
			GridLayout gl = new GridLayout(1, false);
			gl.marginHeight = 0;
			gl.marginWidth  = 0;
			gl.verticalSpacing   = 0;
			gl.horizontalSpacing = 0;
			root.setLayout(gl);
			root.setBackground(parent.getBackground());

			// ノートから必要なドキュメント情報を引き出す
			document = doc;

			titlectrl = new CLabel(root, SWT.NONE);
			titlectrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// labelfont belongs to the cell and is disposed along with dlabel, so items must not
			// outlive the cell's labels.
			titlectrl.setFont(labelfont);
			titlectrl.setBackground(root.getBackground());

			titlectrl.addMouseListener(new MouseAdapter(){

				public void mouseDoubleClick(MouseEvent e) {
					// Only a primary-button double-click opens the note; it marks the note
					// selected, hides the tooltip first, and gives focus back to droot afterwards.
					if(e.button != 1) return;
					itemselect = NoteItem.this;
					tooltip.hide();
					NoteItem.this.openEditor();
					droot.setFocus();
				}

				public void mouseDown(MouseEvent e) {
					// Unlike the day labels, any button counts here; itemselect is set before
					// forwarding so cell listeners calling getSelectedNoteDocument get this note
					// instead of null.
					itemselect = NoteItem.this;

					// イベントの原点をCalendarItemにします。
					for(int i=0 ; i<listeners.size() ; i++){
						MouseListener ml
							= listeners.get(i);
						e.data = CalendarItem.this;
						ml.mouseDown(e);
					}
				}
			});

			titlectrl.addMouseTrackListener(new MouseTrackListener() {

				// root's location is relative to droot, the tooltip's parent, so adding half the
				// size gives the item's centre, e.g. an item at (10,4) sized 60x16 shows the tip
				// at (40,12).
				public void mouseHover(MouseEvent e) {
					// 表示位置をlabelの中心とします。
					Point p = NoteItem.this.root.getLocation();
					Point sz = NoteItem.this.root.getSize();
					tooltip.show(new Point(p.x + sz.x/2, p.y + sz.y/2)); // 座標がcomposite基準なので
				}

				public void mouseEnter(MouseEvent e) {
					Document doc = NoteItem.this.document;
					// A note without a document has nothing to preview, so a tooltip still showing
					// for another note is hidden.
					if(doc == null){
						tooltip.hide();
						return;
					}
					// The document is set before show so the tip shows this note rather than the
					// last one hovered.
					tooltip.setDocument(doc);
					// 表示位置をlabelの中心とします。
					Point p = NoteItem.this.root.getLocation();
					Point sz = NoteItem.this.root.getSize();
					tooltip.show(new Point(p.x + sz.x/2, p.y + sz.y/2)); // 座標がcomposite基準なので
				}

				public void mouseExit(MouseEvent e) {
				}
			});

			// 表示更新
			update();
		}

		public void setEnabled(boolean en){
			titlectrl.setEnabled(en);
			// A null document or a disabled state draws the title gray with the unknown icon;
			// re-enabling calls update, which restores the category colour and icon.
			if(document == null || !en){
				// 登録されているドキュメントが失われた場合
				GraphicUtil.setForeground(titlectrl, SWT.COLOR_GRAY);
				titlectrl.setImage(CategoryViewer.getUnknownImage());
			} else {
				update();
			}
		}

		public void setBackground(Color color){
			root.setBackground(color);
			titlectrl.setBackground(color);
		}

		public void setTitle(String title){
			// The title is stored in the document itself, so the label shows a new title only
			// after update runs.
			LabNoteDocumentImpl.setTitle(document, title);
		}

		public String getTitle(){
			return LabNoteDocumentImpl.getTitle(document);
		}

		// IDに対応したエディタ起動を行う
		public void openEditor(){
			root.layout();
			// The editor is chosen by passing the document together with the labnote plugin ID.
			EditorManager.openEditor(document, false, "jp.quadevex.concierge.plugin.labnote");
		}

		public void update(){
			// The category is looked up by the name stored in the document; a name the category
			// manager does not know yields null and the fallback look below.
			String c = LabNoteDocumentImpl.getCategory(document);
			Category cat = LabNotePlugin.getCategoryManager().getCategoryByName(c);
			String t = getTitle();
			// A document with no title is shown as "untitled".
			titlectrl.setText(t == null ? defaultTitle : t);

			if(cat != null){
				titlectrl.setForeground(CategoryViewer.getColor(cat.colorid));
				titlectrl.setImage(CategoryViewer.getImage(cat.colorid));
			} else {
				// Colour index -1 and the unknown icon mark a note whose category is not found.
				titlectrl.setForeground(CategoryViewer.getColor(-1));
				titlectrl.setImage(CategoryViewer.getUnknownImage());
			}
		}

		// ドキュメントの更新を行う
		public void update(Document newdoc){
			// Swaps in a newer Document object for the same note and redraws; the widgets are kept
			// rather than recreated.
			document = newdoc;
			update();
		}

		// 自身で生成したリソースを破棄する
		public void dispose(){
			// Disposing root also disposes titlectrl; removing the item from items is left to the
			// caller.
			if(root != null)
				root.dispose();
		}
	}


	/**
	 * Note last pressed in this cell, or null when a day label or the empty area was pressed; also
	 * cleared by clearAll and deleteNoteItem.
	 */
	private NoteItem itemselect = null;
	private LabNoteToolTip tooltip; // 一つのカレンダーにつき一つのツールチップとします。

	// 日付情報とその状態
	private int year, month, day;
	private boolean holiday = false; // 祝日
	private boolean enabled = false; // 有効
	private String nameofday = null;

	// イベントリスナー
	private ArrayList<MouseListener> listeners = new ArrayList<MouseListener>();
	/**
	 * Move events from both labels and droot go to these listeners; note titles do not forward
	 * moves.
	 */
	private ArrayList<MouseMoveListener> mlisteners = new ArrayList<MouseMoveListener>();

	// アイテム
	private ArrayList<NoteItem> items = new ArrayList<NoteItem>();

	// カラー定義
	private Color SELECTCOLOR = new Color(null, 236, 243, 250);

	// ドキュメントをいずれかのアイテムへ結びつけるメソッド
	private NoteItem findItem(Document doc){
		// Returns the first item whose document has the same ID as doc, so a fresh copy of a
		// document still finds its item; null if none does.
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			if(DomImpl.equalsByID(it.document, doc))
				return it;
		}
		return null;
	}

	// アイテムのコントロールに対し、visible => invisibleのように変更すること
	// があるが、layoutを変更していないと、そのスペースは空白となるので、
	// layoutを再配置する。
	private void rearrange(){
		// Visible item roots are collected in items order and restacked so they come first among
		// droot's children; RowLayout places children in that order, so visible notes are packed
		// at the front.
		ArrayList<Control> ctrls = new ArrayList<Control>();
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			if(it.root.getVisible()){
				ctrls.add(it.root);
			}
		}
		Control pc = null;
		for(int i=0 ; i<ctrls.size() ; i++){
			Control c = ctrls.get(i);
			if(pc == null){
				// moveAbove(null) puts the first visible root at the top of the child order; each
				// later one goes just below its predecessor.
				c.moveAbove(null);
			} else {
				c.moveBelow(pc);
			}
			pc = c;
		}
		droot.layout();
	}

	// ========================== CalendarItem() ========================
	public CalendarItem(Composite parent, int year, int month, int day) {
		// The cell's own composite gets a two-column grid: weekday and day number share the first
		// row, and droot spans both columns on the second.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 1;
		gl.marginWidth = 1;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		parent.setLayout(gl);

		// ラベルのサイズを決める
		int sz = 9;
		// OS type 1 gets 11 points instead of 9.
		if(SystemUtil.GetOSType() == 1)
			sz = 11;
		// This one font is shared by both labels and every NoteItem title, and is disposed
		// together with dlabel.
		labelfont = new Font(null, "Arial", sz, SWT.NONE);

		// ============ 曜日ラベル
		tlabel = new Label(parent, SWT.LEFT);
		tlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GraphicUtil.setBackground(tlabel, SWT.COLOR_WHITE);
		tlabel.setFont(labelfont);
		tlabel.setText(" ");
		// tlabelのイベント登録
		tlabel.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e){
				if(e.button != 1) return;
				// A primary double-click on the weekday label clears the selection and is
				// forwarded as a day-level double-click.
				itemselect = null;
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDoubleClick(e);
				}
			}
			public void mouseDown(MouseEvent e) {
				// Only the primary button is forwarded; clearing itemselect tells listeners that
				// the day itself, not a note, was pressed.
				if(e.button != 1) return;
				itemselect = null;
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDown(e);
				}
			}
		});

		tlabel.addMouseMoveListener(new MouseMoveListener(){
			public void mouseMove(MouseEvent e) {
				for(int i=0 ; i<mlisteners.size() ; i++){
					MouseMoveListener ml
						= mlisteners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseMove(e);
				}

			}
		});

		// holiday is still false here, so the weekday label starts black; setHoliday or setEnabled
		// recolour it later.
		GraphicUtil.setForeground(tlabel, holiday ? SWT.COLOR_RED : SWT.COLOR_BLACK);

		// =========== 日付番号ラベル
		dlabel = new Label(parent, SWT.TRAIL);
		dlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(dlabel, SWT.COLOR_WHITE);
		dlabel.setFont(labelfont);
		dlabel.setText(String.valueOf(day));
		// Freeing the shared font when dlabel is disposed ties its lifetime to the cell's widgets.
		dlabel.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
				labelfont.dispose();
			}
		});

		// ================ 日付ラベルに対する反応
		// dlabelのイベント登録。これはtlabelと同じイベント仕組みとします。
		// イベントの発生元として、このクラスを表すものをセットします。
		dlabel.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e){
				if(e.button != 1) return;
				itemselect = null;
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDoubleClick(e);
				}
			}
			public void mouseDown(MouseEvent e) {
				if(e.button != 1) return;
				itemselect = null;
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDown(e);
				}
			}
		});
		// dlabelのmove
		dlabel.addMouseMoveListener(new MouseMoveListener(){
			public void mouseMove(MouseEvent e) {
				for(int i=0 ; i<mlisteners.size() ; i++){
					MouseMoveListener ml
						= mlisteners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseMove(e);
				}
			}
		});

		// ==============
		// 中間の（NOTEが貼られる）コンポジットroot
		droot = new Composite(parent, SWT.NONE);
		// 行に並べる
		RowLayout rl = new RowLayout();
		droot.setLayout(rl);

		GridData drgd = new GridData(
			GridData.FILL_BOTH
		);
		// Spanning both columns puts the note strip on its own row beneath the two labels, filling
		// the rest of the cell.
		drgd.horizontalSpan = 2;
		droot.setLayoutData(drgd);

		// drootのイベント登録
		droot.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e){
				if(e.button != 1) return;
				itemselect = null;
				// droot's double-click also hides the tooltip, which the label handlers do not do.
				tooltip.hide();
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDoubleClick(e);
				}
			}
			public void mouseDown(MouseEvent e) {
				if(e.button != 1) return;
				itemselect = null;
				for(int i=0 ; i<listeners.size() ; i++){
					MouseListener ml
						= listeners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseDown(e);
				}
			}
		});
		// drootから出たらツールチップを隠す
		droot.addMouseTrackListener(new MouseTrackListener() {
			public void mouseHover(MouseEvent e) {
			}
			public void mouseEnter(MouseEvent e) {
			}
			public void mouseExit(MouseEvent e) {
				// Leaving the note area hides any tooltip shown by a NoteItem, since NoteItem's
				// mouseExit does nothing.
				tooltip.hide();
			}
		});

		// mlistenerの登録
		droot.addMouseMoveListener(new MouseMoveListener(){
			public void mouseMove(MouseEvent e) {

				for(int i=0 ; i<mlisteners.size() ; i++){
					MouseMoveListener ml
						= mlisteners.get(i);
					e.data = CalendarItem.this; // 最も外側のディテクターを
					ml.mouseMove(e);
				}
			}
		});

		// Re-laying out on resize lets the RowLayout wrap notes to the new width.
		droot.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e) {
				//	再レイアウト
				droot.layout();
			}
		});

		// 日付情報の設定
		this.year = year;
		this.month = month;
		this.day = day;
		enabled = true;

		// Created last, once droot exists; NoteItems use it only from event handlers, so items
		// created after construction find it set.
		tooltip = new LabNoteToolTip(droot, SWT.NONE, true);
	}

	// 破棄します。
	protected void finalize() throws Throwable{
		SELECTCOLOR.dispose();
		super.finalize();
	}

	// =============================================
	// 有効無効化（選択状態にあるかどうかです）
	// アイテム自体は常に有効のままとします。
	public void setEnabled(boolean en){
		// droot and every note are enabled whatever en is; en only decides the day-label colour
		// and is kept in enabled for setHoliday.
		droot.setEnabled(true);
		for(int i=0 ; i<items.size() ; i++){
			NoteItem ni = items.get(i);
			ni.setEnabled(true);
		}
		// e.g. en=true with holiday=true gives red, en=true without holiday gives black, en=false
		// gives gray whatever the holiday flag.
		GraphicUtil.setForeground(dlabel, en ? (holiday ? SWT.COLOR_RED : SWT.COLOR_BLACK) : SWT.COLOR_GRAY);
		GraphicUtil.setForeground(tlabel, en ? (holiday ? SWT.COLOR_RED : SWT.COLOR_BLACK) : SWT.COLOR_GRAY);
		enabled = en;
	}

	// 年月日更新
	public void setDate(int year, int month, int day){
		// Only the stored date and the number label change; existing notes stay until updateAll or
		// setDocuments reloads them.
		this.year = year;
		this.month = month;
		this.day = day;
		dlabel.setText(String.valueOf(day));
		// 一応
		droot.layout();
	}

	// 日付返信
	public int getYear(){ return this.year; }
	public int getMonth(){ return this.month; }
	public int getDay(){ return this.day; }

	// 色設定する
	public void setBackground(Color color){
		dlabel.setBackground(color);
		tlabel.setBackground(color);
		droot.setBackground(color);
		// The parent cell composite is coloured too so the grid margins around the labels match.
		droot.getParent().setBackground(color);
		// 子供たちも同じ色にする
		for(int i=0 ; i<items.size() ; i++){
			NoteItem ni = items.get(i);
			ni.setBackground(color);
		}
	}

	// 選択
	public void select(){
		// Selection is shown only by background colour; deselect restores white.
		setBackground(SELECTCOLOR);
	}

	// 選択解除
	public void deselect(){
		setBackground(droot.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}

	// 共通のアイテム生成メソッド
	public void createItem(Document doc, Category curcat){
		// The item is laid out at once and appended, so it ends up last in both droot's children
		// and items.
		NoteItem it = new NoteItem(droot, doc, curcat);
		droot.layout();
		items.add(it);
	}

	// 登録されているnote.documentのセットと入れ替えます。
	public void setDocuments(ArrayList<Document> docs){
		// Old items are disposed first; a null list leaves the cell empty, and each new item takes
		// its look from its own document.
		clearAll();
		if(docs == null)
			return;
		for(int i=0 ; i<docs.size() ; i++){
			NoteItem it = new NoteItem(droot, docs.get(i), null);
			items.add(it);
		}
		// 再レイアウト
		droot.layout();
	}

	public void showTooltip(boolean show){
	}

	// クリアします
	public void clearAll(){
		// 存在する場合は廃棄
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			it.dispose(); // 廃棄する
		}
		items.clear();
		itemselect = null;
	}

	// カテゴリー情報が更新された場合に、appearanceを適切に変更します。
	public void update(){
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			it.update();
		}
	}

	// 新しく受け取ったノートリストで更新します
	// 渡されたドキュメントがアイテムに登録されていること前提
	// 場合によっては、新しいドキュメントへのポインタに変わっていることが
	// あるので、これを更新する
	public void update(ArrayList<Document> newdocs){
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			Document itdoc = it.document;
			// Items with no match in newdocs keep their old Document object, and newdocs entries
			// without an item are not added.
			Document fdoc = DomImpl.findDocument(newdocs, itdoc);
			// もし見つかれば、最新のポインタで更新する
			if(fdoc != null){
				it.update(fdoc);
			}
		}
	}

	// 最新のドキュメント情報に一括入れ替え
	public void updateAll(){
		// Reloads this cell's notes for its stored year, month and day, replacing every item.
		ArrayList<Document> docs = LabNotePlugin.getDocuments(year, month, day);
		setDocuments(docs);
	}

	// マウスリスナーの登録
	public void addMouseListener(MouseListener listener) {
		// Listeners are called in the order added, each receiving the same event with data set to
		// this cell.
		listeners.add(listener);
	}

	// 問題：mlistenerは、原点が変わる。
	public void addMouseMoveListener(MouseMoveListener listener) {
		mlisteners.add(listener);
	}

	// 指定されたカテゴリーのノートの表示・非表示を切り替えます。
	public void noteVisibleByCategory(String category, boolean visible) {
		// Items whose document category equals the given name are shown or hidden; category must
		// be non-null, and documents with no category never match; rearrange then moves visible
		// notes to the front.
		for(int i=0 ; i<items.size() ; i++){
			NoteItem it = items.get(i);
			String name = LabNoteDocumentImpl.getCategory(it.document);
			if(category.equals(name))
				it.root.setVisible(visible);
		}
		rearrange();
	}

	// keyに対応したエディタ起動を行う
	public void openNoteItem(Document doc){
		// Does nothing when no item has a document with the same ID.
		NoteItem it = findItem(doc);
		if(it == null) return;
		it.openEditor();
	}

	// 指定されたドキュメントを持つアイテムを消滅させます。
	public void deleteNoteItem(Document doc){
		NoteItem it = findItem(doc);
		if(it == null) return;
		// The item is dropped from the list and from the selection before disposal, so later calls
		// do not reach a disposed widget.
		items.remove(it);
		if(itemselect == it)
			itemselect = null;
		it.dispose();
		droot.layout();
	}

	// 選択されているアイテムのドキュメントを検索します。
	// 存在しなかった場合は、nullを返却します。
	public Document getSelectedNoteDocument(){
		// null means no note is selected, either because a day label or empty area was pressed
		// last or the items were cleared.
		if(itemselect == null)
			return null;
		return itemselect.document;
	}

	/**
	 * Returns the selected note's title label, or null when no note is selected.
	 */
	public Control getSelectedNoteControl(){
		if(itemselect == null)
			return null;
		return itemselect.titlectrl;
	}

	// 祝日の設定
	public void setHoliday(boolean hol){
		holiday = hol;
		// While the cell is disabled the labels stay gray; the new flag shows the next time
		// setEnabled(true) runs.
		if(enabled){
			GraphicUtil.setForeground(dlabel, hol ? SWT.COLOR_RED : SWT.COLOR_BLACK);
			GraphicUtil.setForeground(tlabel, hol ? SWT.COLOR_RED : SWT.COLOR_BLACK);
		}
	}
	public void setNameOfDay(String name){
		nameofday = name;
		// Packing resizes the weekday label to its text before droot is laid out again.
		tlabel.pack();
		droot.layout();
	}
}
