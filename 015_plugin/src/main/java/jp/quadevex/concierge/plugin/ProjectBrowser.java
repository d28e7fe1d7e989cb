/*
 * Shows project documents in a left table and, for the selected project, its file documents in a
 * right table, both inside one Eclipse view. Selecting a project fetches its files through
 * ProjectUtils and sets them as the input of the file table. The label providers build each cell
 * from the DOM Document and, for size and date, from the file on disk. Open and delete act on the
 * project table when it has focus and on the file table otherwise. Rename, move, refresh and edit
 * are separate classes that are given both viewers. A listener on the "data" collection reloads
 * the project list after each successful update.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.projectbrowser.ProjectUtils;
import jp.quadevex.concierge.plugin.projectbrowser.actions.EditAction;
import jp.quadevex.concierge.plugin.projectbrowser.actions.MoveAction;
import jp.quadevex.concierge.plugin.projectbrowser.actions.RefreshAction;
import jp.quadevex.concierge.plugin.projectbrowser.actions.RenameAction;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectBrowser extends ViewPart {
	/**
	 * Left table, loaded from ProjectUtils.getProjects(); its first selected element decides what
	 * contentview lists.
	 */
	private TableViewer projectview;
	/**
	 * Right table of file documents; ProjectFileLabelProvider reads its column titles back to
	 * decide what each cell shows.
	 */
	private TableViewer contentview;
	
	private Action editAction;
	private Action deleteAction;
	private Action openAction;
	private Action renameAction;
	private Action moveAction;
	private Action refreshAction;
	
	private ISelectionChangedListener sellistener=null;
	
	/**
	 * Shared by both tables: the input must be an ArrayList of Document, and each element becomes
	 * one row; any other input type fails the cast.
	 */
	class ProjectContentProvider implements IStructuredContentProvider{
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return ((ArrayList<Document>)parent).toArray();
		}
	}
	class ProjectLabelProvider extends LabelProvider implements ITableLabelProvider{
		/**
		 * The cell shows the document's file name only when the document carries data of type
		 * ProjectBrowserPlugin.TYPENAME; otherwise it returns null. Every row gets the shared
		 * folder icon.
		 */
		public String getColumnText(Object obj, int index) {
			Document doc=(Document)obj;
			Element e=DataDomImpl.getDataOfType(doc,ProjectBrowserPlugin.TYPENAME);		
			if ( e==null ) return null;
			return DataDomImpl.getFileName(doc);
		}
		public Image getColumnImage(Object obj, int index) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		}
		public Image getImage(Object obj) {
			return null;
		}
	}
	/*for file list */
	class ProjectFileLabelProvider extends LabelProvider implements ITableLabelProvider{
		/**
		 * Chooses the content by the column's header text, not by its index, so the three titles
		 * set in createPartControl must match these strings exactly. A document without
		 * Project-typed data gives null in every column.
		 */
		public String getColumnText(Object obj, int index) {
			Document doc=(Document)obj;
			Element e=DataDomImpl.getDataOfType(doc, ProjectBrowserPlugin.TYPENAME);		
			if ( e==null ) return null;
			TableColumn tc=contentview.getTable().getColumn(index);
			String title=tc.getText();
			if ( title.equals("File")){
				return DataDomImpl.getFileName(doc);
			}else if ( title.equals("Length")){
				// Size in bytes of the file at the document's path, so a 2048-byte file shows
				// "2048". A path that does not exist shows "No file".
				String path=DataDomImpl.getFilePath(doc);
				File f=new File(path);
				if ( !f.exists()) return "No file";
				return String.valueOf(f.length());
				
			}else if ( title.equals("Last modified date")){
				// Empty when the file is missing; otherwise the lastModified milliseconds are
				// formatted by Date.toString in the default time zone.
				String path=DataDomImpl.getFilePath(doc);
				File f=new File(path);
				if ( !f.exists()) return null;
				return new Date(f.lastModified()).toString();
			}
			return null;
		}
		public Image getColumnImage(Object obj, int index) {
			// Only the File column gets an icon, the shared file image.
			TableColumn tc=contentview.getTable().getColumn(index);
			String title=tc.getText();
			if ( title.equals("File"))
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			
			return null;
		}
		public Image getImage(Object obj) {
			return null;
		}
	}
	
	public void createPartControl(Composite parent) {		
		parent.setLayout(new GridLayout(1,false));		
		SashForm sf=new SashForm(parent,SWT.HORIZONTAL);
		sf.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
		
		// Filled right away with the current projects, so the left pane is populated when the view
		// opens.
		projectview=new TableViewer(sf,SWT.MULTI|SWT.SINGLE|SWT.V_SCROLL|SWT.H_SCROLL);
		projectview.setContentProvider(new ProjectContentProvider());
		projectview.setLabelProvider(new ProjectLabelProvider());
		projectview.setInput(ProjectUtils.getProjects());			
		projectview.getTable().setLinesVisible(true);
	    projectview.getTable().setHeaderVisible(true);
	    
	    Table tbl=projectview.getTable();
	    TableColumn tc=new TableColumn(tbl,SWT.LEFT);
		tc.setText("Project");
		tc.setResizable(false);
		tc.setMoveable(false);
		// A single column with a fixed 1000-pixel width that the user cannot resize or move.
		tc.setWidth(1000);

	    // Only the first selected project is used. contentview is assigned further down, which
	    // works because this listener first runs on a later selection event. An empty selection
	    // returns early and leaves the file table as it was.
	    sellistener=new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel=(IStructuredSelection)event.getSelection();
				if ( sel==null || sel.isEmpty() ) return;
				Document doc=(Document)sel.getFirstElement();
				ArrayList<Document> docs=ProjectUtils.getProjectFiles(doc);
				contentview.setInput(docs);				
			}
	    };
		projectview.addSelectionChangedListener(sellistener);
	    
		contentview=new TableViewer(sf,SWT.MULTI|SWT.FULL_SELECTION|SWT.V_SCROLL|SWT.H_SCROLL);
		contentview.setContentProvider(new ProjectContentProvider());
		contentview.setLabelProvider(new ProjectFileLabelProvider());	
		contentview.getTable().setLinesVisible(true);
		contentview.getTable().setHeaderVisible(true);
		// Splits the sash 30:70, so a 1000-pixel-wide view gives the tables about 300 and 700
		// pixels.
		sf.setWeights(new int[]{30,70});
		
		tbl=contentview.getTable();
		tc=new TableColumn(tbl,SWT.LEFT);
		tc.setText("File");
		tc.setResizable(true);
		tc.setMoveable(false);
		tc.setWidth(100);
		
		tc=new TableColumn(tbl,SWT.LEFT);
		tc.setText("Length");
		tc.setResizable(true);
		tc.setMoveable(false);
		tc.setWidth(100);
		
		tc=new TableColumn(tbl,SWT.LEFT);
		tc.setText("Last modified date");
		tc.setResizable(true);
		tc.setMoveable(false);
		tc.setWidth(300);		
		
		// The actions must exist before the menus and action bars add them, so makeActions runs
		// first.
		makeActions();
		hookContextMenu();
		contributeToActionBars();
		
		// Ignores events from other collections and failed updates. The project list is then
		// rebuilt from a fresh getProjects() call, and the elements of the old selection are
		// applied to it again.
		FrameworkPlugin.addDatabaseListener("data", new CCGUpdateThread(projectview.getControl(),new ICCGUpdateListener(){
			public void updated(CCGUpdateEvent ev) {
				/*only for data */
				if ( !ev.collection.equals("data")) return;
				if ( !ev.success) return;
				
				IStructuredSelection psel=(IStructuredSelection)projectview.getSelection();
				projectview.setInput(ProjectUtils.getProjects());
				if ( psel==null || psel.isEmpty() ) return;
				projectview.setSelection(new StructuredSelection(psel.toList()));
			}					    	
		}));
	}
	private void hookContextMenu() {
		// Each table gets its own menu, and both are filled by fillContextMenu. The text given to
		// each MenuManager is how fillContextMenu tells them apart. setRemoveAllWhenShown empties
		// the menu before each showing, so the rebuild does not add duplicate items.
		MenuManager menuMgr = new MenuManager("#ProjectPopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(projectview.getControl());
		projectview.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, projectview);
		
		menuMgr = new MenuManager("#FilePopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		menu = menuMgr.createContextMenu(contentview.getControl());
		contentview.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, contentview);
	}
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}
	/**
	 * The view's pull-down menu holds only edit, open and delete. The toolbar holds all six
	 * actions.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(editAction);
		manager.add(openAction);
		manager.add(deleteAction);
		manager.add(new Separator());
	}
	private void fillContextMenu(IMenuManager manager) {
		// Casts to MenuManager, which matches the managers built in hookContextMenu. Both menus
		// get edit, open, delete and rename. Move and refresh are added only when the text is
		// "#ProjectPopupMenu", that is, in the project table's menu.
		String name=((MenuManager)manager).getMenuText();
		
		manager.add(editAction);
		manager.add(openAction);
		manager.add(deleteAction);
		manager.add(new Separator());
		manager.add(renameAction);
		
		if ( name.equals("#ProjectPopupMenu")){
			manager.add(moveAction);
			manager.add(refreshAction);
		}
	}
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(editAction);
		manager.add(openAction);
		manager.add(deleteAction);
		manager.add(new Separator());
		manager.add(renameAction);
		manager.add(moveAction);
		manager.add(refreshAction);
	}
	
	private void deleteDocuments(ArrayList<Document> docs){
		/*2: delete operation */
		Request r=new Request(Request.CMD_DELDOCUMENT,docs,"data");
		ArrayList<Request> rs=new ArrayList<Request>();
		rs.add(r);
		FrameworkPlugin.updateDocuments(rs,ProjectBrowserPlugin.PLUGIN_ID);
	}
	
	private void makeActions() {
		/*open */
		openAction = new Action() {
			public void run() {
				// Unless the project table has focus, every selected file document is launched.
				// Otherwise only the first selected project document is launched.
				if (!projectview.getControl().isFocusControl() ){
					IStructuredSelection sel=(IStructuredSelection)contentview.getSelection();
					if ( sel==null ) return;
					
					Iterator it=sel.iterator();
					while( it.hasNext()){
						Document doc=(Document)it.next();
					
						FileLauncher.LaunchFile(doc);
					}
				}else{
					IStructuredSelection sel=(IStructuredSelection)projectview.getSelection();
					if ( sel==null ) return;					
					Document doc=(Document)sel.getFirstElement();
					FileLauncher.LaunchFile(doc);
				}
			}
		};
		openAction.setText("Open files");
		openAction.setToolTipText("Open selected files");
		openAction.setImageDescriptor(ProjectBrowserPlugin.getImageDescriptor("icons/openfile.png"));
		
		/*delete */
		deleteAction = new Action() {
			public void run() {
				// Outside the project table, every selected file document is copied into a list
				// and deleted after the user confirms. In the project table, the first selected
				// project's file documents are deleted together with the project itself.
				if ( !projectview.getControl().isFocusControl() ){
			 		IStructuredSelection sel=(IStructuredSelection)contentview.getSelection();
			 		if ( sel==null ) return;
					if ( !MessageDialog.openConfirm(contentview.getTable().getShell(),"Project Browser","Delete items(not delete files). OK?")) return;

			 		ArrayList<Document> ndocs=new ArrayList<Document>();
			 		Iterator it=sel.iterator();
			 		while( it.hasNext()){
			 			ndocs.add((Document)it.next());
			 		}
			 		deleteDocuments(ndocs);					 	
				}else{
					IStructuredSelection sel=(IStructuredSelection)projectview.getSelection();
					if ( sel==null ) return;
					if ( !MessageDialog.openConfirm(projectview.getTable().getShell(),"Project Browser","Delete all project items(not delete files). OK?")) return;
					Document doc=(Document)sel.getFirstElement();
					
					ArrayList<Document> docs=ProjectUtils.getProjectFiles(doc);					
					// The project document goes after its files, so a project with 3 files becomes
					// one request carrying 4 documents, with the project last.
					docs.add(doc);					
					deleteDocuments(docs);
				}
			}
		};
		deleteAction.setText("Delete items");
		deleteAction.setToolTipText("Delete selected items(not delete file)");
		deleteAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));		
		
		/*rename */
		renameAction=new RenameAction(projectview,contentview);
		renameAction.setText("Rename");
		renameAction.setToolTipText("Rename project/file");
		renameAction.setImageDescriptor(ProjectBrowserPlugin.getImageDescriptor("icons/rename.png"));
		
		/*move */
		moveAction=new MoveAction(projectview,contentview);
		moveAction.setText("Move project");
		moveAction.setToolTipText("Move project");
		moveAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));
		
		/*refresh */
		refreshAction=new RefreshAction(projectview,contentview);
		refreshAction.setText("Refresh project"); 
		refreshAction.setToolTipText("Refresh project");
		refreshAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		
		/*edit */
		editAction=new EditAction(projectview,contentview);				
		editAction.setText("Edit metadata");
		editAction.setToolTipText("Edit metadata");
		editAction.setImageDescriptor(ProjectBrowserPlugin.getImageDescriptor("icons/editmetadata.png"));		
	}

	public void setFocus() {
		// Focus goes to the project table, so open and delete, which check that table's focus, act
		// on projects until the user focuses the file table.
		projectview.getControl().setFocus();
	}
}
