/*
 * Builds an Eclipse preference page that edits two settings kept in the plugin's preference store.
 * The first is a list of monitored directories, each with ordered regular-expression conditions
 * that give file names a type. The second is a comma-separated list of type/extension filters.
 * createContents loads both into in-memory models (DirEntry and DistCondition objects, and four
 * ExtensionEntry groups), the trees, menus and buttons edit those models, and DoSave writes them
 * back only when OK or Apply runs. The static helpers read the same store keys on their own, so
 * they see only saved values and never unsaved edits on the page.
 */
package jp.quadevex.concierge.plugin.registerer.preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.concierge.plugin.RegistererPlugin;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.ConditionDialog;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.DirEntry;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.DirStatusDialog;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.DistCondition;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.ExtensionElement;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.ExtensionEntry;
import jp.quadevex.concierge.plugin.registerer.preferences.internal.RegexUtils;
import jp.quadevex.concierge.widget.TextInputDialog;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Keeps the edited models in its fields between createContents and DoSave, so DoSave must not run
 * before createContents has built them.
 */
public class RegistererPreferencePage
extends PreferencePage
implements IWorkbenchPreferencePage
{
    public static String numberCharacters = "0123456789";
    /**
     * Viewer for the directory tree; its input is direntries, and every action reads its current
     * selection.
     */
    private TreeViewer tableview = null;
    /**
     * Top-level rows of the directory tree; the actions change this same list in place and then
     * refresh the viewer.
     */
    private ArrayList<DirEntry> direntries = null;
    private TreeViewer exttree = null;
    /**
     * The four extension groups are created while the filter section is built, and DoSave reads
     * them back to build the "filter" value.
     */
    private ExtensionEntry extimages = null;
    private ExtensionEntry extsources = null;
    private ExtensionEntry extdocuments = null;
    private ExtensionEntry extothers = null;
    
    /**
     * The three toolbar images are created with the page and released in dispose; dirminusg is the
     * grey delete image shown while Delete is disabled.
     */
    private Image dirplus = RegistererPlugin.getImageDescriptor("icons/dirplus.png").createImage();
    private Image dirminus = RegistererPlugin.getImageDescriptor("icons/dirminus.png").createImage();
    private Image dirminusg = RegistererPlugin.getImageDescriptor("icons/dirminus_g.png").createImage();
    
    private ToolItem additem = null;
    private ToolItem delitem = null;
    
    /**
     * The actions are created in createDirectorySettingComposite and shared by the context menu,
     * the toolbar items, the double-click handler and the selection listener that switches them on
     * and off.
     */
    private Action addDirAction = null;
    private Action addTypeAction = null;
    private Action delAction = null;
    private Action editAction = null;
    private Action upAction = null;
    private Action downAction = null;
    
    
    /**
     * Gives the directory tree two levels: DirEntry rows from the input list, and below each one
     * its DistCondition list, in order.
     */
    private class DirContentProvider implements ITreeContentProvider
    {
        public Object[] getElements(Object inputElement) {
            return ((ArrayList<?>) inputElement).toArray();
        }
        public void dispose() {
        }
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
        public Object[] getChildren(Object parentElement) {
            // Only DirEntry rows have children, so a DirEntry with no conditions still reports
            // hasChildren true and shows an empty branch.
            if(parentElement instanceof DirEntry){
                return ((DirEntry) parentElement).getCondition().toArray();
            }
            return null;
        }
        public Object getParent(Object element) {
            if(element instanceof DistCondition){
                return ((DistCondition) element).parent;
            }
            return null;
        }
        public boolean hasChildren(Object element) {
            return (element instanceof DirEntry);
        }
    }
    /**
     * Picks each cell's text by the header title of the column rather than by its index, so
     * renaming a header in createDirectorySettingComposite without changing this class leaves that
     * column blank.
     */
    private class DirLabelProvider implements ITableLabelProvider
    {
        public Image getColumnImage(Object element, int columnIndex) {
            // no images
            return null;
        }
        public String getColumnText(Object element, int columnIndex){
            TreeColumn tc = tableview.getTree().getColumn(columnIndex);
            String title = tc.getText();
            if(element instanceof DirEntry){
                DirEntry de = (DirEntry) element;
                // First column: the directory path for a DirEntry, or the regular expression for a
                // condition.
                if(title.equals("Directory/Regular exp.")){
                    return de.dirname;
                }else if(title.equals("")){
                    // The "[MANUAL]" pseudo-entry is no real directory, so its flags are not
                    // shown.
                    if(de.dirname.equals("[MANUAL]")){
                        return "";
                    }else{
                        return "Monitoring="+de.monitor+", Subdir="+de.subdir;
                    }
                }
                return null;
            }else if(element instanceof DistCondition){
                DistCondition dc = (DistCondition) element;
                if(title.equals("Directory/Regular exp.")){
                    return dc.regex;
                }else if(title.equals("")){
                    if(dc.type.equals("Unclassified")){
                        return "Not Classify";
                    }else{
                        return dc.type;
                    }
                }
                return null;
            }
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
        public Image getImage(Object element) {
            return null;
        }
        public String getText(Object element) {
            return null;
        }
    }
    
    /**
     * Binds the page to the plugin's preference store, which DoSave and all the static readers
     * also use.
     */
    public RegistererPreferencePage() {
        super("Registerer");
        this.setPreferenceStore(RegistererPlugin.getDefault().getPreferenceStore());
    }
    public void init(IWorkbench workbench) { }
    /**
     * Releases the three images created in the field initializers before the page itself is
     * disposed.
     */
    public void dispose(){
        dirplus.dispose();
        dirminus.dispose();
        dirminusg.dispose();
        super.dispose();
    }
    /**
     * perform ok.
     */
    public boolean performOk() { 
        // Writes the models to the store first, so the plugin's monitoringDirectory call that
        // follows runs after the store has been updated; PreferencePage.performApply calls
        // performOk, so the custom Apply button takes this same path.
        DoSave();
        RegistererPlugin.getDefault().monitoringDirectory();
        return super.performOk();
    }
    /**
     * perform *default* (nothing will be done)
     */
    protected void performDefaults() {
    }
    /**
     * add Apply button to bottom of the dialog.
     */
    protected void contributeButtons(Composite parent) {
        ((GridLayout) parent.getLayout()).numColumns = 1;
        // Adds an Apply button of its own, because createContents turns off the standard Defaults
        // and Apply buttons; the button bar grid is set to one column, which holds only this
        // button. Its enabled state is read once from isValid.
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        Button myApplyButton = new Button(parent, SWT.PUSH);
        String[] labels = JFaceResources.getStrings(new String [] { "Apply" }); //$NON-NLS-1$
        myApplyButton.setText(labels[0]);
        Dialog.applyDialogFont(myApplyButton);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        data.widthHint = Math.max(widthHint, minButtonSize.x);
        myApplyButton.setLayoutData(data);
        myApplyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                performApply();
            }
        });
        myApplyButton.setEnabled(isValid());
        applyDialogFont(parent);
    }
    /**
     * Stores the four extension groups joined by commas under "filter" in the order Image,
     * Document, Source, Other, and then the directory list as numbered keys. A comma is added only
     * when the text built so far is not empty, so an empty group can still leave a blank item;
     * both readers skip items that are blank or that have no slash.
     */
    private void DoSave(){
        String extvalue = extimages.toString();
        if(extvalue.length()>0){
            extvalue = extvalue + ",";
        }
        extvalue = extvalue + extdocuments.toString();
        if(extvalue.length()>0){
            extvalue = extvalue + ",";
        }
        extvalue = extvalue + extsources.toString();
        if(extvalue.length()>0){
            extvalue = extvalue + ",";
        }
        extvalue = extvalue + extothers.toString();
        getPreferenceStore().setValue("filter", extvalue);
        // Example key layout: with two folders, where folder 1 has two conditions, it writes
        // numoffolders=2, then folder1, subdir1 and monitor1, then folder1numofconditions=2, and
        // finally folder1type0, folder1regex0, folder1type1 and folder1regex1.
        int numofitems = direntries.size();
        getPreferenceStore().setValue("numoffolders", numofitems);
        // Keys from a longer earlier list are not removed, but readers stop at numoffolders and
        // each numofconditions count, so they are ignored.
        for(int i = 0; i < numofitems; ++ i){
            DirEntry de = direntries.get(i);
            getPreferenceStore().setValue("folder"+i, de.dirname);
            getPreferenceStore().setValue("subdir"+i, de.subdir);
            getPreferenceStore().setValue("monitor"+i, de.monitor);
            ArrayList<DistCondition> dc = de.getCondition();
            getPreferenceStore().setValue("folder"+i+"numofconditions", dc.size());
            for(int j = 0; j < dc.size(); ++ j){
                getPreferenceStore().setValue("folder"+i+"type"+j, dc.get(j).type);
                getPreferenceStore().setValue("folder"+i+"regex"+j, dc.get(j).regex);
            }
        }
    }
    /**
     * create preference page part.
     */
    protected Control createContents(Composite parent) {
        // Turns off the default Defaults and Apply buttons; contributeButtons supplies Apply
        // instead. The directory section has to be built before the filter section only for layout
        // order, because each one reads its own keys.
        noDefaultAndApplyButton();
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        createDirectorySettingComposite(composite);
        createFileFilterSettingComposite(composite);
        return composite;
    }
    /**
     * Rebuilds the directory list from the store keys that DoSave writes; a missing count key
     * reads as 0, so a store that was never saved gives an empty list.
     */
    private static ArrayList<DirEntry> initializeEntries(){
        IPreferenceStore store = RegistererPlugin.getDefault().getPreferenceStore();
        int sz = store.getInt("numoffolders");
        ArrayList<DirEntry> list = new ArrayList<DirEntry>();
        for(int i = 0; i < sz; ++ i){
            String name = store.getString("folder"+i);
            boolean subdir = store.getBoolean("subdir"+i);
            boolean monitor = store.getBoolean("monitor"+i);
            DirEntry de = new DirEntry(name, subdir, monitor);
            int csz = store.getInt("folder"+i+"numofconditions");
            for(int j = 0; j < csz; ++ j){
                String type = store.getString("folder"+i+"type"+j);
                String regex = store.getString("folder"+i+"regex"+j);
                // Conditions are added in their stored index order, and that order is the match
                // priority used by getTypes.
                de.setCondition(regex, type);
            }
            list.add(de);
        }
        // The "[MANUAL]" entry is added only when no folders are stored at all; a saved list
        // without it is returned as it is.
        if(list.size()==0){
            list.add(new DirEntry("[MANUAL]", false, false));
        }
        return list;
    }
    
    private void fillContextMenu(IMenuManager manager) {
        manager.add(addDirAction);
        manager.add(addTypeAction);
        manager.add(new Separator());
        manager.add(editAction);
        manager.add(new Separator());
        manager.add(delAction);
        manager.add(new Separator());
        manager.add(upAction);
        manager.add(downAction);
    }
    private void setContextMenu() {
        // Remove-all-when-shown makes the menu be rebuilt by fillContextMenu on every opening, so
        // it always shows the actions with their current enabled state.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(tableview.getTree());
        tableview.getTree().setMenu(menu);
    }
    private void createDirectorySettingComposite(Composite parent) {
        Group dirComposite = new Group(parent, SWT.NONE);
        dirComposite.setText("Register monitor directories");
        dirComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        dirComposite.setLayout(new GridLayout(1, false));
        // setup menu actions
        addDirAction = new Action(){
            @Override
            public void run(){
                DirectoryDialog dd = new DirectoryDialog(tableview.getTree().getShell());
                dd.setText("Select Monitoring Directory");
                String path = dd.open();
                if(path==null) return;
                for(int i = 0; i < direntries.size(); ++ i){
                    DirEntry de = direntries.get(i);
                    if(de.dirname.equals(path)) return;
                }
                DirEntry de = new DirEntry(path, false, true);
                de.setCondition(".*", "Unclassified");
                direntries.add(de);
                tableview.refresh();
            }
        };
        addDirAction.setText("Add directory");
        // Deletes every selected directory (except "[MANUAL]") and every selected condition after
        // one confirmation. When "[MANUAL]" is the only item selected, it returns before asking;
        // in a multiple selection it is just skipped.
        delAction = new Action(){
            @Override
            public void run(){
                IStructuredSelection sel = (IStructuredSelection)tableview.getSelection();
                if(sel.size()==0) return;
                if(sel.size()==1){
                    Object o = sel.getFirstElement();
                    if(o instanceof DirEntry){
                        if(((DirEntry)o).dirname.equals("[MANUAL]")) return;
                    }
                }
                if(!MessageDialog.openConfirm(tableview.getTree().getShell(), "Delete", 
                        "Delete OK?")) return;
                Iterator<?> it = sel.iterator();
                for(;it.hasNext();){
                    Object o = it.next();
                    if(o instanceof DirEntry){
                        DirEntry de = (DirEntry) o;
                        if(!de.dirname.equals("[MANUAL]")){
                            direntries.remove((DirEntry) o);
                        }
                    }else if(o instanceof DistCondition){
                        DistCondition dc = (DistCondition) o;
                        ((DirEntry) dc.parent).condition.remove(dc);
                    }
                }
                tableview.refresh();
            }
        };
        delAction.setText("Delete");
        // Adds a condition to the selected directory, or to the parent of the selected condition,
        // through an empty ConditionDialog; the new condition goes last, so it has the lowest
        // priority.
        addTypeAction = new Action(){
            @Override
            public void run(){
                IStructuredSelection sel = (IStructuredSelection) tableview.getSelection();
                if(sel.size()!=1) return;
                Object o = sel.getFirstElement();
                DirEntry de = null;
                if(o instanceof DirEntry){
                    de = (DirEntry) o;
                }else if(o instanceof DistCondition){
                    de = (DirEntry) ((DistCondition) o).parent;
                }else{
                    return;
                }
                ConditionDialog cd = new ConditionDialog(tableview.getTree().getShell(), null, null, true);
                if(cd.open()!=Dialog.OK) return;
                de.setCondition(cd.getRegex(), cd.getType());
                tableview.refresh();
            }
        };
        addTypeAction.setText("Add type/reg exp.");
        // Edits one selected item in place: for a directory its monitor and subdir flags through
        // DirStatusDialog, for a condition its type and regex through a ConditionDialog filled
        // with the current values.
        editAction = new Action(){
            @Override
            public void run(){
                IStructuredSelection sel = (IStructuredSelection) tableview.getSelection();
                if(sel.size()!=1) return;
                Object o = sel.getFirstElement();
                if(o instanceof DirEntry){
                    DirEntry de = (DirEntry) o;
                    DirStatusDialog ds = new DirStatusDialog(tableview.getTree().getShell(), de.monitor, de.subdir);
                    if(ds.open()!=Dialog.OK){
                        return;
                    }
                    de.monitor = ds.getMonitor();
                    de.subdir = ds.getSubdir();
                    tableview.refresh();
                }else if(o instanceof DistCondition){
                    DistCondition dc = (DistCondition) o;
                    boolean editable = true;
                    ConditionDialog cd = new ConditionDialog(tableview.getTree().getShell(),
                            dc.type, dc.regex, editable);
                    if(cd.open()!=Dialog.OK) return;
                    dc.type = cd.getType();
                    dc.regex = cd.getRegex();
                    tableview.refresh();
                }
            }
        };
        editAction.setText("Edit");
        // Swaps the selected condition with the one before it, which raises its match priority by
        // one; idx<=0 covers both the first item and a condition not found in its parent (-1).
        upAction = new Action(){
            public void run(){
                IStructuredSelection sel = (IStructuredSelection) tableview.getSelection();
                if(sel.size()!=1) return;
                Object o = sel.getFirstElement();
                if(!(o instanceof DistCondition)) return;
                DistCondition dc = (DistCondition) o;
                DirEntry de = (DirEntry) dc.parent;
                int idx = de.condition.indexOf(dc);
                if(idx<=0) return;
                DistCondition pdc = de.condition.get(idx-1);
                de.condition.set(idx-1, dc);
                de.condition.set(idx, pdc);
                tableview.refresh();
            }
        };
        upAction.setText("Up");
        // Swaps the selected condition with the one after it; nothing happens for the last item or
        // when the condition is not found.
        downAction = new Action(){
            public void run(){
                IStructuredSelection sel = (IStructuredSelection) tableview.getSelection();
                if(sel.size()!=1) return;
                Object o = sel.getFirstElement();
                if(! (o instanceof DistCondition)) return;
                DistCondition dc = (DistCondition) o;
                DirEntry de = (DirEntry) dc.parent;
                int idx = de.condition.indexOf(dc);
                if(idx<0 || idx==de.condition.size()-1) return;
                DistCondition ndc = de.condition.get(idx+1);
                de.condition.set(idx+1, dc);
                de.condition.set(idx, ndc);
                tableview.refresh();
            }
        };
        downAction.setText("Down");
        
        ToolBar tb = new ToolBar(dirComposite, SWT.NONE);
        tb.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        additem = new ToolItem(tb, SWT.NONE);
        additem.setImage(dirplus);
        // The add item runs addDirAction with no check, since adding a directory does not depend
        // on the selection.
        additem.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(SelectionEvent e){
            }
            public void widgetSelected(SelectionEvent e){
                addDirAction.run();
            }
        });
        delitem = new ToolItem(tb, SWT.NONE);
        delitem.setImage(dirminus);
        delitem.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(SelectionEvent e){
            }
            public void widgetSelected(SelectionEvent e){
                // Respects the enabled state that the selection listener sets, so that "[MANUAL]"
                // or a multiple selection cannot be deleted from the toolbar.
                if(delAction.isEnabled()) delAction.run();
            }
        });
        
        tableview = new TreeViewer(dirComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        tableview.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        tableview.getTree().setHeaderVisible(true);
        tableview.getTree().setLinesVisible(true);
        
        // When the tree is resized, column 0 takes all the client width that column 1 does not
        // use, so the two columns always span the tree; the code assumes exactly two columns
        // exist.
        tableview.getControl().addControlListener(new ControlAdapter(){
            @Override
            public void controlResized(ControlEvent e){
                Tree table = ((Tree) e.getSource());
                Rectangle r = table.getClientArea();
                TreeColumn [] col = table.getColumns();
                assert col.length==2;
                col[0].setWidth(r.width - col[1].getWidth());
            }
        });
        TreeColumn tc = null;
        
        tc = new TreeColumn(tableview.getTree(), SWT.LEFT);
        tc.setText("Directory/Regular exp.");
        tc.setWidth(250);
        tc.setMoveable(false);
        tc.setResizable(true);
        // When the user drags column 0, column 1 is set to fill the rest of the width; column 1
        // itself cannot be resized, so these two listeners do not trigger each other from user
        // input.
        tc.addControlListener(new ControlListener(){
            public void controlMoved(ControlEvent e){
            }
            public void controlResized(ControlEvent e){
                TreeColumn tc = ((TreeColumn) e.getSource());
                Tree table = tc.getParent();
                Rectangle r = table.getClientArea();
                TreeColumn [] col = table.getColumns();
                assert col.length==2;
                col[1].setWidth(r.width - tc.getWidth());
            }
        });
        tc = new TreeColumn(tableview.getTree(), SWT.LEFT);
        tc.setText("");
        tc.setWidth(250);
        tc.setMoveable(false);
        tc.setResizable(false);
        
        // First enables everything and then turns actions off for the current selection: anything
        // but exactly one item disables add-type, delete and edit, and a single "[MANUAL]" row
        // disables edit and delete. Before the first selection change, the actions keep the
        // enabled state that Action gives them by default.
        tableview.addSelectionChangedListener(new ISelectionChangedListener(){
            public void selectionChanged(SelectionChangedEvent event){
                addDirAction.setEnabled(true);
                addTypeAction.setEnabled(true);
                delAction.setEnabled(true);
                editAction.setEnabled(true);
                delitem.setImage(dirminus);
                {
                    IStructuredSelection sel = (IStructuredSelection)tableview.getSelection();
                    if(sel==null||sel.size()!=1){
                        addTypeAction.setEnabled(false);
                        delAction.setEnabled(false);
                        editAction.setEnabled(false);
                        delitem.setImage(dirminusg);
                        return;
                    }
                    Object o = sel.getFirstElement();
                    if(o instanceof DirEntry){
                        DirEntry de = (DirEntry) o;
                        if(de.dirname.equals("[MANUAL]")){
                            editAction.setEnabled(false);
                            delAction.setEnabled(false);
                            delitem.setImage(dirminusg);
                        }
                    }
                }
            }
        });
        tableview.getTree().addMouseListener(new MouseListener(){
            public void mouseDoubleClick(MouseEvent e){
                // Double-clicking edits the item only when editAction is enabled, so a double
                // click on "[MANUAL]" does nothing.
                if(editAction.isEnabled()) editAction.run();
            }
            public void mouseDown(MouseEvent e){
            }
            public void mouseUp(MouseEvent e){
            }
        });
        tableview.setColumnProperties(new String [] { "Directory", "Monitor", "Subdir", "Regular exp.", "Type" });
        this.setContextMenu();
        // The entries must be loaded and both providers set before setInput, because setInput asks
        // the providers for the first rows.
        this.direntries = initializeEntries();
        tableview.setContentProvider(new DirContentProvider());
        tableview.setLabelProvider(new DirLabelProvider());
	    
        tableview.setInput(direntries);
    }
    
    /**
     * Gives the extension tree two levels: the four ExtensionEntry groups, and below each one the
     * elements returned by getExtensions.
     */
    private class ExtensionContentProvider implements ITreeContentProvider
    {
        public Object[] getElements(Object inputElement) {
            return ((ArrayList<?>) inputElement).toArray();
        }
        public void dispose() {
        }
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
        public Object[] getChildren(Object parentElement) {
            if(parentElement instanceof ExtensionEntry){
                return ((ExtensionEntry) parentElement).getExtensions();
            }
            return null;
        }
        public Object getParent(Object element) {
            if(element instanceof ExtensionElement){
                return ((ExtensionElement) element).getParent();
            }
            return null;
        }
        public boolean hasChildren(Object element) {
            return (element instanceof ExtensionEntry);
        }
    }
    /**
     * Like DirLabelProvider, it chooses text by column title: "type" shows a group's name and
     * "extension" shows an element's extension; the viewer is passed in so the columns can be
     * found.
     */
    private class ExtensionLabelProvider implements ITableLabelProvider
    {
        private TreeViewer parent;
        
        public ExtensionLabelProvider(TreeViewer parent){
            this.parent = parent;
        }
        
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
        public String getColumnText(Object element, int columnIndex){
            TreeColumn tc = parent.getTree().getColumn(columnIndex);
            String title = tc.getText();
            if(element instanceof ExtensionEntry){
                ExtensionEntry ee = (ExtensionEntry) element;
                if(title.equals("type")){
                    return ee.getType();
                }
                return null;
            }else if(element instanceof ExtensionElement){
                ExtensionElement ee = (ExtensionElement) element;
                if(title.equals("extension")){
                    return ee.getExtension();
                }
                return null;
            }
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
        public Image getImage(Object element) {
            return null;
        }
        public String getText(Object element) {
            return null;
        }
    }
    
    /**
     * Returns the group of the first selected row, whether that row is a group or one of its
     * extensions, or null when nothing usable is selected.
     */
    private ExtensionEntry getSelectedType(){
        IStructuredSelection s = (IStructuredSelection) exttree.getSelection();
        if(s==null || s.isEmpty()) return null;
        
        Object elem = s.getFirstElement();
        if(elem instanceof ExtensionEntry){
            return (ExtensionEntry) elem;
        }else if(elem instanceof ExtensionElement){
            return (ExtensionEntry) ((ExtensionElement) elem).getParent();
        }
        return null;
    }
    /**
     * Returns the first selected row only when it is an extension element, so the Edit and Delete
     * buttons ignore a selected group row.
     */
    private ExtensionElement getSelectedExtension(){
        IStructuredSelection s = (IStructuredSelection) exttree.getSelection();
        if(s==null || s.isEmpty()) return null;
        
        Object elem = s.getFirstElement();
        if(elem instanceof ExtensionElement){
            return (ExtensionElement) elem;
        }
        return null;
    }
    private void createFileFilterSettingComposite(Composite parent) {
        Group ffComposite = new Group(parent, SWT.NONE);
        ffComposite.setText("File extensions of files to be registered");
        ffComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        ffComposite.setLayout(new GridLayout(2, false));
        
        exttree = new TreeViewer(ffComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        exttree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        exttree.getTree().setHeaderVisible(true);
        exttree.getTree().setLinesVisible(true);
        
        TreeColumn tc = new TreeColumn(exttree.getTree(), SWT.LEFT);
        tc.setWidth(200);
        tc.setResizable(true);
        tc.setText("type");
        tc = new TreeColumn(exttree.getTree(), SWT.LEFT);
        tc.setWidth(200);
        tc.setResizable(true);
        tc.setText("extension");
        
        Composite btncomp = new Composite(ffComposite, SWT.NONE);
        btncomp.setLayout(new GridLayout(1, true));
        btncomp.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
        
        Button btn = new Button(btncomp, SWT.NONE);
        btn.setText("Add");
        btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                // Adds the extension the user typed to the selected group; a null value from the
                // dialog adds nothing, and the tree is refreshed in either case.
                ExtensionEntry entry = RegistererPreferencePage.this.getSelectedType();
                if(entry == null) return;
                
                TextInputDialog tid = new TextInputDialog(RegistererPreferencePage.this.exttree.getControl().getShell(),
                        "Add extension", "Extension of type (" + entry.getType() + ")");
                tid.open();
                String ext = tid.getValue();
                if(ext != null){
                    entry.addExtension(ext);
                }
                RegistererPreferencePage.this.exttree.refresh();
            }
        });
        
        btn = new Button(btncomp, SWT.NONE);
        btn.setText("Edit");
        btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                // Replaces the selected extension only with a non-empty value, so clearing the
                // field keeps the old extension.
                ExtensionElement elem = RegistererPreferencePage.this.getSelectedExtension();
                if(elem==null) return;
                ExtensionEntry ee = (ExtensionEntry) elem.getParent();
                
                TextInputDialog tid = new TextInputDialog(RegistererPreferencePage.this.exttree.getControl().getShell(),
                        "Add extension", "Extension of type (" + ee.getType() + ")");
                tid.setValue(elem.getExtension());
                tid.open();
                String ext = tid.getValue();
                if(ext != null && ext.length()>0){
                    elem.setExtension(ext);
                }
                RegistererPreferencePage.this.exttree.refresh();
            }
        });
        
        btn = new Button(btncomp, SWT.NONE);
        btn.setText("Delete");
        btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                // Removes the extension from its parent group by its text, not by the element
                // object.
                ExtensionElement elem = RegistererPreferencePage.this.getSelectedExtension();
                if(elem==null) return;
                ExtensionEntry ee = (ExtensionEntry) elem.getParent();
                ee.removeExtension(elem.getExtension());
                RegistererPreferencePage.this.exttree.refresh();
            }
        });
        
        exttree.setContentProvider(new ExtensionContentProvider());
        exttree.setLabelProvider(new ExtensionLabelProvider(exttree));
        
        IPreferenceStore store = RegistererPlugin.getDefault().getPreferenceStore();
        String extvalue = store.getString("filter");
        
        extimages = new ExtensionEntry("Image");
        extsources = new ExtensionEntry("Source");
        extdocuments = new ExtensionEntry("Document");
        extothers = new ExtensionEntry("Other");
        
        // Parses "filter" as comma-separated "type/extension" items, trimming each and skipping
        // blank ones. For example "Image/png, Source/java,Foo/xyz" puts png under Image and java
        // under Source, while xyz goes under Other because any unknown type name falls into Other;
        // an item with no slash is dropped.
        String [] evs = extvalue.split(",");
        for(int i = 0; i < evs.length; ++ i){
            String ev = evs[i].trim();
            if(ev.length()==0) continue;
            
            String [] kv = ev.split("/");
            if(kv.length>=2){
                if(kv[0].compareTo("Image")==0){
                    extimages.addExtension(kv[1]);
                }else if(kv[0].compareTo("Source")==0){
                    extsources.addExtension(kv[1]);
                }else if(kv[0].compareTo("Document")==0){
                    extdocuments.addExtension(kv[1]);
                }else{
                    extothers.addExtension(kv[1]);
                }
            }
        }
        
        // The tree shows the groups in the order Image, Source, Document, Other, which differs
        // from the order DoSave writes; loading matches groups by name, so the order does not
        // change what is loaded.
        ArrayList<ExtensionEntry> ee = new ArrayList<ExtensionEntry>();
        ee.add(extimages);
        ee.add(extsources);
        ee.add(extdocuments);
        ee.add(extothers);
        
        exttree.setInput(ee);
    }
    /**
     * Reads the saved directory list from the store and passes it through
     * DirEntry.getValidatedList, so any unsaved edits on an open page are not seen.
     */
    public static ArrayList<DirEntry> getMonitoringList(){
        return DirEntry.getValidatedList(initializeEntries());
    }
    // the first matching condition decides the type of each file
    private static void getTypes(ArrayList<DistCondition> conditions, ArrayList<String> files, ArrayList<String> ptypes){
        DistCondition dc = null;
        for(int i = 0; i < conditions.size(); ++ i){
            dc = conditions.get(i);
            String regex = null;
            try{
                regex = RegexUtils.convert(dc.regex);
            }catch(Exception e){
                regex = dc.regex;
            }
            Pattern p = Pattern.compile(regex);
            for(int j = 0; j < files.size(); ++ j){
                if(ptypes.get(j)!=null) continue;
                String fname = null;
                try{
                    fname = RegexUtils.convert(FilenameUtils.getName(files.get(j)));
                }catch(Exception e){
                    fname = FilenameUtils.getName(files.get(j));
                }
                Matcher m = p.matcher(fname);
                // matches() needs the whole name to match, not only a part of it.
                if(m.matches()){
                    ptypes.set(j, dc.type);
                }
            }
        }
        // With assertions enabled, any file that no condition matched fails this check.
        for(int i = 0; i < ptypes.size(); ++ i){
            assert ptypes.get(i) != null;
        }
    }
    /**
     * Uses the first entry whose name equals dir, or whose directory contains dir when
     * that entry includes subdirectories, so entry order decides which wins. Returns null when no
     * entry covers dir. Otherwise it returns one type per file, in the same order as files.
     */
    public static ArrayList<String> getTypes(ArrayList<DirEntry> entries, String dir, ArrayList<String> files){
        ArrayList<DistCondition> condition = null;
        for(int i = 0; i < entries.size(); ++ i){
            DirEntry edir = entries.get(i);
            if(edir.dirname.equals(dir)){
                condition = entries.get(i).getCondition();
                break;
            }else if(DirEntry.isBelow(dir, edir.dirname) && edir.subdir){
                condition = entries.get(i).getCondition();
                break;
            }
        }
        // Pre-filling with one null per file marks every file as untyped, which the private
        // getTypes needs in order to assign each file exactly once.
        ArrayList<String> types = new ArrayList<String>();
        if(condition == null) return null;
        for(int i = 0; i < files.size(); ++ i){
            types.add(null);
        }
        getTypes(condition, files, types);
        return types;
    }
    /**
     * Classifies a single file with the same rules; null means no entry covers dir.
     */
    public static String getType(ArrayList<DirEntry> entries, String dir, String file){
        ArrayList<String> files = new ArrayList<String>();
        files.add(file);
        ArrayList<String> types = getTypes(entries, dir, files);
        if(types == null) return null;
        return types.get(0);
    }
    /**
     * Classifies path by the conditions of the saved "[MANUAL]" entry, ignoring which directory it
     * is in; it returns null when the validated list has no "[MANUAL]" entry or when no condition
     * matches.
     */
    public static String getManualType(String path){
        ArrayList<DirEntry> dirents = DirEntry.getValidatedList(initializeEntries());
        DirEntry de = null;
        for(int i = 0; i < dirents.size(); ++ i){
            if(dirents.get(i).dirname.equals("[MANUAL]")){
                de = dirents.get(i);
                break;
            }
        }
        if(de==null) return null;
        ArrayList<String> files = new ArrayList<String>();
        files.add(path);
        ArrayList<String> pts = new ArrayList<String>();
        pts.add(null);
        getTypes(de.condition, files, pts);
        return pts.get(0)==null?null:pts.get(0);
    }
    /**
     * Returns the extension part of every "type/extension" item in the saved filter, whatever its
     * type, in stored order. Items are not trimmed here, unlike in the page's loader, so spaces
     * around a comma stay in the result.
     */
    public static ArrayList<String> getExtensions(){
        ArrayList<String> extensions = new ArrayList<String>();
        IPreferenceStore store = RegistererPlugin.getDefault().getPreferenceStore();
        String vals = store.getString("filter");
        String[] kvs = vals.split(",");
        for(int i = 0; i < kvs.length; ++ i){
            String [] kv = kvs[i].split("/");
            if(kv.length>=2){
                extensions.add(kv[1]);
            }
        }
        return extensions;
    }
}
