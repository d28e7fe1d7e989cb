/*
 * Shows a modal dialog that edits one XooNIpsItem, with a checkbox tree of indexes on the left
 * and, on the right, a form built from the fields of the item's type. Each form widget writes its
 * edits into controlDataHT, keyed by field name, and the checked tree nodes are kept in
 * xnpIndexArrayList. createDialogArea first gives the tree its input, then checks the item's own
 * indexes, and only then builds the form, which also creates a fresh map. On OK, UploadXooNIpsItem
 * compares each map entry with the item, writes the values that differ and the index list into the
 * item, checks the required fields and sends the item through the connection's session.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsFile;
import jp.quadevex.xoonips.XooNIpsIndex;
import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * State is kept per open dialog: initItemView rebuilds the detail pane and replaces the edit map,
 * and initIndexTreeViewer replaces the list of checked indexes, so both are ready only after
 * createDialogArea has run.
 */
public class EditXooNIpsItemDialog extends Dialog {

	/**
	 * Content of the scrolled right pane, and parent of every field row; its Shell is the parent
	 * of all message and file dialogs opened later, including those raised from the OK handler.
	 */
	private Composite detailComposite = null;
	/**
	 * Its input is the connection. initIndexTreeViewer checks the item's indexes in it, and its
	 * check listener keeps xnpIndexArrayList matching the checked nodes.
	 */
	private CheckboxTreeViewer xoonipsIndexTreeViewer = null;
	/**
	 * Edit map keyed by field name. A value is a String for single text, date text or option name,
	 * an ArrayList<String> for multi-valued fields, a Calendar for the month, day and year
	 * pickers, and an XnpFileData for file fields. Widget listeners overwrite entries as the user
	 * edits, and UploadXooNIpsItem reads the map on OK.
	 */
	private Hashtable<String,Object> controlDataHT = null;
	/**
	 * Indexes currently checked in the tree; on OK it becomes the item's index numbers, but only
	 * when updateIndex is set.
	 */
	private ArrayList<XooNIpsIndex> xnpIndexArrayList = null;
	/**
	 * Set by every check-state change, even one the listener undoes, so after any click in the
	 * tree OK rewrites the item's index list.
	 */
	private boolean updateIndex = false;
	
	/**
	 * The item shown and edited; UploadXooNIpsItem changes it in place before sending it.
	 */
	private XooNIpsItem srcXooNIpsItem = null;
	/**
	 * Supplies the session used for index lookups, the maximum file size and the final upload.
	 */
	private XooNIpsConnection xoonipsConnection = null;
	
	
	/**
	 * Sets only the parent shell; the item and the connection stay null.
	 */
	protected EditXooNIpsItemDialog(Shell parentShell) {
		super(parentShell);
	}
	/**
	 * Makes the shell modal and resizable and keeps the item and connection that createDialogArea,
	 * the file buttons and the OK handler rely on.
	 */
	protected EditXooNIpsItemDialog(Shell parentShell,XooNIpsConnection xoonipsConnection,XooNIpsItem xnpItem) {
		super(parentShell);
		this.setShellStyle( SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL 
					| SWT.RESIZE | getDefaultOrientation());
		this.xoonipsConnection = xoonipsConnection;
		this.srcXooNIpsItem = xnpItem;
	}
	
	/**
	 * Starting size of 640 by 640 pixels; the SWT.RESIZE style set in the three-argument
	 * constructor lets the user change it.
	 */
	protected Point getInitialSize() {
	    return new Point( 640, 640 );
	}

	/**
	 * Builds a sash with the index tree on the left and a vertically scrolling field pane on the
	 * right, then fills both from srcXooNIpsItem. setInput has to come before initIndexTreeViewer,
	 * because that lookup walks the TreeItems the viewer creates from the input.
	 */
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText("Edit XooNIps Item");
		parent.setLayout(new GridLayout(1,false));
		//create the top level composite for the dialog area
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1,false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		SashForm sf = new SashForm(composite, SWT.NONE );
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.setLayout(new FillLayout());
		
		ScrolledComposite sc = null;
		
		try {
			// SINGLE limits the row selection only; the check boxes are independent of it, so any
			// number of indexes can be checked.
			xoonipsIndexTreeViewer = new CheckboxTreeViewer(sf,SWT.BORDER |SWT.SINGLE | SWT.V_SCROLL|SWT.H_SCROLL );
	    	xoonipsIndexTreeViewer.setContentProvider(new IndexTreeViewContentProvider());
	    	xoonipsIndexTreeViewer.setLabelProvider(new IndexTreeViewLabelProvider());
	    	xoonipsIndexTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
	    	
	    	// Keeps xnpIndexArrayList equal to the checked set. Unchecking the last remaining
	    	// index sets its box back to checked and leaves the list alone. Example: with one
	    	// index in the list, clicking it off keeps the list size at 1, so OK never sends an
	    	// empty index list built here.
	    	xoonipsIndexTreeViewer.addCheckStateListener(new ICheckStateListener(){
				public void checkStateChanged( CheckStateChangedEvent event){
					
					updateIndex = true;
					if( event.getChecked() ){
						xnpIndexArrayList.add((XooNIpsIndex)event.getElement());
					}else{
						// The size test uses the list, not the tree, so it counts only indexes
						// recorded by initIndexTreeViewer or by earlier clicks.
						if( xnpIndexArrayList.size() > 1 ){
							xnpIndexArrayList.remove((XooNIpsIndex)event.getElement());
						}else{
							// keep at least one index checked
							xoonipsIndexTreeViewer.setChecked(((XooNIpsIndex)event.getElement()),true);
						}
					}
				}
	    	});

			// The connection is the root input the content provider expands into index nodes.
			xoonipsIndexTreeViewer.setInput(xoonipsConnection);
		  	
		  	
		} catch (Exception excp1) 
		{
			
		}
					  	
		//==============================================================================
		// Details of item
	  	try{
		  		// Only a vertical scrollbar. setExpandHorizontal stretches the content to the pane
		  		// width, while its height comes from the explicit setSize calls in initItemView.
		  		sc = new ScrolledComposite(sf , SWT.BORDER|SWT.V_SCROLL );
		  		GridLayout gl = new GridLayout( 1, false );
		  		sc.setLayout( gl );
		  		// Each arrow click scrolls the field pane by 12 pixels.
		  		sc.getVerticalBar().setIncrement(12);
		  		sc.setExpandHorizontal( true  );
				sc.setLayoutData( new GridData( GridData.FILL_BOTH ));
				sc.setBackground(XoonipsLink2Plugin.newColor( null, 255,255,255 ));
				
				detailComposite = new Composite(sc, SWT.NONE );
				gl  = new GridLayout(1, false );
				gl.marginWidth = 10;
				gl.marginHeight = 10;
				gl.horizontalSpacing  = 1;
				gl.verticalSpacing = 2;
				detailComposite.setLayout( gl );
				detailComposite.setLayoutData( new GridData( GridData.FILL_BOTH ));
				detailComposite.setBackground(XoonipsLink2Plugin.newColor( null, 255,255,255 ));
				
				// The scroller shows detailComposite at whatever size it is given, which is why
				// initItemView sizes it after each rebuild.
				sc.setContent(detailComposite);
				
	  	}catch( Exception excp1 )
	  				{
	  					
	  				}
		  				
				  				
		// The tree is checked first and then the form is built; building the form also creates the
		// controlDataHT that the OK handler later receives.
		initIndexTreeViewer(srcXooNIpsItem);
		initItemView(srcXooNIpsItem);
		
