/*
 * Modal editor for a book's metadata document. The constructor fetches the Book type document
 * through a framework XPath query, and setDocument supplies the metadata document or builds an
 * empty one from that type. createDialogArea builds text fields keyed by tag name and fills them;
 * for each top-level metadata element, the parser plugin named by the matching type element
 * converts between element and field text, both when filling and when saving. Editing a filled
 * field marks the dialog modified and adds an asterisk to the title. setDocument must run before
 * the dialog area is created, because filling reads metadoc.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for editing the metadata of a book in iBooks.
 */

public class MetadataDialog extends ConciergeDialog
{

	/**
	 * updateTitle appends "*" to this while there are unsaved edits.
	 */
	private static final String DIALOGTITLE="Metadata Editor for iBooks";
	
    /**
     * Book type document; for each tag name it gives the element that names the parser plugin. It
     * is null if the query found nothing.
     */
    private org.w3c.dom.Document typedoc = null;
    private org.w3c.dom.Document metadoc = null;
   
    /**
     * Maps a tag name such as "Author" or "ISBN" to its Text field; only tags with an entry here
     * are filled and saved.
     */
    private Hashtable texthash = null;
    /**
     * Passed unchanged to the framework's updateDocuments on save.
     */
    private Object sender = null;

    /**
     * Set by any modify event on a filled field; it decides whether OK saves and whether leaving
     * asks to save.
     */
    private boolean isModified = false;
    /**
     * Captured in createDialogArea and cleared after a button press; updateTitle does nothing
     * while it is null.
     */
    private Shell myShell = null;
    
    /**
	 * Creates the dialog and loads the book type document.
	 */
    
	public MetadataDialog(Shell parentShell, int style) {
		// The shell always gets SWT.DIALOG_TRIM. typedoc is loaded here so that setDocument can
		// build an empty metadata document from it.
		super(parentShell, SWT.DIALOG_TRIM);

        typedoc = GetIBooksTypeDocument();
        texthash = new Hashtable();
    }



	// super methods
	protected Point getInitialSize() {
        // Fixed initial size of 480 by 520 pixels.
        return new Point(480,520);
    }
	
