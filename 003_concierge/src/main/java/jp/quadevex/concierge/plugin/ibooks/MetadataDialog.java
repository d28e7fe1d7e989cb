/*
 * Provides a modal editor for a book's metadata: the dialog shows the values in text fields
 * alongside a cached thumbnail and writes edits back through the framework. The constructor
 * fetches the "Book" type document. setDocument must then supply the metadata document before the
 * dialog area is built, because setMetaDataDialog reads both documents to fill the fields. Fields
 * are registered in texthash under their metadata tag names, so filling and saving match a field
 * to an element by name. Edits set isModified, which drives the asterisk in the title and decides
 * whether OK or Cancel saves through saveDocument.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataDialog extends ConciergeDialog {
	
	// for title label
	private static final String DIALOGTITLE = "Metadata Editor for iBooks";
	
	// document holds type informations
	private Document typedoc = null;
	
	// document holds metadata to be modified
	private Document metadoc = null;
	
	// keys and Text
	private Hashtable texthash = null;
	
	// sender of the document update
	private Object sender = null;
	
	// is the metadata modified
	private boolean isModified = false;

	// my Shell
	private Shell myShell = null;

	// thumbnail image size for book
	private static final int thumbnailImageSize = 120;
	
	// thumbnail catch folder name
	private static final String catchFolderName = "ibooks";
	
	/**
	 * Constructor.
	 * @param parentShell
	 */
	public MetadataDialog(Shell parentShell, int style) {
		// The style argument is not passed on; the shell always uses SWT.DIALOG_TRIM.
		super(parentShell, SWT.DIALOG_TRIM);
		
		// prepare filters' types node
		typedoc = GetIBooksTypeDocument();
		
		// Keys are metadata tag names, plus "thumbnail" for the image label; values are Text
		// widgets, or that Label.
		texthash = new Hashtable();
	}

	
	/**
	 *  Set default size of this dialog.
	 */
	protected Point getInitialSize() {
		
		// Fixed width and height in pixels for the dialog's initial shell size.
		return new Point(480, 600);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		
		//dialogのshellを保存
		myShell = parent.getShell();
		
		// このppはdlgのBackground
		parent.setLayout(new GridLayout(1, false));
		
		// dlgのCompositeにLayoutとlayout dataを設定
		Composite composite = (Composite) super.createDialogArea(parent);
		// The area fills the dialog, and its single column stacks the three groups vertically.
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));

		// Reference Info
		Group referenceInfoGp = new Group(composite, SWT.NONE);
		referenceInfoGp.setText("Reference Info");
		referenceInfoGp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two columns, so each Label/Text pair below takes one row with the text field stretching
		// horizontally.
		referenceInfoGp.setLayout(new GridLayout(2,false));

		// Author
		{
			Label authorLabel = new Label(referenceInfoGp, SWT.NONE);
			authorLabel.setText("Author");
			
			Text authorText = new Text(referenceInfoGp,SWT.BORDER);
			authorText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			texthash.put("Author",authorText);
		}
		
		// Title
		{
			Label titleLabel = new Label(referenceInfoGp, SWT.NONE);
			titleLabel.setText("Title");
			
			Text titleText = new Text(referenceInfoGp,SWT.BORDER);
			titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			texthash.put("Title",titleText);
		}
		
		// total info
		Composite infoComposite = new Composite(referenceInfoGp, SWT.NONE);
		GridData infoGridData = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning both columns places the Publisher block and the thumbnail side by side across
		// the whole group width.
		infoGridData.horizontalSpan = 2;
		infoComposite.setLayoutData(infoGridData);
		GridLayout infoLayout = new GridLayout(2,false);
		infoLayout.marginWidth = 0;
		infoLayout.marginHeight = 0;
		infoComposite.setLayout(infoLayout);
		
		// 4info
		{
			Composite publisherComposite = new Composite(infoComposite, SWT.NONE);
			GridData publisherGridData = new GridData(GridData.FILL_HORIZONTAL);
			publisherComposite.setLayoutData(publisherGridData);
			// Four columns hold two label/text pairs per row, so the four fields Publisher,
			// Category, Year and Price wrap onto two rows.
			GridLayout publisherLayout = new GridLayout(4,false);
			publisherLayout.marginWidth = 0;
			publisherLayout.marginHeight = 0;
			publisherComposite.setLayout(publisherLayout);
		
			// Publisher
			{
				Label publisherLabel = new Label(publisherComposite, SWT.NONE);
				publisherLabel.setText("Publisher");
			
				Text publisherText = new Text(publisherComposite,SWT.BORDER);
				publisherText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				texthash.put("Publisher",publisherText);
			}

			// Category
			{
				Label categoryLabel = new Label(publisherComposite, SWT.NONE);
				categoryLabel.setText("Category");
			
				Text categoryText = new Text(publisherComposite,SWT.BORDER);
				categoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				texthash.put("Category",categoryText);
			}

			// Year
			{
				Label yearLabel = new Label(publisherComposite, SWT.NONE);
				yearLabel.setText("Year");
			
				Text yearText = new Text(publisherComposite,SWT.BORDER);
				yearText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				texthash.put("Year",yearText);
			}

			// Price
			{
				Label priceLabel = new Label(publisherComposite, SWT.NONE);
				priceLabel.setText("Price");
			
				Text priceText = new Text(publisherComposite,SWT.BORDER);
				priceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				texthash.put("Price",priceText);
			}
		}
		
		// thumbnail
		{
			// Width and height hints of thumbnailImageSize reserve a 120 by 120 area, which
			// matches the largest image loadThumbnailFile returns.
			Label thumbnail = new Label(infoComposite, SWT.CENTER);
			GridData thumbnailGridData = new GridData(GridData.FILL_BOTH);
			thumbnailGridData.widthHint = thumbnailImageSize;
			thumbnailGridData.heightHint = thumbnailImageSize;
			thumbnail.setLayoutData(thumbnailGridData);
			// The label owns whatever image is set on it. The isDisposed check avoids a second
			// dispose when buttonPressed has already released the image.
			thumbnail.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					Image image = ((Label)e.widget).getImage();
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
				}
			});
			// Stored under "thumbnail" rather than a tag name. The instanceof Text checks in the
			// fill and save loops therefore skip it.
			texthash.put("thumbnail",thumbnail);
		}
		
		// ISBN
		{
			Label isbnLabel = new Label(referenceInfoGp, SWT.NONE);
			isbnLabel.setText("ISBN");
		
			Text isbnText = new Text(referenceInfoGp,SWT.BORDER);
			isbnText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			texthash.put("ISBN",isbnText);
		}
		
		//　Additional Info
		Group additionalInfoGp = new Group(composite, SWT.NONE);
		additionalInfoGp.setText("Additional Info");
		additionalInfoGp.setLayoutData(new GridData(GridData.FILL_BOTH));
		additionalInfoGp.setLayout(new GridLayout(2,false));

		// Keywords
		{
			Label keywordsLabel = new Label(additionalInfoGp, SWT.NONE);
			keywordsLabel.setText("Keywords");
			
			Text keywordsText = new Text(additionalInfoGp,SWT.BORDER);
			keywordsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			texthash.put("Keywords",keywordsText);
		}

		// Comment
		{
			Label commentLabel = new Label(additionalInfoGp, SWT.NONE);
			commentLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			commentLabel.setText("Comment");
		
			// Multi-line with wrapping and scrollbars; FILL_BOTH lets this field take the spare
			// vertical space of its group.
			Text commentText = new Text(additionalInfoGp,SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
			commentText.setLayoutData(new GridData(GridData.FILL_BOTH));
			texthash.put("Comment",commentText);
		}
		
		//　Linkage Info
		Group linkageGp = new Group(composite, SWT.NONE);
		linkageGp.setText("Linkage Info");
		linkageGp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		linkageGp.setLayout(new GridLayout(2,false));
		
		// URL
		{
			Label urlLabel = new Label(linkageGp, SWT.NONE);
			urlLabel.setText("URL");
		
			Text urlText = new Text(linkageGp,SWT.BORDER);
			urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			texthash.put("URL",urlText);
		}

		// set the dialog from metadata
		setMetaDataDialog();
		
		// set title
		updateTitle();
		
		// Filling and the title update run before this return, after every widget exists, because
		// both read the widgets and myShell.
		return composite;
		
	}
	
	/**
	 * set the title of the dialog
	 */
	private void updateTitle() {
		if (myShell != null) {
			// An asterisk after the fixed title marks unsaved edits.
			if (isModified) {
				myShell.setText(DIALOGTITLE + "*");
			} else {
				myShell.setText(DIALOGTITLE);
			}
		}
	}

	/**
	 * TextListener
	 *
	 */
	class TextListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			// Any keystroke in a watched field marks the whole dialog modified; the flag is never
			// reset while the dialog is open.
			isModified = true;
			updateTitle();
		}
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button; Cancel and closing the window both go through the non-OK
		// branch of buttonPressed.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	protected void buttonPressed(int buttonId) {
		
		// when OK button is pushed
		if (buttonId == IDialogConstants.OK_ID) {
			
			// if the metadata was modified, update the metadata & source data node
			if (isModified) {
				// Without edits, OK saves nothing and only closes.
				saveDocument();
			}
			
		} else {
			
			// if the metadata was modified, ask the user if he/she was sure to cancel this.
			if (isModified) {
				// Yes saves and closes as OK, No closes without saving, and Cancel keeps the
				// dialog open.
				MessageBox box = new MessageBox(myShell, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
				box.setMessage("The metadata was modified. Save before leaving?");
				int ret = box.open();
				// The button id is rewritten to OK so the caller sees a save, not a cancel.
				if (ret==SWT.YES) {
					saveDocument();
					buttonId = IDialogConstants.OK_ID;
				} else if (ret == SWT.CANCEL) {
					// Returns before the image is released or the dialog closes, so the user can
					// keep editing.
					return;
				}
			}
		}

		// thumb image を取り除く
		{
			// The image is detached from the label before disposal so the label's dispose listener
			// later finds none.
			Object obj = texthash.get("thumbnail");
			if (obj != null && obj instanceof Label) {
				Label label = (Label)obj;
				Image image = label.getImage();
				if (image != null) {
					label.setImage(null);
					image.dispose();
					image = null;
				}
			}
		}
		
		// post process
        setReturnCode(buttonId);
        // Closes first, then clears the references the widgets and documents held, then hands the
        // final id to the superclass.
        close();

        //　変数をクリアする
        typedoc = null;
		metadoc = null;
		texthash = null;
		sender = null;
		isModified = false;
		myShell = null;

		// Runs after every field has been nulled, so it receives only the button id.
		super.buttonPressed(buttonId);
	}
	
	/**
	 * iBooks 用のType documentを取得
	 */
	protected Document GetIBooksTypeDocument() {
		// set xpath
    	String xpath = "/type[@name='Book']";
		// The query selects the type element whose name attribute is "Book".
		System.out.println("iBooks xpath = " + xpath);
		
		// get filter's types node
	    Request req = new Request(
				4,
				xpath,
				"type" );
		FrameworkPlugin frmplg = FrameworkPlugin.getDefault();
		ArrayList result = frmplg.getDocumentsOfQuery(req);
		System.out.println("iBooks Result size = " + result.size());
		
		// Result
		if (result != null && result.size() > 0) {
			// Only the first matching document is used; with no match the dialog runs with a null
			// type document.
			return (Document)result.get(0);
		}
		
		return null;
	}
	
	/**
	 * set metadata to the dialog
	 */
	protected void setMetaDataDialog() {
		
		// Runs during createDialogArea, so setDocument must have set metadoc before the dialog
		// opens.
		ArrayList metadatas = DataDomImpl.getAllParsersElements(metadoc, DataDomImpl.getDefaultType(metadoc));
		for (int i=0;i<metadatas.size();i++) {
			Element meta = (Element)metadatas.get(i);
			String tagname = DataDomImpl.getTagName(meta);

			Element typeelem = TypeDomImpl.getElement(typedoc, tagname);
			String pluginname = TypeDomImpl.getParser(typeelem);
			ITypeParser parser = FrameworkPlugin.getParser(pluginname);

			// Each element's text comes from the parser plugin named by its type element, so the
			// parsing rule can differ per tag.
			String cntnt = parser.getSingleText(meta);
			Object obj = texthash.get(tagname);
			if (obj != null && obj instanceof Text) {
				Text txt = (Text)obj;
				txt.setText(cntnt);
				// The listener is attached after setText, so filling a field does not itself mark
				// the dialog modified. A field with no matching metadata element never gets a
				// listener.
				txt.addModifyListener(new TextListener());
			}
		}
		
		// thumbnail を設定
		// cacheディレクトリから呼び出す
		{
			Object obj = texthash.get("thumbnail");
			if (obj != null && obj instanceof Label) {
				Label label = (Label)obj;
				
				// The cached file is named after the document id; an id of 42 looks up "42.jpg".
				long id = DomImpl.getID(metadoc);
				String filename = id + ".jpg";
				Image image = loadThumbnailFile(filename);
				label.setImage(image);
			}
		}
	}

	
	/**
	 * Set documents of which metadatas are to be changed, and the sender.
	 * @param metadoc
	 * @param sender
	 */
	public void setDocument(Document metadoc, Object sender) {
		// The sender is passed on unchanged to updateDocuments when saving.
		this.sender = sender;
		if (metadoc == null) {
			// Without a given document, a new one is built from the Book type document, which the
			// constructor has already fetched.
			this.metadoc = DataDomImpl.createDocument(typedoc);
		} else {
			this.metadoc = metadoc;
		}
	}

	
	/**
	 * method to save the metadata document.
	 */
	protected void saveDocument() {
		
		// metadoc を修正する
		ArrayList metadatas = DataDomImpl.getAllParsersElements(metadoc, DataDomImpl.getDefaultType(metadoc));
		// Walks the same elements as setMetaDataDialog, so only tags that have both an element and
		// a Text field are written back.
		for (int i=0;i<metadatas.size();i++) {
			Element meta = (Element)metadatas.get(i);
			String tagname = DataDomImpl.getTagName(meta);
			
			Object obj = texthash.get(tagname);
			if (obj != null && obj instanceof Text) {
				Text txt = (Text)obj;
				
				// Each value is written back by the same parser plugin that read it, keeping the
				// element format consistent.
				Element typeelem = TypeDomImpl.getElement(typedoc, tagname);
				String pluginname = TypeDomImpl.getParser(typeelem);
				ITypeParser parser = FrameworkPlugin.getParser(pluginname);
				
				// metaの該当するエレメントを修正する
				parser.putToElement(meta, txt.getText());
			}
		}
		
		// documentを更新
	    ArrayList reqs = new ArrayList();
	    // All edits go out as one request carrying the whole metadata document.
	    Request req = new Request(
	    		3, metadoc, "data");
	    reqs.add(req);
	    FrameworkPlugin frmplg = FrameworkPlugin.getDefault();
	    frmplg.updateDocuments(reqs, sender);
	}
	
	
	/**
	 * Loads a thumbnail image from the cache folder, scaled to fit the thumbnail size.
	 * Falls back to a placeholder image when the file is missing or cannot be read.
	 * @param filename
	 * @return
	 */
	public Image loadThumbnailFile(String filename) {
		// Stays null until an image is built successfully; a null here after the try block selects
		// the fallback.
		Image newImage = null;

	    try {
	    	// ディレクトリ準備
	    	String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() +
	    		System.getProperty("file.separator") + catchFolderName;
	    	// The cache folder is the "ibooks" subfolder of the local database directory, created
	    	// with one mkdir if absent.
	    	File catchFolder = new File(catchDirName);
	    	if (!catchFolder.exists()) {
	    		catchFolder.mkdir();
	    	}
	    	// ファイル準備
			String catchFileName = catchDirName +
	    		System.getProperty("file.separator") + filename;
			File catchFile = new File(catchFileName);

	    	// read file and create image
	    	if (catchFile.exists()) {
	    		ImageLoader imgldr = new ImageLoader();
	    		ImageData imgdata[] = imgldr.load(catchFileName);
	    		// Only the first frame of the loaded file is used.
	    		if ( imgdata.length > 0) {
	    			ImageData imagedata = imgdata[0];
	    			
	    			// imageのサイズをチェックし、必要なら小さい大きさに作り替える
	    	        int width = thumbnailImageSize;
	    	        int height = thumbnailImageSize;
	    			// Images within 120 by 120 keep their size. Larger ones shrink by the longer
	    			// side so the aspect ratio holds.
	    			if (imagedata.width > thumbnailImageSize || imagedata.height > thumbnailImageSize) {
	    				// A 240x180 image gives scale 240/120 = 2.0 and height 180/2 = 90, so it
	    				// becomes 120x90. A 100x300 one gives scale 2.5 and width 40, so 40x120. A
	    				// square falls to the else branch and becomes 120x120.
	    				if (imagedata.width > imagedata.height) {
	    					float scale = (float)imagedata.width / (float)thumbnailImageSize;
	    					height = (int)((float)imagedata.height / scale);
	    				} else {
	    					float scale = (float)imagedata.height / (float)thumbnailImageSize;
	    					width = (int)((float)imagedata.width / scale);
	    				}
	    				ImageData newimagedata = imagedata.scaledTo(width, height);
	    				imagedata = null;
	    				imagedata = newimagedata;
	    			}
					// The caller owns the returned Image; in this dialog it is the thumbnail
					// label, which disposes it.
					newImage = new Image(myShell.getDisplay(), imagedata); 
	    		}
	    	}
	    } catch (Exception e) {
	    	System.err.println(e.getMessage());
	        // Any failure in reading or scaling drops a partly built image so the fallback is
	        // used.
	        if (newImage != null) {
	            newImage.dispose();
	            newImage = null;
	        }
	    }

	    // エラーあるいはファイルいない場合は、代理のimageを使う
	    if (newImage == null) {
		  	// The placeholder ships in the plugin's icons folder.
		  	ImageDescriptor imgDes = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
		  	Image image = imgDes.createImage();
			
		  	Rectangle r = image.getBounds();
		  		// A placeholder that fits is used as is. A larger one is forced to exactly 120x120
		  		// without keeping its aspect ratio, and the unscaled original is disposed.
		  		if (r.width <= thumbnailImageSize && r.height <= thumbnailImageSize) {
		  		newImage = image;
		  	} else {
				ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize,thumbnailImageSize);
				newImage = new Image(myShell.getDisplay(), imgdata);
				image.dispose();
				image = null;
		  	}
	    }
	    
        // Returns the scaled cache image when one was built, otherwise the placeholder.
        return newImage;
	}
	
	
}