		// Gives the tree 30 and the field pane 70 parts of the sash width.
		sf.setWeights( new int[]{30,70} );
		return composite;
	}
	
	/**
	 * OK is the default button, so pressing Enter in a single-line field can trigger the upload.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,true);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
	}
	
	/**
	 * On OK the edits are uploaded before closing, and a false result shows an error box. The
	 * dialog closes either way with the pressed id as return code, so the caller gets OK even
	 * after a failed upload. Cancel skips the upload entirely.
	 */
	protected void buttonPressed(int id){
		if (id == IDialogConstants.OK_ID) {
			boolean success = UploadXooNIpsItem(srcXooNIpsItem,controlDataHT);
			if( !success ){
				MessageDialog.openError(detailComposite.getShell(),
						"Fail",
						"Upload of XooNIpsItem failed.");
			}
		}
		setReturnCode(id);
		close();
		super.buttonPressed(id);
	}

	
	/**
	 * Recursively disposes every descendant of parent and leaves parent alive. A nested composite
	 * is emptied first and then disposed itself, because the dispose call at the end runs for
	 * every child. A label's image is detached and disposed before the label goes, so images set
	 * on labels are freed with them.
	 */
	private void disposeControls(Composite parent){
		
		Control[] controls = parent.getChildren();
		for(int i=0;i<controls.length;i++){
			if( controls[i] instanceof Composite ){
				disposeControls((Composite)controls[i]);
			}
			else if( controls[i] instanceof Label ){
				Label srcObj = (Label)controls[i];
				Image img = srcObj.getImage();
				srcObj.setImage(null);
				if( img != null ) img.dispose();
				img = null;
			}
			controls[i].dispose();
			controls[i] = null;
		}
	}

	/**
	 * Rebuilds xnpIndexArrayList from the item's index numbers. For each number it follows parent
	 * links upward, pushing every index, so the top of the stack is the farthest ancestor.
	 * findTreeItemFromTreeViewer then descends the tree along that path. Found nodes are checked
	 * and recorded; an index whose path cannot be matched, or whose lookup throws, is skipped
	 * without a message.
	 */
	private void initIndexTreeViewer(XooNIpsItem xnpItem){
		
		XooNIpsIndex xnpIndex = null;
		xnpIndexArrayList = new ArrayList<XooNIpsIndex>();
		
		int[] indexes = xnpItem.getIndexes();
		for(int i=0;i<indexes.length;i++){
			int index = indexes[i];
			try {
				// collect the path from the index up to the root (at most 33 levels)
				Stack<XooNIpsIndex> stack = new Stack<XooNIpsIndex>();
				int count = 0;
				// A parent of -1 ends the walk, but the index that had that parent is already
				// pushed, so it sits on top of the stack.
				while( index != -1 )
				{
					xnpIndex = xoonipsConnection.getXooNIpsSession().getIndex(index);
					stack.push(xnpIndex);
					index = xnpIndex.getParentIndex();
					// Besides capping the depth, the limit also ends the loop if parent links ever
					// form a cycle.
					if( 32 <= count ) break;
					count++;
				}
				
				TreeItem item = findTreeItemFromTreeViewer(null,stack);
				if( item != null )
				{
					// The node is checked through its data element, and that same element object
					// is what the check listener later adds to or removes from the list.
					xoonipsIndexTreeViewer.setChecked(item.getData(),true);
					xnpIndexArrayList.add((XooNIpsIndex)item.getData());
				}
				stack = null;
			} 
			catch (XooNIpsException e) {
			} catch (Exception e) {
			}
		}
	}
		
	/**
	 * Matches the stack path against tree nodes, starting from the top-level items when item is
	 * null or from item's children otherwise. At each level the index numbers are compared with
	 * the stack top; a match pops it and either returns the node when the stack is empty, or
	 * expands that node one level and recurses. Example: index 7 with parent 3 and grandparent 1
	 * gives a stack with 1 on top; node 1 matches at the top level and is expanded, node 3 matches
	 * among its children and is expanded, and the node for 7 is returned. Null means no path
	 * matched.
	 */
	private TreeItem findTreeItemFromTreeViewer(TreeItem item,Stack stack)
	{
		TreeItem[] items = (TreeItem[])null;
		if( item != null ){
			items = item.getItems();
		}
		else{
			items = xoonipsIndexTreeViewer.getTree().getItems();
		}
		
		if( items != null ){
			for(int i=0;i<items.length;i++){
				Object objA = items[i].getData();
				Object objB = stack.peek();
				if( ((XooNIpsIndex)objA).getIndexNo() == ((XooNIpsIndex)objB).getIndexNo() )
				{
					stack.pop();
					if( stack.empty() ){
						return items[i];
					}
					// The viewer creates child TreeItems when a node is expanded; this step makes
					// the children exist before getItems() is called in the recursion.
					xoonipsIndexTreeViewer.expandToLevel(objA,1);
					item = findTreeItemFromTreeViewer(items[i],stack);
					if( item != null ) return item;
				}
			}
		}else
		{
			return null;
		}
		return (TreeItem)null;
	}
	
	/**
	 * Clears and refills the detail pane for xnpItem. The old rows are disposed and the pane is
	 * sized to zero before a new controlDataHT is created. The rows are then built against that
	 * new map, and the pane is laid out and sized to its preferred size, which is the area the
	 * ScrolledComposite scrolls over.
	 */
	private void initItemView(XooNIpsItem xnpItem){
		
		//======================================================
		// Discard old composite
		disposeControls(detailComposite);
		detailComposite.layout(true,true);
		detailComposite.setSize(detailComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		//======================================================
		// Rebuild item fields
		//======================================================
		
		detailComposite.setSize(new Point(0,0));
		// The previous map is emptied and dropped; every row built below receives the new map as
		// outHT.
		if( controlDataHT != null ){
			controlDataHT.clear();
			controlDataHT = null;
		}
		controlDataHT = new Hashtable<String,Object>();
		
		initItemFields(detailComposite,xnpItem);
		detailComposite.layout(true,true);
		// computeSize with SWT.DEFAULT gives the preferred height of all rows together, and the
		// scroller needs this explicit size because it does not expand the content vertically.
		detailComposite.setSize(detailComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
	}
	
	/**
	 * Adds one two-column row for fieldName: a shaded label cell with a width hint of 100 and an
	 * editing cell with a width hint of 300, which is returned for the caller's widgets. The label
	 * shows the type's display name, with " *" appended when the field is required, for example
	 * "Name *". If a type lookup throws, the raw field name is shown instead.
	 */
	private Composite createField(Composite parent,XooNIpsItemType xnpItemType,String fieldName){
		
		Composite fieldComp = new Composite(parent,SWT.NONE );
		
		GridLayout gl = new GridLayout(2, false );
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		fieldComp.setLayout(gl);
		fieldComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Color darkColor = XoonipsLink2Plugin.newColor( null, 222, 227, 231 );
		Composite labelGroupComp = new Composite(fieldComp, SWT.NONE );
		gl = new GridLayout(1, false );
		gl.marginWidth = 2;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
	    labelGroupComp.setLayout(gl);
	    GridData gd = new GridData(GridData.FILL_BOTH|GridData.GRAB_HORIZONTAL);
	    gd.widthHint = 100;
	    labelGroupComp.setLayoutData(gd);
	    labelGroupComp.setBackground(darkColor);
	    
		Label keyLabel = new Label( labelGroupComp ,SWT.NONE);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		keyLabel.setLayoutData( gd1 );
		keyLabel.setBackground(darkColor);

		try{
			String displayName = xnpItemType.getDisplayName(fieldName);
			if( xnpItemType.isRequired(fieldName)){
				keyLabel.setText(displayName+" *");
			}else{
				keyLabel.setText(displayName);
			}
		}catch(Exception excp){
			excp.printStackTrace();
			keyLabel.setText(fieldName);
		}
		
		Composite editGroupComp = new Composite(fieldComp, SWT.NONE );
		gl = new GridLayout(1, false );
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
	    editGroupComp.setLayout(gl);
	    GridData gd2 = new GridData(GridData.FILL_BOTH|GridData.GRAB_HORIZONTAL );
	    gd2.widthHint = 300;
	    editGroupComp.setLayoutData(gd2);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    editGroupComp.setBackground(lightColor);
	    return editGroupComp;
	}

	
	/**
	 * Always uses the wrapped multi-line box 100 pixels high, whatever the length of the value.
	 * The value is put into outHT before the box is built, because createEditStringPart reads its
	 * initial text from the map.
	 */
	private void createStringWideArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
		try
		{
			String value = xnpItem.getValue(fieldName);
			outHT.put(fieldName,value);
		    createEditStringPart(editGroupComp,lightColor,fieldName,outHT,true);
		    editGroupComp.layout();
		}
		catch( XooNIpsException excp )
		{
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
	
	/**
	 * Variant for a value the caller has already prepared, such as a creation date part in which
	 * "0" has been turned into an empty string.
	 */
	private void createStringArea(Composite parent,String value,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
			outHT.put(fieldName,value);
			boolean isWide = false;
			if( value != null ){
				// Values longer than 127 characters get the wrapped multi-line box. Example: a
				// 200-character value is wide, a 127-character value stays a single-line field,
				// and a null value stays narrow.
				isWide = (value.length() > 127);
			}
		    createEditStringPart(editGroupComp,lightColor,fieldName,outHT,isWide);
			editGroupComp.layout();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}

	/**
	 * Reads the current value from the item and then edits it like the variant above; if getValue
	 * throws, the row keeps its label but gets no text box.
	 */
	private void createStringArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
			String value = xnpItem.getValue(fieldName);
			outHT.put(fieldName,value);
			boolean isWide = false;
			if( value != null ){
				isWide = (value.length() > 127);
			}
			createEditStringPart(editGroupComp,lightColor,fieldName,outHT,isWide);
			editGroupComp.layout();
		}
		catch( XooNIpsException excp )
		{
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}

	/**
	 * Edits a multi-valued field through a list table. The same ArrayList is stored in outHT and
	 * handed to the table, so the add, del, up, down and edit actions change the map entry
	 * directly. Values are trimmed on load, so a stored value with outer spaces differs from its
	 * list entry and is written back trimmed on OK.
	 */
	private void createMultiStringArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
	    	ArrayList<String> al = new ArrayList<String>();
	    	outHT.put(fieldName,al);
	    	if( xnpItem != null ){
		    	for(int n=0;n<xnpItem.getCount(fieldName);n++){
		    		String value = xnpItem.getValue(fieldName,n);
		    		al.add(value.trim());
		    	}
	    	}
			createEditStringMultiPart(editGroupComp,lightColor,al);
			editGroupComp.layout();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
	
	/**
	 * Read-only display of the item's value. Nothing goes into the map, so the OK handler never
	 * sees this field.
	 */
	private void createReadStringArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );

	    try
		{
			String value = xnpItem.getValue(fieldName);
			createReadStringPart(editGroupComp,lightColor,value);
			editGroupComp.layout();
		}
		catch( XooNIpsException excp )
		{
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
	
	/**
	 * Same read-only row for a value computed by the caller, such as the item type's title.
	 */
	private void createReadStringArea(Composite parent,String value,XooNIpsItemType xnpItemType,
			String fieldName){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );

	    try
		{
			createReadStringPart(editGroupComp,lightColor,value);
			editGroupComp.layout();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
	
	
	/**
	 * Stores the date as text in the given pattern, or the raw stored string when the item has no
	 * parsed date. On OK, StringToCalendar parses it back, and the parts of the stored date that
	 * the pattern does not show are kept.
	 */
	private void createDateArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,String format,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
	    	// When the item has no parsed date, the raw stored string is used instead, so the text
	    	// box still shows whatever is stored.
	    	Calendar srcCal = xnpItem.getDateValue(fieldName);
	    	String value = null;
	    	if( srcCal != null ){
				// The pattern is formatted in the default locale, unlike the read-only variant,
				// which fixes Locale.US.
				DateFormat myformat = new SimpleDateFormat(format);
				value = myformat.format(srcCal.getTime());
	    	}else{
	    		value = xnpItem.getValue(fieldName);
	    	}
			
			outHT.put(fieldName,value);
		    createEditStringPart(editGroupComp,lightColor,fieldName,outHT,false);
			editGroupComp.layout();
		}
		catch( XooNIpsException excp )
		{
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
		
	/**
	 * Shows a date without adding a map entry. Locale.US keeps the MMM month abbreviation in
	 * English: a stored 7 March 2005 at 14:05:09 with "MMM d, yyyy HH:mm:ss" reads "Mar 7, 2005
	 * 14:05:09". With no parsed date the raw stored string is shown.
	 */
	private void createReadDateArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,String format){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
	    	Calendar srcCal = xnpItem.getDateValue(fieldName);
	    	String value = null;
	    	if( srcCal != null ){
				DateFormat myformat = new SimpleDateFormat(format,Locale.US);
				value = myformat.format(srcCal.getTime());
	    	}else{
	    		value = xnpItem.getValue(fieldName);
	    	}
			
			createReadStringPart(editGroupComp,lightColor,value);
			editGroupComp.layout();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
		

	/**
	 * Edits the date with month, day and year widgets bound to one Calendar, which is also the
	 * outHT value, so each change lands in the map without a separate write.
	 */
	private void createDateArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
	    	Calendar srcCal = xnpItem.getDateValue(fieldName);
	    	// With no stored date the pickers start at the current date, but the OK handler writes
	    	// a date only when the item already has one, so that starting value is never sent for
	    	// an empty field.
	    	if( srcCal == null  ){
				Date theDay = new Date();
				srcCal = new GregorianCalendar();
				srcCal.setTime(theDay);
	    	}
	    	outHT.put(fieldName,srcCal);
			createEditDatePart(editGroupComp,lightColor,srcCal);
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
		// Runs even after an exception, so a row that failed part-way is still laid out.
		editGroupComp.layout();
	}
		
	/**
	 * Shows a read-only combo of display names and stores the matching internal option name in
	 * outHT. The initial selection comes from comparing the value with getOptionNames, which has
	 * to be index-aligned with getOptionDisplayNames. If no name matches, nothing is selected and
	 * outHT keeps the stored value until the user picks one.
	 */
	private void createOptionsArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    
	    try
		{ 
	    	String value = "";
			// A missing or empty language is treated as "eng", both for the initial selection and
			// for the map entry.
			if( fieldName.equals("lang")){
				value = xnpItem.getLang();
				if( value ==  null ) value = "eng";
				if( value.length() == 0) value = "eng";
			}else{
				value = xnpItem.getValue(fieldName);
			}
	    	outHT.put(fieldName,value);
	    	Combo valueCombo = new Combo(editGroupComp,SWT.READ_ONLY );
			valueCombo.setLayoutData( new GridData(SWT.FILL ));
			valueCombo.setItems(xnpItemType.getOptionDisplayNames(fieldName));
			String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for(int n=0;n<optionNames.length;n++){
				if( optionNames[n].equals(value) )
				{
					valueCombo.select(n);
					break;
				}
			}
			valueCombo.setData("fieldName",fieldName);
			valueCombo.setData("outHT",outHT);
			valueCombo.setData("OptionNames",optionNames);
			// Choosing display entry n stores optionNames[n], so the map always holds the internal
			// name, not the label the user sees.
			valueCombo.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
					Combo combo = (Combo)e.getSource();
					
					String[] values = (String[])combo.getData("OptionNames");
					int index = combo.getSelectionIndex();					
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)combo.getData("outHT");
					String fieldName = (String)combo.getData("fieldName");
					outHT.put(fieldName,values[index]);
					
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});	

		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
		editGroupComp.layout();
		
	}

	/**
	 * Translates a stored option name into its display name for a read-only box; a value not found
	 * among the option names is shown unchanged.
	 */
	private void createReadOptionsArea(Composite parent,String value,XooNIpsItemType xnpItemType,
			String fieldName){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
	    
	    try
		{
	    	String[] optionNames = xnpItemType.getOptionNames(fieldName);
			for(int n=0;n<optionNames.length;n++){
				if( optionNames[n].equals(value) )
				{
					String[] optionDisplayNames = xnpItemType.getOptionDisplayNames(fieldName);
					value = optionDisplayNames[n];
					break;
				}
			}
	    	int style = SWT.WRAP | SWT.MULTI | SWT.READ_ONLY;
	    	Text valueText = new Text(editGroupComp,style);
			valueText.setLayoutData( new GridData(SWT.FILL|GridData.FILL_BOTH ));
			if( lightColor != null ) valueText.setBackground(lightColor);
			valueText.setText( value );
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
		editGroupComp.layout();
		
	}
		

	/**
	 * Three widgets share srcCal through setData: a month combo, a day combo offering 1 to 31, and
	 * a year box that accepts only digits. Each listener changes that Calendar in place, so the
	 * caller's outHT entry always holds the current choice.
	 */
	private void createEditDatePart(Composite parent,Color color,Calendar srcCal)
	{
		Composite dateComp = new Composite( parent , SWT.NONE  );
		GridLayout gl = new GridLayout(3,false);
		gl.verticalSpacing = 1;
		gl.horizontalSpacing = 1;
		dateComp.setLayout( gl );
		GridData gd = new GridData( GridData.FILL_BOTH );	
		dateComp.setLayoutData( gd );
		dateComp.setBackground(color);
		
		Combo monthCombo = new Combo(dateComp,SWT.READ_ONLY );
		monthCombo.setLayoutData( new GridData(SWT.FILL ));
		String[] monthString = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
		monthCombo.setItems(monthString);
		// Calendar.MONTH counts from 0, which matches the combo index: January is entry 0 and
		// December entry 11.
		monthCombo.select( srcCal.get(Calendar.MONTH) );
		monthCombo.setData( srcCal );
		monthCombo.addSelectionListener(new SelectionListener(){
			// Changing the month keeps the day when it fits and otherwise clamps it to the new
			// month's length. The day is set to 1 before the month changes, so the Calendar cannot
			// roll over into the following month. Example: Jan 31, then February in a non-leap
			// year: day 31 is remembered, the date becomes Feb 1, the clamp gives 28, the date
			// becomes Feb 28, and day entry 27 is selected.
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				try{
					Calendar cal = (Calendar)combo.getData();
					int day = cal.get(Calendar.DAY_OF_MONTH);
					cal.set(Calendar.DAY_OF_MONTH,1);
					cal.set(Calendar.MONTH,combo.getSelectionIndex());
					day = Math.min(day,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.DAY_OF_MONTH,day);
					Combo dayCombo = (Combo)combo.getData("dayCombo");
					if( dayCombo != null ) dayCombo.select(day-1);
				}catch(Exception e1){
					
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});	
		
		Combo dayCombo = new Combo(dateComp,SWT.READ_ONLY );
		dayCombo.setLayoutData( new GridData(SWT.FILL ));
		String[] dayString = new String[31];
		for(int i=0;i<31;i++){
			dayString[i] = String.valueOf(i+1);
		}
		dayCombo.setItems(dayString);
		dayCombo.select( srcCal.get(Calendar.DAY_OF_MONTH)-1 );
		dayCombo.setData( srcCal );
		// Attached after the day combo exists; the month listener reads it back under "dayCombo"
		// to keep the day selection in step with the clamp.
		monthCombo.setData( "dayCombo", dayCombo );
		// Entry n stores day n+1 straight into the shared Calendar, for example entry 14 sets day
		// 15.
		dayCombo.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				Combo combo = (Combo)e.getSource();
				try {
					Calendar cal = (Calendar)combo.getData();
					cal.set(Calendar.DAY_OF_MONTH,combo.getSelectionIndex()+1);
				}catch(Exception e1){
					
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});	

		Text yearText = new Text(dateComp,SWT.BORDER );
		yearText.setLayoutData( new GridData()  );
		yearText.setEditable(true);	
		yearText.setText( String.valueOf( srcCal.get(Calendar.YEAR) ) );
		yearText.setData( srcCal );
		yearText.addVerifyListener(new VerifyListener(){
			public void verifyText(VerifyEvent e) {
				e.doit = true;
				// backspace and delete are always allowed, otherwise only digits
				if( e.character == SWT.BS || e.character == SWT.DEL ){
				}else{
					String numberCharacters = "0123456789";
					if ( numberCharacters.indexOf(Character.toString (e.character)) == -1){ 
						e.doit = false;
					}
				}
			}    
		});
		// Each accepted edit re-parses the whole box. An empty box makes Integer.valueOf throw,
		// which is ignored, so the Calendar keeps the last valid year. Example: deleting digits
		// from "2005" one at a time sets year 200 and then 20, and the empty box leaves 20 in
		// place.
		yearText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();
				try {
					String year = text.getText();
					int value = Integer.valueOf(year);
					Calendar cal = (Calendar)text.getData();
					cal.set(Calendar.YEAR,value);
				}catch(Exception e1){
					
				}
			}
		});
	}
	
	/**
	 * Builds a table with one full-width column and add, del, up and down buttons. Every action
	 * changes the table and the ArrayList at the same position, keeping row i equal to al.get(i);
	 * each listener finds the list through table.getData().
	 */
	private void createEditStringMultiPart(Composite parent,Color color,ArrayList<String> al){
		Composite comp = new Composite( parent , SWT.NONE  );
		GridLayout gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if( color != null )
		{
			comp.setBackground(color);
		}
		
		Table table = new Table(comp,SWT.BORDER |SWT.V_SCROLL|SWT.H_SCROLL|SWT.FULL_SELECTION );
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 100;
		table.setLayoutData(gd);
		table.setLinesVisible (true);
		TableColumn tc = new TableColumn(table, SWT.LEFT,0);
		tc.setText("");
		
		// Keeps the single column as wide as the table's client area, so each row uses the whole
		// width after every resize.
		table.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e){
				Table table = (Table)e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if( col.length > 0 ){
					col[0].setWidth(r.width);
				}
			}
		});

		for(int n=0;n<al.size();n++){
			TableItem item = new TableItem(table, SWT.NONE );
			item.setText(al.get(n));		
		}
		table.setData(al);
		table.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
			}
			// A double-click or Enter on a row opens a TextDialog with its text and, on OK,
			// replaces both the row text and the list entry at the same index.
			public void widgetDefaultSelected(SelectionEvent e){
				Table table = (Table)e.getSource();
				TableItem item = table.getItem(table.getSelectionIndex());
				TextDialog dlg = new TextDialog(table.getShell(),item.getText());
				if( dlg.open() == IDialogConstants.OK_ID ){
					item.setText(dlg.getValue());
					ArrayList<String> al = (ArrayList<String>)table.getData();
					// Removing and then inserting at the same index replaces the entry while
					// keeping its position.
					al.remove(table.getSelectionIndex());
					al.add(table.getSelectionIndex(), dlg.getValue() );
				}
			}
		});
		
		
		Composite actioncomp = new Composite(comp,SWT.NONE  );
		GridLayout gl1 = new GridLayout(1,false);
		gl1.verticalSpacing = 1;
		actioncomp.setLayout(gl1);
		actioncomp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		if( color != null )
		{
			actioncomp.setBackground(color);
		}
		
		Button addButton = new Button(actioncomp,SWT.PUSH);
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.setText("add");
		if( color != null )
		{
			addButton.setBackground(color);
		}
		addButton.setData(table);
		addButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> al = (ArrayList<String>)table.getData();
				TextDialog dlg = new TextDialog(table.getShell(),"");
				if( dlg.open() == IDialogConstants.OK_ID ){
					String value = dlg.getValue();
					// An empty or null dialog result adds nothing, so this button never adds an
					// empty entry.
					if( value != null && value.length() > 0 ){
						// insert after the selected row, or append
						int index = table.getSelectionIndex();
						// ++index turns the selected row into the slot after it. Example with 3
						// rows: selection 0 gives 1, so the value goes between rows 0 and 1.
						// Selection 2 gives 3, which is not below 3, and no selection (-1) gives
						// 0, which fails the > 0 test; both of those append.
						if( ++index > 0 && index < table.getItemCount() ){
								al.add(index,value);	
								TableItem item = new TableItem(table, SWT.NONE, index );
								item.setText(value);
								table.select(index);
						}else{
							al.add(value);
							TableItem item = new TableItem(table, SWT.NONE );
							item.setText(value);
							table.select(table.indexOf(item));
						}
					}
				}
			}
		});

		Button delButton = new Button(actioncomp,SWT.PUSH);
		delButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delButton.setText("del");
		if( color != null )
		{
			delButton.setBackground(color);
		}
		delButton.setData(table);
		delButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> al = (ArrayList<String>)table.getData();
				int index = table.getSelectionIndex();
				// A negative index means no row is selected, so nothing is removed.
				if( index < 0 ) return;
				al.remove( index );
				table.remove( index );
			}
		});
		
		Button upButton = new Button(actioncomp,SWT.PUSH);
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upButton.setText("up");
		if( color != null )
		{
			upButton.setBackground(color);
		}
		upButton.setData(table);
		upButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> al = (ArrayList<String>)table.getData();
				int index = table.getSelectionIndex();
				if( index < 0 ) return;
				TableItem item = table.getItem(index);
				String data =  item.getText();
				// Moves the selected row up one place by removing it and inserting it at index - 1
				// in both the table and the list; for the top row pos is -1 and nothing moves.
				int pos = index - 1;
				if( pos >= 0 ){
					al.remove( index );
					table.remove( index );
					al.add(pos,data);	
					TableItem newItem = new TableItem(table, SWT.NONE, pos );
					newItem.setText(data);
					table.select(pos);
				}
			}
		});

		Button downButton = new Button(actioncomp,SWT.PUSH);
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setText("down");
		if( color != null )
		{
			downButton.setBackground(color);
		}
		downButton.setData(table);
		downButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				Table table = (Table)button.getData();
				ArrayList<String> al = (ArrayList<String>)table.getData();
				int index = table.getSelectionIndex();
				if( index < 0 ) return;
				TableItem item = table.getItem(index);
				String data =  item.getText();
				// Moves the selected row down one place; the last row stays put. After the removal
				// the table has one row fewer, so a target equal to the new count is appended
				// instead. Example with 3 rows: row 0 goes to index 1, while row 1 has target 2,
				// the table then holds 2 rows, and the value is appended as the last row.
				if( index < (table.getItemCount()-1) ){
					int pos = index + 1;
					al.remove(index);
					table.remove(index);
					if( pos > 0 && pos < table.getItemCount()){
						al.add(pos,data);	
						TableItem newItem = new TableItem(table, SWT.NONE, pos );
						newItem.setText(data);
						table.select(pos);
					}else{
						al.add(data);
						TableItem newItem = new TableItem(table, SWT.NONE );
						newItem.setText(data);
						table.select(table.indexOf(newItem));
					}
				}
			}
		});

		
}
	
	/**
	 * Creates the text box for fieldName and mirrors it into outHT on every change. The initial
	 * text is read from outHT, so the caller must store the value under fieldName first. isWide
	 * picks a wrapped, scrolling box 100 pixels high instead of a single line.
	 */
	private void createEditStringPart(Composite parent,Color color,String fieldName,
			Hashtable<String,Object> outHT,boolean isWide){
		GridData gd = new GridData(SWT.FILL | GridData.FILL_HORIZONTAL );
		int style = 0;
		if(isWide){
			style = SWT. MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL;
			gd.heightHint = 100;
		}else{
			style = SWT.BORDER;
		}
		Text valueText = new Text(parent,style);
		valueText.setLayoutData(gd);
		valueText.setEditable(true);	
		String value = (String)outHT.get(fieldName);
		valueText.setText( value );

		valueText.setData("fieldName",fieldName);
		valueText.setData("outHT",outHT);
		// Replaces the map entry with the full text on each change, so outHT always holds what the
		// box shows and OK needs nothing more from the widget.
		valueText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();	
				String fieldName = (String)text.getData("fieldName");
				Hashtable<String,Object> outHT = 
					(Hashtable<String,Object>)text.getData("outHT");
				outHT.put(fieldName,text.getText());
			}
		});
	}
	
	/**
	 * Read-only wrapped box. A text over 128 characters gets a vertical scrollbar, a height of 100
	 * pixels and the default background; a shorter one takes the given color. Example: a
	 * 129-character value scrolls, a 128-character value does not.
	 */
	private void createReadStringPart(Composite parent,Color color,String srcValue){
		GridData gd = new GridData(SWT.FILL|GridData.FILL_BOTH );
		int style = 0;
		if( srcValue.length() > 128 ){
			style = SWT.WRAP | SWT. MULTI | SWT.READ_ONLY | SWT.V_SCROLL;
			gd.heightHint = 100;
			color = null;
		}else{
			style = SWT.WRAP | SWT.MULTI | SWT.READ_ONLY;
		}
		Text valueText = new Text(parent,style);
		valueText.setLayoutData(gd);
		if( color != null ) valueText.setBackground(color);
		valueText.setText( srcValue );
	}
	
	/**
	 * Two radio buttons that store "0" or "1" under fieldName: Everyone (0) and Login User (1) for
	 * the download limit, No (0) and Yes (1) for the notify field. A stored value other than those
	 * selects neither button, and outHT keeps it until one is chosen. Any other field name gets
	 * only the label row.
	 */
	private void createFileDownloadRuleArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    if( fieldName.equals("detail_field.attachment_dl_limit") )
	    {
		    try
			{
				String value = xnpItem.getValue(fieldName);
				outHT.put(fieldName,value);
	
				Button button0 = new Button(editGroupComp,SWT.RADIO);
				button0.setData("outHT",outHT);
				button0.setData("fieldName",fieldName);
				button0.setText("Everyone");
				button0.setSelection( value.equals("0") );
				// Radio buttons also send a selection event when they are deselected, so only the
				// newly selected button writes its code.
				button0.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e){
						Button button = (Button)e.getSource();
						if( button.getSelection() ){
							Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
							String fieldName = (String)button.getData("fieldName");
							outHT.put(fieldName,"0");
						}
					}
				});
				
				Button button1 = new Button(editGroupComp,SWT.RADIO);
				button1.setData("outHT",outHT);
				button1.setData("fieldName",fieldName);
				button1.setText("Login User");
				button1.setSelection( value.equals("1") );
				button1.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e){
						Button button = (Button)e.getSource();
						if( button.getSelection() ){
							Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
							String fieldName = (String)button.getData("fieldName");
							outHT.put(fieldName,"1");
						}
					}
				});

			}
			catch( Exception excp )
			{
				excp.printStackTrace();
			}
	    }
	    else if( fieldName.equals("detail_field.attachment_dl_notify")  ){
			
		    try
			{
				String value = xnpItem.getValue(fieldName);
				outHT.put(fieldName,value);
	
				Button button0 = new Button(editGroupComp,SWT.RADIO);
				button0.setData("outHT",outHT);
				button0.setData("fieldName",fieldName);
				button0.setText("No");
				button0.setSelection( value.equals("0") );
				button0.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e){
						Button button = (Button)e.getSource();
						if( button.getSelection() ){
							Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
							String fieldName = (String)button.getData("fieldName");
							outHT.put(fieldName,"0");
						}
					}
				});
				
				Button button1 = new Button(editGroupComp,SWT.RADIO);
				button1.setData("outHT",outHT);
				button1.setData("fieldName",fieldName);
				button1.setText("Yes");
				button1.setSelection( value.equals("1") );
				button1.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e){
						Button button = (Button)e.getSource();
						if( button.getSelection() ){
							Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
							String fieldName = (String)button.getData("fieldName");
							outHT.put(fieldName,"1");
						}
					}
				});
	
				
			}
			catch( Exception excp )
			{
				excp.printStackTrace();
			}
	    }
		editGroupComp.layout();
	}

	/**
	 * Read-only version of the download rules. Any value other than "0" shows the second label, so
	 * "1" and any unexpected value both read Login User or Yes.
	 */
	private void createReadFileDownloadRuleArea(Composite parent,String value,XooNIpsItemType xnpItemType,
			String fieldName){
	    
		Composite editGroupComp = createField(parent,xnpItemType,fieldName);
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );

	    if( fieldName.equals("detail_field.attachment_dl_limit") )
	    {
		    try
			{
		    	if( value.equals("0") ){
		    		value = "Everyone";
		    	}else{
		    		value = "Login User";
		    	}
				createReadStringPart(editGroupComp,lightColor,value);
	
			}
			catch( Exception excp )
			{
				excp.printStackTrace();
			}
	    }
	    else if( fieldName.equals("detail_field.attachment_dl_notify")  ){
			
		    try
			{
		    	if( value.equals("0") ){
		    		value = "No";
		    	}else{
		    		value = "Yes";
		    	}
				createReadStringPart(editGroupComp,lightColor,value);
	
			}
			catch( Exception excp )
			{
				excp.printStackTrace();
			}
	    }
		editGroupComp.layout();
	}
	/**
	 * Reads the four rights-related values and builds one combined row; if any lookup throws, the
	 * whole row is left out.
	 */
	private void createRightsArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			Hashtable<String,Object> outHT){
		
		try
		{
			String useccStr = xnpItem.getValue("detail_field.use_cc");
			String cccommercialuseStr = xnpItem.getValue("detail_field.cc_commercial_use");
			String ccmodificationStr = xnpItem.getValue("detail_field.cc_modification");
			String rightsStr = xnpItem.getValue("detail_field.rights");
			createRightsArea(parent,rightsStr,useccStr,
					cccommercialuseStr,ccmodificationStr,
					xnpItemType,outHT);

		}
		catch( XooNIpsException excp )
		{
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			excp.printStackTrace();
		}
	}
		
	
	/**
	 * Builds the rights row under the label of detail_field.rights and seeds all four map keys
	 * from the given strings. SWT groups radio buttons by parent: the two top-level choices share
	 * editGroupComp, commercial use has its own group in commercialuseComp, and modification its
	 * own in modificationComp, so an answer in one group never clears another.
	 */
	private void createRightsArea(Composite parent,String rightsStr,String useccStr,
					String cccommercialuseStr,String ccmodificationStr,
					XooNIpsItemType xnpItemType,Hashtable<String,Object> outHT){
	    
		Composite editGroupComp = createField(parent,xnpItemType,"detail_field.rights");
	    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );

	    // use_cc is "1" for Some rights reserved and "0" for All rights reserved; the two buttons
	    // below write those codes.
	    outHT.put("detail_field.use_cc", useccStr );
		Button SomeRightsReservedButton = new Button(editGroupComp,SWT.RADIO);
		SomeRightsReservedButton.setText("Some rights reserved");
		SomeRightsReservedButton.setSelection( useccStr.equals("1") );
		SomeRightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SomeRightsReservedButton.setData("outHT",outHT);
		SomeRightsReservedButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.use_cc","1");
				}
			}
		});

		
		Composite ccComp = new Composite(editGroupComp,SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		gl.marginWidth = 30;
		gl.marginHeight = 5;
		ccComp.setLayout( gl );
		ccComp.setLayoutData( new GridData(GridData.FILL_BOTH) );
		ccComp.setBackground(lightColor);

		//Question[0]
		Label label = new Label(ccComp,SWT.NONE);
		label.setText("Allow commercial uses of your resource?");
		label.setBackground(lightColor);

		Composite commercialuseComp = new Composite(ccComp,SWT.NONE);
		GridLayout gl1 = new GridLayout(1,false);
		gl1.marginWidth = 20;
		gl1.marginHeight = 0;
		commercialuseComp.setLayout( gl1);
		commercialuseComp.setLayoutData( new GridData(GridData.FILL_BOTH) );
		commercialuseComp.setBackground(lightColor);

		
	    outHT.put("detail_field.cc_commercial_use", cccommercialuseStr );
		Button yesButton = new Button(commercialuseComp,SWT.RADIO);
		yesButton.setText("Yes");
		yesButton.setSelection( cccommercialuseStr.equals("1") );
		yesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton.setData("outHT",outHT);
		yesButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.cc_commercial_use","1");
				}
			}
		});
		Button noButton = new Button(commercialuseComp,SWT.RADIO);
		noButton.setText("No");
		noButton.setSelection( cccommercialuseStr.equals("0") );
		noButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton.setData("outHT",outHT);
		noButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.cc_commercial_use","0");
				}
			}
		});

		//Question[1]
		Label label1 = new Label(ccComp,SWT.NONE);
		label1.setText("Allow modifications of your resource?");
		label1.setBackground(lightColor);
	    
		Composite modificationComp = new Composite(ccComp,SWT.NONE);
		GridLayout gl2 = new GridLayout(1,false);
		gl2.marginWidth = 20;
		gl2.marginHeight = 0;
		modificationComp.setLayout( gl2);
		modificationComp.setLayoutData( new GridData(GridData.FILL_BOTH) );
		modificationComp.setBackground(lightColor);

	    outHT.put("detail_field.cc_modification", ccmodificationStr );
		Button yesButton1 = new Button(modificationComp,SWT.RADIO);
		yesButton1.setText("Yes");
		// Modification uses three codes: "2" for Yes, "1" for share alike and "0" for No;
		// commercial use above uses "1" and "0".
		yesButton1.setSelection( ccmodificationStr.equals("2") );
		yesButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		yesButton1.setData("outHT",outHT);
		yesButton1.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.cc_modification","2");
				}
			}
		});
		Button shareButton = new Button(modificationComp,SWT.RADIO);
		shareButton.setText("Yes, as long as others share alike");
		shareButton.setSelection( ccmodificationStr.equals("1") );
		shareButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shareButton.setData("outHT",outHT);
		shareButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.cc_modification","1");
				}
			}
		});
		Button noButton1 = new Button(modificationComp,SWT.RADIO);
		noButton1.setText("No");
		noButton1.setSelection( ccmodificationStr.equals("0") );
		noButton1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noButton1.setData("outHT",outHT);
		noButton1.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.cc_modification","0");
				}
			}
		});
		
		
		Button AllrightsReservedButton = new Button(editGroupComp,SWT.RADIO);
		AllrightsReservedButton.setText("All rights reserved");
		AllrightsReservedButton.setSelection( useccStr.equals("0") );
		AllrightsReservedButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		AllrightsReservedButton.setData("outHT",outHT);
		AllrightsReservedButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Button button = (Button)e.getSource();
				if( button.getSelection() ){
					Hashtable<String,Object> outHT = (Hashtable<String,Object>)button.getData("outHT");
					outHT.put("detail_field.use_cc","0");
				}
			}
		});

		
		Composite rightsComp = new Composite(editGroupComp,SWT.NONE);
		GridLayout gl3 = new GridLayout(1,false);
		gl3.marginWidth = 30;
		gl3.marginHeight = 0;
		rightsComp.setLayout( gl3);
		rightsComp.setLayoutData( new GridData(GridData.FILL_BOTH) );
		rightsComp.setBackground(lightColor);
		
	    // The map starts with the stored rights text even when the box below starts empty.
	    // Example: with use_cc "1" and a stored rights text, the box is blank, yet unless the user
	    // types, OK finds the same text in the map and writes nothing for that key.
	    outHT.put("detail_field.rights", rightsStr );
	    
	    String rights = rightsStr;
	    if( useccStr.equals("1")){
	    	rights = "";
	    }
	    
		int style = 0;
		GridData gd = new GridData(SWT.FILL | GridData.FILL_HORIZONTAL );
		style = SWT. MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL;
		gd.heightHint = 100;
		Text rightsText = new Text(rightsComp,style);
		rightsText.setLayoutData(gd);
		rightsText.setEditable(true);	
		rightsText.setText( rights );

		rightsText.setData("outHT",outHT);
		// Every change to the box replaces the rights entry in the map, whichever of the two
		// top-level choices is selected.
		rightsText.addModifyListener( new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.getSource();	
				Hashtable<String,Object> outHT = 
					(Hashtable<String,Object>)text.getData("outHT");
				outHT.put("detail_field.rights",text.getText());
			}
		});
	}
	
	
	/**
	 * Wraps the field's first stored file, if there is one, as the old file of a new XnpFileData
	 * kept in outHT; only index 0 is loaded. On OK, each stored file that findOld does not report
	 * is removed, and every entry in newFiles is added.
	 */
	private void createChangeFileArea(Composite parent,XooNIpsItem xnpItem,XooNIpsItemType xnpItemType,
			String fieldName,Hashtable<String,Object> outHT){
		    
			Composite editGroupComp = createField(parent,xnpItemType,fieldName);
		    Color lightColor = XoonipsLink2Plugin.newColor( null, 233, 233, 233 );
		    
		    try
			{
		    	XnpFileData xnpFileData = new XnpFileData();
		    	if( xnpItem.getCount(fieldName) > 0){
		    		XooNIpsFile xnpFile = xnpItem.getFile(fieldName,0);
		    		xnpFileData.addOld(xnpFile);
		    	}
		    	outHT.put(fieldName,xnpFileData);
		    	createChangeFilePart(editGroupComp,lightColor,xnpItemType.isRequired(fieldName),xnpFileData);
			}
			catch( Exception excp )
			{
				excp.printStackTrace();
			}
			editGroupComp.layout();
		}

	
	/**
	 * Adds a button and a file name label. For a required field the button always reads Select
	 * File and replaces the current file. For an optional field it switches between Select File
	 * and Delete File, starting at Delete File when an old file exists. The label is stored on the
	 * button under "Label" at the end of this method, and the listener reads it only at click
	 * time.
	 */
	private void createChangeFilePart(Composite parent,Color color,boolean isRequired,XnpFileData xnpFileData){
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout( 2,false);
		composite.setLayout( gl );
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if( color != null )
		{
			composite.setBackground(color);
		}

		Button button = new Button(composite,SWT.PUSH);
		if( isRequired ){
			button.setText("Select File");
		}else{
	    	if( xnpFileData.oldFiles.size() == 0 ){
	    		button.setText("Select File");
	    	}else{
	    		button.setText("Delete File");
	    	}
		}
		button.setData("XnpFileData",xnpFileData);
		if( isRequired ){
			button.setData("isRequired","true");
		}else{
			button.setData("isRequired","false");
		}
    	button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				try{
					Button button = (Button)e.getSource();
					XnpFileData xnpFileData = (XnpFileData)button.getData("XnpFileData");
					String isRequired = (String)button.getData("isRequired");
					Label label = (Label)button.getData("Label");
					if( isRequired.equals("true")){
						// a required file can only be replaced, not deleted
						FileDialog dialog = new FileDialog(detailComposite.getShell(),SWT.OPEN);
						String path = dialog.open();
						if( path != null ){
							// The session's maximum file size is multiplied by 1000 and compared
							// with the file length in bytes; a file of exactly that size is
							// accepted. Example: a limit of 2048 allows files up to 2,048,000
							// bytes.
							long maxFileSize = xoonipsConnection.getXooNIpsSession().getMaximumFileSize();
							maxFileSize *= 1000L;
							File file = new File(path);
							if(maxFileSize >= file.length()){
								XooNIpsFile o = null;
								// The file to replace is the first old file or, when there is
								// none, the first new file; it is passed to delete before the
								// chosen file is added as new.
								if( xnpFileData.oldFiles.size() > 0 )
								{
									o = xnpFileData.oldFiles.get( 0 );
								}
								if(( o == null ) && (xnpFileData.newFiles.size()>0)){ 
									o = xnpFileData.newFiles.get( 0 );
								}
								if(o != null){
									xnpFileData.delete(o);
								}
								xnpFileData.addNew( 
										new XooNIpsFile( 
												file,file.getName() ) );
								label.setText( file.getName() );
							}else{
								MessageDialog.openWarning(detailComposite.getShell(), "File","The file size is too big to upload.");
							}
						}
					}
					else{
						// The branch follows the button's current caption, which this listener
						// updates after each delete or select.
						if( button.getText().equals("Delete File")){
							boolean ans = MessageDialog.openQuestion(detailComposite.getShell(),"Delete File", "May I delete a file from this item?");
							if( ans ){
								XooNIpsFile o = null;
								if( xnpFileData.oldFiles.size() > 0 )
								{
									o = xnpFileData.oldFiles.get( 0 );
								}
								if(( o == null ) && (xnpFileData.newFiles.size()>0)){ 
									o = xnpFileData.newFiles.get( 0 );
								}
								if(o != null){
									xnpFileData.delete(o);
								}
								label.setText( "" );
								button.setText( "Select File" );
							}
						}else{
							FileDialog dialog = new FileDialog(detailComposite.getShell(),SWT.OPEN);
							String path = dialog.open();
							if( path != null ){
								File file = new File(path);
								long maxFileSize = xoonipsConnection.getXooNIpsSession().getMaximumFileSize();
								maxFileSize *= 1000L;
								if(maxFileSize >= file.length()){
									xnpFileData.addNew( 
											new XooNIpsFile( 
													file,file.getName() ) );
									label.setText( file.getName() );
									button.setText( "Delete File" );
								}else{
									MessageDialog.openWarning(detailComposite.getShell(), "File","The file size is too big to upload.");
								}
							}
						}
					}
				}catch(XooNIpsException e1){
					MessageDialog.openError(detailComposite.getShell(), "File","The file could not be attached.");
				}catch(Exception e1){
					MessageDialog.openError(detailComposite.getShell(), "File","The file could not be attached.");
					
				}
			}
		});
		Label filenameLabel = new Label(composite,SWT.NONE); 
		filenameLabel.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
    	// The label starts with the name of the old file from index 0, or empty when the field had
    	// no file; a failing name lookup also leaves it empty.
    	if( xnpFileData.oldFiles.size() == 0 ){
    		filenameLabel.setText( "" );
    	}else{
    		String filename = "";
    		XooNIpsFile xnpFile = xnpFileData.oldFiles.get(0);
    		try{
    			filename = xnpFile.getFileName();
    		}catch(Exception e1){
    			
    		}
    		filenameLabel.setText(filename); 
    	}
    	if( color != null ) filenameLabel.setBackground(color);
		button.setData("Label",filenameLabel);

	}
	
	
	
	/**
	 * Builds one row for each field of the item type, in the type's field order, choosing by field
	 * type STRING, DATE, FILE or anything else, and then by field name. A failed type lookup
	 * leaves fieldType empty, which sends the field to the last branch, and failed option or
	 * read-only lookups count as false.
	 */
	private void initItemFields(Composite parent,XooNIpsItem xnpItem){
	
		boolean readOnly;
		XooNIpsItemType xnpItemType = xnpItem.getItemType();
        String[] fieldNames = xnpItemType.getFieldNames();
		for (int i = 0; i < fieldNames.length; i++) {

			String fieldName = fieldNames[i];
			boolean hasOptions = false;
			try{
				hasOptions = xnpItemType.hasOptions(fieldName);
			}catch(XooNIpsException excp){}
			
			String fieldType = "";
			try{
				fieldType = xnpItemType.getFieldType(fieldName);
			}catch(XooNIpsException excp){}
			
			// Reset for each field, so a failed lookup never carries the previous field's flag
			// forward.
			readOnly = false;
			try{
				readOnly = xnpItemType.isReadOnly(fieldName);
			}catch(XooNIpsException excp){}
			
			if( fieldType.equals("STRING") )
			{
				// Item id, index and relation fields get no row; indexes are edited through the
				// tree instead.
				if( fieldName.equals("item_id") ||
					fieldName.equals("indexes") || 
					fieldName.equals("related_to")) continue;
				
				// The item type row shows the type's title rather than a stored value.
				if( fieldName.equals("itemtype")){
					String value = xnpItemType.getTitle();
					createReadStringArea(parent,value,xnpItemType,fieldName);
				}else if( fieldName.equals("username")){
					createReadStringArea(parent,xnpItem,xnpItemType,fieldName);
				}else if( fieldName.equals("titles")){
					createStringArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( fieldName.equals("comment")){
					createStringWideArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( fieldName.equals("detail_field.readme")){
					createStringWideArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( fieldName.equals("creation_year") ||
						fieldName.equals("creation_month") ||
						fieldName.equals("creation_mday") ){
					try{
						String value = xnpItem.getValue(fieldName);
						// A stored "0" shows as an empty box. The OK handler treats "0" and "" as
						// equal, so leaving such a part empty writes nothing.
						if( value.equals("0")) value ="";
						createStringArea(parent,value,xnpItemType,fieldName,controlDataHT);
					}catch( XooNIpsException excp )
					{
						excp.printStackTrace();
					}
					catch( Exception excp )
					{
						excp.printStackTrace();
					}
				}
				else if( fieldName.equals("detail_field.use_cc")){
					// One call builds the whole rights row, covering use_cc, rights and both
					// Creative Commons answers; the next branch therefore adds nothing for the
					// other three.
					createRightsArea(parent,xnpItem,xnpItemType,controlDataHT);
				}else if( fieldName.equals("detail_field.rights") || 
						fieldName.equals("detail_field.cc_commercial_use") ||
						fieldName.equals("detail_field.cc_modification") ){
					// shown together with detail_field.use_cc
				}else if( fieldName.equals("detail_field.attachment_dl_limit")){
					// Download rules are edited with radio buttons whatever their read-only flag
					// says.
					createFileDownloadRuleArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( fieldName.equals("detail_field.attachment_dl_notify")){
					createFileDownloadRuleArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( !readOnly ){
					if( hasOptions ){
						createOptionsArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
					}else{
						try {
							if( xnpItemType.isMultiple(fieldName) ){
								createMultiStringArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
							}else{
								createStringArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
							}
						} catch (XooNIpsException e) {
						}
					}
				}else{
					// Read-only detail fields are shown except the listed per-type id fields,
					// which get no row.
					if( fieldName.startsWith("detail_field.")){
						if( !fieldNames[i].equals("detail_field.book_id")  &&
								!fieldNames[i].equals("detail_field.conference_id")  &&
								!fieldNames[i].equals("detail_field.data_id") &&
								!fieldNames[i].equals("detail_field.files_id") &&
								!fieldNames[i].equals("detail_field.memo_id") &&
								!fieldNames[i].equals("detail_field.model_id") &&
								!fieldNames[i].equals("detail_field.paper_id") &&
								!fieldNames[i].equals("detail_field.presentation_id") &&
								!fieldNames[i].equals("detail_field.simulator_id") &&
								!fieldNames[i].equals("detail_field.stimulus_id") &&
								!fieldNames[i].equals("detail_field.tool_id") && 
								!fieldNames[i].equals("detail_field.url_id")){
							createReadStringArea(parent,xnpItem,xnpItemType,fieldName);
						}
					}else{
						createReadStringArea(parent,xnpItem,xnpItemType,fieldName);
					}
				}
				
			}
			else if( fieldType.equals("DATE") )
			{
				// creation_date is edited as year text with pattern "yyyy", the conference dates
				// with pickers, other editable dates as "yyyy-MM-dd" text, and read-only dates as
				// formatted text.
				if( fieldName.equals("creation_date")) {
					createDateArea(parent,xnpItem,xnpItemType,fieldName,"yyyy",controlDataHT);
				}else if( fieldName.equals("detail_field.conference_from")){
					createDateArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( fieldName.equals("detail_field.conference_to")){
					createDateArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}else if( !readOnly ){
					createDateArea(parent,xnpItem,xnpItemType,fieldName,"yyyy-MM-dd",controlDataHT);
				}else{
					createReadDateArea(parent,xnpItem,xnpItemType,fieldName,"MMM d, yyyy HH:mm:ss");
				}
			}
			else if( fieldType.equals("FILE") )
			{
				if( fieldName.equals("detail_field.preview") ){
					// previews are not editable here
				}else{
					createChangeFileArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
				}
			}
			else
			{
				// Any other field type, including one whose type lookup failed, is treated as
				// text: editable as a list or single box, or shown read-only.
				if( !readOnly ){
					try {
						if( xnpItemType.isMultiple(fieldName) ){
							createMultiStringArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
						}else{
							createStringArea(parent,xnpItem,xnpItemType,fieldName,controlDataHT);
						}
					} catch (XooNIpsException e) {
					}
				}else{
					createReadStringArea(parent,xnpItem,xnpItemType,fieldName);
				}
			}
		}
		
		
	}

	
	/**
	 * Applies the edit map to xnpItem and sends it. Each key the item does not mark read-only is
	 * compared with the stored value and written only when different, which sets update; a changed
	 * index list also sets it. With no changes it returns true without contacting the server.
	 * Otherwise it checks required fields and isReadyToSend before putXooNIpsItem. A false return
	 * makes buttonPressed show its failure box.
	 */
	private boolean UploadXooNIpsItem(XooNIpsItem xnpItem,Hashtable<String,Object> outHT)
	{
		try{
			boolean update = false;
			
			Set<String> keyset = outHT.keySet();
			for(Iterator<String> it=keyset.iterator();it.hasNext();)
			{
				String fieldName = it.next();

				// Read-only keys are skipped even when a widget wrote them into the map.
				if( !xnpItem.isReadOnly(fieldName) ){
					
					// Creation date parts are compared after turning "0" into "" on both sides.
					// Example: stored "0" and an empty box are equal, while "0" stored and "12"
					// typed writes "12".
					if( fieldName.equals("creation_year") ||
							fieldName.equals("creation_month") ||
							fieldName.equals("creation_mday") ){
						try
						{
							String src = xnpItem.getValue(fieldName);
							if( src.equals("0")) src = "";
							Object obj = outHT.get(fieldName);
							if( obj != null && obj instanceof String )
							{
								String dst = (String)obj;
								if( dst.equals("0")) dst = "";
								if( !src.equals(dst) ){
									xnpItem.putValue(fieldName,dst);
									System.out.println("Update:"+fieldName);
									update = true;
								}
							}
						}
						catch( XooNIpsException excp )
						{
							excp.printStackTrace();
						}
						catch( Exception excp )
						{
							excp.printStackTrace();
						}
						// These keys are fully handled here, so the continue keeps them out of the
						// type-based branches below.
						continue;
					}
					// Single-valued fields: String entries are compared directly, and a list entry
					// goes through the same alignment as the multi-valued case below.
					if( !xnpItem.isMultiple(fieldName))
					{
						if( xnpItem.getFieldType(fieldName).equals("STRING") )
						{
							Object obj = outHT.get(fieldName);
							if( obj != null ){
								if( obj instanceof String ){
									
									String dst = (String)obj;
									String src = xnpItem.getValue(fieldName);
									if( !src.equals(dst) ){
										xnpItem.putValue(fieldName,dst);
										System.out.println("Update:"+fieldName);
										update = true;
									}
								}
								else if( obj instanceof ArrayList )
								{
									// For a required field, one empty entry anywhere in the list
									// ends the whole upload with false before any value of this
									// field is written; keys handled earlier in the loop may
									// already be written to the item.
									ArrayList<String> al = (ArrayList<String>)obj;
									
									//空でないかチェック
									if( xnpItem.isRequired(fieldName))
									{
										boolean isEmpty = false;
										for(int n=0;n<al.size();n++)
										{
												String dst = al.get(n);
												if( dst.length() == 0 )
												{
													isEmpty = true;
													break;
												}
										}
										if( isEmpty ) return false;
									}
									
									// Aligns the stored values with the list. Example: stored [a,
									// b] and list [a, c, d] give gap 1, index 1 is replaced with c
									// and d is added. Stored [a, b, c, d] and list [x, b] replace
									// index 0 with x, then remove indexes 3 and 2, highest first,
									// so each removal leaves the lower indexes in place.
									int count = xnpItem.getCount(fieldName);
									int gap = al.size() - count;
									if( gap >= 0 )
									{
										int n ;
										for(n=0;n<count;n++)
										{
											String src = xnpItem.getValue(fieldName,n);
											String dst = al.get(n);
											if( !src.equals(dst) ){
												xnpItem.replaceValue(fieldName, n, dst );
												System.out.println("Update:"+fieldName);
												update = true;
											}
										}
										for(;n<al.size();n++)
										{
											String dst = al.get(n);
											try
											{
												// A failing addValue is printed but still counts as
												// an update, so the item is sent with the values
												// that did succeed.
												xnpItem.addValue(fieldName, dst );
											}
											catch( XooNIpsException xnpExcp )
											{
												xnpExcp.printStackTrace();
											}
											System.out.println("Update:"+fieldName);
											update = true;
										}
									}
									else
									{
										for(int n=0;n<al.size();n++)
										{
											String src = xnpItem.getValue(fieldName,n);
											String dst = al.get(n);
											if( !src.equals(dst) ){
												xnpItem.replaceValue(fieldName, n, dst );
												System.out.println("Update:"+fieldName);
												update = true;
											}
										}
										for(int n=count-1;al.size()<=n;n--)
										{
											xnpItem.removeValue(fieldName,n);
											System.out.println("Update:"+fieldName);
											update = true;
										}
									}
								}
							}
						}
						else if( xnpItem.getFieldType(fieldName).equals("DATE") )
						{
							// Text entries are parsed by StringToCalendar, while Calendar entries
							// come from the pickers. Nothing is written unless both the stored
							// date and the new one exist, so unparseable text or an item without a
							// stored date leaves the field unchanged.
							Calendar dstCal = null;
							Object obj = outHT.get(fieldName);
							if( obj != null ){
								if( obj instanceof String )
								{
									String dst = (String)obj;
									dstCal = StringToCalendar(dst);
								}else if( obj instanceof Calendar ){
									dstCal = (Calendar)obj;
								}
								Calendar srcCal = xnpItem.getDateValue(fieldName);
								if( srcCal != null && dstCal != null ){
									// Example: stored 2001-06-15 10:30 with text "2005" becomes
									// 2005-06-15 10:30, and text "2005-03-07" becomes 2005-03-07
									// 10:30; the time of day always comes from the stored date.
									if( obj instanceof String ){
										// Keep the parts of the stored date that the text does not show.
										Calendar merged = (Calendar)srcCal.clone();
										merged.set(Calendar.YEAR, dstCal.get(Calendar.YEAR));
										// A dash means the text carried a month, so month and day
										// are taken over too; "2005-03" parses to the 1st, so the
										// day becomes 1.
										if( ((String)obj).indexOf('-') >= 0 ){
											merged.set(Calendar.MONTH, dstCal.get(Calendar.MONTH));
											merged.set(Calendar.DAY_OF_MONTH, dstCal.get(Calendar.DAY_OF_MONTH));
										}
										dstCal = merged;
									}
									if( !srcCal.equals(dstCal) ){
										xnpItem.putDateValue(fieldName,dstCal);
										System.out.println("Update:"+fieldName);
										update = true;
									}
								}
							}
						}
						else if( xnpItem.getFieldType(fieldName).equals("FILE") )
						{
							Object obj = outHT.get(fieldName);
							XnpFileData dstXnpFileData;
							if( obj != null && obj instanceof XnpFileData ){
								dstXnpFileData = (XnpFileData)obj;
								XooNIpsFile srcXnpFile;
								int fileCount = xnpItem.getCount(fieldName);
								// Stored files are visited from last to first, so removeFile at i
								// does not shift the positions still to be visited.
								for(int i=fileCount-1;i>=0;i-- )
								{
									srcXnpFile = xnpItem.getFile(fieldName,i);
									if( !dstXnpFileData.findOld(srcXnpFile) )
									{
										xnpItem.removeFile(fieldName,i);
										System.out.println("Update:"+fieldName);
										update = true;
									}
								}
								// Every file chosen in the dialog is appended, after the removals
								// above.
								for(int i=0;i<dstXnpFileData.newFiles.size();i++ ){
									xnpItem.addFile(fieldName, dstXnpFileData.newFiles.get(i) );
									System.out.println("Update:"+fieldName);
									update = true;
								}
							}
						}else{	
							// Other single-valued field types are left alone.
							continue;
						}
					}
					else
					{
						// Multi-valued fields: only STRING is handled. A String entry is written
						// with putValue, and a list goes through the same required check and
						// alignment as above.
						if( xnpItem.getFieldType(fieldName).equals("STRING") )
						{
							Object obj = outHT.get(fieldName);
							if( obj != null ){
								if( obj instanceof String ){
									
									String src = xnpItem.getValue(fieldName);
									String dst = (String)obj;
									if( !src.equals(dst) ){
										xnpItem.putValue(fieldName,dst);
										System.out.println("Update:"+fieldName);
										update = true;
									}
								}
								else if( obj instanceof ArrayList )
								{
									ArrayList<String> al = (ArrayList<String>)obj;
									
									//空でないかチェック
									if( xnpItem.isRequired(fieldName))
									{
										boolean isEmpty = false;
										for(int n=0;n<al.size();n++)
										{
												String dst = al.get(n);
												if( dst.length() == 0 )
												{
													isEmpty = true;
													break;
												}
										}
										if( isEmpty ) return false;
									}
									
									int count = xnpItem.getCount(fieldName);
									int gap = al.size() - count;
									if( gap >= 0 )
									{
										int n ;
										for(n=0;n<count;n++)
										{
											String src = xnpItem.getValue(fieldName,n);
											String dst = al.get(n);
											if( !src.equals(dst) ){
												xnpItem.replaceValue(fieldName, n, dst );
												System.out.println("Update:"+fieldName);
												update = true;
											}
										}
										for(;n<al.size();n++)
										{
											String dst = al.get(n);
											try
											{
												xnpItem.addValue(fieldName, dst );
											}
											catch( XooNIpsException xnpExcp )
											{
												xnpExcp.printStackTrace();
											}
											System.out.println("Update:"+fieldName);
											update = true;
										}
									}
									else
									{
										for(int n=0;n<al.size();n++)
										{
											String src = xnpItem.getValue(fieldName,n);
											String dst = al.get(n);
											if( !src.equals(dst) ){
												xnpItem.replaceValue(fieldName, n, dst );
												System.out.println("Update:"+fieldName);
												update = true;
											}
										}
										for(int n=count-1;al.size()<=n;n--)
										{
											xnpItem.removeValue(fieldName,n);
											System.out.println("Update:"+fieldName);
											update = true;
										}
									}
								}
							}
						}
					}
				}
	
			}

			
			// The array keeps the order in which indexes were recorded: first those found at
			// startup, then those checked by the user.
			if( updateIndex )
			{
				XooNIpsIndex xnpIndex;
				int[] indexes = new int[xnpIndexArrayList.size()];
				for(int i=0;i<xnpIndexArrayList.size();i++){
					xnpIndex = xnpIndexArrayList.get(i);
					indexes[i] = xnpIndex.getIndexNo();
				}
				xnpItem.setIndexes(indexes);
				update = true;
			}
			
			if( update )
			{
				// Checks the type's required fields. indexes must be non-null and non-empty, and
				// itemtype and related_to are not checked. Any other STRING field fails only when
				// it has a first value that is empty, so a field with no values passes. A DATE
				// fails when it is null, and a FILE fails when there is no file or the first one
				// is null. An exception during any lookup also counts as missing.
				boolean xoonipsItemCheck = true;
				StringBuffer notDefinedFields = new StringBuffer();
				XooNIpsItemType xnpItemType = xnpItem.getItemType();
				String[] requiredFields = xnpItemType.getRequiredFields();
				for(int n=0;n<requiredFields.length;n++)
				{
					String fieldName = requiredFields[n];
					if( xnpItemType.getFieldType(fieldName).equals("STRING") )
					{
						if( fieldName.equals("indexes")  ){
							int[] indexes = xnpItem.getIndexes();
							if( indexes == null ){
								if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:"+fieldName);
								xoonipsItemCheck = false;
							}
							else if( indexes.length == 0 ){
								if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:"+fieldName);
								xoonipsItemCheck = false;
							}
						}
						else if( fieldName.equals("itemtype")  ){
						}else if( fieldName.equals("related_to")  ){
						}
						else
						{
							try{
								int count = xnpItem.getCount(fieldName);
								if( count > 0 ){
									String value = xnpItem.getValue(fieldName,0);
									if( value.length() == 0  ){
										if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
										notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
										System.out.println("Not defined:"+fieldName);
										xoonipsItemCheck = false;
									}
								}
							}catch(Exception e){
								if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:"+fieldName);
								xoonipsItemCheck = false;
							}
						}
					}
					else if( xnpItemType.getFieldType(fieldName).equals("DATE") )
					{
						try{
							Calendar value = xnpItem.getDateValue(fieldName);
							if( value == null ){
								if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:"+fieldName);
								xoonipsItemCheck = false;
							}
						}catch(Exception e){
							if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:"+fieldName);
							xoonipsItemCheck = false;
						}
					}
					else if( xnpItemType.getFieldType(fieldName).equals("FILE") )
					{
						try{
							if( xnpItem.getCount(fieldName) > 0 ){
								XooNIpsFile xnpFile = xnpItem.getFile(fieldName,0);
								if(xnpFile == null ){
									if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
									notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
									System.out.println("Not defined:"+fieldName);
									xoonipsItemCheck = false;
								}
							}
							else{
								if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
								notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
								System.out.println("Not defined:"+fieldName);
								xoonipsItemCheck = false;
							}
						}catch(Exception e){
							if( notDefinedFields.length() > 0 ) notDefinedFields.append(", ");
							notDefinedFields.append(xnpItemType.getDisplayName(fieldName));
							System.out.println("Not defined:"+fieldName);
							xoonipsItemCheck = false;
						}
					}
				}
				
				// A missing required field is reported only on standard output; the user then sees
				// the general failure box from buttonPressed.
				if( !xoonipsItemCheck )
				{
					System.out.println("program check:" + xoonipsItemCheck );
					return false;
				}
				
	    		
				// The item's own readiness check runs last, after all values and indexes have been
				// written into it.
				xoonipsItemCheck = xnpItem.isReadyToSend();
				if( !xoonipsItemCheck )
				{
					System.out.println("isReadyToSend:"+ xoonipsItemCheck);
					return false;
				}

		    	// The only call that sends the item, reached only when something changed and both
		    	// checks passed.
		    	xoonipsConnection.getXooNIpsSession().putXooNIpsItem(xnpItem,true);
			}
	        // Also reached when nothing changed, so an OK without edits counts as success.
	        return true;
		}catch(XooNIpsException excp ){
			// For a server fault, each message in the exception gets its own warning box with its
			// code: 103 and 105 carry the labels written here, and other codes are shown as
			// numbers. Any other XooNIpsException shows its message once.
			if( (excp.getMessage() == "Error Server Returns Fault")){
				int count = excp.countMessage();
				for(int n=0;n<count;n++){
					String msg = "";
					if( excp.getCode(n) == 103 ){
						msg = "Error Server Returns Fault"
							+ ":" + "(ACCESS FORBIDDEN)" + ":" + excp.getMessage(n);	
					}
					else if( excp.getCode(n) == 105 ){
						msg = "Error Server Returns Fault"
							+ ":" + "(INCOMPLETE_PARAM)" + ":" + excp.getMessage(n);	
					}else{
						msg = "Error Server Returns Fault"
							+ ":" + "("+excp.getCode(n)+")" + ":" + excp.getMessage(n);	
					}
					MessageDialog.openWarning( detailComposite.getShell(), 
							"Error Update Item", 
							msg);
					System.err.println(excp.getCode(n)+":"+excp.getMessage(n));
				}
			}else{
				MessageDialog.openWarning( detailComposite.getShell(), 
						"Error Update Item", 
						String.valueOf(excp.getMessage()));
			}
			excp.printStackTrace();
		}
		catch( Exception excp )
		{
			MessageDialog.openWarning( detailComposite.getShell(), 
					"Error Update Item", 
					excp.toString());
			excp.printStackTrace();
		}
		// Reached only after an exception, so the user sees the warning box here and then the
		// general failure box.
		return false;
		
	}
	
	/**
	 * Tries four patterns from most to least precise and returns the first successful parse; it
	 * returns null for null input or when no pattern matches. Example: "2005-03-07" fails the
	 * first pattern, which needs the T and a time, and matches "yyyy-MM-dd". "2005" falls through
	 * to "yyyy" and gives 1 January 2005 at midnight in the default time zone.
	 */
	private Calendar StringToCalendar(String value)
	{
		Calendar srcCal = null;
		if( value != null ){
			if( srcCal == null ){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");	
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}catch(Exception e){
				}
			}
			if( srcCal == null ){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy-MM-dd");	
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}catch(Exception e){
				}
			}
			if( srcCal == null ){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy-MM");	
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}catch(Exception e){
				}
			}
			if( srcCal == null ){
				try{
					DateFormat myformat = new SimpleDateFormat("yyyy");	
					Date theDay = myformat.parse(value);
					srcCal = new GregorianCalendar();
					srcCal.setTime(theDay);
				}catch(Exception e){
				}
			}
		}
		return srcCal;
	}

}