	protected Control createDialogArea(Composite parent) {
		this.myShell = parent.getShell();
		
		parent.setLayout(new GridLayout(1, false));

		Composite content = 
			(Composite) super.createDialogArea(parent);
		
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		content.setLayout(new GridLayout(1, false));
		    
		// Each group uses a two-column grid with the label in the first column and the field in
		// the second.
		Group referenceinfogroup = new Group(content, SWT.NONE);
		referenceinfogroup.setText("Reference Info");
		referenceinfogroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		referenceinfogroup.setLayout(new GridLayout(2, false));
		
		// Author info
		Label t = new Label(referenceinfogroup, SWT.NONE);
		t.setText("Author");
		Text fieldtext = new Text(referenceinfogroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Author",fieldtext);

		t = new Label(referenceinfogroup, SWT.NONE);
		t.setText("Title");
		Text titletext = new Text(referenceinfogroup, SWT.BORDER);
		titletext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Title",titletext);
		// Publisher info

		Composite publishergroup = new Composite(referenceinfogroup, SWT.NONE);
		// horizontalSpan 2 makes this composite fill both parent columns; its four-column grid
		// holds two label/field pairs per row, and zero margins keep it aligned with the rows
		// around it.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		publishergroup.setLayoutData(gridData);
		GridLayout publishergridLayout = new GridLayout(4, false);
		publishergridLayout.marginHeight = 0;
		publishergridLayout.marginWidth = 0;

		publishergroup.setLayout(publishergridLayout);
		
		t = new Label(publishergroup, SWT.NONE);
		t.setText("Publisher");

		fieldtext = new Text(publishergroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Publisher",fieldtext);

		t = new Label(publishergroup, SWT.NONE);
		t.setText("Category");

		fieldtext = new Text(publishergroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Category",fieldtext);

		t = new Label(publishergroup, SWT.NONE);
		t.setText("Year");

		fieldtext = new Text(publishergroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Year",fieldtext);

		t = new Label(publishergroup, SWT.NONE);
		t.setText("Price");

		fieldtext = new Text(publishergroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Price",fieldtext);

		t = new Label(referenceinfogroup, SWT.NONE);
		t.setText("ISBN");
		
		fieldtext = new Text(referenceinfogroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("ISBN",fieldtext);

		
		Group additionalinfogroup = new Group(content, SWT.NONE);
		additionalinfogroup.setText("Additional Info");
		additionalinfogroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		additionalinfogroup.setLayout(new GridLayout(2, false));

		t = new Label(additionalinfogroup, SWT.NONE);
		t.setText("Keywords");

		fieldtext = new Text(additionalinfogroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("Keywords",fieldtext);

		t = new Label(additionalinfogroup, SWT.NONE);
		t.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		t.setText("Comment");

		// Multi-line field with wrapping and scroll bars; FILL_BOTH gives it the group's spare
		// height, and its label is top-aligned.
		fieldtext = new Text(additionalinfogroup, SWT.MULTI|SWT.WRAP|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_BOTH));
		texthash.put("Comment",fieldtext);

		
		Group linkageinfogroup = new Group(content, SWT.NONE);
		linkageinfogroup.setText("Linkage Info");
		linkageinfogroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		linkageinfogroup.setLayout(new GridLayout(2, false));

		t = new Label(linkageinfogroup, SWT.NONE);
		t.setText("URL");
		
		fieldtext = new Text(linkageinfogroup, SWT.BORDER);
		fieldtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		texthash.put("URL",fieldtext);
		
		// Must follow the creation of every field, because filling looks each field up by tag
		// name.
		setMetaDataDialog();
		
		// タイトルの設定
		updateTitle();

	    return content;
	}

	private void updateTitle() {
		if (this.myShell != null) {
			if (this.isModified)
				this.myShell.setText(MetadataDialog.DIALOGTITLE+"*");
			else
				this.myShell.setText(MetadataDialog.DIALOGTITLE);
		}
	}
	
	/** 
	 * TextModifyListener
	 *
	 */
	class TextListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			isModified = true;
			updateTitle();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void buttonPressed(int buttonId) {
		
		// OK saves only when something changed; an unmodified OK closes without sending an update.
		if (buttonId == IDialogConstants.OK_ID) {
			if (this.isModified)
				this.saveDocument();
		}
		else {
			// Any other button asks first when there are edits: Yes saves and is reported as OK,
			// No closes with the original id, and Cancel returns and leaves the dialog open.
			if (this.isModified) {
				// 現在の内容が保存されていないが、よろしいか？
				MessageBox dialog = new MessageBox(this.myShell, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
				dialog.setMessage("The metadata was modified. Save before leaving?"); //$NON-NLS-1$
				int ret = dialog.open();
				if (ret == SWT.YES) {
					// はいの場合
					this.saveDocument();
					buttonId = IDialogConstants.OK_ID;
				}
				else if (ret == SWT.NO) {
					// 保存せずに次に進む
				}
				else if (ret == SWT.CANCEL) {
					// 何もせず次に進まない
					return;
				}
			}
		}
		
		// フィールドの削除
		this.setReturnCode(buttonId);
		// The return code is set before closing, and the documents, field map, sender and shell
		// are then released.
		this.close();
		
		this.typedoc = null;
        this.metadoc = null;

        this.texthash = null;
        this.sender = null;

        this.isModified = false;
        this.myShell = null;
		
        super.buttonPressed(buttonId);
	}
    
    
	/**
	 * Looks up the type document of books.
	 *
	 * @return the type document, or null if none was found
	 */
	protected org.w3c.dom.Document GetIBooksTypeDocument(){
		
		//ここではtypeを返すようになる
		String xpath = "/type[@name='Book']";
		
		System.out.println("xpath = "+xpath);
		
		// Queries "type" documents for the type element named Book.
		Request req = new Request(Request.CMD_XPATHQUERY, xpath,
				"type");
		
		ArrayList result = FrameworkPlugin.getDefault()
				.getDocumentsOfQuery(req);
		
		System.out.println("Result size = " + result.size());

		//複数のtypeがあるわけではない。
		if(result !=null && result.size()>0){			
			// Only the first match is used.
			return (org.w3c.dom.Document)result.get(0);				
		}
		
		return null;
		
	}

    
    ////////////////////////////////////////////////////////////////////////
	        
    
	protected void setMetaDataDialog() {

        // aggregate metadata element
        ArrayList metadatas = DataDomImpl.getAllParsersTopElements(metadoc);
        // For each top-level element: tag name, then type element, then parser plugin name, then a
        // new parser instance, then display text.
        for (int i = 0; i < metadatas.size(); i++) {
            org.w3c.dom.Element meta = (org.w3c.dom.Element)(metadatas.get(i));
	        String tagname = DataDomImpl.getTagName(meta);

            org.w3c.dom.Element typeelem = TypeDomImpl.getElement(typedoc, tagname);
            String pluginname = TypeDomImpl.getParser(typeelem);
            
            ITypeParser parser = FrameworkPlugin.getParserPlugin(pluginname)
            	.createInstance();

        	String cntnt = parser.getViewForm(meta, typeelem);
	        
	        // 先にTextが登録されていることを想定
            Text txt = (Text)this.texthash.get(tagname);
        	// Elements without a field are skipped. Fields without an element stay empty and get
        	// no listener, so typing in them neither marks the dialog modified nor is saved.
        	if (txt != null) {
                txt.setText(cntnt);
                // The listener is added after setText, so the initial fill does not count as a
                // modification.
                txt.addModifyListener(new TextListener());
            }
	        
        }
        
        
        
	}

	
    public void setDocument(org.w3c.dom.Document metadoc, Object sender) {
        this.sender = sender;

        // A null document is replaced by a fresh one built from the Book type.
        if (metadoc == null)
            this.metadoc = DataDomImpl.createDocument(this.typedoc);
        else
            this.metadoc = metadoc;
    }
    

    /**
     * Writes each field's text back into its element through the same parser lookup used for
     * filling, then sends a single update request for the whole document.
     */
    protected void saveDocument() {
        // aggregate metadata element(s)
        ArrayList metadatas = DataDomImpl.getAllParsersTopElements(metadoc);
        
        for (int i = 0; i < metadatas.size(); i++) {
            org.w3c.dom.Element meta = (org.w3c.dom.Element)(metadatas.get(i));
	        String tagname = DataDomImpl.getTagName(meta);
            Text text = (Text)this.texthash.get(tagname);
            // 入力欄のない要素は保存しない
            if (text == null)
                continue;

            org.w3c.dom.Element typeelem = TypeDomImpl.getElement(typedoc, tagname);
            String pluginname = TypeDomImpl.getParser(typeelem);

            ITypeParser parser = FrameworkPlugin.getParserPlugin(pluginname)
            	.createInstance();
            
            parser.addToElement(meta, typeelem, text.getText());

        }

		//更新リクエストを作る

		ArrayList reqs = new ArrayList();
		// The entire metadata document is sent as one CMD_UPDDOCUMENT request tagged "data",
		// together with the stored sender.
		Request req = new Request(Request.CMD_UPDDOCUMENT, metadoc, "data");
		reqs.add(req);
		
		//更新リクエストをFrameworkPluginで処理する
		FrameworkPlugin.getDefault().updateDocuments(reqs, sender);
    }
    

}
