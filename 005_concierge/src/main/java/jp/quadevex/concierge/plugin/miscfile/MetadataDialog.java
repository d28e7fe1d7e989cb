/*
 * Edits the Title, Keywords, Comment and IDs values of one data document, typed by the "Misc"
 * schema, and lets the user open or relink the file it refers to. The constructor fetches the
 * schema, setDocument supplies the document, and only then may the dialog area be built, because
 * createDialogArea fills the fields from that document at once. Loading and saving both walk the
 * document's top elements, find each one's Text widget by tag name in texthash, and let the parser
 * named by the schema turn the element into display text or write text back. Any edit sets
 * ismodified, which adds a '*' to the title and makes Close ask whether to save.
 */
package jp.quadevex.concierge.plugin.miscfile;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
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

/**
 * This dialog shows metadata of files 
 */


public class MetadataDialog 
    extends ConciergeDialog 
{
	/**
	 * Type document for "Misc", taken from the constructor's query; it stays null when the query
	 * finds nothing, and both load and save look up each tag's parser in it.
	 */
	private Document schema = null;	// Misc schema
	/**
	 * Document being edited, set by setDocument; the Open and Change buttons act on it as well.
	 */
	private Document metadata = null;
	/**
	 * Maps a field name to its Text widget; the keys must equal the tag names of the document's
	 * top elements, since load and save find fields only by that name.
	 */
	private Hashtable texthash = null;
	/**
	 * Passed unchanged to updateDocuments when the document is saved.
	 */
	private Object sender = null;

	private Shell myshell = null;
	/**
	 * Set by any text edit or path change, and by setDocument for some senders; drives the title
	 * star and the save prompt on Close.
	 */
	private boolean ismodified = false;
	
	/**
	 * Layout sizes in pixels: WIDTH is the right edge of the label column, HEIGHT the height of
	 * single-line rows, the margins the gaps between rows and between a label and its field.
	 */
	private final static int VMARGIN = 5;
	private final static int HMARGIN = 2;
	private final static int HEIGHT = 15;
	private final static int WIDTH = 65;
    
    private final static String DIA_TITLE = "Metadata Editor";

    /**
     * MetadataDialog constructor
     * @param parentShell
     */
    public MetadataDialog(Shell parentShell, int style )
    {
        // The style argument is not passed on; the shell always gets the standard dialog trim.
        super(parentShell, SWT.DIALOG_TRIM);

        /* loads Misc schema */
		String xpath = "/type[@name='Misc']";
		Request request = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(request);
		// Only the first matching type document is used.
		if (ret.size() > 0)
			this.schema = (Document)ret.get(0);
		
		/* initialize hashtable */
		this.texthash = new Hashtable();
    }

    /**
     * Closing from the window's own close control drops the document, the field map, the sender
     * and the flag without the save prompt that the Close button gives.
     */
    protected void handleShellCloseEvent() {
    	super.handleShellCloseEvent();
    	
    	this.metadata = null;
    	this.texthash = null;
    	this.sender = null;
		this.ismodified = false;
    }
    
    
    /**
     * Create content area
     * @param parent
     */
    protected Control createDialogArea(Composite parent) {
    	Composite dialog = (Composite)super.createDialogArea(parent);
		dialog.setLayout(new GridLayout(1, false));

		/* group 1 */
		Group g1 = new Group(dialog, SWT.SHADOW_ETCHED_OUT);
		g1.setText("Metadata");
		g1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// FormLayout lets each row attach below the previous row's text field, so the rows stack
		// VMARGIN pixels apart.
		g1.setLayout(new FormLayout());
		
		Label lb1 = new Label(g1, SWT.NULL);
		lb1.setText("Title");
		lb1.setAlignment(SWT.RIGHT);
		// Every label spans from the group's left edge to WIDTH pixels and is right aligned, so
		// all labels end at the same x and the fields line up.
		FormData fdr = new FormData();
		fdr.top = new FormAttachment(0, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, WIDTH);
		fdr.height = HEIGHT;
		lb1.setLayoutData(fdr);
		
		Text tx1 = new Text(g1, SWT.BORDER|SWT.SINGLE);
		FormData fdl = new FormData();
		fdl.top = new FormAttachment(0, VMARGIN);
		// The field starts HMARGIN pixels right of its label and stretches to 5 pixels short of
		// the group's right edge.
		fdl.left = new FormAttachment(lb1, HMARGIN);
		fdl.right = new FormAttachment(100, -5);
		fdl.height = HEIGHT;
		tx1.setLayoutData(fdl);
		// This key must match the tag name of the data element the field shows.
		this.texthash.put("Title", tx1);

		Label lb2 = new Label(g1, SWT.NULL);
		lb2.setText("Keywords");
		lb2.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx1, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, WIDTH);
		fdr.height = HEIGHT;
		lb2.setLayoutData(fdr);

		Text tx2 = new Text(g1, SWT.BORDER|SWT.SINGLE);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx1, VMARGIN);
		fdl.left = new FormAttachment(lb2, HMARGIN);
		fdl.right = new FormAttachment(100, -5);
		fdl.height = HEIGHT;
		tx2.setLayoutData(fdl);
		this.texthash.put("Keywords", tx2);
		
		Label lb3 = new Label(g1, SWT.NULL);
		lb3.setText("Comment");
		lb3.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx2, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, WIDTH);
		fdr.height = HEIGHT;
		lb3.setLayoutData(fdr);

		// The comment field is multi-line with a vertical scroll bar and a fixed height of 120
		// pixels instead of HEIGHT.
		Text tx3 = new Text(g1, SWT.MULTI|SWT.V_SCROLL);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx2, VMARGIN);
		fdl.left = new FormAttachment(lb3, VMARGIN);
		fdl.right = new FormAttachment(100, -5);
		fdl.height = 120;
		tx3.setLayoutData(fdl);
		this.texthash.put("Comment", tx3);
		
		Label lb4 = new Label(g1, SWT.NULL);
		lb4.setText("IDs");
		lb4.setAlignment(SWT.RIGHT);
		fdr = new FormData();
		fdr.top = new FormAttachment(tx3, VMARGIN);
		fdr.left = new FormAttachment(0, VMARGIN);
		fdr.right = new FormAttachment(0, WIDTH);
		fdr.height = HEIGHT;
		lb4.setLayoutData(fdr);

		Text tx4 = new Text(g1, SWT.BORDER|SWT.SINGLE);
		fdl = new FormData();
		fdl.top = new FormAttachment(tx3, VMARGIN);
		fdl.left = new FormAttachment(lb4, HMARGIN);
		fdl.right = new FormAttachment(100, -5);
		fdl.height = HEIGHT;
		tx4.setLayoutData(fdl);
		this.texthash.put("IDs", tx4);
		
		/* group 2 */
		Group g2 = new Group(dialog, SWT.SHADOW_ETCHED_IN);
		g2.setText("Resource File");
		g2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		g2.setLayout(new FormLayout());
		
		Button btnOpen = new Button(g2, SWT.OPEN);
		btnOpen.setText("Open");
		// Opens the file the document refers to when the mouse button is released over the button.
		btnOpen.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
				FileLauncher.LaunchFile(metadata);
			}
			public void mouseDown(MouseEvent e) {}
			public void mouseDoubleClick(MouseEvent e) {}
		} );
		fdl = new FormData();
		fdl.top = new FormAttachment(0, 8);
		// Both buttons sit around the group's horizontal centre: Open from 150 to 15 pixels left
		// of it, Change from 15 to 150 pixels right of it, so each is 135 pixels wide with a 30
		// pixel gap.
		fdl.left = new FormAttachment(50, -150);
		fdl.right = new FormAttachment(50, -15);
		fdl.bottom = new FormAttachment(100, -8);
		btnOpen.setLayoutData(fdl);

		Button btnPath = new Button(g2, SWT.OPEN);
		btnPath.setText("Change");
		btnPath.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
				FileDialog dialog = new FileDialog(myshell, SWT.OPEN);
				String path =  dialog.open();
				// A cancelled chooser returns null and leaves the path and the flag unchanged.
				if (path == null)
					return;
				// The new path is written into the document only; it reaches the store when the
				// user saves.
				DataDomImpl.setFilePath(metadata, path);
				ismodified = true;
				updateTitle();
			}
			public void mouseDown(MouseEvent e) {}
			public void mouseDoubleClick(MouseEvent e) {}
		} );
		fdl = new FormData();
		fdl.top = new FormAttachment(0, 8);
		fdl.left = new FormAttachment(50, 15);
		fdl.right = new FormAttachment(50, 150);
		fdl.bottom = new FormAttachment(100, -8);
		btnPath.setLayoutData(fdl);
		
		// Fields are filled after every widget and map entry exists, and the title is set last so
		// it shows the flag left by setDocument.
		updateDocument();
		updateTitle();
		
    	return dialog;
    }

    /** 
     * Adjust dialog size
     */
    protected void initializeBounds() {
        // Keeps the preferred height but fixes the width at 430 pixels.
        Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        getShell().setSize(430, size.y);
    }

    protected void configureShell(Shell myshell) {
    	super.configureShell(myshell);
    	
    	// Kept so the file chooser, the message box and title updates can reach this shell.
    	this.myshell = myshell;
    }
    
    
    /**
     * Create buttons
     * @param parent
     */
    protected void createButtonsForButtonBar(Composite parent) {
        //create Close button
        createButton(parent, SWT.CLOSE, "Close", true);
        
        //create Save button
        createButton(parent, SWT.SAVE, "Save", true);
    }

    /**
     * The button ids are the SWT.CLOSE and SWT.SAVE constants given to createButton. Save always
     * saves and returns OK. Close with no changes returns CANCEL; with changes it asks, Yes saves
     * and returns OK, No discards and returns CANCEL, and any other answer leaves the dialog open.
     */
    protected void buttonPressed(int button) {
        if (button == SWT.SAVE) {
            saveDocument();
            setReturnCode(Dialog.OK);
            close();
        } else if (button == SWT.CLOSE) {
        		if (this.ismodified) {
		        	MessageBox box = new MessageBox(this.myshell, SWT.YES | SWT.NO | SWT.ICON_WARNING);
		        	box.setMessage("The metadata was modified. Save before leaving?");
		        	int ret = box.open();
		        	if (ret == SWT.YES) {
		        		saveDocument();
		        		setReturnCode(Dialog.OK);
		        		close();
		        	} else if (ret == SWT.NO) {
		        		setReturnCode(Dialog.CANCEL);
		        		close();
		        	}
        		} else {
	            setReturnCode(Dialog.CANCEL);
	            close();
        		}
        }
    }
    
    /**
     * Set document
     * @param metadata the data instance
     * @param sender
     */
    public void setDocument(Document metadata, Object sender) {
    	// With a null document a fresh one is built from the Misc schema and starts unmodified;
    	// otherwise the given document is edited directly, since saveDocument writes into its
    	// elements.
    	this.sender = sender;
    	
    	if (metadata == null) {
    		this.metadata = DataDomImpl.createDocument(this.schema);
    		this.ismodified = false;
    	} 
    	else {
    		this.metadata = metadata;
    		if ( sender != "jp.quadevex.concierge.plugin.miscfile" )
    			ismodified = false;
    		else
    			ismodified = true;
    	}
    }

    /**
     * Save Metadata
     *
     */
    private void saveDocument() {
    	// For each top element with a matching field, the schema's parser for that tag writes the
    	// field text back into the element; elements with no field stay as they are.
    	ArrayList metas = DataDomImpl.getAllParsersTopElements(this.metadata);
    	for (int i = 0; i < metas.size(); i++) {
    		Element meta = (Element)metas.get(i);
    		String tname = DataDomImpl.getTagName(meta);
    		Text text = (Text)this.texthash.get(tname);
    		if (text == null)
    			continue;
    		Element schm = TypeDomImpl.getElement(this.schema, tname);
    		String pname = TypeDomImpl.getParser(schm);
    		// A new parser instance is made per element from the parser plugin the schema names.
    		ITypeParser parser = FrameworkPlugin.getParserPlugin(pname).createInstance();
        	parser.addToElement(meta, schm, text.getText());
    	}
    		    	
    	// update this metadata
    	ArrayList reqs = new ArrayList();
		// The whole document then goes out as one update request, carrying the sender from
		// setDocument.
		Request req = new Request(Request.CMD_UPDDOCUMENT, this.metadata, "data");
		reqs.add(req);
		FrameworkPlugin.getDefault().updateDocuments(reqs, this.sender);
    }
    
    /**
     * Show Metadata in the text fields
     */
    private void updateDocument() {
	    // Reverse of saveDocument: each top element is turned into display text by its schema
	    // parser.
	    ArrayList metas = DataDomImpl.getAllParsersTopElements(this.metadata);
	    for (int i = 0; i < metas.size(); i++) {
	    	Element meta = (Element)metas.get(i);
	    	String tname = DataDomImpl.getTagName(meta);
	    	Element schm = TypeDomImpl.getElement(this.schema, tname);
	        String pname = TypeDomImpl.getParser(schm);
	        ITypeParser parser = FrameworkPlugin.getParserPlugin(pname).createInstance(); 
	        // The text is computed even for tags without a field and then dropped.
	        String cntnt = parser.getViewForm(meta, schm);
	        Text txt = (Text)this.texthash.get(tname);
	        if (txt != null) {
	        	txt.setText(cntnt);
	        	// The listener is added only after setText, so filling a field does not itself
	        	// mark the document modified.
	        	txt.addModifyListener(new TextListener());
	        }
	    }
    }
    
    /**
     * Update Dialog Title
     */
    private void updateTitle() {
    	// Skipped while no shell has been configured yet.
    	if (this.myshell != null) {
    		if (this.ismodified) 
				this.myshell.setText(DIA_TITLE + '*');
			else 
				this.myshell.setText(DIA_TITLE);
		}
    }
    
    /**
     * Any edit in a mapped field marks the document modified and adds the '*' to the title.
     */
    class TextListener implements ModifyListener {
    	public void modifyText(ModifyEvent e) {
    		     		
    		ismodified = true;
    		updateTitle();
    	}
    }
}
