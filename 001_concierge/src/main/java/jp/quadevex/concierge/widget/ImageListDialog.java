/*
 * A modal JFace dialog that shows caller-supplied images as a wrapping grid of 80px thumbnails and
 * lets the user pick one by double-click. setImages, and optionally setSelectedImage, must be
 * called before the dialog area is built, since createDialogArea reads both. Each grid label owns
 * two scaled copies: its thumbnail and a 200px copy under "OImage", which a tooltip shows on mouse
 * enter. A double-click copies the choice into the "Selected Image" panel, and OK stores a fresh
 * 200px copy for getImage. dispose frees the label images; it runs on a button press and again
 * when the dialog area is disposed.
 */
package jp.quadevex.concierge.widget;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ImageToolTip;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImageListDialog extends Dialog {

	private Composite imgcomp = null;
	private Label imglabel = null;
	private Image selimage = null;
	private ArrayList<Image> imagelist = null;
	
	public ImageListDialog(Shell parentShell) {
		super(parentShell);
	}
	
	/**
	 * Fits the image inside maxx by maxy, keeping its aspect ratio by taking the smaller ratio, so
	 * 400x100 into 80x80 gives ratios 0.2 and 0.8, hence 80x20; smaller images are scaled up.
	 * Math.max keeps each side at least 1 pixel, e.g. 1000x2 gives 80x1. The result is a new Image
	 * that the caller must dispose.
	 */
	private Image getResizedImage(Image img , int maxx , int maxy ) {
	    ImageData id = img.getImageData();
	    double ratiox = (double)maxx / (double)id.width;
	    double ratioy = (double)maxy / (double)id.height;
	    double ratio = ratiox>ratioy ? ratioy : ratiox;
	    
	    ImageData nid = id.scaledTo(Math.max(1, (int)(id.width*ratio)), Math.max(1, (int)(id.height*ratio)));
	    return new Image(img.getDevice() , nid);
	}

	/**
	 * Frees both images a label owns: the 80px thumbnail and the 200px "OImage" data image. The
	 * isDisposed checks let an image that was already freed pass through again.
	 */
	private void disposeImage(Label l) {
		Image li = l.getImage();
		if (li != null && !li.isDisposed())
			li.dispose();
		Image oi = (Image)l.getData("OImage");
		if (oi != null && !oi.isDisposed())
			oi.dispose();
	}

	protected void initializeBounds() {
		getShell().setSize(480, 320);
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite base = (Composite) super.createDialogArea(parent);
		// Frees the label images when the dialog closes by a path other than buttonPressed, such
		// as the window close box.
		base.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ImageListDialog.this.dispose();
			}
		});
        // Four equal columns: the scrolled grid spans three and the selection group takes the
        // fourth.
        base.setLayout(new GridLayout(   4 ,  true));
		ScrolledComposite scomp = new ScrolledComposite(base , SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gl = new GridData(GridData.FILL_BOTH);
		gl.horizontalSpan = 3;
		scomp.setLayoutData(gl);

		imgcomp = new Composite(scomp , SWT.NONE);
		imgcomp.setBackground(imgcomp.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		scomp.setContent(imgcomp);
		scomp.setExpandHorizontal(true);
		scomp.setExpandVertical(true);

		RowLayout rl = new RowLayout();
		rl.fill = true;
		// Wrap lets the thumbnails flow into further rows instead of one long line.
		rl.wrap = true;
		imgcomp.setLayout(rl);

		Group btncomp = new Group(base , SWT.NONE);
		btncomp.setLayout(new GridLayout(   1, true));
		btncomp.setLayoutData(new GridData(SWT.FILL , SWT.FILL ,true , true));
		btncomp.setText("Selected Image");
		
		imglabel = new Label(btncomp , SWT.NONE);
		imglabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// The panel gets its own copies, so disposing selimage later in buttonPressed leaves the
		// shown images intact.
		if (selimage != null){
			imglabel.setImage(getResizedImage(selimage, 80, 80));
			imglabel.setData("OImage", getResizedImage(selimage, 200, 200));
		}
		
		// Only scaled copies are made, so the caller's images in the list are read here but never
		// disposed by this class.
		for (int i =0; i < imagelist.size(); i ++) {
			Label l = new Label(imgcomp , SWT.BORDER);
			l.setLayoutData(new RowData(80 , 80));
			l.setData("OImage" , getResizedImage(imagelist.get(i) , 200, 200));
			l.setBackground(l.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			l.setImage(getResizedImage(imagelist.get(i) , 80, 80));
			
			ImageToolTip itt = new ImageToolTip(l,  SWT.NORMAL , true);
			// The tooltip is kept on the label so the listeners can find it from e.widget alone.
			l.setData("ToolTip", itt);
			l.addMouseTrackListener(new MouseTrackListener() {

				public void mouseExit(MouseEvent e) {
					Label l = (Label)e.widget;
					ImageToolTip itt = (ImageToolTip)l.getData("ToolTip");
					if (itt == null)
						return;
				}

				public void mouseEnter(MouseEvent e) {
					Label l = (Label)e.widget;
					ImageToolTip itt = (ImageToolTip)l.getData("ToolTip");
					Image img = (Image)l.getData("OImage");
					itt.setImage(img);
					Point p = l.getSize();
					// Anchors the tooltip at the label centre, e.g. (40,40) for an 80x80 label.
					itt.show(new Point(p.x / 2 , p.y / 2));
				}

				public void mouseHover(MouseEvent e) {					
				}
				
			});
			
			l.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					Label el = (Label)e.widget;
					Image nimg = (Image)el.getData("OImage");
					// Both images of the selected label are released here. It then gets its own
					// copies, so the grid label keeps its images for dispose() to free.
					Image oldimg = imglabel.getImage(); 
					if (oldimg != null && oldimg.isDisposed() == false)
						oldimg.dispose();
					Image oldoimg = (Image)imglabel.getData("OImage");
					if (oldoimg != null && oldoimg.isDisposed() == false)
						oldoimg.dispose();
					imglabel.setImage(getResizedImage(nimg, 80, 80));
					imglabel.setData("OImage" , getResizedImage(nimg, 200, 200));
					imglabel.pack();
				}				
			});			
		}

		return parent;
	}

	/**
	 * Frees the earlier selimage first. On OK with a selection, the panel's 200px image is copied
	 * again; it already fits 200x200, so the size stays the same. Any other button leaves null.
	 */
	protected void buttonPressed(int buttonId) {
		if (selimage != null && !selimage.isDisposed())
			selimage.dispose();
		if (buttonId == IDialogConstants.OK_ID && imglabel.getData("OImage") != null)
			selimage = getResizedImage((Image)imglabel.getData("OImage"), 200, 200);
		else
		    selimage = null;
		setReturnCode(buttonId);
		dispose();
		close();
	}

	public void setImages(ArrayList<Image> imgs) {
		imagelist = imgs;
	}
	
	/**
	 * Stores its own 200px copy, so the caller keeps ownership of img.
	 */
	public void setSelectedImage(Image img) {
		selimage = getResizedImage(img , 200, 200);
	}
	
	/**
	 * dispose() never frees selimage, so after OK the caller owns the returned image and must
	 * dispose it.
	 */
	public Image getImage() {
		return selimage;
	}
	
	public void dispose() {
		Control[] ctrls = imgcomp.getChildren();
		for (int i = 0; i < ctrls.length; i ++) {
			if (ctrls[i]instanceof Label)
				disposeImage((Label)ctrls[i]);
		}
		disposeImage(imglabel);
	}
}
