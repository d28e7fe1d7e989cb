/*
 * Holds one image embedded in the styled text editor and converts it to and from an HTML fragment
 * made of an "a" element wrapping an "img". The image is tied either to a data document or to a
 * plain file path. createInstance parses such a fragment and picks a constructor, and save writes
 * the fragment back, importing the image file and writing the overlay and memo images to disk.
 * Three SWT images are kept: the original, an optional memo drawn over it, and the overlay
 * composite. The composite is built lazily and rebuilt or discarded when the original or memo
 * changes. remove deletes the image, memo and overlay files derived from the current image file
 * path.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import java.io.File;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.ImageUtils;
import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.plugin.Memo;
import jp.quadevex.concierge.util.CCGFileUtils;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EmbeddedObject {
    /**
     * Releases the three native images when the object is collected, since SWT images are not
     * freed by the garbage collector.
     */
    @Override
    protected void finalize() throws Throwable {
		disposeImage(objectimage);
		disposeImage(memoimage);
		disposeImage(overlayedimage);
		super.finalize();
	}

	/** 外部ファイルを指定するときに表示するアイコンファイル */
     private static String metaimg = LabNotePlugin.getDefault().getFilePath("icons/metadata.gif");
    /** ファイルが準備されていないときに表示するアイコンファイル */
    private static String fileimg = LabNotePlugin.getDefault().getFilePath("icons/noimgfile.gif");
    
    private int offset;
    /** ファイル名 */
    private String filename;
    /** メモドキュメント */
    private Document document;
    /** 画像サイズ */
    private Point size;
    /** 元のイメージ */
    private Image objectimage;
    /** メモ画像 */
    private Image memoimage= null;
    /** このイメージは，編集時およびhtml化時に利用する */
    private Image overlayedimage= null;

    /** イメージファイル */
    private String imagefile;
    /**
     * htmlを生成して返す．
     */
    private Element createElement(Document html, String asrc, String aalt, String imgsrc, String imgalt) {
	    // href and alt go on the anchor only when non-null; width and height come from size, so a
	    // null size omits them and createInstance later sees no explicit size.
	    Element a = html.createElement("a");
	    if(asrc!=null) a.setAttribute("href",asrc);
	    if(aalt!=null) a.setAttribute("alt",aalt);
	    Element img = html.createElement("img");
	    img.setAttribute("src",imgsrc);
	    if(imgalt!=null) img.setAttribute("alt",imgalt);
	    if(size!=null){
	    	img.setAttribute("width",String.valueOf(size.x));
	    	img.setAttribute("height",String.valueOf(size.y));
	    }
	    a.appendChild(img);
	    return a;
	}
    /**
     * リソースのイメージ削除
     */
    private void disposeImage(Image img){
    	// The isDisposed check lets the same image be passed here twice, for example by finalize
    	// after setImage has already disposed it, without error.
    	if(img!=null && img.isDisposed()==false)
    		img.dispose();
    }
    /**
     * objectimageの初期化
     */
	private void initImage(String path) {
		// Replaces objectimage without disposing the previous one; setDocument keeps and disposes
		// the old image itself.
		objectimage = new Image(PlatformUI.getWorkbench().getDisplay(),path);
	}
	public static EmbeddedObject createInstance(Element elema) {
		    // aのalt
		    // img（文書）のalt
		    // img（ファイル）のsrc
		    try{
			    // Anchor alt holding a document id selects the document branch; otherwise the href
			    // or the img alt decides which file is shown. Any exception, such as a non-numeric
			    // id or width, makes the whole method return null.
			    String aalt = elema.getAttribute("alt");
			    NodeList cn = elema.getElementsByTagName("img");
			    if(cn.getLength()==0) return null;
			    String imgsrc = ((Element)cn.item(0)).getAttribute("src");
			    String imgalt = ((Element)cn.item(0)).getAttribute("alt");
			    String w = ((Element)cn.item(0)).getAttribute("width");
			    String h = ((Element)cn.item(0)).getAttribute("height");
			    EmbeddedObject eo;
			    if(aalt!=null && aalt.length()>0){
			    		// For example alt="42" looks up data document 42; an unknown id returns
			    		// null.
			    		long docid = Long.parseLong(aalt);
			    		Document doc = FrameworkPlugin.getDocumentByID("data",docid);
			    		if(doc==null) return null;
			    		String path = DataDomImpl.getFilePath(doc);
			    		// When the document's file is an image and the img alt names the stored
			    		// original, that original and its memo are reloaded; otherwise the img
			    		// src, an icon or overlay file, is shown as is.
			    		if(CCGFileUtils.isImage(path) && imgalt.length()>0){
			    			eo = new EmbeddedObject(doc, imgalt, w, h);
			    			String memofile = Memo.getMemoImagePath(imgalt);
			    			if(new File(memofile).exists()){
			    				eo.setMemoImage(memofile);
			    			}
			    		}else{
			    			eo = new EmbeddedObject(doc, imgsrc, w, h);
			    		}
			    		return eo;
			    }else{
				    String asrc = elema.getAttribute("href");
				    eo = null;
				    if(asrc!=null && asrc.length()>0){
				    	eo = new EmbeddedObject(asrc, imgsrc);
				    }else{
				    	// ファイルの場合は再利用すべきファイルはalt内のファイル
				    	assert imgalt!=null && imgalt.length()>0;
				    	eo = new EmbeddedObject(imgalt);
				    	String memofile = Memo.getMemoImagePath(imgalt);
				    	if(new File(memofile).exists()){
				    		eo.setMemoImage(memofile);
				    	}
				    }
				    // Size is applied only when both attributes are present, so width="320"
				    // height="240" gives (320,240), while a missing height keeps the size from the
				    // constructor.
				    if(w!=null && w.length()>0 &&
				       h!=null && h.length()>0){
				    	Point sz = new Point(Integer.parseInt(w), Integer.parseInt(h));
				    	eo.setSize(sz);
				    }
				    return eo;
			    }
		    }catch(Exception e){
		    	return null;
		    }
		}
	/**
	 * メモ画像の設定
	 */
	private void setMemoImage(String memofile) {
		// Dropping the overlay makes the next getImage recompose with the new memo.
		disposeImage(memoimage);
		memoimage = ImageUtils.loadMemoImage(PlatformUI.getWorkbench().getDisplay(), memofile);
		disposeImage(overlayedimage);
		overlayedimage = null;
	}
	/** メモがこの画像に張り付けられていれば（あれば），それを元の画像にオーバーレイ合成する */
    private void createOverlayedImage(){
    	// Copying the image data keeps drawing the memo from altering objectimage; the memo is
    	// drawn unscaled at the origin.
    	overlayedimage = new Image(PlatformUI.getWorkbench().getDisplay(),objectimage.getImageData());
    	if(memoimage!=null && memoimage.isDisposed()==false){
    		GC gc = new GC(overlayedimage);
    		gc.drawImage(memoimage,0,0);
    		gc.dispose();
    	}
    }
	private EmbeddedObject(String orgfile, String imgfile){
		document = null;
		filename = orgfile;
		imagefile = imgfile;
		initImage(imagefile);
		size = null;
	}
	private EmbeddedObject(Document doc, String imgfile, String w, String h){
		document = doc;
		filename = DataDomImpl.getFilePath(doc);
		imagefile = imgfile;
		initImage(imagefile);
		if(CCGFileUtils.isImage(filename)){
			try{
				// Parsing fails on empty width or height, and the fallback uses getImage; no memo
				// is set yet, so the composite has the original's bounds.
				size = new Point(Integer.parseInt(w) , Integer.parseInt(h));
			}catch(Throwable e){
				Rectangle r = getImage().getBounds();
				size = new Point(r.width , r.height);
			}
		}else
			size = null;
	}
	/**
	 * An existing image file is shown itself and sized from its bounds; otherwise the metadata
	 * icon is shown, size stays null, and resizable returns false.
	 */
	public EmbeddedObject(Document doc){
		document = doc;
		filename = DataDomImpl.getFilePath(doc);
		if(CCGFileUtils.isImage(filename) && new File(filename).exists())
			imagefile = filename;
		else
			imagefile = metaimg;
		initImage(imagefile);
		if(imagefile.equals(metaimg)==false){
			Rectangle r = objectimage.getBounds();
			size = new Point(r.width , r.height);
		}else
			size = null;
	}
	/**
	 * Same choice as the document constructor, but with the missing-file icon as the fallback.
	 */
	public EmbeddedObject(String path){
		document = null;
		filename = path;
		if(CCGFileUtils.isImage(filename) && new File(filename).exists())
			imagefile = filename;
		else
			imagefile = fileimg;
		initImage(imagefile);
		if(imagefile.equals(fileimg)==false){
			Rectangle r = objectimage.getBounds();
			size = new Point(r.width , r.height);
		}else
			size = null;
	}
	public void setImage(Image img, Image memo){
		disposeImage(objectimage);
		// Both images are copied, so the images passed in stay the caller's to dispose; the
		// overlay is rebuilt right away.
		objectimage = new Image(PlatformUI.getWorkbench().getDisplay(), img.getImageData());
		disposeImage(memoimage);
		if(memo!=null){
			memoimage = new Image(PlatformUI.getWorkbench().getDisplay(),memo.getImageData());
		}else
			memoimage = null;
		disposeImage(overlayedimage);
		createOverlayedImage();
	}
	public Image getOriginalImage(){
		return objectimage;
	}
	public Image getMemoImage(){
		return memoimage;
	}
	/**
	 * オーバーレイ合成した画像を返す．
	 */
	public Image getImage(){
		// Built lazily on first request and reused until setImage replaces it, or a new memo or
		// document resets it.
		if(overlayedimage==null)
			createOverlayedImage();
		return overlayedimage;
	}
	public void setSize(Point sz) {
		size = sz;
	}
	public Point getSize(){
		return size;
	}
	public String getFile(){
		return filename;
	}
	public void setDocument(Document doc){
		document = doc;
		filename = DataDomImpl.getFilePath(doc);
		if(CCGFileUtils.isImage(filename) && new File(filename).exists())
			imagefile = filename;
		else
			imagefile = metaimg;
		// The new image is loaded before the old one is disposed; size and memo are left
		// unchanged.
		Image old = objectimage;
		initImage(imagefile);
		disposeImage(old);
		disposeImage(overlayedimage);
		overlayedimage = null;
	}
	public Document getDocument(){
		return document;
	}

	/**
	 * モデルとしての状態をhtml文書断片としてセーブする
	 */
	public Element save(Document html) {
		String asrc = null;
		String aalt = null;
		String imgalt = null;
		String img = null;
		// With a document, href is its file path and the anchor alt its id. imagefile is
		// reassigned to the imported path, so later saves and remove use that path.
		if(document!=null){
			asrc = DataDomImpl.getFilePath(document);
			aalt = String.valueOf(DomImpl.getID(document));
			imagefile = LabNotePlugin.importImageFile(imagefile, DomImpl.getID(document));
			imgalt = imagefile;
			if(CCGFileUtils.isImage(asrc)){
				// For image content the img src points at the saved composite and the img alt at
				// the original, the pair createInstance reads back.
				img = Memo.getOverlayedImagePath(imagefile);
				if(overlayedimage==null) createOverlayedImage();
				GraphicUtil.saveImage(overlayedimage,img,0);
				if(memoimage!=null){
					String memofile = Memo.getMemoImagePath(imagefile);
					GraphicUtil.saveImage(memoimage,memofile,0);
				}
			}else
				img = imagefile;
		}else{
    		// A non-image file gets an href to the file and shows its imported icon directly; an
    		// image file gets no anchor attributes and is saved as a composite like the document
    		// case.
    		if(CCGFileUtils.isImage(filename)==false){
    			asrc = filename;
        		aalt = null;
    			imgalt = null;
    			imagefile = LabNotePlugin.importImageFile(imagefile, -1);
    			img = imagefile;
    		}else{
    			asrc = null;
        		aalt = null;
    			imagefile = LabNotePlugin.importImageFile(imagefile, -1);
    			imgalt = imagefile;
    			img = Memo.getOverlayedImagePath(imagefile);
    			if(overlayedimage==null) createOverlayedImage();
    			GraphicUtil.saveImage(overlayedimage,img,0);
				if(memoimage!=null){
					String memofile = Memo.getMemoImagePath(imagefile);
					GraphicUtil.saveImage(memoimage,memofile,0);
				}
    		}
    	}
	    return createElement(html, asrc, aalt, img, imgalt);
	}
	/**
	 * Size is null only when an icon stands in for the content, so only real images can be
	 * resized.
	 */
	public boolean resizable() {
		if(size!=null) return true;
		return false;
	}
	public boolean editable() {
		return true;
	}
	public boolean hasDocument(){
		if(document!=null) return true;
		return false;
	}
	public int getOffset() { return offset; }
	public void setOffset(int offset) { this.offset = offset; }
	/**
	 * Deletes the files derived from the current imagefile, which save may have replaced with its
	 * imported path.
	 */
	public void remove() {
		LabNotePlugin.removeImageFile(imagefile);
		String memofile = Memo.getMemoImagePath(imagefile);
		LabNotePlugin.removeImageFile(memofile);
		String overlayfile = Memo.getOverlayedImagePath(imagefile);
		LabNotePlugin.removeImageFile(overlayfile);
	}
}
