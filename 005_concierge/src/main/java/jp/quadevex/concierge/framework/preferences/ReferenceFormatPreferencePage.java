/*
 * Lets the user edit, for each reference type, a list of named display formats. Each format has a
 * font, a size, a format string made of item tags, and per-item visible, bold, italic and
 * underline flags. At creation the page fetches the "type" documents through FrameworkPlugin and
 * wraps each one in a ReferenceFormatData. readDoc then merges that type's stored
 * "referenceformat" document into it. Selecting a type fills the format list, and selecting a
 * format fills the item table, the style controls and the styled sample, all through
 * setInputTypeItemTableViewer. On OK or Apply, DoSave replaces every stored referenceformat
 * document and pushes each format into ReferenceFormatDomImpl.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.util.DomImpl;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceFormatPreferencePage extends PreferencePage 
implements IWorkbenchPreferencePage {

	/**
	 * Set in createContents and used only as the shell owner for the rename and new-format input
	 * dialogs.
	 */
	Composite _parent = null;
	
	TableViewer typeTableViewer = null;			// 参照型一覧テーブルビュアー
	CheckboxTableViewer formatNameTableViewer = null;		// フォーマット一覧テーブルビュアー
	CheckboxTableViewer typeItemTableViewer = null;		// 参照型フィールド一覧テーブルビュアー
	private Button boldButton = null;			// 選択されている項目（テーブル一覧）のボールドボタン
	private Button italicButton = null;			// 選択されている項目（テーブル一覧）の斜体ボタン
	private Button underlineButton = null;		// 選択されている項目（テーブル一覧）の下線ボタン
	private Combo fontCombo = null;				// 選択されている項目（テーブル一覧）のフォントコンボ
	private Spinner fontSizeSpinner = null;		// 選択されている項目（テーブル一覧）のフォントサイズ用スピナ
	StyledText sampleStyledText = null;			// 選択されている項目（テーブル一覧）でフォーマットされている表記の表示するテキスト
	
	/**
	 * Icon shown in the Bold, Italic and Underline cells when the flag is set. It is loaded once
	 * in createContents and released in dispose.
	 */
	private Image blueButtonImage = null;
	/**
	 * Font currently used by the sample text. The page owns it: setSampleFont disposes the
	 * previous one on each change, and dispose releases the last one.
	 */
	private Font sampleFont = null;
	
	public ReferenceFormatPreferencePage() {
		super("Reference Format");
	}
	
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Releases the two SWT resources this page created itself. Nulling the fields stops a second
	 * call from disposing them again.
	 */
	public void dispose() {
		if(blueButtonImage != null) {
			blueButtonImage.dispose();
			blueButtonImage = null;
		}
		if(sampleFont != null) {
			sampleFont.dispose();
			sampleFont = null;
		}
		
		super.dispose();
	}
	
	/**
	 * Writes every type's formats to the document store and to ReferenceFormatDomImpl, then
	 * returns the superclass result. JFace's default performApply calls performOk, so the custom
	 * Apply button saves through this path as well.
	 */
	public boolean performOk() {
		
		DoSave();
		return super.performOk();
	}

	/**
	 * Left empty; createContents hides the standard Defaults button, so nothing reaches this from
	 * the page's own buttons.
	 */
	protected void performDefaults() {
		
	}

	/**
	 * 「適用」ボタンのみ表示する
	 */
	protected void contributeButtons(Composite parent) 
	{
		// The cast relies on the button bar that PreferencePage passes in having a GridLayout. One
		// column holds the single Apply button, which stands in for the Defaults/Apply pair
		// suppressed by noDefaultAndApplyButton.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns = 1;
		
		// The button is as wide as the standard dialog button width in pixels, or as its natural
		// text width if that is larger.
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		Button myApplyButton = new Button(parent, SWT.PUSH);
		String[] labels = JFaceResources.getStrings(new String[] {"apply"});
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
		
		// Enablement is taken from isValid only once, at creation; nothing here updates it later.
		myApplyButton.setEnabled(isValid());
		
		applyDialogFont(parent);
	}
	
	/**
	 * Builds the page body: a horizontal sash whose left side lists types and formats and whose
	 * right side holds the item table, the style controls and the sample.
	 */
	protected Control createContents(Composite parent) 
	{
		_parent = parent;
		
		// Suppresses the standard Defaults and Apply buttons; contributeButtons adds the page's
		// own Apply button instead.
		this.noDefaultAndApplyButton();
		
		if(blueButtonImage == null) {
			ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.framework", "icons/BlueBall.png");
			blueButtonImage = imgDes.createImage();
		}
		
		SashForm sf = new SashForm(parent,SWT.NONE);
		sf.setLayout(new FillLayout());
		this.createPartControl(sf);
		
		// setWeights must come after createPartControl, because SWT requires the weights array to
		// have one entry per existing child (two here), giving a 30/70 split.
		sf.setWeights(new int[]{30,70});
		
		GridData data = new GridData(GridData.FILL_BOTH);
		sf.setLayoutData(data);
		
		return sf;
	}
	
	/**
	 * Wraps each type document in a ReferenceFormatData, adds it as a row, and lets readDoc
	 * restore its stored formats, adding a "Default" format when none are stored. It then selects
	 * the first row.
	 */
	protected void InitializeSettings() {
		ArrayList al = this.GetTypeDocuments();
		
		for(int i = 0; i < al.size(); i++) {
			ReferenceFormatData rfd = new ReferenceFormatData((org.w3c.dom.Document)al.get(i));
			this.typeTableViewer.add(rfd);
			
			this.readDoc(rfd);
		}
		
		if(al.size() > 0) {
			// Table.select raises no selection event, so selectTypeTableViewer is called directly
			// to fill the format list and item table for row 0.
			this.typeTableViewer.getTable().deselectAll();
			this.typeTableViewer.getTable().select(0);
			ReferenceFormatData rfd = (ReferenceFormatData)this.typeTableViewer.getElementAt(0);
			this.selectTypeTableViewer(rfd);
		}
	}
	
	/**
	 * Both sides must be built before InitializeSettings, because selecting the first type touches
	 * widgets on the left (format list) and on the right (item table, buttons, combo, spinner,
	 * sample).
	 */
	protected void createPartControl(Composite parent) 
	{
		this.createLeftComposite(parent);
		this.createRightComposite(parent);
		this.InitializeSettings();
	}
	
	/**
	 * 各テーブルのcontenet provider
	 */
	class ViewContentProvider implements IStructuredContentProvider 
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		public Object[] getElements(Object parent) {
			return ((ArrayList)parent).toArray();
		}
	}
	
	/**
	 * 各テーブルのlabelprovider
	 */
	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider 
	{
		/**
		 * Kept only to reach the page's blueButtonImage; this provider neither creates nor
		 * disposes images.
		 */
		final ReferenceFormatPreferencePage page;

		ViewLabelProvider(ReferenceFormatPreferencePage page) {
			this.page = page;
		}
		
		
		public String getColumnText(Object obj,int index) {
			if(obj instanceof ReferenceFormatData) {
				ReferenceFormatData rfd = (ReferenceFormatData)obj;
				if(index == 0) {
					return rfd.getTypeName();
				}
			}
			if(obj instanceof ReferenceFormatNameData) {
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)obj;
				if(index == 0) {
					return rfnd.getName();
				}
			}else if(obj instanceof ReferenceFormatTypeItemData) {
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
				if(index == 0) {
					return rftid.getTag();
				}
			}
			return null;
		}
		public Image getColumnImage(Object obj,int index) {
			// Column indices 1, 2 and 3 correspond to the Bold, Italic and Underline columns
			// created in createRightComposite; a false flag yields no image, leaving the cell
			// blank.
			if(obj instanceof ReferenceFormatTypeItemData) {
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
				if(index == 0) {
					return null;
				}else if(index == 1) {
					if(rftid.getBold()) {
						return page.blueButtonImage;
					}
				}else if(index == 2) {
					if(rftid.getItalic()) {
						return page.blueButtonImage;
					}
				}else if(index == 3) {
					if(rftid.getUnderline()) {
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
		
		/**
		 * 現在、前景色の設定はありません。
		 */
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
	}
	
	/**
	 * 左側のコンポジット
	 * TableViewerおよび追加、削除ボタン設置
	 */
	private void createLeftComposite(Composite parent) {
		
		GridLayout gl = null;
		GridData gd = null;
		
		Composite left = new Composite(parent,SWT.BORDER);
		gl = new GridLayout(1,false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		left.setLayout(gl);
		
		SashForm sf = new SashForm(left,SWT.VERTICAL);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.setLayout(new FillLayout());
		
		/**
		 * 上側テーブル（文書種別）の設置
		 */
		this.typeTableViewer = new TableViewer(sf,SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		typeTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		typeTableViewer.setContentProvider(new ViewContentProvider());
		typeTableViewer.setLabelProvider(new ViewLabelProvider(this));
		
		typeTableViewer.getTable().setHeaderVisible(true);
		
		TableColumn tc = new TableColumn(typeTableViewer.getTable(),SWT.LEFT,0);// 名前
		tc.setText("Type");
		
		// Keeps the only column exactly as wide as the table's client area, so the name column
		// fills the table on every resize.
		typeTableViewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = typeTableViewer.getTable().getClientArea();
				TableColumn col[] = typeTableViewer.getTable().getColumns();
				
				if(col.length > 0) {
					col[0].setWidth(r.width);	// 名前
				}
			}
		});
		
		/**
		 * テーブル選択リスナ追加（選択アイテムに対してフォーマットの一覧の再表示）
		 */
		typeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// An empty selection gives a null first element and is ignored; choosing a type
			// reloads the formats and shows its chosen one.
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection == null) 
					return;
				
				Object obj = selection.getFirstElement();
				if(obj != null && obj instanceof ReferenceFormatData) {
					ReferenceFormatData rfd = (ReferenceFormatData)obj;
					selectTypeTableViewer(rfd);
				}
			}
		});
		
		/**
		 * 下側テーブル（フォーマット一覧）の設置
		 */
		formatNameTableViewer = CheckboxTableViewer.newCheckList(sf,SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		formatNameTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		formatNameTableViewer.getTable().setLinesVisible(true);
		
		formatNameTableViewer.setContentProvider(new ViewContentProvider());
		formatNameTableViewer.setLabelProvider(new ViewLabelProvider(this));
		
		formatNameTableViewer.getTable().setHeaderVisible(true);
		
		TableColumn tc1 = new TableColumn(formatNameTableViewer.getTable(),SWT.LEFT,0);	// 名前
		tc1.setText("Format Name");
		
		formatNameTableViewer.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = formatNameTableViewer.getTable().getClientArea();
				TableColumn col[] = formatNameTableViewer.getTable().getColumns();
				
				if(col.length > 0) {
					col[0].setWidth(r.width);	// 名前
				}
			}
		});
		
		// The checkboxes act like radio buttons: checking a row records its index as the type's
		// chosen format (written later as the "select" attribute) and unchecks every other row.
		// event.detail separates checkbox clicks from plain row selection.
		formatNameTableViewer.getTable().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if(event.detail == SWT.CHECK) {
					TableItem ti = (TableItem)event.item;
					ReferenceFormatData rfd = getSelectionTypeTableViewer();
					if(rfd != null) {								
						// This also runs when the user unchecks the checked row, which stores that
						// row's index and leaves no row checked.
						rfd.setFormatNameListIndex(formatNameTableViewer.getTable().indexOf(ti));
					}
					for(int i = 0;i < formatNameTableViewer.getTable().getItemCount();i++) {
						if(!formatNameTableViewer.getTable().getItem(i).equals(ti)) {
							formatNameTableViewer.getTable().getItem(i).setChecked(false);
						}
					}
				}
			}
		});
		
		/**
		 * テーブル選択リスナ追加（選択されたフォーマット名）
		 */
		formatNameTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Selecting a format, checked or not, shows its items, font and sample; the chosen
			// (checked) format is not changed by this.
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection == null) 
					return;
				
				Object obj = selection.getFirstElement();
				System.out.println("FontName:" + obj);
				if(obj != null && obj instanceof ReferenceFormatNameData) {
					ReferenceFormatNameData rfnd = (ReferenceFormatNameData)obj;
					setInputTypeItemTableViewer(rfnd);
				}
				
			}
		});
		
		/**
		 * テーブルダブルクリックリスナ追加（選択されたフォーマット名はダブルクリックにより名前を変更）
		 */
		formatNameTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			// Opens a rename dialog for the double-clicked format. Row 0 is treated as Default and
			// is never renamed, whatever its name.
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				ArrayList formatNameList = (ArrayList)formatNameTableViewer.getInput();
				if(formatNameList.get(0).equals(obj)) {	// Defaultは編集（ダイアログ）を無視して終了
					return;
				}
				
				ReferenceFormatNameData oldRfnd = (ReferenceFormatNameData)obj;
				if(oldRfnd == null)
					return;
				
				InputDialog dlg = new InputDialog(_parent.getShell(),"Input Format Name","Format Name:",oldRfnd.getName(), 
					new IInputValidator() {
					// The only rule on names is that they are not empty; names are stored as an
					// attribute by writeDoc.
					public String isValid(String newText) {
						if(newText.length() == 0) {
							return "Please input Format Name.";
						}
						return null;
					}
				});
				
				if (dlg.open() == InputDialog.OK) {
					oldRfnd.setName(dlg.getValue());
					// A null property list makes the viewer refresh the whole row label, so the
					// new name shows at once.
					formatNameTableViewer.update(oldRfnd, null);
				}
				dlg = null;
			}
		});
		sf.setWeights(new int[]{40,60});
		
		final Composite tablecontrol = new Composite(left,SWT.NONE);
		tablecontrol.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(2,false);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		tablecontrol.setLayout(gl);
		
		final Button plus = new Button(tablecontrol,SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		plus.setLayoutData(gd);
		plus.setText("new");
		plus.addSelectionListener(new SelectionAdapter() {
			// Asks for a name and adds a new format to the selected type. Nothing happens without
			// a selected type.
			public void widgetSelected(SelectionEvent e) {
				
				InputDialog dlg = new InputDialog(_parent.getShell(),"Input Format Name","Format Name:","", 
					new IInputValidator() {
					public String isValid(String newText) {
						if(newText.length() == 0) {
							return "Please input Format Name.";
						}
						return null;
					}
				});
				
				if (dlg.open() == InputDialog.OK) {
					ReferenceFormatData rfd = getSelectionTypeTableViewer();
					if(rfd != null) {
						ReferenceFormatNameData newRfnd = rfd.newFormatName(dlg.getValue()); 
						formatNameTableViewer.setInput(rfd.getFormatNameList());
						// The last row is selected, and the returned object is passed on directly,
						// because Table.select raises no selection event to fill the item table.
						formatNameTableViewer.getTable().select(formatNameTableViewer.getTable().getItemCount() - 1);
						setInputTypeItemTableViewer(newRfnd);
					}
				}
				dlg = null;
			}
		});
		
		final Button minus = new Button(tablecontrol,SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		minus.setLayoutData(gd);
		minus.setText("delete");
		minus.addSelectionListener(new SelectionAdapter() {
			// Deletes the selected format, except row 0 (Default). Afterwards the type's chosen
			// format is always reset to 0, even when the deleted row was not the checked one, and
			// Default is checked, selected and shown.
			public void widgetSelected(SelectionEvent e) {
				System.out.println("delete");
				ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
				if(rfnd != null) {						
					ArrayList formatNameList = (ArrayList)formatNameTableViewer.getInput();
					if(formatNameList.get(0).equals(rfnd)) {	// Defaultは削除不可
						return;
					}
					ReferenceFormatData rfd = getSelectionTypeTableViewer();
					if(rfd != null) {
						// The item table and sample are cleared before removal, so nothing
						// displayed refers to the removed format.
						setInputTypeItemTableViewer(null);
						rfd.removeFormatName(rfnd);
						formatNameTableViewer.setInput(rfd.getFormatNameList());
						rfd.setFormatNameListIndex(0);
						formatNameTableViewer.getTable().getItem(0).setChecked(true);
						formatNameTableViewer.getTable().select(0);
						setInputTypeItemTableViewer((ReferenceFormatNameData)rfd.getFormatNameList().get(0));
					}
				}
			}
		});
	}
	
	/**
	 * 文書種別テーブルが選択されたときに実行される。
	 * フォーマット名の新しいリストを表示し、選択データに対して選択フィールド一覧テーブル／フォーマットサンプル文字列を表示する。
	 * @param rfd
	 */
	private void selectTypeTableViewer(ReferenceFormatData rfd) {
		this.formatNameTableViewer.getTable().deselectAll();
		this.formatNameTableViewer.setInput(rfd.getFormatNameList());
		for(int i = 0;i < rfd.getFormatNameList().size();i++) {
			ReferenceFormatNameData rfnd = (ReferenceFormatNameData)rfd.getFormatNameList().get(i);
			this.formatNameTableViewer.setChecked(rfnd,rfd.getFormatNameListIndex() == i);
		}
		
		this.formatNameTableViewer.getTable().select(rfd.getFormatNameListIndex());
		ReferenceFormatNameData rfnd = (ReferenceFormatNameData)rfd.getFormatNameList().get(rfd.getFormatNameListIndex());
		this.setInputTypeItemTableViewer(rfnd);
	}
	
	/**
	 * 「フォーマット名テーブル」で選択されているFormatNameDataオブジェクトを返します。
	 * @return
	 */
	final ReferenceFormatNameData getSelectionFormatNameTableViewer() {

		ISelection selection = formatNameTableViewer.getSelection();
		if(selection != null) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj !=null && obj instanceof ReferenceFormatNameData) {
				return (ReferenceFormatNameData)obj;
			}
		}
		return null;
	}

	/**
	 * 「文書種別テーブル」で選択されているReferenceFormatDataオブジェクトを返します。
	 * @return
	 */
	final ReferenceFormatData getSelectionTypeTableViewer() {

		ISelection selection = typeTableViewer.getSelection();
		if(selection != null) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj !=null && obj instanceof ReferenceFormatData) {
				return (ReferenceFormatData)obj;
			}
		}
		return null;
	}

	/**
	 * 「フィールド項目テーブル」で選択されているTypeItemDataオブジェクトを返します。
	 * @return
	 */
	final ReferenceFormatTypeItemData getSelectionTypeItemTableViewer() {

		ISelection selection = typeItemTableViewer.getSelection();
		if(selection != null) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if(obj !=null && obj instanceof ReferenceFormatTypeItemData) {
				return (ReferenceFormatTypeItemData)obj;
			}
		}
		return null;
	}
	
	/**
	 * フォーマット名テーブルで選択されたオブジェクトをセットして
	 * フィールド項目テーブル、ボタンバー、サンプル文字列を更新します。
	 * 
	 * @param rfnd 選択されたフォーマット名オブジェクト
	 */
	final void setInputTypeItemTableViewer(ReferenceFormatNameData rfnd) {
		if(rfnd != null) {
			typeItemTableViewer.setInput(rfnd.getTypeItemList());
			for(int i = 0;i < rfnd.getTypeItemList().size();i++) {
				ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)rfnd.getTypeItemList().get(i);
				typeItemTableViewer.setChecked(rftid,rftid.getCheck());
			}
			this.boldButton.setSelection(false);		// ボタンバー更新
			this.italicButton.setSelection(false);
			this.underlineButton.setSelection(false);

			int selectIndex = rfnd.getFontItemIndex();
			if(selectIndex >= 0 && selectIndex < ReferenceFormatNameData.fontitems.length) {
				this.fontCombo.select(selectIndex);		// フォントコンボ更新
			}else {
				this.fontCombo.deselectAll();
			}
			
			this.fontSizeSpinner.setSelection(rfnd.getFontSize());
			
			// The font is set before the text, so the styles that setSampleString applies are laid
			// out with the format's own font.
			this.setSampleFont(rfnd.getFontname(),rfnd.getFontSize());	// 表記サンプル更新
			String formatString = rfnd.getFormatString();
			if(formatString == null || formatString.length() == 0) {
				rfnd.initializeFormatString();
			}
			this.setSampleString(rfnd);
		}else {
			typeItemTableViewer.setInput(null);
			this.boldButton.setSelection(false);		// ボタンバー更新
			this.italicButton.setSelection(false);
			this.underlineButton.setSelection(false);
			this.fontCombo.deselectAll();
			this.fontSizeSpinner.setSelection(12);
			
			this.setSampleFont(ReferenceFormatNameData.fontitems[0],12);
			// setText fires the sample's modify listener, which writes the empty text into
			// whichever format is still selected in the list.
			this.sampleStyledText.setText("");
		}
	}
	
	/**
	 * 右側のコンポジション
	 * TabelViewerおよびボタン、表記サンプルの設置
	 */
	private void createRightComposite(Composite parent) 
	{
		GridLayout gl = null;
		
		Composite right = new Composite(parent,SWT.BORDER);
		gl = new GridLayout(1,false);
		gl.marginWidth = 2;
		gl.marginHeight = 2;
		right.setLayout(gl);
		
		/**
		 * 上側テーブル（フィールド項目）の設置
		 */
		typeItemTableViewer = CheckboxTableViewer.newCheckList(right,SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.FULL_SELECTION);
		typeItemTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		typeItemTableViewer.getTable().setLinesVisible(true);
		
		typeItemTableViewer.setContentProvider(new ViewContentProvider());
		typeItemTableViewer.setLabelProvider(new ViewLabelProvider(this));
		
		typeItemTableViewer.getTable().addListener(SWT.Selection, new Listener() {
			// Keeps an item's check flag and the format string in step. Checking inserts the
			// item's tag if it is absent; unchecking removes the first occurrence of the tag.
			// Either change redraws the sample. A format whose string is null is left untouched.
			public void handleEvent(Event event) {
				if(event.detail == SWT.CHECK) {
					TableItem item = (TableItem)event.item;
					Object obj = item.getData();
					if(obj instanceof ReferenceFormatTypeItemData) {
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)obj;
						rftid.setCheck(item.getChecked());
						
						ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
						if(rfnd != null) {
							String formatString = rfnd.getFormatString();
							if(formatString != null) {
								StringBuffer strBuf = new StringBuffer(formatString);
								if(rftid.getCheck()) {		// 新規追加された場合
									// position is the item's place in list order, and max is the
									// last index. The tag goes before the tag of the next checked
									// item that follows it in list order and is already in the
									// string, so string order follows list order.
									int position = rfnd.getTypeItemList().indexOf(rftid);
									int max = rfnd.getTypeItemList().size() - 1;

									int index = strBuf.indexOf(rftid.getTag());		// 既にフォーマット文字列に存在する場合
									if(index == -1) {												// これ以降の挿入処理は不要
										if(max > position) {
											int tmpIndex = -1;
											for(int i = position+1;i < rfnd.getTypeItemList().size();i++) {
												ReferenceFormatTypeItemData tmp = (ReferenceFormatTypeItemData)rfnd.getTypeItemList().get(i);
												if(tmp.getCheck()) {
													tmpIndex = strBuf.indexOf(tmp.getTag());
													if(tmpIndex != -1) {
														// Example: items A, B, C with tags tA, tB, tC and
														// string "tA tC". Checking B looks from C onward,
														// finds tC at index 3 and inserts there, giving "tA
														// tBtC"; no separator is added.
														strBuf.insert(tmpIndex,rftid.getTag());
														break;
													}
												}
											}
											// No later checked item had its tag in the string, so
											// the tag is appended at the end.
											if(tmpIndex == -1) {
												strBuf.append(rftid.getTag());
											}
											
										}else if(max == position) {
											strBuf.append(rftid.getTag());
										}
										rfnd.setFormatString(strBuf.toString());
										setSampleString(rfnd);
									}
									
								}else {	// チェックが外された場合（テーブルのタグ文字列が存在するなら削除する）
									int index = strBuf.indexOf(rftid.getTag());
									if(index != -1) {
										strBuf.replace(index, index + rftid.getTag().length(), "");
										rfnd.setFormatString(strBuf.toString());
										setSampleString(rfnd);
									}
								}
							}
							
							
						}
					}
				}
			}
		});
		typeItemTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Mirrors the selected item's three flags onto the style buttons so they show and edit
			// that item.
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				if(selection == null)
					return;
				
				Object obj = selection.getFirstElement();
				if(obj instanceof ReferenceFormatTypeItemData) {
					ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)obj;
					boldButton.setSelection(data.getBold());
					italicButton.setSelection(data.getItalic());
					underlineButton.setSelection(data.getUnderline());					
				}
			}
		});
		
		typeItemTableViewer.getTable().setHeaderVisible(true);
		
		// The column order here fixes the indices 1 to 3 that ViewLabelProvider.getColumnImage
		// tests.
		TableColumn tc = new TableColumn(typeItemTableViewer.getTable(),SWT.LEFT,0);
		tc.setWidth(150);
		tc.setResizable(true);
		tc.setText("Name");
		
		TableColumn tc1 = new TableColumn(typeItemTableViewer.getTable(),SWT.CENTER,1);
		tc1.setWidth(50);
		tc1.setResizable(true);
		tc1.setText("Bold");
		
		TableColumn tc2 = new TableColumn(typeItemTableViewer.getTable(),SWT.CENTER,2);
		tc2.setWidth(50);
		tc2.setResizable(true);
		tc2.setText("Italic");
		
		TableColumn tc3 = new TableColumn(typeItemTableViewer.getTable(),SWT.CENTER,3);
		tc3.setWidth(100);
		tc3.setResizable(true);
		tc3.setText("Underline");
		
		// Drag and drop only moves rows inside this same table. The payload is the dragged row's
		// index in the viewer input, carried as an Integer.
		ReferenceFormatTypeItemTransfer rftiTransfer = ReferenceFormatTypeItemTransfer.getInstance();
		Transfer[] transferTypes = new Transfer[]{rftiTransfer};
		
		typeItemTableViewer.addDragSupport(DND.DROP_MOVE, transferTypes, new DragTableAdapter(this));
		typeItemTableViewer.addDropSupport(DND.DROP_MOVE, transferTypes, new DropTableAdapter(this));
		
		
		/**
		 * フォントの属性を設定するコンポジット
		 */
		Composite attrComposite = new Composite(right,SWT.NONE);
		attrComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gl = new GridLayout(2,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		attrComposite.setLayout(gl);
		
		/**
		 * ボールド、イタリック、アンダーラインのボタンバー
		 */
		Group fg1 = new Group(attrComposite,SWT.NONE);
		fg1.setLayoutData(new GridData(GridData.FILL_BOTH));
		fg1.setLayout(new GridLayout(3,false));
		
		boldButton = new Button(fg1,SWT.CHECK);
		boldButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		boldButton.setText("Bold");
		boldButton.addSelectionListener(new SelectionAdapter() {
			// Stores the new flag on the selected item, restyles its tag in the sample, and
			// refreshes its row so the Bold icon appears or disappears. The next two handlers do
			// the same for italic and underline.
			public void widgetSelected(SelectionEvent e) {
				ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
				if(data != null) {
					data.setBold(((Button)e.getSource()).getSelection());
					setStyleSampleString(data);
					typeItemTableViewer.update(data, null);
				}
			}		
		});
		
		italicButton = new Button(fg1,SWT.CHECK);
		italicButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		italicButton.setText("Italic");
		italicButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
				if(data != null) {
					data.setItalic(((Button)e.getSource()).getSelection());
					setStyleSampleString(data);
					typeItemTableViewer.update(data, null);
				}
			}		
		});
		
		underlineButton = new Button(fg1,SWT.CHECK);
		underlineButton.setLayoutData(new GridData(GridData.GRAB_VERTICAL));
		underlineButton.setText("Underline");
		underlineButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceFormatTypeItemData data = getSelectionTypeItemTableViewer();
				if(data != null) {
					data.setUnderline(((Button)e.getSource()).getSelection());
					setStyleSampleString(data);
					typeItemTableViewer.update(data, null);
				}
			}		
		});
		
		/**
		 * フォントコンボ、フォントサイズスピナ
		 */
		Group fg2 = new Group(attrComposite,SWT.NONE);
		fg2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fg2.setLayout(new GridLayout(2,false));
		
		fontCombo = new Combo(fg2,SWT.READ_ONLY);
		// The combo is read-only, so its selection index always points into fontitems; that index
		// is what the format stores.
		fontCombo.setItems(ReferenceFormatNameData.fontitems);
		fontCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Font and size belong to the whole format, not to one item, so these go to the
				// selected format and rebuild the sample font.
				ReferenceFormatNameData data = getSelectionFormatNameTableViewer();
				if(data != null) {
					data.setFontItemIndex(((Combo)e.getSource()).getSelectionIndex());
					setSampleFont(data.getFontname(),data.getFontSize());
				}
			}		
		});
		
		fontSizeSpinner = new Spinner(fg2,SWT.BORDER);
		// Sizes run from 8 to 64, start at 12, and step by 1, or by 4 per page.
		fontSizeSpinner.setMinimum(8);
		fontSizeSpinner.setMaximum(64);
		fontSizeSpinner.setSelection(12);
		fontSizeSpinner.setIncrement(1);
		fontSizeSpinner.setPageIncrement(4);
		fontSizeSpinner.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReferenceFormatNameData data = getSelectionFormatNameTableViewer();
				if(data != null) {
					data.setFontSize(((Spinner)e.getSource()).getSelection());
					setSampleFont(data.getFontname(),data.getFontSize());
				}
			}
		});
		
		/**
		 *　テキスト表記サンプル
		 */
		sampleStyledText = new StyledText(right,SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		sampleStyledText.setLayoutData(new GridData(GridData.FILL_BOTH));
		sampleStyledText.addModifyListener(new ModifyListener() {
			// Typing in the sample edits the selected format's string directly. Programmatic
			// setText calls (setSampleString, the null case) also fire this listener and write
			// their text back into the selected format.
			public void modifyText(ModifyEvent e) {
				StyledText text = (StyledText)e.getSource();
				ReferenceFormatNameData rfnd = getSelectionFormatNameTableViewer();
				if(rfnd != null) {
					rfnd.setFormatString(text.getText());
				}
			}
		});
	}

	/**
	 * The new font is installed before the old one is disposed, so the StyledText never holds a
	 * disposed font. The null device makes SWT use the current display.
	 */
	private void setSampleFont(String name, int size) {
		Font oldFont = sampleFont;
		sampleFont = new Font(null, name, size, SWT.NORMAL);
		sampleStyledText.setFont(sampleFont);
		if(oldFont != null) {
			oldFont.dispose();
		}
	}

	/**
	 * StyledText.setText drops all earlier style ranges, so styles are reapplied for every checked
	 * item after the text is replaced. Unchecked items stay plain even if their tag is present.
	 */
	private void setSampleString(ReferenceFormatNameData rfnd) {
		this.sampleStyledText.setText(rfnd.getFormatString());

		for(int i = 0;i < rfnd.getTypeItemList().size();i++) {
			ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)rfnd.getTypeItemList().get(i);
			if(rftid.getCheck()) {	// チェックされている項目にスタイルを設定する
				setStyleSampleString(rftid);
			}
		}
	}
	
	/**
	 * Styles only the first occurrence of the item's tag; if the tag is absent, nothing is styled.
	 * Example: a tag beginning with % found at index 4 for an item named "Title" gives start 5 and
	 * length 5, covering "Title" but not the %. Bold and italic are OR-ed onto a normal base, and
	 * setStyleRange replaces earlier styling in that span.
	 */
	final void setStyleSampleString(ReferenceFormatTypeItemData rftid) {
		int index = this.sampleStyledText.getText().indexOf(rftid.getTag());
		if(index != -1) {
			// %〜スペースまでがタグであるとして、そこに対するスタイル属性をsampleStyledTextへ設定
			StyleRange styleR = new StyleRange();
			styleR.start = index + 1;								// %文字をスキップして設定
			styleR.length = rftid.getItemName().length();		// 項目名の長さを設定
			styleR.fontStyle = SWT.NORMAL;
			if(rftid.getBold()) {
				styleR.fontStyle |= SWT.BOLD;
			}
			if(rftid.getItalic()) {
				styleR.fontStyle |= SWT.ITALIC;
			}

			styleR.underline = rftid.getUnderline();
			this.sampleStyledText.setStyleRange(styleR);
		}
	}
	
	private static class DragTableAdapter extends DragSourceAdapter {

		final ReferenceFormatPreferencePage page;

		private DragTableAdapter(ReferenceFormatPreferencePage page) {
			this.page = page;
		}

		/**
		 * Supplies the first selected item's index in the input list as an Integer. If the
		 * requested transfer type is unsupported or the item is not found, e.data is left unset.
		 */
		public void dragSetData(DragSourceEvent e) {
			System.out.println("dragSetData");
			IStructuredSelection selection = (IStructuredSelection)page.typeItemTableViewer.getSelection();
			if(selection != null && selection.size() > 0) {
				if(ReferenceFormatTypeItemTransfer.getInstance().isSupportedType(e.dataType)) {
					ReferenceFormatTypeItemData obj = (ReferenceFormatTypeItemData)selection.getFirstElement();
					ArrayList al = (ArrayList)page.typeItemTableViewer.getInput();
					int index = al.indexOf(obj);
					if(index != -1) {
						Integer integer = new Integer(index);
						e.data = integer;
					}
				}
			}
		}

		public void dragStart(DragSourceEvent e) {
			System.out.println("dragStart");
			e.doit = true;
		}

		public void dragFinished(DragSourceEvent e) {
			System.out.println("dragFinished");
		}
	}
	
	private static class DropTableAdapter extends DropTargetAdapter {

		final ReferenceFormatPreferencePage page;

		private DropTableAdapter(ReferenceFormatPreferencePage page) {
			this.page = page;
		}
		public void drop(DropTargetEvent e) {
			// Moves the dragged item to the row under the pointer, or to the end when dropped
			// below the last row, then reassigns the format string's tags to the new order and
			// reapplies check marks.
			System.out.println("Drop");
			if(ReferenceFormatTypeItemTransfer.getInstance().isSupportedType(e.currentDataType)) {
				TableItem ti = (TableItem)e.item;
				String replaceString = "<_____>";
				if(ti != null) {
					// The table index of the row under the pointer; it stays 0 if that row is not
					// found.
					int position = 0;

					for(int i = 0;i < page.typeItemTableViewer.getTable().getItemCount();i++) {
						if(ti.equals(page.typeItemTableViewer.getTable().getItem(i))) {
							position = i;
							break;
						}
					}
					ReferenceFormatNameData rfnd = page.getSelectionFormatNameTableViewer();
					ArrayList newAl = rfnd.getTypeItemList();
					Integer integer = (Integer)e.data;
					if(integer != null) {
						// Moving up: remove from the source, then insert at the target, so the
						// item takes the target's place. Example: [A,B,C,D], dragging D (3) onto B
						// (1) gives [A,D,B,C].
						if(position < integer.intValue()) {
							ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
							// intValue() is needed here: passing the Integer itself would pick
							// ArrayList.remove(Object) and remove by equality instead of by index.
							newAl.remove(integer.intValue());
							newAl.add(position,rftid);
							
						}else if(integer.intValue() < position) {
							ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
							newAl.add(position + 1,rftid);
							newAl.remove(integer.intValue());
							
						}
						page.typeItemTableViewer.setInput(newAl);
						StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());
						
						// 既存文字列すべてをパラメータ文字列に置き換える
						for(int i = 0;i < newAl.size();i++) {
							ReferenceFormatTypeItemData olddata = (ReferenceFormatTypeItemData)newAl.get(i);
							int index = strBuf.indexOf(olddata.getTag());
							if(index != -1) {
								strBuf.replace(index, index + olddata.getTag().length(), replaceString);
							}
						}

						// すべてのテーブルアイテムに対するすべてのパラメータ文字列を実際の参照型に置換する
						int strIndex = 0;
						int alIndex = 0;
						// Second pass: the placeholders are filled left to right with the tags of
						// checked items in the new list order. Example: "tA, tB (tC)" with order
						// C, A, B, all checked, goes through "<_____>, <_____> (<_____>)" to "tC,
						// tA (tB)".
						for(alIndex = 0;alIndex < newAl.size();alIndex++) {
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()) {
								strIndex = strBuf.indexOf(replaceString,strIndex);	// 検索開始位置は前回見つけた場所からとする
								if(strIndex == -1) {						// おかしいので途中であれ脱出
									break;
								}
								strBuf.replace(strIndex, strIndex + replaceString.length(), newdata.getTag());
								strIndex += newdata.getTag().length();
							}
						}
						
						// Any placeholder after the last filled one has no checked item for it and
						// is removed.
						while(strIndex != -1) {											// 対応するCheckedが存在しない場合は不要なのでフォーマット文字列から削除
							strIndex = strBuf.indexOf(replaceString,strIndex);
							if(strIndex != -1) {
								strBuf.replace(strIndex, strIndex + replaceString.length(), "");
							}
						}
						// alIndex is below the list size only if the fill loop ran out of
						// placeholders. The checked items still left are appended, each after a
						// space.
						for(;alIndex < newAl.size();alIndex++) {					// 残っているCheckedアイテムはフォーマットの最後に加えます。
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()) {
								strBuf.append(" " + newdata.getTag());
							}
						}
						rfnd.setFormatString(strBuf.toString());
						page.setSampleString(rfnd);
					}
					// Each rebuilt row gets its stored check flag again, so the check marks match
					// the data after setInput.
					for(int i = 0;i < newAl.size();i++) {
						ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)newAl.get(i);
						page.typeItemTableViewer.setChecked(data,data.getCheck());
					}
				}else {
					// Dropped below the last row: the item is moved to the end of the list and the
					// same tag reassignment follows. Adding before removing keeps the source index
					// valid; for example, [A,B,C] with A dragged becomes [A,B,C,A] and then
					// [B,C,A].
					ReferenceFormatNameData rfnd = page.getSelectionFormatNameTableViewer();
					ArrayList newAl = rfnd.getTypeItemList();
					Integer integer = (Integer)e.data;
					if(integer != null) {
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)newAl.get(integer);
						newAl.add(rftid);
						// As above, intValue() selects removal by index rather than by equality.
						newAl.remove(integer.intValue());
						
						page.typeItemTableViewer.setInput(newAl);
						StringBuffer strBuf = new StringBuffer(rfnd.getFormatString());
						
						// 既存文字列すべてをパラメータ文字列に置き換える
						for(int i = 0;i < newAl.size();i++) {
							ReferenceFormatTypeItemData olddata = (ReferenceFormatTypeItemData)newAl.get(i);
							int index = strBuf.indexOf(olddata.getTag());
							if(index != -1) {
								strBuf.replace(index, index + olddata.getTag().length(), replaceString);
							}
						}

						// すべてのテーブルアイテムに対するすべてのパラメータ文字列を実際の参照型に置換する
						int strIndex = 0;
						int alIndex = 0;
						for(alIndex = 0;alIndex < newAl.size();alIndex++) {
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()) {
								strIndex = strBuf.indexOf(replaceString,strIndex);	// 検索開始位置は前回見つけた場所からとする
								if(strIndex == -1) {						// おかしいので途中であれ脱出
									break;
								}
								strBuf.replace(strIndex, strIndex + replaceString.length(), newdata.getTag());
								strIndex += newdata.getTag().length();
							}
						}
						
						while(strIndex != -1) {											// 対応するCheckedが存在しない場合は不要なのでフォーマット文字列から削除
							strIndex = strBuf.indexOf(replaceString,strIndex);
							if(strIndex != -1) {
								strBuf.replace(strIndex, strIndex + replaceString.length(), "");
							}
						}
						for(;alIndex < newAl.size();alIndex++) {					// 残っているCheckedアイテムはフォーマットの最後に加えます。
							ReferenceFormatTypeItemData newdata = (ReferenceFormatTypeItemData)newAl.get(alIndex);
							if(newdata.getCheck()) {
								strBuf.append(" " + newdata.getTag());
							}
						}
						rfnd.setFormatString(strBuf.toString());
						page.setSampleString(rfnd);
					}
					for(int i = 0;i < newAl.size();i++) {
						ReferenceFormatTypeItemData data = (ReferenceFormatTypeItemData)newAl.get(i);
						page.typeItemTableViewer.setChecked(data,data.getCheck());
					}
				}
				
			}
		}
		public void dragOver(DropTargetEvent e) {
			// Lets the table scroll while the pointer is held near its edge during a drag.
			e.feedback |= DND.FEEDBACK_SCROLL;
		}
	}
	
	/**
	 * Runs on OK and Apply. The document store is rewritten first, then every format of every
	 * type, in table order, is registered with ReferenceFormatDomImpl under the type's ID.
	 */
	private void DoSave() {
		this.saveReferenceFormat();

		for(int i = 0;i < typeTableViewer.getTable().getItemCount();i++) {
			ReferenceFormatData rfd = (ReferenceFormatData)typeTableViewer.getElementAt(i);
			ArrayList al = rfd.getFormatNameList();
			
			for(int j = 0;j < al.size();j++) {
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)al.get(j);
				ReferenceFormatDomImpl.setReferenceFormatTable(rfd.getID(), rfnd);
			}
		}
	}
		
	/**
	 * Replaces stored settings wholesale: all "/referenceformat" documents are deleted in one
	 * batch, then one new document per type row is added in a second batch. A type whose writeDoc
	 * returned null gets no document, so its stored settings are gone after saving. Without a
	 * plugin instance nothing is saved.
	 */
	private void saveReferenceFormat() {	
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null)
			return;
		
		String xpath = new String();
		xpath += "/referenceformat";
		System.out.println("xpath = " + xpath);
		
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"referenceformat");
		ArrayList docs = plugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		if(docs.size() > 0) {
			ArrayList reqs = new ArrayList();
			for(int i = 0;i < docs.size();i++) {
				reqs.add(new Request(Request.CMD_DELDOCUMENT,(Document)docs.get(i),"referenceformat"));			
			}
			plugin.updateDocuments(reqs,"jp.quadevex.concierge.framework.preferences.ReferenceFormatPreferencePage");
			
			reqs.clear();
			reqs = null;
		}
		docs = null;	
		ArrayList reqs = new ArrayList();
		for(int i = 0;i < typeTableViewer.getTable().getItemCount();i++) {						
			ReferenceFormatData rfd = (ReferenceFormatData)typeTableViewer.getElementAt(i);
			Document doc = writeDoc(rfd);
			if(doc != null) {
				reqs.add(new Request(Request.CMD_ADDDOCUMENT,doc,"referenceformat"));
			}
		}
		
		if(reqs.size() > 0) {

			plugin.updateDocuments(reqs,"jp.quadevex.concierge.framework.preferences.ReferenceFormatPreferencePage");
		}
	}
	
	/**
	 * Builds one "referenceformat" document for a type. The root carries the type ID and the
	 * chosen format index, and each format becomes a "format" element with its font attributes and
	 * the format string as text. Item child elements appear in list order, and that order is what
	 * readDoc restores. Flags are written as "true" or "false".
	 */
	private Document writeDoc(ReferenceFormatData rfd) {
		
		Document doc = null;
		try {
			doc = jp.quadevex.concierge.util.DomImpl.createDocument("referenceformat",true);
			Element root_elem = doc.getDocumentElement();
			root_elem.setAttribute("typeid", String.valueOf(rfd.getID()));
			root_elem.setAttribute("select", String.valueOf(rfd.getFormatNameListIndex()));
			
			ArrayList formatNameList = rfd.getFormatNameList();
			for(int j = 0;j < formatNameList.size();j++) {
				ReferenceFormatNameData rfnd = (ReferenceFormatNameData)formatNameList.get(j);
				
				// The format name is kept in the "formatname" attribute, so it may hold any text.
				// Item names become element names. A name that DOM rejects makes createElement
				// throw, the catch below returns null, and saveReferenceFormat then sends no
				// document for that type.
				Element rfnd_elem = doc.createElement("format");
				root_elem.appendChild(rfnd_elem);
				rfnd_elem.setAttribute("formatname", rfnd.getName());
				rfnd_elem.setAttribute("fontname", rfnd.getFontname());
				rfnd_elem.setAttribute("fontsize", String.valueOf(rfnd.getFontSize()));
				jp.quadevex.concierge.util.DomImpl.setElementText(rfnd_elem, rfnd.getFormatString());
				
				ArrayList typeItemList = rfnd.getTypeItemList();
				for(int k = 0;k < typeItemList.size();k++) {
					ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(k);
					
					// Element names are the item names, which is how readDoc matches stored items
					// to the type's items.
					Element rftid_elem = doc.createElement(rftid.getItemName());
					rfnd_elem.appendChild(rftid_elem);
					rftid_elem.setAttribute("visible", String.valueOf(rftid.getCheck()));
					rftid_elem.setAttribute("bold", String.valueOf(rftid.getBold()));
					rftid_elem.setAttribute("italic", String.valueOf(rftid.getItalic()));
					rftid_elem.setAttribute("underline", String.valueOf(rftid.getUnderline()));
				}
			}
		}catch(Exception e) {
			doc = null;
		}
		
		return doc;
	}
	
	/**
	 * Loads the first stored document whose typeid matches, if any. A missing or empty "select"
	 * counts as 0. Each element child of the root becomes a new format with font, size and string.
	 * Stored item elements only reorder and update items already in the format's list; they never
	 * add items.
	 */
	private void readDoc(ReferenceFormatData rfd) {
		String xpath = "/referenceformat[@typeid='" + String.valueOf(rfd.getID()) + "']";
		System.out.println("xpath = " + xpath);
		
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"referenceformat");
		ArrayList docs = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		if(docs.size() > 0) {
			Document doc = (Document)docs.get(0);
			Element root_elem = doc.getDocumentElement();
			
			String selectString = root_elem.getAttribute("select");
			if(selectString == null || selectString.length() == 0) {
				selectString = "0";
			}
			rfd.setFormatNameListIndex(Integer.valueOf(selectString));
			
			for(Node rfnd_node = root_elem.getFirstChild();rfnd_node != null;rfnd_node = rfnd_node.getNextSibling()) {	// フォーマット名（一覧を読む）

				if(rfnd_node.getNodeType() == Node.ELEMENT_NODE) {
					// Older documents hold the format name as the element name.
					ReferenceFormatNameData rfnd = rfd.newFormatName(((Element)rfnd_node).hasAttribute("formatname") ? ((Element)rfnd_node).getAttribute("formatname") : rfnd_node.getNodeName());
					rfnd.setFontname(((Element)rfnd_node).getAttribute("fontname"));
					String fontsize = ((Element)rfnd_node).getAttribute("fontsize");
					rfnd.setFontSize(Integer.valueOf(fontsize));
					
					String formatString = jp.quadevex.concierge.util.DomImpl.getElementText((Element)rfnd_node);
					rfnd.setFormatString(formatString);
					

					ArrayList typeItemList = rfnd.getTypeItemList();
					
					// location counts items placed so far. Each stored element is looked up from
					// location onward, moved to location and given its flags. Example: list
					// [A,B,C] and stored C, A: C moves to 0 giving [C,A,B]; A is already at 1; B
					// is left over.
					int location = 0;
					for(Node rftid_node = rfnd_node.getFirstChild();rftid_node != null;rftid_node = rftid_node.getNextSibling()) {	// タイプアイテムの読み
						if(rftid_node.getNodeType() == Node.ELEMENT_NODE) {
							// Searching from location means a name repeated in the document cannot
							// match an item that was already placed, and a stored name with no
							// matching item is skipped.
							for(int i = location;i < typeItemList.size();i++) {
								ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(i);
								
								if(rftid.getItemName().equals(rftid_node.getNodeName())) {
									typeItemList.remove(rftid);
									
									typeItemList.add(location,rftid);
									
									rftid.setCheck(((Element)rftid_node).getAttribute("visible").equals("true"));
									rftid.setBold(((Element)rftid_node).getAttribute("bold").equals("true"));
									rftid.setItalic(((Element)rftid_node).getAttribute("italic").equals("true"));
									rftid.setUnderline(((Element)rftid_node).getAttribute("underline").equals("true"));
									
									location++;
									
									break;
								}
							}
						}
					}
					// Items the document did not mention end up after all stored ones and are
					// shown unchecked.
					for(;location < typeItemList.size();location++) {
						ReferenceFormatTypeItemData rftid = (ReferenceFormatTypeItemData)typeItemList.get(location);
						
						rftid.setCheck(false);															
					}
									
				}
			}
		}
		ArrayList formatNameList = rfd.getFormatNameList();
		// With no stored document, or one without format elements, a "Default" format is created
		// and chosen. This keeps index 0 as the Default row that the rename and delete handlers
		// protect.
		if(formatNameList.size() == 0) {
			rfd.newFormatName("Default");
			rfd.setFormatNameListIndex(0);
		}
	}
	
	/**
	 * Each "type" document returned becomes one row of the type table. Without a plugin instance
	 * this returns null instead of a list.
	 */
	protected java.util.ArrayList GetTypeDocuments() {

		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if(plugin == null)
			return null;
		
		String xpath = "/type";
		System.out.println("xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + list.size());
		
		return list;
	}
}
