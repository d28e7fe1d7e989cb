/*
 * Shows file documents in an Eclipse view as a table of ID, path and backup date, and lets the
 * user filter, sort, relink and act on them. The read-only combo picks one of three document lists
 * from BackupManagerPlugin, and the list becomes the table viewer's input. Clicking a sortable
 * header sorts that input list in place and records the column in cursorttc, so a later
 * data-change refresh re-sorts the same way. Dropping a single file onto a row relinks that
 * document's path and sends an update request. Row selection enables or disables four actions,
 * which are shared by the pull-down menu, toolbar and context menu.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.backupmanager.BackupComparator;
import jp.quadevex.concierge.plugin.backupmanager.BaseComparator;
import jp.quadevex.concierge.plugin.backupmanager.IDComparator;
import jp.quadevex.concierge.plugin.backupmanager.PathComparator;
import jp.quadevex.concierge.plugin.backupmanager.actions.BackupAction;
import jp.quadevex.concierge.plugin.backupmanager.actions.ExportAction;
import jp.quadevex.concierge.plugin.backupmanager.actions.RefreshAction;
import jp.quadevex.concierge.plugin.backupmanager.actions.RelinkAction;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class BackupManager extends ConciergeViewPart {

	private TableViewer statusviewer;
			
	private Combo lstatcombo;

	private Action relinkAction;
	private Action backupAction;
	private Action exportAction;
	private Action refreshAction;
	
	// テーブル色
	private static final Color BLACK = new Color(null, 0, 0, 0);
	/**
	 * Used by the label provider as the text colour of rows whose file path no longer exists on
	 * disk.
	 */
	private static final Color RED = new Color(null, 255, 0, 0);

	
	private static final ImageDescriptor expimg = 
		BackupManagerPlugin.getImageDescriptor("icons/restore.png");
	/**
	 * 現在のソート列。リフレッシュ後も同じ条件でソートし直すために覚えておく。
	 *  */
	private TableColumn cursorttc = null;
	
	/**
	 * ビューのコンテンツプロバイダ
	 * @see IStructuredContentProvider
	 */
	private class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object dataset) {
			// The viewer input must be an ArrayList; each element is expected to be a Document,
			// which the label provider casts to.
			return ((ArrayList<?>)dataset).toArray();
		}
	}
	
	/**
	 * ビューのラベルプロバイダ
	 */
	class ViewLabelProvider
	extends LabelProvider implements ITableLabelProvider, IColorProvider {
		
		public String getColumnText(Object obj, int index) {
			Document doc = (Document)obj;
			// The cell text is chosen by matching the header title, so these strings must match
			// the titles passed to addColumn; a renamed header would make its cells empty.
			TableColumn tc = statusviewer.getTable().getColumn(index);
			String title = tc.getText();
			if(title.equals("ID")) {
				return String.valueOf(DomImpl.getID(doc));
			} else if(title.equals("Path")) {
				return DataDomImpl.getFilePath(doc);
			} else if(title.equals("Backup date")) {
				// Backup date is the last-modified time of the file that the framework maps to the
				// document's ID; a null path means no backup and gives an empty cell, while
				// File.lastModified returns 0 for a missing file and that instant is shown.
				String p = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
				if(p == null) {
					return null;
				}
				File f = new File(p);
				return new Date(f.lastModified()).toString();
			}
			return null;
		}
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
		public Image getImage(Object obj) {
			return PlatformUI.
					getWorkbench().
					getSharedImages().
					getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
		// 背景色
		public Color getBackground(Object obj) {
			return null;
		}
		// 前景色
		public Color getForeground(Object obj) {
			Document doc = (Document)obj;
			String fullpath = DataDomImpl.getFilePath(doc);
			// A document whose recorded file exists is drawn black, otherwise red, so moved or
			// deleted originals stand out until relinked.
			File f = new File(fullpath);
			if(f.exists()) {
				return BLACK;
			}
			return RED;
		}
	}
	
	//*******************************************************
	//* ソート関係
	//*******************************************************
	class NameSorter extends ViewerSorter {
	}
	/**
	 * Builds one table column; when a comparator is given, the column stores it under "Comparator"
	 * and its next arrow state under "Direction" (an SWT constant kept as a string), and a
	 * header-click listener sorts the rows.
	 */
	private void addColumn(
		String title,
		int width,
		int alignment,
		BaseComparator bc) 
	{
		Table tbl = statusviewer.getTable();
		
		TableColumn tc = new TableColumn(tbl, SWT.LEFT);
		tc.setText(title);
		tc.setWidth(width);
		tc.setAlignment(alignment);
		tc.setResizable(true);
		tc.setMoveable(false);
		
		// comparator: header comparator --> sort direction toggle
		if(bc != null) {
			tc.setData("Comparator", bc);
			// Every sortable column starts with UP, so its first click shows DOWN; each later
			// click flips the stored value again.
			tc.setData("Direction", String.valueOf(SWT.UP));
			tc.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@SuppressWarnings("unchecked")
				public void widgetSelected(SelectionEvent e) {
					
					// The viewer's current input list itself is sorted in place; with no input
					// there is nothing to sort.
					ArrayList<Document> list =
						(ArrayList<Document>)statusviewer.getInput();
					if(list == null) {
						return;
					}
					
					TableColumn tc = (TableColumn)e.widget;
					BaseComparator comp = 
						(BaseComparator)tc.getData("Comparator");
					if(comp == null) {
						// not set comparator in this column
						return;
					}

					// 一旦入力を外してから並べ替える
					BackupManager.this.statusviewer.setInput(null);
					
					// changeSortOrder toggles the comparator's own order on each click, while the
					// arrow shown is tracked separately in "Direction".
					comp.setColumn(tc);
					comp.changeSortOrder();
					Collections.sort(list, comp);
					BackupManager.this.statusviewer.setInput(list);
					// Remembered so the data-change listener can re-sort with this column's
					// comparator after reloading.
					BackupManager.this.cursorttc = tc;

					int dir =
						Integer.parseInt((String)tc.getData("Direction"));
					int newdir = SWT.NONE;
					// Example: stored UP becomes DOWN, the table shows a DOWN arrow and DOWN is
					// stored, so a later refresh restores DOWN and the next click turns it back to
					// UP.
					if(dir == SWT.UP) {
						newdir = SWT.DOWN;
					} else {
						newdir = SWT.UP;
					}
					statusviewer.getTable().setSortColumn(tc);
					statusviewer.getTable().setSortDirection(newdir);
					tc.setData("Direction", String.valueOf(newdir));
				}
			});
		}
	}
	//*******************************************************
	//* コントロール関係
	//*******************************************************
	public void createPartControl(Composite parent) {
		
		GridLayout gl = new GridLayout(1, true);
		gl.marginWidth = 3;
		gl.marginHeight = 3;
		gl.verticalSpacing = 0;
		parent.setLayout(gl);
		
		// ******************************************************
		// 絞り込みコンボ
		// ******************************************************
		{
			Composite topcomp = new Composite(parent, SWT.NONE);
			GridLayout gl2 = new GridLayout(2, false);
			gl2.marginWidth = 0;
			gl2.marginHeight = 0;
			gl2.verticalSpacing = 0;
			topcomp.setLayout(gl2);
			topcomp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			{
				lstatcombo = 
					new Combo(topcomp, SWT.READ_ONLY);
				lstatcombo.setLayoutData(new GridData(SWT.LEFT, 
						SWT.CENTER, 
						true, 
						true));
				lstatcombo.add("All");
				lstatcombo.add("Backuped");
				lstatcombo.add("NOT backuped");
				// Index 0 is "All", matching the initial input set on the table below.
				lstatcombo.select(0);
				lstatcombo.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						Combo me = (Combo)e.widget;
						// Any text other than "All" or "Backuped" falls through to the
						// not-backed-up list, so these checks must match the three items added
						// above.
						String txt = me.getText();
						
						ArrayList<Document> ndocs;
						if(txt.equals("All")) {
							ndocs = BackupManagerPlugin.getAllFileDocuments();
						} else if(txt.equals("Backuped")) {
							ndocs = BackupManagerPlugin.getBackupedDocuments();
						} else {
							ndocs = BackupManagerPlugin.getNotBackupedDocuments();
						}
						
						// The newly chosen list is not re-sorted by cursorttc here, unlike the
						// data-change refresh.
						BackupManager.this.statusviewer.setInput(null);
						BackupManager.this.statusviewer.setInput(ndocs);
					}
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
			}
			{
				CoolBar cb = new CoolBar(topcomp, SWT.NONE);
				cb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		}
		
		// ******************************************************
		// ファイルリスト
		// ******************************************************
		statusviewer = new TableViewer(parent, 
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
		statusviewer.getControl().setLayoutData(
				new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));
		statusviewer.getTable().setLinesVisible(true);
		statusviewer.getTable().setHeaderVisible(true);
		
		// ******************************************************
		// カラム設定
		
		this.addColumn("ID",				100, SWT.LEFT, new IDComparator());
		this.addColumn("Path",				400, SWT.LEFT, new PathComparator());
		this.addColumn("Backup date",		100, SWT.LEFT, new BackupComparator());
		
		// The font is owned by this view and is disposed together with the table.
		final Font tfont = new Font(parent.getDisplay(), "Vernada", 10, SWT.NORMAL);
		statusviewer.getTable().setFont(tfont);
		statusviewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				tfont.dispose();
			}
		});
		
		statusviewer.setContentProvider(new ViewContentProvider());
		statusviewer.setLabelProvider(new ViewLabelProvider());
		
		// Starts with all file documents, matching the combo's initial "All" selection.
		statusviewer.setInput(BackupManagerPlugin.getAllFileDocuments());
		statusviewer.addDropSupport(
			DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE,
			new Transfer[]{FileTransfer.getInstance()},
			new TableDropListener());
		statusviewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				BackupManager.this.statusviewer.getTable().deselectAll();
			}
		});
		statusviewer.addSelectionChangedListener(
			new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = 
					(IStructuredSelection)event.getSelection();
				// With nothing selected, only refresh stays enabled.
				if(sel == null || sel.isEmpty()) {
					BackupManager.this.relinkAction.setEnabled(false);
					BackupManager.this.backupAction.setEnabled(false);
					BackupManager.this.exportAction.setEnabled(false);
					BackupManager.this.refreshAction.setEnabled(true);
				} else {
					ArrayList<Document> docs = new ArrayList<Document>();
					Iterator<Document> it = sel.iterator();
					while(it.hasNext()) {
						docs.add(it.next());
					}
					// Example: selecting two rows where just one ID maps to a backup path still
					// enables Restore, because one backed-up document is enough.
					if(BackupManager.this.containsBackupedDocument(docs)) {
						BackupManager.this.exportAction.setEnabled(true);
					} else {
						BackupManager.this.exportAction.setEnabled(false);
					}
					BackupManager.this.relinkAction.setEnabled(true);
					BackupManager.this.backupAction.setEnabled(true);
					BackupManager.this.refreshAction.setEnabled(true);
				}
			}
		});

		// ******************************************************
		// other管理プラグインからのデータの変更を監視
		FrameworkPlugin.addDatabaseListener("data", 
				new CCGUpdateThread(
						statusviewer.getControl(), 
						new ICCGUpdateListener() {
							public void updated(CCGUpdateEvent ev) {
								// Returns early when the sender, compared by reference, is this
								// bundle's symbolic name, and also for unsuccessful updates.
								if(ev.sender == BackupManagerPlugin.getDefault().getBundle().getSymbolicName()) {
									return;
								} else if(!ev.success) {
									return;
								} else {
									// The view may be unbuilt or already closed when an event
									// arrives, so the refresh stops rather than touching missing
									// or disposed widgets.
									if(lstatcombo == null) {
										return;
									}
									if(statusviewer == null) {
										return;
									}
									if(lstatcombo.isDisposed()) {
										return;
									}
									if(statusviewer.getControl().isDisposed()) {
										return;
									}
									
									String txt = BackupManager.this.lstatcombo.getText();
									
									ArrayList<Document> ndocs;
									if(txt.equals("All")) {
										ndocs = BackupManagerPlugin.getAllFileDocuments();
									} else if(txt.equals("Backuped")) {
										ndocs = BackupManagerPlugin.getBackupedDocuments();
									} else {
										ndocs = BackupManagerPlugin.getNotBackupedDocuments();
									}
									
									// リフレッシュした後も最後のソート状態を覚えておく
									BackupManager.this.statusviewer.setInput(null);
									if(BackupManager.this.cursorttc != null) {
										BaseComparator comp = (BaseComparator)
											BackupManager.this.cursorttc.
											getData("Comparator");
										// The remembered comparator is reapplied without
										// changeSortOrder, so the order from the last header click
										// is kept.
										comp.setColumn(BackupManager.this.cursorttc);
										Collections.sort(ndocs, comp);
									}
									BackupManager.this.statusviewer.setInput(ndocs);
									
									if(BackupManager.this.cursorttc != null) {
										// restore last direction
										int dir =
											Integer.parseInt((String)
													BackupManager.this.
													cursorttc.getData("Direction"));
										BackupManager.this.statusviewer.getTable().setSortColumn(BackupManager.this.cursorttc);
										// The stored direction is restored as-is, keeping the
										// header arrow consistent with the last click.
										BackupManager.this.statusviewer.getTable().setSortDirection(dir);
									}
								}
							}
						}
				));
		
		// The actions must exist before the menus and action bars add them, and the selection
		// listener above uses these fields once selections occur.
		makeActions();
		hookContextMenu();
		contributeToActionBars();
	}
	/**
	 * リンクファイルのドロップリスナ
	 *  */
	private class TableDropListener extends DropTargetAdapter {
		public void drop(DropTargetEvent e) {
			// Relinks a document: only a single file dropped onto an existing row is accepted, and
			// the user must confirm first.
			if(FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
				String[] filepath = (String[])e.data;
				if(filepath == null) {
					return;
				}
				if(filepath.length > 1) {
					// ２つ以上のファイルは認識しない
					return;
				}
				if(e.item == null) {
					// 行の無い場所へのドロップ
					return;
				}
				
				// The row's data is the Document displayed there; its path is replaced by the
				// dropped file's path.
				Document doc = (Document)e.item.getData();
				boolean ok = MessageDialog.openConfirm(
						BackupManager.this.getSite().getShell(), 
						"Relink",
						"Link " + FilenameUtils.getName(filepath[0]) + 
						" to ID:" + DomImpl.getID(doc) + ". OK?");
				if(ok) {
					DataDomImpl.setFilePath(doc, filepath[0]);
					// The changed document is sent as an update command on "data" so other
					// listeners, including this view's, can refresh.
					Request r = new Request(Request.CMD_UPDDOCUMENT, 
							doc, "data");
					FrameworkPlugin.updateDocuments(r, 
							"jp.quadevex.concierge.plugin.backupmanager");
				}
			}
		}
	}
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, and fillContextMenu re-adds the items every
		// time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				BackupManager.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(statusviewer.getControl());
		statusviewer.getControl().setMenu(menu);
		// Registering with the site lets other contributions appear in the MB_ADDITIONS group
		// added by fillContextMenu.
		getSite().registerContextMenu(menuMgr, statusviewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(relinkAction);
		manager.add(backupAction);
		manager.add(exportAction);
		manager.add(new Separator());
		manager.add(refreshAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(relinkAction);
		manager.add(backupAction);
		manager.add(exportAction);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		manager.add(refreshAction);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(relinkAction);
		manager.add(backupAction);
		manager.add(exportAction);
		manager.add(new Separator());
		manager.add(refreshAction);
	}

	private void makeActions() {

		// Each action receives the table viewer to work on the rows shown there; the selection
		// listener enables and disables them.
		relinkAction = new RelinkAction(statusviewer);
		relinkAction.setText("Relink");
		relinkAction.setToolTipText("Relink original file.");
		relinkAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));

		backupAction = new BackupAction(statusviewer);
		backupAction.setText("Backup");
		backupAction.setToolTipText("Backup original file.");
		backupAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	
		exportAction = new ExportAction(statusviewer);
		exportAction.setText("Restore");
		exportAction.setToolTipText("Restore files to specified place.");
		exportAction.setImageDescriptor(expimg);
	
		refreshAction = new RefreshAction(statusviewer);
		refreshAction.setText("Refresh");
		refreshAction.setToolTipText("Update all information newer.");
		refreshAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
	}
	
	/**
	 * このドキュメントの中にバックアップ済みのドキュメントが含まれるかを
	 * 調べる。
	 * @param docs 調べるドキュメントリスト（選択されたファイルリストなど）
	 * @return バックアップ済みのドキュメントが含まれるかを示す。
	 */
	private boolean containsBackupedDocument(ArrayList<Document> docs) {
		// Returns true at the first document whose ID maps to a backup path; an empty list gives
		// false.
		for(int i = 0; i < docs.size(); i++) {
			Document doc = docs.get(i);
			String path = FrameworkPlugin.getPathFromID(DomImpl.getID(doc));
			if(path != null) {
				return true;
			}
		}
		return false;
		
	}
	// called by Eclipse framework
	public void setFocus() {
		statusviewer.getControl().setFocus();
	}
}
