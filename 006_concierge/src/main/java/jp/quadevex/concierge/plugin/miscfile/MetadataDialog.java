/*
 * Dialog that edits one MiscFile metadata document. The constructor loads every type schema
 * registered under the plug-in ID into typenames and schemas. setDocument must be called before
 * opening, because createDialogArea builds the type combo, four text fields keyed by tag name and
 * the file buttons, and then fills them from metadata. Edits set ismodified, which adds "*" to the
 * shell title. Save writes the type and each field back through the schema's parsers and submits
 * an update tagged with sender. Closing the shell resets the per-document state.
 */
package jp.quadevex.concierge.plugin.miscfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.MiscFilePlugin;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  MiscFile メタデータ編集ダイアログ
 */
public class MetadataDialog extends ConciergeDialog{
	
	/**
	 * Pixel values for the FormLayout rows: labels span x 0 to WIDTH, and each row is HEIGHT tall
	 * except Comment, which is HEIGHT*12 = 180.
	 */
	private static final int VMARGIN = 5;
	private static final int HMARGIN = 2;
	private static final int HEIGHT  = 15;
	private static final int WIDTH   = 65;
	
	private Document schema = null;
	private Document metadata = null;
	private ArrayList<String> typenames = null;
	/**
	 * Keyed by type name, so two schemas with the same name leave only the last in the table.
	 */
	private Hashtable<String,Document> schemas = new Hashtable<String,Document>();
	/**
	 * Maps a tag name to its text field and also decides which parser elements are shown and
	 * saved.
	 */
	private Hashtable<String,Text> texthash = null;
	private Combo tcombo = null;	
	/**
	 * Passed to updateDocuments on save, and compared with PLUGIN_ID in setDocument to choose the
	 * starting modified state.
	 */
	private Object sender = null;
	private Shell myshell = null;
	/**
	 * Drives both the "*" title suffix and the save prompt on Close.
	 */
	private boolean ismodified = false;
	private String filename = "no file";
	
	/**
	 * メタデータ編集ダイアログ コンストラクタ
	 * @param shell 親シェル
	 * @param style スタイルフラグ
	 */
	public MetadataDialog (Shell shell, int style) {
		// The style argument is not used; the shell always gets only a title bar and a close box.
		super(shell, SWT.TITLE|SWT.CLOSE);
		texthash = new Hashtable<String,Text>();
		
		String xpath = "/type[@pluginid='"+MiscFilePlugin.PLUGIN_ID+"']";
		Request request= new Request(Request.CMD_XPATHQUERY,xpath,"type");		
		ArrayList ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(request);
		typenames = new ArrayList<String>();
		// schema ends as the last schema in the query result. That one is used for new documents
		// and for a type none of them names, and it stays null if none was found. Parsers are
		// looked up in the schema of the document's own type, kept by name in schemas.
		for (int i=0;i<ret.size();i++) {
			schema = (Document)ret.get(i);
			typenames.add(TypeDomImpl.getTypeName(schema));
			schemas.put(TypeDomImpl.getTypeName(schema), schema);
		}
	}
	
