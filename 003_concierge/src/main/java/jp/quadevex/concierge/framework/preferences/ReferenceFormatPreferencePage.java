/*
 * Preference page for editing reference formats for each document type. Each type has a list of
 * named formats, and each format has a font, a size, a format string and an ordered list of type
 * items that can be shown and styled. Type documents found by an XPath query become rows in the
 * left table, and readDoc fills each row from its stored referenceformat document. Choosing a
 * type, then a format, drives the format-name checklist, the item checklist, the style controls
 * and a live StyledText sample. Edits go straight into the data objects held by the viewers;
 * nothing is stored until DoSave, run by OK or by the page's Apply button, replaces every
 * referenceformat document and passes each format to ReferenceFormatDomImpl.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.ReferenceFormatData;
import jp.quadevex.concierge.util.ReferenceFormatDomImpl;
import jp.quadevex.concierge.util.ReferenceFormatNameData;
import jp.quadevex.concierge.util.ReferenceFormatTypeItemData;
import jp.quadevex.concierge.util.ReferenceFormatTypeItemTransfer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceFormatPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Parent handed to createContents; its shell parents the format-name input dialogs.
	 */
	Composite _parent = null;
	TableViewer typeTableViewer = null;
	/**
	 * Lists the format names of the selected type; its checks act like radio buttons, marking the
	 * one format whose index the type stores as its selection.
	 */
	CheckboxTableViewer formatNameTableViewer = null;
	/**
	 * Lists the type items of the selected format; a check means the item is visible and its tag
	 * belongs in the format string.
	 */
	CheckboxTableViewer typeItemTableViewer = null;
	
	private Button boldButton = null;
	private Button italicButton = null;
	private Button underlineButton = null;
	private Combo  fontCombo = null;
	private Spinner fontSizeSpinner = null;
	/**
	 * Editable preview of the selected format's format string, with each checked item's tag
	 * styled; typing here writes back into the format.
	 */
	StyledText sampleStyledText = null;

	/**
	 * Marker image shown in the Bold, Italic and Underline columns; created once in createContents
	 * and released in dispose.
	 */
	private Image blueButtonImage = null;
	/**
	 * Current preview font, replaced and disposed by setSampleFont on every font change.
	 */
	private Font sampleFont = null;
	
	public ReferenceFormatPreferencePage() {
		super("Reference Format");
	}

	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Releases the image and the font this page created itself before the normal page disposal.
	 */
	public void dispose(){
		if(blueButtonImage != null){
			blueButtonImage.dispose();
			blueButtonImage = null;
		}
		if(sampleFont != null){
			sampleFont.dispose();
			sampleFont = null;
		}
		super.dispose();
	}

	/**
	 * Saves first, so pressing OK stores the same state as the Apply button.
	 */
	public boolean performOk(){
		DoSave();
		return super.performOk();
	}	
	
	/**
	 * JFace resource key whose localized string labels the Apply button.
	 */
	private static String APPLY_KEY = "apply";
	
	protected void performDefaults(){
		
	}
	
	/**
	 * Builds the page's own Apply button in the button bar, which runs DoSave; createContents
	 * turns off the built-in Default and Apply buttons, so this is the only save control besides
	 * OK. The bar is set to one column for this single button.
	 */
	protected void contributeButtons(Composite parent) {
		
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		
		Button myApplyButton = new Button(parent, SWT.PUSH);
		String[] labels = JFaceResources.getStrings(new String[] { APPLY_KEY });
		myApplyButton.setText(labels[0]);
		Dialog.applyDialogFont(myApplyButton);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		Point minButtonSize = myApplyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// The width is the larger of the standard dialog button width and the label's natural
		// width, so a long localized label is not clipped.
		data.widthHint = Math.max(widthHint, minButtonSize.x);
		myApplyButton.setLayoutData(data);
		
		myApplyButton.addSelectionListener(
			new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					DoSave();
				}
			}
		);
		
		myApplyButton.setEnabled(isValid());
		applyDialogFont(parent);
	}

	
	/**
	 * Builds the whole page as a horizontal sash. createPartControl fills it with the left and
	 * right panes and then loads the data, so the viewers already exist when InitializeSettings
	 * uses them.
	 */
	protected Control createContents(Composite parent) {
		_parent = parent;
		noDefaultAndApplyButton();

		// The image is created only once, even if the contents are built again.
		if(blueButtonImage == null){
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.framework",
		               "icons/blueball.png");
			blueButtonImage = imgDes.createImage();	
		}

		SashForm sf = new SashForm(parent, SWT.NONE);
		sf.setLayout(new FillLayout());
	    
		createPartControl(sf);

		// The weights are set only after createPartControl, because setWeights needs one weight
		// per child and the two panes exist only then; the left pane gets 30 and the right 70.
		sf.setWeights(new int[] {30, 70});
		GridData data = new GridData(GridData.FILL_BOTH);
		sf.setLayoutData(data);

		return sf;
	}	
	
	/**
	 * Turns each type document into a ReferenceFormatData row, fills it from its stored formats
	 * via readDoc, then selects the first row and shows its formats; with no type documents the
	 * tables stay empty.
	 */
	protected void InitializeSettings(){
		
		ArrayList al = GetTypeDocuments();
		for(int i=0; i<al.size(); i++){
			ReferenceFormatData rfd = new ReferenceFormatData((Document)al.get(i));
			typeTableViewer.add(rfd);
			readDoc(rfd);
		}
		
		if (al.size()>0){
			// Selecting a row from code fires no selection event, so selectTypeTableViewer is
			// called directly to fill the other tables.
			typeTableViewer.getTable().deselectAll();
			typeTableViewer.getTable().select(0);
			ReferenceFormatData rfd = (ReferenceFormatData)typeTableViewer.getElementAt(0);	
			selectTypeTableViewer(rfd);
		}
		
	}
	
	protected void createPartControl(Composite parent) {
		createLeftComposite(parent);
		createRightComposite(parent);
		
		InitializeSettings();
	}
	
	/**
	 * Content provider shared by all three viewers; every input set on them is an ArrayList, whose
	 * elements become the rows.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return ((ArrayList)parent).toArray();
		}
	}
	
	/**
	 * Label provider shared by all three tables, choosing text and images by element type; the
	 * page reference gives it the marker image.
	 */
	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
		
		final ReferenceFormatPreferencePage page;
		
		ViewLabelProvider(ReferenceFormatPreferencePage page){
			this.page = page;
		}
		
		/**
		 * Only column 0 has text: the type name, the format name or the item tag. Every other
		 * column returns null.
		 */
		public String getColumnText(Object obj, int index) {
			if(obj instanceof ReferenceFormatData){
				ReferenceFormatData rfd = (ReferenceFormatData)obj;
				if(index == 0)
					return rfd.getTypeName();
			}
			if(obj instanceof ReferenceFormatNameData){
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)obj;
				if(index == 0)
					return rfnd.getName();
			}else if(obj instanceof ReferenceFormatTypeItemData){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
				if(index == 0)
					return rftid.getTag();
			}
			return null;
		}
		/**
		 * Columns 1 to 3 of the item table show the marker image when the item's bold, italic or
		 * underline flag is set, and nothing otherwise.
		 */
		public Image getColumnImage(Object obj, int index) {
			if(obj instanceof ReferenceFormatTypeItemData){
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
				if(index == 0)
					return null;
				else if(index == 1){
					if(rftid.getBold()){
						return page.blueButtonImage;
					}
				}else if(index == 2){
					if(rftid.getItalic()){
						return page.blueButtonImage;
					}
				}else if(index == 3){
					if(rftid.getUnderline()){
						return page.blueButtonImage;
					}
				}
			}
			return null;
		}

		public Image getImage(Object obj) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Builds the left pane: a vertical sash with the type table above the format-name checklist,
	 * split 40/60, and new and delete buttons below it that act on the selected type.
	 */
	private void createLeftComposite(Composite parent){
		GridLayout gl = null;
		GridData gd = null;
		
		Composite left = new Composite(parent,SWT.BORDER);
		gl = new GridLayout(1,false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		left.setLayout(gl);
		
		SashForm sf = new SashForm(left, SWT.VERTICAL | SWT.NONE);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
	    sf.setLayout(new FillLayout());
		
		typeTableViewer = new TableViewer(sf, SWT.H_SCROLL | SWT.V_SCROLL |SWT.FULL_SELECTION| SWT.SINGLE);
	    typeTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
	    typeTableViewer.setContentProvider(new ViewContentProvider());
		typeTableViewer.setLabelProvider(new ViewLabelProvider(this));

		typeTableViewer.getTable().setHeaderVisible(true);
		
		TableColumn tc = new TableColumn(typeTableViewer.getTable(), SWT.LEFT, 0);
		tc.setText("Type");
				
		typeTableViewer.getControl().addControlListener(
				new ControlAdapter(){
					// Stretches the single column to the table's width, minus the vertical scroll
					// bar's width when the rows overflow. For example, 5 rows of 18 pixels plus a
					// 22-pixel header need 112 pixels; a table 150 pixels high fits them, so the
					// column takes the full width.
					public void controlResized(ControlEvent e) {
					TableColumn column0 = typeTableViewer.getTable().getColumn(0);
					Rectangle itemBounds = typeTableViewer.getTable().getBounds();

					int length = typeTableViewer.getTable().getItemCount();
					if ((length * typeTableViewer.getTable().getItemHeight())
							+ typeTableViewer.getTable().getHeaderHeight() <= itemBounds.height) {
						column0.setWidth(itemBounds.width);
					} else {
						ScrollBar vBar = typeTableViewer.getTable().getVerticalBar();
						if (vBar != null) {
							column0.setWidth(itemBounds.width - vBar.getSize().x);
						}
					}
				}
			}
		);
		
		typeTableViewer.addSelectionChangedListener(
			new ISelectionChangedListener() {
				// Picking a type reloads the format-name list and, through it, the item table, the
				// font controls and the sample.
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					if(selection == null) return;
					Object obj = selection.getFirstElement();
					if(obj != null && obj instanceof ReferenceFormatData){
						ReferenceFormatData rfd = (ReferenceFormatData)obj;
						selectTypeTableViewer(rfd);
					}
				}
			}
		);
	    
	    formatNameTableViewer = CheckboxTableViewer.newCheckList(sf, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
	    formatNameTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
	    formatNameTableViewer.getTable().setLinesVisible(true);
	    formatNameTableViewer.setContentProvider(new ViewContentProvider());
		formatNameTableViewer.setLabelProvider(new ViewLabelProvider(this));

		formatNameTableViewer.getTable().setHeaderVisible(true);
		TableColumn tc1 = new TableColumn(formatNameTableViewer.getTable(), SWT.LEFT, 0);
		tc1.setText("Format Name");
		
		formatNameTableViewer.getControl().addControlListener(
			new ControlAdapter(){
				public void controlResized(ControlEvent e) {
					TableColumn column0 = formatNameTableViewer.getTable().getColumn(0);
					Rectangle itemBounds = formatNameTableViewer.getTable().getBounds();

					int length = formatNameTableViewer.getTable().getItemCount();
					if ((length * formatNameTableViewer.getTable().getItemHeight())
									+ formatNameTableViewer.getTable().getHeaderHeight() <= itemBounds.height) {
						column0.setWidth(itemBounds.width);
					} else {
						ScrollBar vBar = formatNameTableViewer.getTable().getVerticalBar();
						if (vBar != null) {
							column0.setWidth(itemBounds.width - vBar.getSize().x);
						}
					}
				}
			}
		);
	    
		// Uses a raw SWT listener because only check events, with detail CHECK, are wanted. The
		// checked row's index becomes the type's selected format, and every other row is unchecked
		// so that at most one stays checked.
		formatNameTableViewer.getTable().addListener(
			SWT.Selection,
			new Listener(){
				public void handleEvent(Event event){
					if(event.detail == SWT.CHECK){
						TableItem ti = (TableItem)event.item;
						ReferenceFormatData rfd = getSelectionTypeTableViewer();
						if (rfd != null){
							rfd.setFormatNameListIndex(formatNameTableViewer.getTable().indexOf(ti));
						}
						for(int i=0; i<formatNameTableViewer.getTable().getItemCount(); i++){
							if(!formatNameTableViewer.getTable().getItem(i).equals(ti)){
								formatNameTableViewer.getTable().getItem(i).setChecked(false);
							}
						}
					}
				}
			}
		);
	    
	    formatNameTableViewer.addSelectionChangedListener(
			new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					if(selection == null) return;
					Object obj = selection.getFirstElement();
					System.out.println("FontName:" + obj);
					if(obj != null && obj instanceof ReferenceFormatNameData){
						ReferenceFormatNameData rfnd = (ReferenceFormatNameData)obj;
						setInputTypeItemTableViewer(rfnd);
					}
				}
			}
		);
	    
		formatNameTableViewer.addDoubleClickListener(
				new IDoubleClickListener(){
					// Renames a format through an input dialog whose validator rejects empty text.
					// Only the name changes, so refreshing that one row is enough.
					public void doubleClick(DoubleClickEvent event) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					if(selection == null) return;
					Object obj = selection.getFirstElement();
					ArrayList formatNameList = (ArrayList)formatNameTableViewer.getInput();
					// The first format name in the list cannot be renamed; double-clicking it does
					// nothing.
					if(formatNameList.get(0).equals(obj)) return;
					ReferenceFormatNameData oldRfnd = (ReferenceFormatNameData)obj;
					if(oldRfnd == null) return;
					
					InputDialog dlg = new InputDialog(
						_parent.getShell(),
						"Input Format Name",
						"Format Name:",
						oldRfnd.getName(),
						new IInputValidator(){
							public String isValid(String newText) {
								if(newText.length() == 0){
									return "Please input Format Name.";
								}
								return null;
							}
						}
					);
					if(dlg.open()==Window.OK){
						oldRfnd.setName(dlg.getValue());
						formatNameTableViewer.update(oldRfnd, null);
					}
					dlg = null;
				}
			}
		);
		
		sf.setWeights(new int[] {40, 60});
		
		Composite tablecontrol = new Composite(left,SWT.NONE);
		tablecontrol.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(2, false);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		tablecontrol.setLayout(gl);
		
		Button plus = new Button(tablecontrol, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		plus.setLayoutData(gd);
		plus.setText("new");
		plus.addSelectionListener(
			new SelectionAdapter(){
				// Adds a format with the entered name to the selected type and refreshes the list;
				// without a selected type the button does nothing.
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatData rfd = getSelectionTypeTableViewer();
					if(rfd == null) return;
					InputDialog dlg = new InputDialog(
						_parent.getShell(),
						"Input Format Name",
						"Format Name:",
						"",
						new IInputValidator(){
							public String isValid(String newText) {
								if(newText.length() == 0){
									return "Please input Format Name.";
								}
								return null;
							}
						}
					);
					if(dlg.open()==Window.OK){
						rfd.newFormatName(dlg.getValue());
						formatNameTableViewer.refresh();
					}
					dlg = null;
				}
			}
		);
		
		Button minus = new Button(tablecontrol, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		minus.setLayoutData(gd);
		minus.setText("delete");
		minus.addSelectionListener(
			new SelectionAdapter(){
				// Removes the selected format from the selected type. When the type reports a
				// removal, the list is refreshed and the item table is emptied, because the format
				// it showed is gone.
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatData rfd = getSelectionTypeTableViewer();
					if(rfd == null) return;
					ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
					if(rfnd == null) return;
					if(rfd.removeFormatName(rfnd)){
						formatNameTableViewer.refresh();
						typeItemTableViewer.setInput(null);
					}
				}
			}
		);
		
	}
	
	/**
	 * Shows the formats of a type: sets them as input, checks and selects only the entry at the
	 * type's stored index, and shows that entry's items. The stored index must point into the
	 * list; readDoc adds a Default entry when a type has no formats.
	 */
	private void selectTypeTableViewer(ReferenceFormatData rfd){
		
		formatNameTableViewer.getTable().deselectAll();
		formatNameTableViewer.setInput(rfd.getFormatNameList());
		for(int i=0; i<rfd.getFormatNameList().size(); i++){
			ReferenceFormatNameData rfnd = (ReferenceFormatNameData)rfd.getFormatNameList().get(i);
			formatNameTableViewer.setChecked(rfnd, (rfd.getFormatNameListIndex() == i));
		}

		// Table.select fires no selection event, so the item table is filled explicitly on the
		// next lines.
		formatNameTableViewer.getTable().select(rfd.getFormatNameListIndex());
		
		ReferenceFormatNameData rfnd = (ReferenceFormatNameData)rfd.getFormatNameList().get(rfd.getFormatNameListIndex());
		setInputTypeItemTableViewer(rfnd);
	}
	
	/**
	 * Returns the first selected format name, or null when nothing or something else is selected;
	 * the two getters below work the same way on their own tables.
	 */
	final ReferenceFormatNameData getSelectionFormatNameTableViewer(){
		ISelection selection = formatNameTableViewer.getSelection();
		if(selection != null){
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj != null && obj instanceof ReferenceFormatNameData){
				return (ReferenceFormatNameData)obj;
			}
		}
		return null;
	}
	
	final ReferenceFormatData getSelectionTypeTableViewer(){
		ISelection selection = typeTableViewer.getSelection();
		if(selection != null){
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj != null && obj instanceof ReferenceFormatData){
				return (ReferenceFormatData)obj;
			}
		}
		return null;
	}
	
	final ReferenceFormatTypeItemData getSelectionTypeItemTableViewer(){
		ISelection selection = typeItemTableViewer.getSelection();
		if(selection != null){
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj != null && obj instanceof ReferenceFormatTypeItemData){
				return (ReferenceFormatTypeItemData)obj;
			}
		}
		return null;
	}
	
	/**
	 * Loads a format into the right pane: item checks, font combo, size spinner, preview font and
	 * sample text. The style checkboxes are cleared because no item is selected yet. A null format
	 * empties the pane and resets the preview to the first font item at size 12.
	 */
	final void setInputTypeItemTableViewer(ReferenceFormatNameData rfnd){
		
		if(rfnd != null){
			
			typeItemTableViewer.setInput(rfnd.getTypeItemList());
			for(int i=0; i<rfnd.getTypeItemList().size(); i++){
				ReferenceFormatTypeItemData rftid = rfnd.getTypeItemList().get(i);
				typeItemTableViewer.setChecked(rftid, rftid.getCheck());
			}
			
			boldButton.setSelection(false);
			italicButton.setSelection(false);
			underlineButton.setSelection(false);
			int selectIndex = rfnd.getFontItemIndex();
			// An index outside the font list leaves the combo empty instead of selecting a wrong
			// entry.
			if(selectIndex >= 0 && selectIndex < ReferenceFormatNameData.fontitems.length){
				fontCombo.select(selectIndex);
			}else{
				fontCombo.deselectAll();
			}
			fontSizeSpinner.setSelection(rfnd.getFontSize());
			setSampleFont(rfnd.getFontname(), rfnd.getFontSize());
		
			// An empty format string is first rebuilt by the format itself, so the sample is drawn
			// from that result.
			String formatString = rfnd.getFormatString();
			if(formatString == null || formatString.length() == 0) {
				rfnd.initializeFormatString();
			}
			setSampleString(rfnd);
			
		}else{
			
			typeItemTableViewer.setInput(null);
			boldButton.setSelection(false);
			italicButton.setSelection(false);
			underlineButton.setSelection(false);
			fontCombo.deselectAll();
			fontSizeSpinner.setSelection(12);
			setSampleFont(ReferenceFormatNameData.fontitems[0], 12);
			sampleStyledText.setText("");
		}
	}
	
	/**
	 * Builds the right pane: the editable sample on top, the type-item checklist with
	 * drag-and-drop reordering, and the style and font controls below. Every control acts on the
	 * format or item currently selected in the viewers.
	 */
	private void createRightComposite(Composite parent){

		GridLayout gl = null;
	    
		Composite right = new Composite(parent,SWT.BORDER);
		gl = new GridLayout(1,false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		right.setLayout(gl);
		
		sampleStyledText = new StyledText(right, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL); 
		sampleStyledText.setLayoutData(new GridData(GridData.FILL_BOTH));
		sampleStyledText.addModifyListener(
			new ModifyListener(){
				// Copies any edit of the sample back into the selected format's format string. The
				// setText in setSampleString also fires this listener, which writes back the same
				// text.
				public void modifyText(ModifyEvent e) {
					StyledText text = (StyledText)e.getSource(); 
					ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
					if(rfnd != null){
						rfnd.setFormatString(text.getText());
					}
				}
			}
		);
		
		typeItemTableViewer = CheckboxTableViewer.newCheckList(right, SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
		typeItemTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		typeItemTableViewer.getTable().setLinesVisible(true);
		typeItemTableViewer.setContentProvider(new ViewContentProvider());
		typeItemTableViewer.setLabelProvider(new ViewLabelProvider(this));
		
		// Colours for the rounded boxes painted behind the item names.
		rectColor = new Color(null, 164, 189, 236);
		fillColor = new Color(null, 222, 231, 248);
	    
		typeItemTableViewer.getTable().addListener(SWT.PaintItem, 
			new Listener(){
				public void handleEvent(Event event) {
					// Paints column 0 of each item row as a filled, outlined rounded box, 4 pixels
					// wider than the cell and 2 pixels shorter, with the item text drawn over it
					// in black. The offset centres the text vertically: a 20-pixel row with
					// 14-pixel text gives an offset of 3, so the text is drawn at y+5. The GC's
					// colours are restored afterwards so later drawing with it is not affected.
					if (event.index == 0){
						/* draw the name cell as a rounded box with its text on top */
						GC gc = event.gc;
						TableItem item = (TableItem)event.item;
						Color oldForeground = gc.getForeground();
						Color oldBackground = gc.getBackground();
						gc.setBackground(fillColor);
						gc.fillRoundRectangle(event.x, event.y + 1, event.width + 4, event.height - 2, 15, 15);
						gc.setForeground(rectColor);
						gc.drawRoundRectangle(event.x, event.y + 1, event.width + 4, event.height - 2, 15, 15);
						gc.setForeground(typeItemTableViewer.getTable().getDisplay().getSystemColor(SWT.COLOR_BLACK));
						String text = item.getText();
	
						Point size = gc.textExtent(text);

						int offset = Math.max(0, (event.height - size.y) / 2);
						gc.drawText(text, event.x + 2, event.y + offset + 2, true);

						gc.setForeground(oldForeground);
						gc.setBackground(oldBackground);
					}
				}
			}
		);

		typeItemTableViewer.getTable().addListener(
				SWT.Selection, 
				new Listener(){
					// Keeps the format string in step with item checks. Checking an item whose tag
					// is absent inserts its tag just before the tag of the first later checked
					// item found in the string, or appends it if none is found. Unchecking removes
					// the tag's first occurrence. For example, with items A, B and C, only A and C
					// checked, and format TA TC, checking B gives TA TBTC; no separator is added.
					public void handleEvent(Event event){
						if(event.detail == SWT.CHECK){
							TableItem item = (TableItem)event.item;
							Object obj = item.getData();
							if (obj instanceof ReferenceFormatTypeItemData) {
								ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
								rftid.setCheck(item.getChecked());
								
								ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
								if(rfnd != null){
									String formatString = rfnd.getFormatString();
									
									// With no format string, only the item's check flag changes.
									if(formatString != null){
										StringBuffer strBuf = new StringBuffer(formatString);
										if(rftid.getCheck()){
											int position = rfnd.getTypeItemList().indexOf(rftid);
											int max = rfnd.getTypeItemList().size() - 1;
											int index = strBuf.indexOf(rftid.getTag());
											if(index == -1){

												// A later item exists, so look for a checked one
												// whose tag is already in the string and insert
												// before it.
												if(max > position){
													int tmpIndex = -1;
													
													for(int i=position+1; i<rfnd.getTypeItemList().size(); i++){
														ReferenceFormatTypeItemData tmp = rfnd.getTypeItemList().get(i);
														if(tmp.getCheck()){
															tmpIndex = strBuf.indexOf(tmp.getTag());
															if(tmpIndex != -1){
																strBuf.insert(tmpIndex, rftid.getTag());
																break;
															}
														}
													}
													// tmpIndex is still -1 when no later item is
													// checked, or when the last checked item tried has
													// no tag in the string, so the tag goes to the end.
													if(tmpIndex == -1){
														strBuf.append(rftid.getTag());
													}
												
												}else if(max == position){
													strBuf.append(rftid.getTag());
												}

												rfnd.setFormatString(strBuf.toString());
												setSampleString(rfnd);
											}
										}else{
											int index = strBuf.indexOf(rftid.getTag());
											if(index != -1){
												strBuf.replace(index, index+rftid.getTag().length(), "");
												rfnd.setFormatString(strBuf.toString());
												setSampleString(rfnd);
											}
										}
									}
								}
							}

						}
					}
				}
			);
		
		typeItemTableViewer.addSelectionChangedListener(
			new ISelectionChangedListener() {
				// Showing an item loads its bold, italic and underline flags into the three style
				// checkboxes.
				public void selectionChanged(SelectionChangedEvent event) {
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					if(selection == null) return;
					Object obj = selection.getFirstElement();
					if(obj instanceof ReferenceFormatTypeItemData){
						ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)obj;
						boldButton.setSelection(data.getBold());
						italicButton.setSelection(data.getItalic());
						underlineButton.setSelection(data.getUnderline());
					}
				}
			}
		);
		
		typeItemTableViewer.getTable().setHeaderVisible(true);
		// The column order matters: the label provider maps column indexes 1, 2 and 3 to bold,
		// italic and underline.
		TableColumn tc = new TableColumn(typeItemTableViewer.getTable(), SWT.LEFT, 0);
		tc.setWidth(150);
		tc.setResizable(true);
		tc.setText("Name");
		
		TableColumn tc1 = new TableColumn(typeItemTableViewer.getTable(), SWT.CENTER, 1);
		tc1.setWidth(50);
		tc1.setResizable(true);
		tc1.setText("Bold");
		
		TableColumn tc2 = new TableColumn(typeItemTableViewer.getTable(), SWT.CENTER, 2);
		tc2.setWidth(50);
		tc2.setResizable(true);
		tc2.setText("Italic");
		
		TableColumn tc3 = new TableColumn(typeItemTableViewer.getTable(), SWT.CENTER, 3);
		tc3.setWidth(100);
		tc3.setResizable(true);
		tc3.setText("Underline");
		
		// Create the transfer agent for the transfer mechanism to be used
		ReferenceFormatTypeItemTransfer rftiTransfer = ReferenceFormatTypeItemTransfer.getInstance();
		// Drag and drop only moves items within this table; the transfer carries the dragged
		// item's list index, which dragSetData sets.
		Transfer[] transferTypes = new Transfer[] { rftiTransfer };
		
		// Add support for dragging items from this table
		typeItemTableViewer.addDragSupport(DND.DROP_MOVE, transferTypes, new DragTableAdapter(this));
		
		// Add support for dropping items onto this table
		typeItemTableViewer.addDropSupport(DND.DROP_MOVE, transferTypes, new DropTableAdapter(this));

		// Row holding two groups: the style checkboxes and the font controls.
		Composite attrComposite = new Composite(right,SWT.NONE);
		attrComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		attrComposite.setLayout(gl);
		
		Group fg1 = new Group(attrComposite, SWT.NONE);
		fg1.setLayoutData(new GridData(GridData.FILL_BOTH));
		fg1.setLayout(new GridLayout(3, false));
		
		boldButton = new Button(fg1, SWT.CHECK);
		boldButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		boldButton.setText("Bold");
		boldButton.addSelectionListener(
			new SelectionAdapter(){
				// Applies the checkbox to the selected item, restyles its tag in the sample and
				// refreshes the row so the marker image follows; with no item selected it does
				// nothing. The italic and underline buttons below work the same way.
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
					if(data != null){
						data.setBold(((Button)e.getSource()).getSelection());
						setStyleSampleString(data);
						typeItemTableViewer.update(data, null);
					}
				}
			}
		);

		italicButton = new Button(fg1, SWT.CHECK);
		italicButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		italicButton.setText("Italic");
		italicButton.addSelectionListener(
			new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
					if(data != null){
						data.setItalic(((Button)e.getSource()).getSelection());
						setStyleSampleString(data);
						typeItemTableViewer.update(data, null);
					}
				}
			}
		);
		
		underlineButton = new Button(fg1, SWT.CHECK);
		underlineButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		underlineButton.setText("Underline");
		underlineButton.addSelectionListener(
			new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
					if(data != null){
						data.setUnderline(((Button)e.getSource()).getSelection());
						setStyleSampleString(data);
						typeItemTableViewer.update(data, null);
					}
				}
			}
		);

		Group fg2 = new Group(attrComposite, SWT.NONE);
		fg2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fg2.setLayout(new GridLayout(2, false));
		
		// The font choices come from ReferenceFormatNameData.fontitems, so the combo index is the
		// font index that the format stores.
		fontCombo = new Combo(fg2, SWT.READ_ONLY);
		fontCombo.setItems(ReferenceFormatNameData.fontitems);
		fontCombo.addSelectionListener(
			new SelectionAdapter(){
				// Stores the chosen font index in the selected format and rebuilds the preview
				// font from the format's font name and size.
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatNameData data = getSelectionFormatNameTableViewer();
					if(data != null){
						data.setFontItemIndex(((Combo)e.getSource()).getSelectionIndex());
						setSampleFont(data.getFontname(), data.getFontSize());
					}
				}
			}
		);
		
		// Sizes run from 8 to 64 in steps of 1, with a page step of 4, starting at 12, the same
		// default used when no format is shown.
		fontSizeSpinner = new Spinner(fg2, SWT.BORDER);
		fontSizeSpinner.setMinimum(8);
		fontSizeSpinner.setMaximum(64);
		fontSizeSpinner.setSelection(12);
		fontSizeSpinner.setIncrement(1);
		fontSizeSpinner.setPageIncrement(4);
		fontSizeSpinner.addSelectionListener(
			new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					ReferenceFormatNameData data = getSelectionFormatNameTableViewer();
					if(data != null){
						data.setFontSize(((Spinner)e.getSource()).getSelection());
						setSampleFont(data.getFontname(), data.getFontSize());
					}
				}
			}
		);
		
	}
	
	/**
	 * Creates the new font and hands it to the sample before disposing the old one, so the
	 * StyledText never holds a disposed font.
	 */
	private void setSampleFont(String name, int size){
		Font oldFont = sampleFont;
		sampleFont = new Font(null, name, size, SWT.NORMAL);
		sampleStyledText.setFont(sampleFont);
		if(oldFont != null){
			oldFont.dispose();
		}
	}
	
	/**
	 * Redraws the sample: setting the text to the format string drops all style ranges, then each
	 * checked item's tag is styled again.
	 */
	private void setSampleString(ReferenceFormatNameData rfnd){
		
		sampleStyledText.setText(rfnd.getFormatString());
		for(int i=0;i<rfnd.getTypeItemList().size();i++){
			ReferenceFormatTypeItemData rftid = rfnd.getTypeItemList().get(i);
			if(rftid.getCheck()) setStyleSampleString(rftid);
		}
	}
	
	/**
	 * Styles only the first occurrence of the item's tag in the sample. The range starts one
	 * character past the tag's start and spans the length of the item name, with bold and italic
	 * combined into fontStyle. A tag that is not found leaves the sample unchanged.
	 */
	final void setStyleSampleString(ReferenceFormatTypeItemData rftid){
		
		int index = sampleStyledText.getText().indexOf(rftid.getTag());
		if(index != -1){
			StyleRange styleR = new StyleRange();
			styleR.start = index + 1;
			styleR.length = rftid.getItemName().length();
			styleR.fontStyle = SWT.NORMAL;
			if(rftid.getBold()) styleR.fontStyle |= SWT.BOLD;
			if(rftid.getItalic()) styleR.fontStyle |= SWT.ITALIC;
			styleR.underline = rftid.getUnderline();
			sampleStyledText.setStyleRange(styleR);
		}
	}
	
	private Color rectColor;
	private Color fillColor;
	
	/**
	 * Drag source for the item table; the transferred data is the index of the first selected item
	 * in the viewer's input list.
	 */
	private static class DragTableAdapter extends  DragSourceAdapter {
		
		final ReferenceFormatPreferencePage page;
		
		private DragTableAdapter(ReferenceFormatPreferencePage page){
			this.page = page;
		}
		
		/**
		 * Method declared on DragSourceListener
		 */
		public void dragSetData(DragSourceEvent e) {
			System.out.println("dragSetData");
			// Provide the data of the requested type.

			IStructuredSelection selection = (IStructuredSelection)page.typeItemTableViewer.getSelection();
			// Only the first selected item moves; if it is not in the input list, no data is set.
			if (selection != null && selection.size() > 0) {
				if (ReferenceFormatTypeItemTransfer.getInstance().isSupportedType(e.dataType)) {
					ReferenceFormatTypeItemData obj = (ReferenceFormatTypeItemData)selection.getFirstElement();
					ArrayList al = (ArrayList)page.typeItemTableViewer.getInput();
					int index = al.indexOf(obj);
					if(index != -1){
						Integer integer = new Integer(index);
						e.data = integer;
					}
				}
			}
		}
		/**
		 * Method declared on DragSourceListener
		 */
		public void dragStart(DragSourceEvent e) {
			System.out.println("dragStart");
			// Every drag is allowed to start.
			e.doit = true;
		}
		/**
		 * Method declared on DragSourceListener
		 */
		public void dragFinished(DragSourceEvent e) {
			System.out.println("dragFinished");
		}
	}
	
	/**
	 * Drop target for the item table: moves the dragged item to the drop position, then rewrites
	 * the format string so that the checked tags follow the new list order.
	 */
	private static class DropTableAdapter extends DropTargetAdapter {
		
		final ReferenceFormatPreferencePage page;

		private DropTableAdapter(ReferenceFormatPreferencePage page){
			this.page = page;
		}
		/**
		 * Method declared on DropTargetListener
		 */
		public void drop(DropTargetEvent e) {
			System.out.println("Drop");
			
			if (ReferenceFormatTypeItemTransfer.getInstance().isSupportedType(e.currentDataType)) {
				//move the item, then rebuild the format string in the new order
				TableItem ti = (TableItem)e.item;
				// Marker that stands in for each tag while the string is rebuilt; any occurrence
				// already in the format string would also be treated as a slot.
				String replaceString = "<_____>";
				// A null item means the drop landed below the last row; the else branch handles
				// that case by moving the item to the end.
				if(ti != null){
					int position = 0;
					// Finds the row index of the drop target; position stays 0 if the item is not
					// found.
					for(int i=0; i<page.typeItemTableViewer.getTable().getItemCount(); i++){
						if(ti.equals(page.typeItemTableViewer.getTable().getItem(i))){
							position = i;
							break;
						}
					}
					
					ReferenceFormatNameData rfnd = page.getSelectionFormatNameTableViewer();
					ArrayList newAl = rfnd.getTypeItemList();
					Integer integer = (Integer)e.data;
					if(integer != null){
						
						// Moving up: remove the item, then insert it at the target row, so it
						// lands before the target. Moving down: insert at position+1 first, while
						// the old index is still valid, then remove the old entry, so it lands
						// after the target. For example, moving index 1 onto row 3 in [a,b,c,d,e]
						// gives [a,c,d,b,e].
						if(position < integer.intValue()){
							//get move item
							ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
							newAl.remove(integer.intValue());
							//add move item
							newAl.add(position, rftid);
						}else if(integer.intValue() < position){
							//get move item
							ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
							//add move item
							newAl.add(position+1, rftid);
							//remove old entry
							newAl.remove(integer.intValue());
						}
						
						page.typeItemTableViewer.setInput(newAl);
						
						// Step one replaces the first occurrence of every item's tag, checked or
						// not, with the marker, keeping the places where tags stood. Step two
						// fills those slots from left to right with the tags of the checked items
						// in the new list order. For example, TA x TB with the items reordered to
						// B, A becomes M x M, then TB x TA.
						StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());
						
						for(int i=0;i<newAl.size();i++){
							ReferenceFormatTypeItemData olddata = (ReferenceFormatTypeItemData)newAl.get(i);
							int index = strBuf.indexOf(olddata.getTag());
							if(index != -1){
								strBuf.replace(index, index+olddata.getTag().length(), replaceString);
							}
						}
						
						int strIndex = 0;
						int alIndex = 0;
						for(alIndex=0;alIndex<newAl.size();alIndex++){
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()){
								strIndex = strBuf.indexOf(replaceString, strIndex);
								// If there are fewer slots than checked items, filling stops here,
								// and the remaining checked items are appended after the cleanup
								// below.
								if(strIndex == -1){
									break;
								}
								strBuf.replace(strIndex, strIndex+replaceString.length(), newdata.getTag());
								strIndex += newdata.getTag().length();
							}
						}

						// Removes any slots left over because fewer items are checked than tags
						// were found.
						while(strIndex != -1){
							strIndex = strBuf.indexOf(replaceString, strIndex);
							if(strIndex != -1){
								strBuf.replace(strIndex, strIndex+replaceString.length(), "");
							}
						}
						
						// Checked items that got no slot are appended, each after a space.
						for(;alIndex<newAl.size();alIndex++){
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()){
								strBuf.append(" " + newdata.getTag());
							}
						}

						rfnd.setFormatString(strBuf.toString());
						
						page.setSampleString(rfnd);
					}

					// Reapplies each item's check flag to its row, because setting the input
					// rebuilds the rows without their checks.
					for(int i=0; i<newAl.size(); i++){
						ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)newAl.get(i);
						page.typeItemTableViewer.setChecked(data, data.getCheck());
					}
					
					return;
				}else{
					// The drop landed below the last row: the item is appended and its old entry
					// removed, so it moves to the end; the string is then rebuilt as above.
					ReferenceFormatNameData rfnd = page.getSelectionFormatNameTableViewer();
					ArrayList newAl = rfnd.getTypeItemList();
					Integer integer = (Integer)e.data;
					if(integer != null){
						//get move item
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
						//add move item
						newAl.add(rftid);
						//remove old entry
						newAl.remove(integer.intValue());
						
						page.typeItemTableViewer.setInput(newAl);
						
						StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());
						
						for(int i=0;i<newAl.size();i++){
							ReferenceFormatTypeItemData olddata = (ReferenceFormatTypeItemData)newAl.get(i);
							int index = strBuf.indexOf(olddata.getTag());
							if(index != -1){
								strBuf.replace(index, index+olddata.getTag().length(), replaceString);
							}
						}
						
						int strIndex = 0;
						int alIndex = 0;
						for(alIndex=0;alIndex<newAl.size();alIndex++){
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()){
								strIndex = strBuf.indexOf(replaceString, strIndex);
								if(strIndex == -1){
									break;
								}
								strBuf.replace(strIndex, strIndex+replaceString.length(), newdata.getTag());
								strIndex += newdata.getTag().length();
							}
						}

						while(strIndex != -1){
							strIndex = strBuf.indexOf(replaceString, strIndex);
							if(strIndex != -1){
								strBuf.replace(strIndex, strIndex+replaceString.length(), "");
							}
						}
						
						for(;alIndex<newAl.size();alIndex++){
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()){
								strBuf.append(" "+newdata.getTag());
							}
						}

						rfnd.setFormatString(strBuf.toString());
						
						page.setSampleString(rfnd);
					}

					for(int i=0; i<newAl.size(); i++){
						ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)newAl.get(i);
						page.typeItemTableViewer.setChecked(data, data.getCheck());
					}
					
					return;
				}
			}
		
		}
		/**
		 * Method declared on DropTargetListener
		 */
		public void dragOver(DropTargetEvent e) {
			//scroll the table while dragging over it
			e.feedback |= DND.FEEDBACK_SCROLL;
		}
	}
	
	/**
	 * Writes the page's state: first replaces the stored referenceformat documents, then passes
	 * every format of every type to ReferenceFormatDomImpl under that type's ID.
	 */
	private void DoSave(){
		saveReferenceFormat();
		
		for(int i=0; i<typeTableViewer.getTable().getItemCount(); i++){
			ReferenceFormatData rfd = (ReferenceFormatData)typeTableViewer.getElementAt(i);
			ArrayList al = rfd.getFormatNameList();
			for(int j=0; j<al.size(); j++){
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)al.get(j);
				ReferenceFormatDomImpl.setReferenceFormatTable(rfd.getID(), rfnd);
			}
		}
	}
	
	/**
	 * Deletes every stored referenceformat document, then adds one new document per type row.
	 * Deleting first leaves one document per type, which readDoc relies on because it reads only
	 * the first document found for a type ID. A type whose document cannot be built is skipped.
	 */
	private void saveReferenceFormat(){
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) return;
		
		String xpath = new String();
		xpath += ("/" + "referenceformat");
		
		System.out.println("xpath = " + xpath);
		
		Request req = new Request(Request.CMD_XPATHQUERY,xpath, "referenceformat");
		ArrayList docs = plugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		if(docs.size() > 0){
			ArrayList reqs = new ArrayList();
			for(int i=0;i<docs.size();i++){
				reqs.add(new Request(Request.CMD_DELDOCUMENT,docs.get(i), "referenceformat"));
			}
			plugin.updateDocuments(reqs,"jp.quadevex.concierge.framework.preferences.ReferenceFormatPreferencePage");
			reqs.clear();
			reqs = null;
		}
		docs = null;

		ArrayList reqs = new ArrayList();
		for(int i=0; i<typeTableViewer.getTable().getItemCount(); i++){
			ReferenceFormatData rfd = (ReferenceFormatData)typeTableViewer.getElementAt(i);
			Document doc = writeDoc(rfd);
			if(doc != null){
				reqs.add(new Request(Request.CMD_ADDDOCUMENT,doc, "referenceformat"));
			}
		}
		if(reqs.size() > 0){
			plugin.updateDocuments(reqs,"jp.quadevex.concierge.framework.preferences.ReferenceFormatPreferencePage");
		}
	}
	
	/**
	 * Builds the document for one type. The root holds the type ID and the selected format index.
	 * Each format becomes a format element with name, font name and font size attributes and the
	 * format string as its text. Each item becomes a child named by its item name, in list order,
	 * carrying its visible, bold, italic and underline flags. Any exception yields null.
	 */
	private Document writeDoc(ReferenceFormatData rfd){
		
		Document doc = null;
		
		try{
			doc = DomImpl.createDocument("referenceformat");	
			Element root_elem = doc.getDocumentElement();
			root_elem.setAttribute("typeid", String.valueOf(rfd.getID()));
			root_elem.setAttribute("select", String.valueOf(rfd.getFormatNameListIndex()));
	    
			ArrayList formatNameList = rfd.getFormatNameList();
			for(int j=0;j<formatNameList.size();j++){
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)formatNameList.get(j);
				// The format name is kept in the "formatname" attribute, so it may hold any text.
				// Item names become element names.
				Element rfnd_elem = doc.createElement("format");
				root_elem.appendChild(rfnd_elem);
				rfnd_elem.setAttribute("formatname", rfnd.getName());
				rfnd_elem.setAttribute("fontname", rfnd.getFontname());
				rfnd_elem.setAttribute("fontsize", String.valueOf(rfnd.getFontSize()));
				DomImpl.setElementText(rfnd_elem, rfnd.getFormatString());
	    		
				ArrayList typeItemList = rfnd.getTypeItemList();
	    		for(int k=0; k<typeItemList.size(); k++){
	    			ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(k);
	    			// Item names are used as element names, so each must be a valid XML name;
	    			// otherwise createElement throws and the whole document becomes null.
	    			Element rftid_elem = doc.createElement(rftid.getItemName());
	    			rfnd_elem.appendChild(rftid_elem);
	    			rftid_elem.setAttribute("visible", String.valueOf(rftid.getCheck()));
	    			rftid_elem.setAttribute("bold", String.valueOf(rftid.getBold()));
	    			rftid_elem.setAttribute("italic", String.valueOf(rftid.getItalic()));
	    			rftid_elem.setAttribute("underline", String.valueOf(rftid.getUnderline()));
	    		}
			}
	
			return doc;
			
		}catch(Exception e){
			doc = null;
		}
		
		return doc;
		
	}
	
	/**
	 * Fills a type from its stored document, found by typeid; only the first match is read. Each
	 * element child of the root becomes a format, and the saved item order, flags and selection
	 * are applied to the items each new format starts with.
	 */
	private void readDoc(ReferenceFormatData rfd){
		
		String xpath = new String();
		xpath += ("/" + "referenceformat[@typeid='" + String.valueOf(rfd.getID()) + "']");
		
		System.out.println("xpath = " + xpath);
		
		Request req = new Request(Request.CMD_XPATHQUERY,xpath, "referenceformat");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		if(docs.size() > 0){
			Document doc = (Document)docs.get(0);
			Element root_elem = doc.getDocumentElement();
			String selectString = root_elem.getAttribute("select");
			// A missing select attribute means the first format.
			if(selectString == null || selectString.length() == 0) selectString = "0";
			rfd.setFormatNameListIndex(Integer.valueOf(selectString));
			
			for(Node rfnd_node = root_elem.getFirstChild(); rfnd_node != null; rfnd_node = rfnd_node.getNextSibling()) {
				if(rfnd_node.getNodeType() == Node.ELEMENT_NODE) {
					// Older documents hold the format name as the element name.
					ReferenceFormatNameData rfnd = rfd.newFormatName(((Element)rfnd_node).hasAttribute("formatname") ? ((Element)rfnd_node).getAttribute("formatname") : rfnd_node.getNodeName());
					rfnd.setFontname(((Element)rfnd_node).getAttribute("fontname"));
					String fontsize = ((Element)rfnd_node).getAttribute("fontsize");
					// The font size is parsed with Integer.valueOf, which throws
					// NumberFormatException for a missing or non-numeric attribute.
					rfnd.setFontSize(Integer.valueOf(fontsize));
					
					String formatString = DomImpl.getElementText((Element)rfnd_node);
					rfnd.setFormatString(formatString);
					
					ArrayList typeItemList = rfnd.getTypeItemList();
					// location counts the saved items matched so far, and matched items are moved
					// to the front in their saved order. The search starts at location, so saved
					// elements with no match, or with a name already matched, are ignored. Items
					// that are never matched stay after the others, unchecked. For example, items
					// [a,b,c] and saved children c, a give [c,a,b] with b unchecked.
					int location = 0;
					
					for(Node rftid_node = rfnd_node.getFirstChild(); rftid_node != null; rftid_node = rftid_node.getNextSibling()){
						if(rftid_node.getNodeType() == Node.ELEMENT_NODE){
							for(int i=location; i<typeItemList.size(); i++){
								ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);
								if(rftid.getItemName().equals(rftid_node.getNodeName())){
									typeItemList.remove(rftid);
									typeItemList.add(location, rftid);
									rftid.setCheck(((Element)rftid_node).getAttribute("visible").equals("true")?true:false);
									rftid.setBold(((Element)rftid_node).getAttribute("bold").equals("true")?true:false);
									rftid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true")?true:false);
									rftid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true")?true:false);
									location++;
									break;
								}
							}
						}
					}
					for(;location<typeItemList.size(); location++){
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(location);
						rftid.setCheck(false);
					}
				}		
			}
		}
		
		ArrayList formatNameList = rfd.getFormatNameList();
		// A type with no stored formats gets one named Default, selected, so that
		// selectTypeTableViewer always has an entry to show for it.
		if(formatNameList.size() == 0){
			rfd.newFormatName("Default");
			rfd.setFormatNameListIndex(0);
		}
	}

	/**
	 * Returns every document that matches /type in the plugin's store, or null when the plugin is
	 * not available.
	 */
	protected ArrayList GetTypeDocuments(){
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null) return null;
		
		String xpath = "/type";
		System.out.println("xpath = " + xpath);
	
		Request req = new Request(Request.CMD_XPATHQUERY,xpath, "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + list.size());
		return list;
	}
}
