/*
 * Edits the metadata of one Misc-type data document in an SWT dialog. The constructor fetches the
 * Misc type schema. setDocument supplies the data document and must be called before the dialog
 * opens, because createDialogArea builds the Title, Keywords, Comment and IDs fields and fills
 * them from that document through each element's schema parser. Field edits and path changes set
 * ismodified, which updateTitle shows as a trailing asterisk. Save, or Yes at the close prompt,
 * writes the fields back through the same parsers and sends one update request to the framework.
 */
package jp.quadevex.concierge.plugin.miscfile;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataDialog extends ConciergeDialog {
	//
	// Property
	//
    private Document schema = null;
    /**
     * Data document being edited; setDocument replaces it, and loading, saving, opening and path
     * changes all read it.
     */
    private Document metadata = null;
    /**
     * Maps a metadata tag name to the Text widget that edits it; a document element is loaded or
     * saved only if its tag name is one of these keys.
     */
    private Hashtable texthash = null;
    /**
     * Passed unchanged to the framework when saving; setDocument also compares it with the plugin
     * package name to set the initial modified flag.
     */
    private Object sender = null;
    /**
     * Captured in configureShell; until then it is null and updateTitle does nothing.
     */
    private Shell myshell = null;

    /**
     * Becomes true once a field or the file path changes; it drives the asterisk in the title and
     * the save prompt on Close.
     */
    private boolean ismodified = false;
    
    // Layout parameters
    private static final int VMARGIN = 5;
    private static final int HMARGIN = 2;
    private static final int HEIGHT = 15;
    /**
     * Pixel offset from the group's left edge where each label's right side ends, so every field
     * starts at the same column.
     */
    private static final int WIDTH = 65;

    private static final String DIA_TITLE = "Metadata Editor";

	//
	// Constructor/Destructor
	//
	public MetadataDialog(Shell shell, int style) {
		super(shell, SWT.DIALOG_TRIM);
        // Get Misc type schema
		String xpath = "/type[@name='Misc']";
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
        ArrayList ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
        if (ret.size()>0)
			schema = (Document)ret.get(0);
        texthash = new Hashtable();
	}
	/**
	 * Resets the edit state when the window is closed from its title bar; that path does not go
	 * through buttonPressed, so nothing is saved.
	 */
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		metadata = null;
		texthash = null;
		sender = null;
		ismodified = false;
	}	
	/**
	 * Builds two groups: labelled fields stacked in a FormLayout, each row's top attached 5 pixels
	 * below the previous field, and a row of file buttons. It ends by loading the fields and
	 * setting the title, so metadata must already be set.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialog = (Composite)super.createDialogArea(parent);
		// Set dialog layout
		dialog.setLayout(new GridLayout(1, false));
		// Metadata editor part
		Group g1 = new Group(dialog, SWT.SHADOW_ETCHED_OUT);
		g1.setText("Metadata");
		g1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		g1.setLayout(new FormLayout());
		
		Label lblTitle = new Label(g1, SWT.NONE);
		lblTitle.setText("Title");
		lblTitle.setAlignment(SWT.RIGHT);
		FormData fdr = new FormData();
		fdr.top = new FormAttachment(0,5);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
        lblTitle.setLayoutData(fdr);

        // Spans from 2 pixels right of its label to 5 pixels short of the group's right edge.
        Text txtTitle = new Text(g1, SWT.BORDER|SWT.SINGLE);
        FormData fdl = new FormData();
		fdl.top = new FormAttachment(0,5);
		fdl.left = new FormAttachment(lblTitle,2);
		fdl.right = new FormAttachment(100,-5);
		fdl.height = HEIGHT;
        txtTitle.setLayoutData(fdl);
        texthash.put("Title", txtTitle);
        
        Label lblKeywords = new Label(g1, SWT.NONE);
        lblKeywords.setText("Keywords");
        lblKeywords.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(txtTitle,5);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
        lblKeywords.setLayoutData(fdr);
        
        Text txtKeywords = new Text(g1, SWT.BORDER|SWT.SINGLE);
		fdl = new FormData();
		fdl.top = new FormAttachment(txtTitle,5);
		fdl.left = new FormAttachment(lblKeywords,2);
		fdl.right = new FormAttachment(100,-5);
		fdl.height = HEIGHT;
        txtKeywords.setLayoutData(fdl);
        texthash.put("Keywords", txtKeywords);
        
        Label lblComment = new Label(g1, SWT.NONE);
        lblComment.setText("Comment");
        lblComment.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(txtKeywords,5);
		fdr.left = new FormAttachment(0,0);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
        lblComment.setLayoutData(fdr);
        
        // This field is multi-line and 120 pixels tall, unlike the single-line rows, and the IDs
        // row attaches below its bottom.
        Text txtComment = new Text(g1, SWT.MULTI|SWT.V_SCROLL);
		fdl = new FormData();
		fdl.top = new FormAttachment(txtKeywords,5);
		fdl.left = new FormAttachment(lblComment,5);
		fdl.right = new FormAttachment(100,-5);
		fdl.height = 120;
        txtComment.setLayoutData(fdl);
        texthash.put("Comment", txtComment);
        
        Label lblIDs = new Label(g1, SWT.NONE);
        lblIDs.setText("IDs");
        lblIDs.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(txtComment,5);
		fdr.left = new FormAttachment(0,5);
		fdr.right = new FormAttachment(0,WIDTH);
		fdr.height = HEIGHT;
        lblIDs.setLayoutData(fdr);
        
        Text txtIDs = new Text(g1, SWT.BORDER|SWT.SINGLE);
		fdl = new FormData();
		fdl.top = new FormAttachment(txtComment,5);
		fdl.left = new FormAttachment(lblIDs,2);
		fdl.right = new FormAttachment(100,-5);
		fdl.height = HEIGHT;
        txtIDs.setLayoutData(fdl);
        texthash.put("IDs", txtIDs);
        
        // Resource file menus
        Group g2 = new Group(dialog, SWT.SHADOW_ETCHED_IN);
		g2.setText("Resource File");
        g2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        g2.setLayout(new FormLayout());
        
        Button btnOpen = new Button(g2, SWT.OPEN);
        btnOpen.setText("Open");
        btnOpen.addMouseListener(new MouseListener() {
        	public void mouseDoubleClick(MouseEvent e) {}	
        	public void mouseDown(MouseEvent e) {}
        	// Reacts to the mouse button being released over the button, not to a selection event.
        	public void mouseUp(MouseEvent e) {
        		FileLauncher.LaunchFile(metadata);
        	}
        });
        fdl = new FormData();
		fdl.top = new FormAttachment(0,8);
		// Both buttons are placed around the group's horizontal centre: this one from 150 to 15
		// pixels left of it, Change from 15 to 150 pixels right of it. That gives two 135-pixel
		// buttons with a 30-pixel gap between them.
		fdl.left = new FormAttachment(50,-150);
		fdl.right = new FormAttachment(50,-15);
		fdl.bottom = new FormAttachment(100,-8);
        btnOpen.setLayoutData(fdl);

        Button btnPath = new Button(g2, SWT.OPEN);
        btnPath.setText("Change");
        btnPath.addMouseListener(new MouseListener() {
        	public void mouseDoubleClick(MouseEvent e) {}	
        	public void mouseDown(MouseEvent e) {}
        	public void mouseUp(MouseEvent e) {
        		FileDialog dialog = new FileDialog(myshell, SWT.OPEN);
        		String path = dialog.open();
        		// null when the file dialog was cancelled
        		if (path==null)
        			return;
        		// Only the stored path changes here; the new path reaches the framework only when
        		// the document is saved.
        		DataDomImpl.setFilePath(metadata, path);
        		ismodified = true;
        		updateTitle();
        	}
        });
        fdl = new FormData();
		fdl.top = new FormAttachment(0,8);
		fdl.left = new FormAttachment(50,15);
		fdl.right = new FormAttachment(50,150);
		fdl.bottom = new FormAttachment(100,-8);
        btnPath.setLayoutData(fdl);

        // Must run after every field is in texthash, because a field not yet registered would be
        // left empty.
        updateDocument();    
        updateTitle();
        return dialog;
	}
	/**
	 * Fixes the width at 430 pixels and takes only the height from the shell's preferred size.
	 */
	protected void initializeBounds() {
		Point size = this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		this.getShell().setSize(430,size.y);
	}
	protected void configureShell(Shell myshell) {
		super.configureShell(myshell);
		this.myshell = myshell;
	}
	/**
	 * SWT.CLOSE and SWT.SAVE serve as the button IDs that buttonPressed matches on.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, SWT.CLOSE, "Close", true);
		createButton(parent, SWT.SAVE, "Save", true);
	}
	/**
	 * Save always writes the document and returns OK. Close with unsaved edits asks first: Yes
	 * saves and returns OK, No discards and returns CANCEL, and any other answer leaves the dialog
	 * open.
	 */
	protected void buttonPressed(int button) {
		if (button==SWT.SAVE) {
			saveDocument();
			this.setReturnCode(Dialog.OK);
			this.close();
		} else if (button==SWT.CLOSE) {
			if (ismodified) {
				MessageBox box = new MessageBox(myshell, SWT.ICON_WARNING|SWT.YES|SWT.NO);
				box.setMessage("The metadata was modified. Save before leaving?");
				int ret = box.open();
				if (ret==SWT.YES) {
					saveDocument();
					this.setReturnCode(Dialog.OK);
					this.close();
				} else if (ret==SWT.NO) {
					this.setReturnCode(Dialog.CANCEL);
					this.close();
				}
			} else {
				this.setReturnCode(Dialog.CANCEL);
				this.close();
			}
		}
	}
	
	//
	// Interface
	//
	public void setDocument(Document metadata, Object sender)	{
		// With a null document, a new one is created from the Misc schema and counts as
		// unmodified. A given document is marked modified only when sender is the string naming
		// this plugin's package, so the title starts with an asterisk and Close prompts to save.
		this.sender = sender;
		if (metadata==null) {
			this.metadata = DataDomImpl.createDocument(schema);
			ismodified = false;
		} else {
			this.metadata = metadata;
			if (!"jp.quadevex.concierge.plugin.miscfile".equals(sender))
				ismodified = false;
			else
				ismodified = true;
		}
	}
	
	/**
	 * Writes each field back into the matching parser element of the document's default type;
	 * elements without a field keep their content. It then sends a single CMD_UPDDOCUMENT request
	 * carrying the whole document.
	 */
	private void saveDocument() {
		ArrayList metas = DataDomImpl.getAllParsersElements(metadata, DataDomImpl.getDefaultType(metadata));
		for(int i=0;i<metas.size();i++) {
			Element meta = (Element)metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Text text = (Text)texthash.get(tname);
			if (text==null)
				continue;
			// The schema element with the same tag name names the parser that converts between the
			// element and the field text.
			Element schm = TypeDomImpl.getElement(schema,tname);
			String pname = TypeDomImpl.getParser(schm);
			ITypeParser parser = FrameworkPlugin.getParser(pname);
			parser.putToElement(meta,text.getText());
		}
	    // request updating
		ArrayList reqs = new ArrayList();
        Request req = new Request(Request.CMD_UPDDOCUMENT, metadata, "data");
        reqs.add(req);
        FrameworkPlugin.getDefault().updateDocuments(reqs, sender);
	}
	
	/**
	 * Reads each parser element of the default type through its schema parser and shows the
	 * single-text result in the field registered under its tag name; elements with no field are
	 * ignored.
	 */
	private void updateDocument() {
		ArrayList metas = DataDomImpl.getAllParsersElements(metadata, DataDomImpl.getDefaultType(metadata));
		for(int i=0;i<metas.size();i++) {
			Element meta = (Element)metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Element schm = TypeDomImpl.getElement(schema,tname);
			String pname = TypeDomImpl.getParser(schm);
			ITypeParser parser = FrameworkPlugin.getParser(pname);
			String cntnt = parser.getSingleText(meta);
			Text txt = (Text)texthash.get(tname);
			if (txt!=null) {
				// The text is set before the listener is attached, so loading a value does not
				// mark the dialog modified.
				txt.setText(cntnt);
				txt.addModifyListener(new TextListener());
			}
		}		
	}
	
	/**
	 * Any change to a loaded field's text marks the dialog modified and refreshes the title.
	 */
	class TextListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			ismodified = true;
			updateTitle();
		}
	} 
	/**
	 * Shows an asterisk after the title while unsaved changes exist.
	 */
	private void updateTitle() {
		if (myshell!=null) {
			if (ismodified)
				myshell.setText(DIA_TITLE+"*");
			else
				myshell.setText(DIA_TITLE);
		}
	}
}
