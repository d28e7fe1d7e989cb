/*
 * An SWT dialog for editing one book's metadata document against the "Book" type document, which
 * is fetched in the constructor. createDialogArea builds the fields and stores each one in
 * texthash under a key that matches an element tag name. setMetaDataDialog then fills the fields
 * from metadoc through each element's parser plugin. metadoc is assigned only by setDocument, so
 * that call decides what the fields show. Edits set isModified, which adds "*" to the title. OK,
 * or Yes in the leave prompt, writes the text back through the same parsers and sends one update
 * request to the framework.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.util.DataDomImpl;
import jp.quadevex.concierge.util.DomImpl;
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

	private static final String DIALOGTITLE = "Metadata Editor for iBooks";
	
	private Document typedoc = null;
	private Document metadoc = null;
	/**
	 * Text keys must equal element tag names to be filled and saved; a field whose key matches no
	 * tag is ignored both ways.
	 */
	private Hashtable texthash = null;
	/**
	 * Passed unchanged to updateDocuments when saving.
	 */
	private Object sender = null;
	private boolean isModified = false;

	private Shell myShell = null;
	private static final int thumbnailImageSize = 120;

	public MetadataDialog(Shell parentShell, int style) {
		super(parentShell, SWT.DIALOG_TRIM );
		// Fetched here so that typedoc exists before setDocument may need it to create a blank
		// document.
		typedoc = GetIBooksTypeDocument();

		texthash = new Hashtable();
	}

	protected Point getInitialSize() {
		return new Point(480,600);
	}

	protected Control createDialogArea(Composite parent) {

		// Kept for title updates, the leave prompt and the Display used to create thumbnail
		// images.
		myShell = parent.getShell();
		parent.setLayout(new GridLayout(1, false));

		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		Group referenceInfoGp = new Group(composite, SWT.NONE);
		referenceInfoGp.setText("Reference Info");
		referenceInfoGp.setLayoutData(new GridData(GridData.FILL_BOTH));
		referenceInfoGp.setLayout( new GridLayout(2, false) );
		
		Label label = new Label(referenceInfoGp, SWT.NONE);
		label.setText("Author");
		Text authorText = new Text( referenceInfoGp, SWT.BORDER );
		authorText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Author", authorText );

		Label titleLabel = new Label(referenceInfoGp, SWT.NONE);
		titleLabel.setText("Title");
		Text titleText = new Text( referenceInfoGp, SWT.BORDER );
		titleText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Title", titleText );
        
		// Spans both columns of referenceInfoGp; its left cell holds the publisher fields and its
		// right cell the thumbnail.
		Composite detailComposite = new Composite(referenceInfoGp, SWT.NONE);
		GridData detailGridData = new GridData(GridData.FILL_HORIZONTAL);
		detailGridData.horizontalSpan = 2;
		detailComposite.setLayoutData( detailGridData );
		GridLayout detailLayout = new GridLayout(2,false);
		detailLayout.marginWidth = 0;
		detailLayout.marginHeight = 0;
		detailComposite.setLayout(detailLayout);

		Composite publisherComposite = new Composite(detailComposite, SWT.NONE);
		GridData publisherGridData = new GridData(GridData.FILL_HORIZONTAL);
		publisherComposite.setLayoutData( publisherGridData );
		// Four columns place two label/text pairs per row: Publisher and Category, then Year and
		// Price.
		GridLayout publisherLayout = new GridLayout(4,false);
		publisherLayout.marginWidth = 0;
		publisherLayout.marginHeight = 0;
		publisherComposite.setLayout(publisherLayout);
        
		Label publisherLabel = new Label( publisherComposite, SWT.NONE);
		publisherLabel.setText("Publisher");
		Text publisherText = new Text( publisherComposite, SWT.BORDER );
		publisherText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Publisher", publisherText);
        
		Label categoryLabel = new Label( publisherComposite, SWT.NONE);
		categoryLabel.setText("Category");
		Text categoryText = new Text( publisherComposite, SWT.BORDER );
		categoryText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Category", categoryText );

		Label yearLabel = new Label( publisherComposite, SWT.NONE);
		yearLabel.setText("Year");
		Text yearText = new Text( publisherComposite, SWT.BORDER );
		yearText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Year", yearText );

		Label priceLabel = new Label( publisherComposite, SWT.NONE);
		priceLabel.setText("Price");
		Text priceText = new Text( publisherComposite, SWT.BORDER );
		priceText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Price", priceText );

		Label thumbnail = new Label(detailComposite, SWT.CENTER);
		GridData thumbnailData = new GridData(GridData.FILL_BOTH);
		// The 120-pixel hints match the limit that loadThumbnailFile scales images to.
		thumbnailData.widthHint = thumbnailImageSize;
		thumbnailData.heightHint = thumbnailImageSize;
		thumbnail.setLayoutData( thumbnailData );
		// Stored as a Label, so the instanceof Text checks in setMetaDataDialog and saveDocument
		// pass over it.
		texthash.put("thumbnail", thumbnail );

        
		Label isbnLabel = new Label(referenceInfoGp, SWT.NONE);
		isbnLabel.setText("ISBN");
		Text isbnText = new Text( referenceInfoGp, SWT.BORDER );
		isbnText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("ISBN", isbnText );
        

		Group additionalInfoGp = new Group(composite, SWT.NONE);
		additionalInfoGp.setText("Additional Info");
		additionalInfoGp.setLayoutData(new GridData(GridData.FILL_BOTH));
		additionalInfoGp.setLayout( new GridLayout(2, false) );
        
		Label keywordsLabel = new Label(additionalInfoGp, SWT.NONE);
		keywordsLabel.setText("Keywords");
		Text keywordsText = new Text( additionalInfoGp, SWT.BORDER );
		keywordsText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("Keywords", keywordsText );
        
        
		Label commentLabel = new Label(additionalInfoGp, SWT.NONE);
		GridData commentLabelData = new GridData( GridData.VERTICAL_ALIGN_BEGINNING );
		commentLabel.setLayoutData( commentLabelData );
		commentLabel.setText("Comment");
		Text commentText = new Text( additionalInfoGp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL|SWT.V_SCROLL);
		commentText.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		texthash.put("Comment", commentText );

		Group linkageGp = new Group(composite, SWT.NONE);
		linkageGp.setText("Linkage Info");
		linkageGp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		linkageGp.setLayout( new GridLayout(2, false) );
        
		Label urlLabel = new Label(linkageGp, SWT.NONE);
		urlLabel.setText("URL");
		Text urlText = new Text( linkageGp, SWT.BORDER );
		urlText.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		texthash.put("URL",urlText );

		// Fields are filled before the title is set, and isModified is still false, so the title
		// starts without "*".
		setMetaDataDialog();

		updateTitle();

		return composite;
	}

	private void updateTitle(){
		if ( myShell != null ){
			if ( isModified ){
				myShell.setText(DIALOGTITLE+"*");
			}else{
				myShell.setText(DIALOGTITLE);
			}
		}
	}
	
	/**
	 * Any edit after the initial fill marks the dialog modified and refreshes the title at once.
	 */
	class TextListener	implements	ModifyListener {
		public void modifyText(ModifyEvent e) {
			isModified = true;
			updateTitle();
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * OK saves only when something changed. Any other button prompts when modified: Yes saves and
	 * turns the result into OK, No closes with the original id, and Cancel returns and leaves the
	 * dialog open.
	 */
	protected void buttonPressed(int buttonId) {
		if ( buttonId == IDialogConstants.OK_ID ){
			if ( isModified ){
				saveDocument();
			}
		}else{
			if ( isModified ){
				MessageBox box = new MessageBox(myShell, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
				box.setMessage("The metadata was modified. Save before leaving?");
				int ret = box.open();
				if ( ret == SWT.YES ){
					saveDocument();
					buttonId = IDialogConstants.OK_ID;
				}else if ( ret == SWT.CANCEL ){
					return;
				}
			}
		}

		Object obj = texthash.get("thumbnail");
		if ( obj != null && obj instanceof Label){
			Label label = (Label)obj;
			Image image = label.getImage();
			if ( image != null ){
				// Detaching the image before disposing it means the label's dispose listener later
				// sees it already disposed and skips it.
				label.setImage(null);
				image.dispose();
				image = null;
			}
		}
		this.setReturnCode(buttonId);
		this.close();
        typedoc = null;
        metadoc = null;
        texthash = null;
    	sender = null;
        isModified = false;
        myShell = null;
        super.buttonPressed(buttonId);
	}
    
	
    protected Document GetIBooksTypeDocument(){
        // Asks the framework for type documents named "Book" and uses the first match, or null
        // when there is none.
        String xpath = "/type[@name='Book']";
        System.out.println("xpath = " + xpath);
        Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
        ArrayList list = FrameworkPlugin.getDefault().getDocumentsOfQuery(req);
        System.out.println("Result size = " + list.size());
        if(list != null && list.size() > 0) {
            return (Document)list.get(0);
        }else{
        	return null;
        }
    }

	/**
	 * For each top element: tag name, then matching type element, then its parser plugin name,
	 * then a new parser instance, whose view text goes into the Text with the same key.
	 */
	protected void setMetaDataDialog(){
		ArrayList metadatas = DataDomImpl.getAllParsersTopElements(metadoc);
		for ( int i = 0; i < metadatas.size(); i++){
			Element meta = (Element)metadatas.get(i);
			String tagname = DataDomImpl.getTagName(meta);
	        Element typeelem = TypeDomImpl.getElement(typedoc, tagname );
	        String pluginname = TypeDomImpl.getParser( typeelem );
	        ITypeParser parser = FrameworkPlugin.getParserPlugin(pluginname).createInstance();
	        String cntnt = parser.getViewForm(meta,typeelem);

	        Object obj = texthash.get(tagname);
	        if ( obj != null && obj instanceof Text ){
	        	Text txt = (Text)obj;
	        	txt.setText(cntnt);
	        	// The listener is added after setText, so filling the field does not itself mark
	        	// the dialog modified.
	        	txt.addModifyListener( new TextListener());
	        }
		}

		Object obj = null;
		obj = texthash.get("thumbnail");
		if ( obj != null && obj instanceof Label ){
			Label label = (Label)obj;
			// The thumbnail file is named after the document ID, e.g. ID 42 gives "42.jpg" in the
			// cache folder.
			long id = DomImpl.getID(metadoc);
			final Image image = loadThumbnailFile(id+".jpg");
			label.setImage(image);
			// Frees the image when the label is disposed, unless buttonPressed has already
			// disposed it.
			label.addDisposeListener(new DisposeListener(){
				public void widgetDisposed(DisposeEvent e){
					if ( image != null && !image.isDisposed() ){
						image.dispose();
					}
				}
			});
		}
	}
    
	public void setDocument(Document metadoc, Object sender){
		this.sender = sender;
		if( metadoc == null ){
	        // With no document given, a new one is created from the type document so the dialog
	        // can start empty.
	        this.metadoc = DataDomImpl.createDocument(typedoc);
		}else{
			this.metadoc = metadoc;
		}
	}
	
	/**
	 * Only elements that have a matching Text are written back, each through a fresh parser
	 * instance. The whole document then goes out as a single CMD_UPDDOCUMENT request.
	 */
	protected void saveDocument(){
		ArrayList metadatas = DataDomImpl.getAllParsersTopElements(metadoc);
		for ( int i = 0; i < metadatas.size(); i++){
			Element meta = (Element)metadatas.get(i);
			String tagname = DataDomImpl.getTagName(meta);
	        Object obj = texthash.get(tagname);
	        if ( obj != null && obj instanceof Text ){
	        	Text txt = (Text)obj;
		        Element typeelem = TypeDomImpl.getElement(typedoc, tagname );
		        String pluginname = TypeDomImpl.getParser( typeelem );
		        ITypeParser parser = FrameworkPlugin.getParserPlugin(pluginname).createInstance();
		        parser.addToElement(meta, typeelem, txt.getText());
	        }
		}
    	ArrayList reqs = new ArrayList();
    	Request req = new Request(Request.CMD_UPDDOCUMENT,metadoc,"data");
    	reqs.add(req);
        FrameworkPlugin.getDefault().updateDocuments(reqs,sender);
	}

    /**
     * Reads the named file from the cache folder under the local database directory and scales it
     * to fit 120 pixels. Any failure, or a missing file, falls back to the bundled placeholder, so
     * the result is never null when the placeholder loads.
     */
    public Image loadThumbnailFile(String filename){
        Image newImage = null;

        try{
        	//キャッシュフォルダのパスを作成
        	String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory()+System.getProperty("file.separator")+catchFolderName;
        	//キャッシュフォルダを作成
        	File catchFolder = new File(catchDirName);
        	// mkdir creates only the last folder level.
        	if( !catchFolder.exists() ) catchFolder.mkdir();
        	//キャッシュファイルのフルパスを作成
        	String catchFileName = catchDirName+System.getProperty("file.separator")+filename;
        	//キャッシュファイルが存在するか確認
        	File catchFile = new File(catchFileName);
        	if( catchFile.exists() ){
        		//キャッシュイメージファイルを読み込み
        		ImageLoader imgldr = new ImageLoader();
        		// ImageLoader can return several frames; only the first one is used.
        		ImageData [] imgdata = imgldr.load(catchFileName);

       			//ターゲットファイルが読み込まれているか確認
        		if( imgdata.length > 0 ){
                    //0番目だけを使う
        			ImageData imagedata = imgdata[0];
        			int width = thumbnailImageSize;
        			int height = thumbnailImageSize;
        			
        			// Images already within 120x120 on both sides keep their original size; the
        			// width and height values go unused then.
        			if ( imagedata.width > thumbnailImageSize ||  imagedata.height > thumbnailImageSize ){
        				
        				// Scales the longer side to 120 and keeps the aspect ratio. For 480x240
        				// the ratio is 4.0, giving 120x60; for 200x300 the ratio is 2.5, giving
        				// 80x120.
        				if ( imagedata.width > imagedata.height ){
        					float ratio = (float)imagedata.width/thumbnailImageSize;
        					height = (int)(imagedata.height/ratio);
        				}else{
        					float ratio = (float)imagedata.height/thumbnailImageSize;
        					width = (int)(imagedata.width/ratio); 
        				}
        				ImageData newimagedata = imagedata.scaledTo( width, height );
        				imagedata = null;
        				imagedata = newimagedata;
        			}
        			
					newImage = new Image(myShell.getDisplay(), imagedata );
        		}
        	}
        }catch (Exception e){
        	// Disposing on error keeps a half-built image from leaking before the placeholder path
        	// runs.
        	System.out.println(e);
        	if ( newImage != null ){
        		newImage.dispose();
        		newImage = null;
        	}
        }

        if( newImage == null ){
    		ImageDescriptor imgDes;
        	imgDes = AbstractUIPlugin.imageDescriptorFromPlugin( "jp.quadevex.concierge.plugin.ibooks", "icons/NoImage.jpg");
	        Image image = imgDes.createImage();
    		Rectangle r = image.getBounds();
    		// The placeholder is used as-is when it fits; otherwise it is scaled to exactly
    		// 120x120 without keeping its aspect ratio, and the unscaled copy is disposed.
    		if ( r.width <= thumbnailImageSize &&  r.height <= thumbnailImageSize ){
    			newImage = image;
    		}else{
    			ImageData imgdata = image.getImageData().scaledTo(thumbnailImageSize,thumbnailImageSize);
    			newImage = new Image(myShell.getDisplay(),imgdata);
				image.dispose();
				image = null;
        	}
        }
        return newImage;
    }


    /**
     * Subfolder of the local database directory that holds the cached thumbnail files.
     */
    private static final String catchFolderName = "ibooks";
	
}
