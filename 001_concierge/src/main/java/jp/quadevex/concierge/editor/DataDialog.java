/*
 * Shows a JFace dialog that edits one or more metadata documents, stepping through a list of
 * inputs with wrapping Prev/Next buttons. For the current input, dialogDataChanged picks a
 * type-specific area from the extension registry, or falls back to the common area. It then
 * rebuilds the droot and comroot composites and hooks elistener so that edits mark the input
 * modified. Save sends an add or update request through FrameworkPlugin.updateDocuments, tagged
 * with sender. A static list of open dialogs receives database update events and reloads matching
 * documents. An input must be set before the dialog area is created, because createDialogArea
 * immediately reads dialoginput at currentindex.
 */
package jp.quadevex.concierge.editor;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.CCGUpdateType;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.util.FileLauncher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class DataDialog extends Dialog{
	/**
	 * Every constructed dialog is added here and removed on close or shell close; updateDialog
	 * walks this list to push database changes into other open dialogs.
	 */
	private static ArrayList<DataDialog> dialoglist=null;

	private Composite droot=null;
	private Composite comroot=null;
	private Combo typecombo=null;
	/**
	 * Passed with every save request and compared with the event's sender in updateDialog, so a
	 * dialog skips events carrying its own sender.
	 */
	private Object sender=null;
	
	
	/**
	 * Inputs the dialog steps through; currentindex always points into this list, and dialogarea
	 * is the type-specific area built for that entry.
	 */
	private ArrayList<DataDialogInput> dialoginput=new ArrayList<DataDialogInput>();
	private int currentindex=0;
	private IConciergeDialogArea dialogarea=null;
	
	/**
	 * Shared by both areas of the current input; it reads currentindex when the event fires, so it
	 * always flags the input on screen.
	 */
	private IEditorEventListener elistener=new IEditorEventListener(){
		public void run(EditorEvent e) {
			// A modify event means the document was edited. The title gets a " *" suffix, and the
			// input is flagged so that leaving it asks about saving.
			if(e.event==EditorEvent.MODIFYEVENT){
				DataDialogInput ddi=dialoginput.get(currentindex);
				getShell().setText(DataDomImpl.getFileName(ddi.getDocument())+" *");
				ddi.setModified(true);
			}
		}};

	/**
	 * Additional-info area rebuilt in comroot for every input, whatever its type; saveDocument
	 * saves it unconditionally.
	 */
	private IConciergeDialogArea commonarea=null;

	/**
	 * Custom button IDs given to createButton and dispatched in buttonPressed.
	 */
	private static final int PREV=10001;
	private static final int NEXT=10002;
	private static final Image openimg;
	private static final Image autofillimg;
	private static final Image tplusimg;
	private static final Image tminusimg;

	static{
		// Runs once when the class loads: creates the shared dialog list and subscribes
		// updateDialog to "data" database updates, delivered through a CCGUpdateThread bound to
		// the active workbench shell. The four toolbar images are created here and shared by all
		// dialogs.
		if(dialoglist==null){
			dialoglist=new ArrayList<DataDialog>();
			FrameworkPlugin.addDatabaseListener("data",new CCGUpdateThread(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new ICCGUpdateListener(){public void updated(CCGUpdateEvent ev) {updateDialog(ev);}}));
		}

		openimg = FrameworkPlugin.getImageDescriptor("icons/openfile.png").createImage();
		autofillimg = FrameworkPlugin.getImageDescriptor("icons/autofill.png").createImage();
		tplusimg = FrameworkPlugin.getImageDescriptor("icons/plus.png").createImage();
		tminusimg = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE).createImage();
	}
	
	/**
	 * Preferred shell size for the current children; recomputed after each rebuild so the shell
	 * fits the newly built area.
	 */
	private Point getProperSize(){
		return getShell().computeSize(SWT.DEFAULT,SWT.DEFAULT);
	}
	
	/**
	 * Returns true only when the user answers Yes.
	 */
	private boolean saveConfirm(){
		MessageBox box=new MessageBox(getShell(),SWT.ICON_WARNING|SWT.YES|SWT.NO);
		box.setMessage("The metadata was modified. Save before leaving?");
		int ret=box.open();
		if(ret==SWT.YES){return true;}
		return false;
	}

	/**
	 * Both "Unclassified" and "none" select the common area; the combo shows these types as
	 * "Common".
	 */
	private boolean isUnclassified(String type){
		if(type.equals("Unclassified") || type.equals("none")){return true;}
		return false;
	}

	/**
	 * Disposes the old area's widgets so the next area can be built into the same composite.
	 */
	private void removeChildControls(Composite parent){
		Control ctrls[]=parent.getChildren();
		for(int i=0;i<ctrls.length;i++){ctrls[i].dispose();}
	}
	
	/**
	 * Chooses the area for the input's type. For example, type "none" gives a CommonDialogArea,
	 * and a type with no registered area shows a message and also falls back to the common area.
	 */
	private void dialogDataChanged(int index){
		DataDialogInput nddi=dialoginput.get(index);
		String type=nddi.getType();
		if(isUnclassified(type)){
			dialogarea=new CommonDialogArea();
		}else{
			dialogarea=getConciergeDialogArea(TypeManager.getPluginIDByType(type));
			if(dialogarea==null){
				MessageDialog.openInformation(getShell(),"Error",
					"To edit the item of this type, need to install "+type+" plugin.");
				dialogarea=new CommonDialogArea();
			}
		}
		
		// Set before rebuilding so elistener and later saves refer to the input now being shown.
		currentindex=index;
		
		removeChildControls(droot);
		removeChildControls(comroot);
		
		dialogarea.setDocument(nddi.getDocument());
		dialogarea.createDialogArea(droot);
		dialogarea.setDocumentChangeListener(elistener);
		
		commonarea=new AdditionalInfoDialogArea();
		commonarea.setDocument(nddi.getDocument());
		commonarea.createDialogArea(comroot);
		commonarea.setDocumentChangeListener(elistener);
		
		getShell().setText(DataDomImpl.getFileName(nddi.getDocument()));
		getShell().setSize(getProperSize());
		
		// Re-read from the area because a fallback area can report a type other than the input's.
		// The area starts enabled only for common data or when the document already holds data of
		// that type; otherwise the plus button or auto-fill must enable it.
		type=dialogarea.getType();
		if(isUnclassified(type)){
			typecombo.setText("Common");
			dialogarea.setEnabled(true);
		}else{
			typecombo.setText(type);
			if(DataDomImpl.hasTypeOf(nddi.getDocument(),type)){
				dialogarea.setEnabled(true);
			}else{
				dialogarea.setEnabled(false);
			}
		}
		
		getShell().setSize(getProperSize());
		comroot.layout();
		droot.layout();
	}
	
	/**
	 * The common area is always saved. The type area and its default type are written only when
	 * that area is enabled, so a disabled area (for example after the minus button) leaves its
	 * type data out.
	 */
	private void saveDocument(){
		DataDialogInput ddi=dialoginput.get(currentindex);
		
		commonarea.saveDocument();
		if(dialogarea.isEnabled()){
			dialogarea.saveDocument();
			
			String type=dialogarea.getType();
			if(isUnclassified(type)){
				DataDomImpl.setDefaultType(ddi.getDocument(),"Unclassified");
			}else{
				DataDomImpl.setDefaultType(ddi.getDocument(),type);
			}
		}
		
		ArrayList<Request> reqs=new ArrayList<Request>();
		// A new input is sent as an add and an existing one as an update; the same request list
		// may be delivered back to updateDialog for other dialogs.
		Request req=new Request(ddi.isNewdoc() ? Request.CMD_ADDDOCUMENT : Request.CMD_UPDDOCUMENT,ddi.getDocument(),"data");
		reqs.add(req);

		FrameworkPlugin.updateDocuments(reqs, sender);
		
		// The next save of this input sends an update instead of an add.
		ddi.setNewdoc(false);
		getShell().setText(DataDomImpl.getFileName(ddi.getDocument()));
		ddi.setModified(false);
		// setChanged records that this input was stored at least once, and the OK return code lets
		// the opener see that a save happened even if the dialog is closed later.
		ddi.setChanged(true);
		setReturnCode(OK);
	}
	
	/**
	 * Offers to save a modified input, then wraps backwards. For example, with 3 inputs at index 0
	 * it moves to index 2.
	 */
	private void goPrev(){
		DataDialogInput ddi=dialoginput.get(currentindex);
		if(ddi.isModified()){if(saveConfirm()){saveDocument();ddi.setModified(false);}}
		
		if(currentindex==0){currentindex=dialoginput.size()-1;}
		else{currentindex--;}
		dialogDataChanged(currentindex);
	}
	
	/**
	 * Offers to save a modified input, then wraps forwards. For example, with 3 inputs at index 2
	 * it moves to index 0.
	 */
	private void goNext(){
		DataDialogInput ddi=dialoginput.get(currentindex);
		if(ddi.isModified()){if(saveConfirm()){saveDocument();ddi.setModified(false);}}
		
		if(currentindex==dialoginput.size()-1){currentindex=0;}
		else{currentindex++;}
		dialogDataChanged(currentindex);
	}
	
	/**
	 * Reverses the display mapping so that "Common" is stored as "Unclassified".
	 */
	private String getTypeFromCombo(){
		String type=typecombo.getText();
		if(type.equals("Common")){type="Unclassified";}
		return type;
	}

	public DataDialog(Shell shell, int style) {
		super(shell);
		// Registration happens at construction, so a dialog that is built but never opened still
		// receives update events.
		dialoglist.add(this);
	}
	
	/**
	 * Handles the window's own close control: it offers a save, then clears sender and leaves the
	 * shared list.
	 */
	protected void handleShellCloseEvent(){
		DataDialogInput ddi=dialoginput.get(currentindex);
		if(ddi.isModified()){if(saveConfirm()){saveDocument();}}
		super.handleShellCloseEvent();
		sender=null;
		dialoglist.remove(this);
	}
	
	/**
	 * Lays out three rows: the type combo with the toolbar, the type area (droot), and the common
	 * area (comroot).
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialog=(Composite)super.createDialogArea(parent);
		dialog.setLayout(new GridLayout(1,false));
		
		Composite toparea=new Composite(dialog,SWT.NONE);
		toparea.setLayout(new GridLayout(2,false));
		toparea.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		droot=new Composite(dialog,SWT.NONE);
		GridData drgd=new GridData(SWT.FILL,SWT.FILL,true,false);
		drgd.widthHint=480;
		droot.setLayoutData(drgd);

		typecombo=new Combo(toparea,SWT.READ_ONLY);
		ArrayList<Document> typedocs=TypeManager.getSortedTypeDocuments(true,false,true);
		for(int i=0;i<typedocs.size();i++){
			Document tdoc=typedocs.get(i);
			// The combo lists only types in dialog mode, and among those only "Common" or types
			// whose plugin registers a dialog area.
			if(TypeDomImpl.getDialogMode(tdoc)){
				String type=TypeDomImpl.getTypeName(tdoc);
				// for unclassified type
				if(isUnclassified(type)){
					type="Common";
				}else{
					// if this type has no dialog here, skip to next of the loop
					if(!hasConciergeDialogArea(TypeManager.getPluginIDByType(type))){continue;}
				}
				typecombo.add(type);
			}
		}
		
		ToolBar tb=new ToolBar(toparea, SWT.NONE);
		tb.setLayoutData(new GridData(SWT.END,SWT.CENTER,true,true));
	
		ToolItem ti=new ToolItem(tb, SWT.PUSH);
		ti.setImage(tplusimg);
		ti.setToolTipText("Add new item of the type");
		ti.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
		
			public void widgetSelected(SelectionEvent e) {
				// Plus enables the type area, so its values are written on the next save.
				dialogarea.setEnabled(true);
			}});

		ti=new ToolItem(tb, SWT.PUSH);
		ti.setImage(tminusimg);
		ti.setToolTipText("Remove the item of the type");
		ti.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
		
			public void widgetSelected(SelectionEvent e) {
				// Minus does nothing for a disabled area or the common type; otherwise, after
				// confirmation, it deletes that type's data and disables the area so that save
				// skips it.
				if(!dialogarea.isEnabled()){return;}
				if(isUnclassified(getTypeFromCombo())){return;}
				
				MessageBox box=new MessageBox(getShell(),SWT.ICON_WARNING|SWT.YES|SWT.NO);
				box.setMessage("The metadata will be deleted. OK?");
				if(box.open()==SWT.YES){
					DataDialogInput ddi=dialoginput.get(currentindex);
					DataDomImpl.removeDataOfType(ddi.getDocument(),getTypeFromCombo());
					dialogarea.setEnabled(false);
					ddi.setModified(true);
				}
			}});

		ti=new ToolItem(tb, SWT.SEPARATOR);


		ti=new ToolItem(tb, SWT.PUSH);
		ti.setImage(autofillimg);
		ti.setToolTipText("Auto fill out");
		ti.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				// Lets the area fill in its own values, then enables it so they are saved.
				dialogarea.fillout();
				dialogarea.setEnabled(true);
			}});
		

		ti=new ToolItem(tb, SWT.SEPARATOR);
		ti=new ToolItem(tb, SWT.PUSH);
		ti.setImage(openimg);
		ti.setToolTipText("Open file");
		ti.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The common area opens its own current file path; other areas pass the whole
				// document to FileLauncher.
				if(dialogarea instanceof CommonDialogArea){
					FileLauncher.LaunchFile(new File(((CommonDialogArea)dialogarea).getCurrentFilePath()));
				} else {
					FileLauncher.LaunchFile(dialoginput.get(currentindex).getDocument());
				}
			}});

		comroot=new Composite(dialog,SWT.NONE);
		GridData kwdgd=new GridData(SWT.FILL,SWT.FILL,true,true);
		kwdgd.widthHint=480;
		comroot.setLayoutData(kwdgd);


		// Called only after comroot and typecombo exist, because the rebuild disposes and fills
		// both composites and sets the combo text.
		dialogDataChanged(currentindex);
		typecombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String text=getTypeFromCombo();

				DataDialogInput ddi=dialoginput.get(currentindex);
				// A save is offered only when the current area is enabled and modified, because a
				// disabled area's data would not be saved anyway.
				if(dialogarea!=null && !dialogarea.isDisposed()
						&& dialogarea.isEnabled()){
					if(ddi.isModified()){
						if(saveConfirm()){
							saveDocument();
						}
					}
				}
				
				ddi.setType(text);
				dialogDataChanged(currentindex);
				droot.layout();
				if(isUnclassified(text) || DataDomImpl.hasTypeOf(ddi.getDocument(),text)){
					dialogarea.setEnabled(true);
				}else{
					dialogarea.setEnabled(false);
				}
				// If the rebuilt area is the common fallback, such as when the chosen type's
				// plugin is missing, the combo is reset to "Common" so it matches what is
				// displayed.
				if(isUnclassified(dialogarea.getType())){
					e.doit=false; // Do not change the current type
					((Combo)e.widget).setText("Common");
				}
			}});
		return dialog;
	}
	
	protected void initializeBounds() {
		// Fixed position, with the size taken from the contents built so far.
		getShell().setLocation(100,100);
		getShell().setSize(getProperSize());
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent,PREV,"Prev",false);
		createButton(parent,NEXT,"Next",false);
		createButton(parent,SWT.CLOSE,"Close",false);
		// Save is the default button, so Enter saves.
		createButton(parent,SWT.SAVE,"Save",true);
	}	
	
	
	/**
	 * Replaces the standard button handling, so only these four IDs do anything; Close offers a
	 * save before closing.
	 */
	protected void buttonPressed(int button) {
		if(button==SWT.SAVE){
			saveDocument();
		}else if(button==PREV){
			goPrev();
		}else if(button==NEXT){
			goNext();
		}else if(button==SWT.CLOSE){
			DataDialogInput ddi=dialoginput.get(currentindex);
			if(ddi.isModified()){if(saveConfirm()){saveDocument();}}
			close();
		}
	}

	/**
	 * Set a document as an input.
	 * @param metadata
	 * @param type
	 * @param sender
	 */
	public void setDocument(Document metadata, String type, Object sender){
		this.sender=sender;
		// Marked as not new, so saving sends an update; any earlier inputs are replaced.
		DataDialogInput ddi=new DataDialogInput(metadata,type,false);
		DataDomImpl.setDefaultType(metadata, type);
		dialoginput.clear();
		dialoginput.add(ddi);
		currentindex=0;
	}
	
	/**
	 * Set documents to the list as an input.
	 * @param dei
	 * @param sender
	 */
	public void setDocuments(ArrayList<DataDialogInput> dei, Object sender){
		// The size check runs only when assertions are enabled; the list entries themselves are
		// shared with the caller, not copied.
		assert(dei.size()>0);
		this.sender=sender;
		dialoginput.clear();
		dialoginput.addAll(dei);
		currentindex=0;
	}

	/**
	 * set a document to add to DB.
	 * @param metadata
	 * @param type
	 * @param sender
	 */
	public void setNewDocument(Document metadata, String type, Object sender){
		this.sender=sender;
		// With no document given, a blank one is built from the type's template document.
		if(metadata==null){
			Document tdoc=TypeManager.getTypeDocument(type);
			metadata=DataDomImpl.createDocument(tdoc);
		}
		// Marked as new, so the first save sends an add request.
		DataDialogInput ddi=new DataDialogInput(metadata,type,true);
		// As no changes are made yet, modified should be set here once manually.
		ddi.setModified(true);
		DataDomImpl.setDefaultType(metadata, type);
		dialoginput.clear();
		dialoginput.add(ddi);
		currentindex=0;
	}

	public boolean close() {
		// Also reached after handleShellCloseEvent has removed the dialog; removing it a second
		// time leaves the list unchanged.
		dialoglist.remove(this);
		return super.close();
	}


	public static void updateDialog(CCGUpdateEvent ev) {
		// Failed updates and add events are ignored.
		if(!ev.success || ev.type==CCGUpdateType.ADD_DOCUMENT){return;}
		
		for(int i=0;i<dialoglist.size();i++){
			DataDialog dd=dialoglist.get(i);
			// Skips the dialog whose sender issued the update.
			if(dd.sender.equals(ev.sender)){continue;}
				
			// update every document in the dialogs.
			ArrayList<DataDialogInput> ddil=new ArrayList<DataDialogInput>();
			// The copy holds the same input objects, so changes made through dd.dialoginput also
			// show in ddil, which setDocuments reinstalls below.
			ddil.addAll(dd.dialoginput);
			for(int j=0;j<ddil.size();j++){
				DataDialogInput ddi=dd.dialoginput.get(j);
				Document ndoc=DomImpl.findDocument(ev.documents,ddi.getDocument());
				if(ndoc!=null){
					ddi.setDocument(ndoc);
					ddi.setNewdoc(false);
					// Anyway changes in documents might cause dialog types mismatch
					ddi.setType(DataDomImpl.getDefaultType(ddi.getDocument()));
				}
			}
			
			// The dialog's currentindex is kept; its controls are rebuilt only when the shown
			// document changed, so edits in it are not lost when only other documents change.
			int index=dd.currentindex;
			Document shown=DomImpl.findDocument(ev.documents,dd.dialoginput.get(index).getDocument());
			// setDocuments resets the index to 0, so the saved index is restored immediately
			// afterwards.
			dd.setDocuments(ddil,dd.sender);
			dd.currentindex=index;
			if(shown!=null && dd.droot!=null && !dd.droot.isDisposed()){dd.dialogDataChanged(index);}
		}
	}
	
	/**
	 * Returns a ConciergeDialogArea for the given pluginid.
	 * @param pluginid
	 * @return ConciergeDialogArea
	 */
	
	public IConciergeDialogArea getConciergeDialogArea(String pluginid){
	   	  IConciergeDialogArea conciergeDialogArea=null;
	   	  IExtensionRegistry registry = Platform.getExtensionRegistry();
	   	  IExtensionPoint point =
	   	   registry.getExtensionPoint("jp.quadevex.concierge.framework.ConciergeDialogArea");
	   	  if (point!=null) {
	   	   IExtension[] extensions = point.getExtensions();
	   	   for (int i = 0; i < extensions.length; i++) {
	   	    IConfigurationElement[] elements = extensions[i].getConfigurationElements();
	   	    for (int j = 0; j < elements.length; j++) {
	   	     if(elements[j].getName().equals("ConciergeDialogArea")){
	   	      String id_pluginAttr = elements[j].getAttribute("pluginid");
	   	      if(pluginid.equals(id_pluginAttr)){
	   	    	  try {
	   	    		  conciergeDialogArea=(IConciergeDialogArea)elements[j].createExecutableExtension("class");
	   	    	  } catch (CoreException e) {
	   	    		  e.printStackTrace();
	   	    	  }
		    	  break;
	   	      }
	   	     }
	   	    }
	   	   }
	   	  }
	   	  return conciergeDialogArea;
	}

	/**
	 * Runs the same scan without creating anything and returns true at the first match; used to
	 * filter the type combo.
	 */
	public boolean hasConciergeDialogArea(String pluginid){
	   	  IExtensionRegistry registry = Platform.getExtensionRegistry();
	   	  IExtensionPoint point =
	   	   registry.getExtensionPoint("jp.quadevex.concierge.framework.ConciergeDialogArea");
	   	  if (point!=null) {
	   	   IExtension[] extensions = point.getExtensions();
	   	   for (int i = 0; i < extensions.length; i++) {
	   	    IConfigurationElement[] elements = extensions[i].getConfigurationElements();
	   	    for (int j = 0; j < elements.length; j++) {
	   	     if(elements[j].getName().equals("ConciergeDialogArea")){
	   	      String id_pluginAttr = elements[j].getAttribute("pluginid");
	   	      if(pluginid.equals(id_pluginAttr)){
	   	    	  return true;
	   	      }
	   	     }
	   	    }
	   	   }
	   	  }
	   	  return false;
	}
}