	protected void handleShellCloseEvent() {		
		super.handleShellCloseEvent();
		// Drops the document, sender and modified flag so nothing from this edit carries into the
		// next.
		metadata = null;
		texthash = null;
		sender = null;
		ismodified = false;
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite dialog = (Composite)super.createDialogArea(parent);
		dialog.setLayout(new GridLayout(1, false));
		
		// Items are added in typenames order, so a combo index equals a typenames index, which
		// updateDocument relies on.
		tcombo = new Combo(dialog,SWT.READ_ONLY);
		for (int i=0;i<typenames.size();i++) {
			tcombo.add(typenames.get(i));
		}
		tcombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Group g1 = new Group(dialog,SWT.SHADOW_ETCHED_OUT);
		g1.setText("Metadata");
		g1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		g1.setLayout(new FormLayout());
		Label lb1 = new Label(g1,SWT.NONE);
		lb1.setText("Title");
		lb1.setAlignment(SWT.RIGHT);
		FormData fdr = new FormData();
		// Each row attaches its top to the control above plus VMARGIN; each text field runs from
		// its label's right edge to 5 pixels short of the group's right edge.
		fdr.top = new FormAttachment(tcombo,VMARGIN);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
		lb1.setLayoutData(fdr);
		Text tx1 = new Text(g1,SWT.SINGLE|SWT.BORDER);
		FormData fdl = new FormData();
		fdl.top = new FormAttachment(tcombo,VMARGIN);
		fdl.left = new FormAttachment(lb1,HMARGIN);
		fdl.right = new FormAttachment(100,-VMARGIN);
		fdl.height = HEIGHT;
		tx1.setLayoutData(fdl);
		texthash.put("Title",tx1);
		Label lb2 = new Label(g1,SWT.NONE);
		lb2.setText("Keywords");
		lb2.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx1,VMARGIN);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
		lb2.setLayoutData(fdr);
		Text tx2 = new Text(g1,SWT.SINGLE|SWT.BORDER);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx1,VMARGIN);
		fdl.left = new FormAttachment(lb2,HMARGIN);
		fdl.right = new FormAttachment(100,-VMARGIN);
		fdl.height = HEIGHT;
		tx2.setLayoutData(fdl);
		texthash.put("Keywords",tx2);
		Label lb3 = new Label(g1,SWT.NONE);
		lb3.setText("Comment");
		lb3.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx2,VMARGIN);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
		lb3.setLayoutData(fdr);
		// Multi-line and scrollable, 15*12 = 180 pixels tall.
		Text tx3 = new Text(g1,SWT.MULTI|SWT.V_SCROLL);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx2,VMARGIN);
		fdl.left = new FormAttachment(lb3,VMARGIN);
		fdl.right = new FormAttachment(100,-VMARGIN);
		fdl.height = HEIGHT*12;
		tx3.setLayoutData(fdl);
		texthash.put("Comment",tx3);		
		Label lb4 = new Label(g1,SWT.NONE);
		lb4.setText("IDs");
		lb4.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx3,VMARGIN);
		fdr.left = new FormAttachment(0,VMARGIN);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
		lb4.setLayoutData(fdr);
		Text tx4 = new Text(g1,SWT.SINGLE|SWT.BORDER);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx3,VMARGIN);
		fdl.left = new FormAttachment(lb4,HMARGIN);
		fdl.right = new FormAttachment(100,-VMARGIN);
		fdl.height = HEIGHT;
		tx4.setLayoutData(fdl);	
		texthash.put("IDs",tx4);

		Group g2 = new Group(dialog,SWT.SHADOW_ETCHED_IN);
		g2.setText("Resource File");
		g2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		g2.setLayout(new FormLayout());
		Button btnOpen = new Button(g2,SWT.OPEN);
		btnOpen.setText("Open");
		btnOpen.addMouseListener(new MouseListener(){
			public void mouseUp(MouseEvent e) {
				// Acts on mouse-up, using whatever metadata document is current.
				FileLauncher.LaunchFile(metadata);
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseDoubleClick(MouseEvent e) {
			}			
		});
		fdl = new FormData();
		fdl.top = new FormAttachment(0,HMARGIN*4);
		// The buttons sit on either side of the centre: Open spans 150 to 15 pixels left of it,
		// Change spans 15 to 150 pixels right of it, leaving a 30-pixel gap.
		fdl.left = new FormAttachment(50,-50*3);
		fdl.right = new FormAttachment(50,-15);
		fdl.bottom= new FormAttachment(100,-HMARGIN*4) ;
		btnOpen.setLayoutData(fdl);
		Button btnPath = new Button(g2,SWT.OPEN);
		btnPath.setText("Change");
		btnPath.addMouseListener(new MouseListener(){
			public void mouseUp(MouseEvent e) {
				FileDialog dialog = new FileDialog(myshell, SWT.OPEN);
				String path = dialog.open();
				// A null path means the file dialog was cancelled, so nothing changes.
				if (path==null) return;
				// Writes the path into the metadata at once, not only on save; the title shows the
				// base name, e.g. /a/b/report.pdf becomes "report.pdf*".
				DataDomImpl.setFilePath(metadata,path);
				filename = new File(path).getName();
				ismodified = true;
				updateTitle();
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseDoubleClick(MouseEvent e) {
			}			
		});
		fdl = new FormData();
		fdl.top = new FormAttachment(0,HMARGIN*4);
		fdl.left = new FormAttachment(50,15);
		fdl.right = new FormAttachment(50,50*3);
		fdl.bottom= new FormAttachment(100,-HMARGIN*4) ;
		btnPath.setLayoutData(fdl);
		
		
		// Must run after all fields exist, and needs metadata already set by setDocument.
		updateDocument();
		updateTitle();
		return dialog;
	}

	protected void initializeBounds(){
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Width is fixed at 430 pixels; height comes from the computed preferred size.
		getShell().setSize(430, size.y);
	}
	
	protected void configureShell(Shell myshell) {
		super.configureShell(myshell);
		// Kept for the file dialog, the message box and title updates; until this runs,
		// updateTitle does nothing.
		this.myshell = myshell;
	}
    
	protected void createButtonsForButtonBar(Composite parent) {
		// SWT.CLOSE and SWT.SAVE serve as button IDs, and buttonPressed matches on them.
		createButton(parent, SWT.CLOSE, "Close", true);
		createButton(parent, SWT.SAVE, "Save",true);
	}

	protected void buttonPressed(int button) {
		if (button==SWT.SAVE) {
			saveDocument();
			setReturnCode(OK);
			close();
		} else if (button==SWT.CLOSE) {
			// Prompts only when modified: Yes saves and returns OK, No returns CANCEL without
			// saving.
			if (ismodified) {
				MessageBox box = new MessageBox(myshell, SWT.ICON_WARNING | SWT.YES | SWT.NO );
				box.setMessage("The metadata was modified. Save before leaving?");
				int ret = box.open();
				if (ret==SWT.YES) {
					saveDocument();
					setReturnCode(OK);
					close();
				} else if (ret==SWT.NO) {
					setReturnCode(CANCEL);
					close();
				}
			} else {
				setReturnCode(CANCEL);
				close();
			}
		}
	}
	
	/**
	 * 編集する文書を設定
	 * @param metadata 文書
	 * @param sender 送信プラグイン
	 */
	public void setDocument(Document metadata, Object sender) {
		this.sender = sender;
		if (metadata==null) {
			// A null document becomes a new one built from the fallback schema and starts
			// unmodified.
			this.metadata = DataDomImpl.createDocument(schema);
			ismodified = false;
		} else {
			this.metadata = metadata;
			// A document whose sender is the plug-in ID starts as modified, so the title shows "*"
			// and Close asks before leaving.
			if (sender!=MiscFilePlugin.PLUGIN_ID) {
				ismodified = false;
			} else {
				ismodified = true;
			}
		}
	}
	
	private void saveDocument() {
		//タイプ更新
		String typename = tcombo.getText();
		// The chosen type is written first, and the parser lookup below uses that type's schema.
		DataDomImpl.setType(metadata,typename);
		//ドキュメントautupdate
		ArrayList metas = DataDomImpl.getAllParsersTopElements(metadata);
		for (int i=0;i<metas.size();i++) {
			Element meta = (Element)metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			// Parser top elements without a text field of the same tag name are skipped; the rest
			// need a matching schema element. Only Title, Keywords, Comment and IDs have fields.
			Text text = texthash.get(tname);
			if (text==null) continue;
			Element schm = TypeDomImpl.getElement(schemas.getOrDefault(typename,schema),tname);
			String pname = TypeDomImpl.getParser(schm);
			ITypeParser parser = FrameworkPlugin.getParserPlugin(pname).createInstance();
			// The parser converts the field's text back into the element's content.
			parser.addToElement(meta,text.getText());
		}
		ArrayList<Request> reqs = new ArrayList<Request>();
		Request req = new Request(Request.CMD_UPDDOCUMENT, metadata, "data");
		reqs.add(req);
		// Sends one "data" update request, attributed to the sender given in setDocument.
		FrameworkPlugin.getDefault().updateDocuments(reqs,sender);
	}
	
	private void updateDocument() {
		String typename = DataDomImpl.getType(metadata);
		int choice;
		// Linear search by name; if the type is not listed, choice ends at typenames.size(). For
		// example, with [Misc] and "Other" it is 1, an out-of-range index that Combo.select
		// ignores, leaving nothing selected.
		for (choice=0;choice<typenames.size()&&!typenames.get(choice).equals(typename);choice++){}
		tcombo.select(choice);
		// Attached after select, so the initial selection does not mark the document modified.
		tcombo.addModifyListener(new MetadataListener());
		ArrayList metas = DataDomImpl.getAllParsersTopElements(metadata);
		// Replaces "no file" with the document's own file name for the title.
		filename = DataDomImpl.getFileName(metadata);
		for (int i=0;i<metas.size();i++) {
			Element meta = (Element)metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Element schm = TypeDomImpl.getElement(schemas.getOrDefault(typename,schema),tname);
			String pname = TypeDomImpl.getParser(schm);
			ITypeParser parser = FrameworkPlugin.getParserPlugin(pname).createInstance();
			String cntnt = parser.getViewForm(meta);
			Text txt = texthash.get(tname);
			if (txt==null) continue;
			txt.setText(cntnt);
			// Attached after setText, so filling the field does not count as an edit.
			txt.addModifyListener(new MetadataListener());
			// A hover tooltip is added only when the parser reports a non-empty message.
			if (parser.getMessage()!=null&&!parser.getMessage().equals("")) {
				txt.addMouseTrackListener(new TooltipListener(txt,parser.getMessage()));
			}
		}
	}
	
	private void updateTitle() {
		if (myshell!=null) {
			if (ismodified) {
				myshell.setText(filename + "*");
			} else {
				myshell.setText(filename);
			}
		}
	}

	class MetadataListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			// Any edit to a field or a type change in the combo marks the document modified.
			ismodified = true;
			updateTitle();
		}
	}
	
	
	class TooltipListener implements MouseTrackListener {
		
		ToolTip tp;
		
		public TooltipListener(Text txt, String msg){
			// Created hidden on the field's shell and auto-hiding, then shown only on hover.
			tp = new ToolTip(txt.getShell(), SWT.ICON_INFORMATION);
			tp.setVisible(false);
			tp.setAutoHide(true);
			tp.setMessage(msg);
		}

		public void mouseEnter(MouseEvent e) {}
		public void mouseExit(MouseEvent e) {			
			tp.setVisible(false);			
		}
		public void mouseHover(MouseEvent e) {
			Text txt = (Text)e.getSource();
			// Uses the field's size as a point relative to the field, so the tooltip appears at
			// its bottom-right corner in display coordinates.
			tp.setLocation(txt.toDisplay(txt.getSize()));
			tp.setVisible(true);			
		}		
	}
}
