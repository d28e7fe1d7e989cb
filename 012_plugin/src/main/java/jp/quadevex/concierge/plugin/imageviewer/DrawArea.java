/*
 * Holds an editable drawing layer for the image viewer. Lines, text and erasures are drawn onto an
 * opaque image through a short-lived GC, and a transparent copy is made whenever the layer is
 * shown or painted. commit snapshots the layer so that one later undo can restore it; reset blanks
 * the layer at the same size but keeps that snapshot.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import jp.quadevex.concierge.plugin.ImageUtils;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class DrawArea {
	private Image drawimage = null;
	private Image oldimage = null;
	private Color delcolor = null;
	/**
	 * Pixel width for lines drawn by drawLine; 3 until setLineWidth changes it.
	 */
	private int linewidth = 3;
	private Control control;

	protected void finalize() throws Throwable {
		if ( oldimage != null )
			oldimage.dispose();
		drawimage.dispose();
		delcolor.dispose();
		super.finalize();
	}

	public DrawArea(Control control, int width, int height) {
		drawimage = opaque(control, ImageUtils.createImageData(width, height));
		delcolor = ImageUtils.getTransparentColor(control);
		this.control = control;
	}

	public DrawArea(Control control, String file) {
		Image img = ImageUtils.loadMemoImage(control, file);
		drawimage = opaque(control, img.getImageData());
		img.dispose();
		delcolor = ImageUtils.getTransparentColor(control);
		this.control = control;
	}

	public void setLineWidth(int w) {
		linewidth = w;
	}

	public void setImage(Image img) {
		if (drawimage != null && drawimage.isDisposed() == false)
			drawimage.dispose();
		// The given image is only read; the caller still owns and disposes it.
		drawimage = opaque(control, img.getImageData());
	}

	/**
	 * The drawing is kept without a transparent pixel, since a GC drawing on an image with one
	 * turns its transparent pixels black (GTK); the transparent color (254,254,254) stays an
	 * ordinary color there and is made transparent again where the drawing is read. A memo image
	 * read back on GTK has its transparent pixels as alpha 0 (colour 0,0,0): they get that color.
	 */
	static Image opaque(Control control, ImageData id) {
		id.transparentPixel = -1;
		for (int x = 0; x < id.width; x++)
			for (int y = 0; y < id.height; y++)
				if (id.getAlpha(x, y) == 0) id.setPixel(x, y, id.palette.getPixel(new RGB(254, 254, 254)));
		id.alphaData = null;
		return new Image(control.getDisplay(), id);
	}

	static Image transparent(Image img) {
		ImageData id = img.getImageData();
		// Every pixel of color 254,254,254 becomes transparent in a new image; the source image is
		// left unchanged.
		id.transparentPixel = id.palette.getPixel(new RGB(254, 254, 254));
		return new Image(img.getDevice(), id);
	}

	private Image shown = null;

	public Image getImage() {
		// Each call disposes the image returned by the previous call, so a caller must not use an
		// earlier result after calling again.
		if (shown != null) shown.dispose();
		shown = transparent(drawimage);
		return shown;
	}

	public void drawImage(GC gc, int sx, int sy, int sw, int sh, int dx, int dy,
			int dw, int dh) {
		ImageData id = drawimage.getImageData();
		// Clips the source rectangle to the image: width 100, sx 80 and sw 50 give sw 20, which is
		// then scaled to the unchanged dw.
		if (sx + sw > id.width) sw = id.width - sx;
		if (sy + sh > id.height) sh = id.height - sy;
		Image img = transparent(drawimage);
		gc.drawImage(img, sx, sy, sw, sh, dx, dy, dw, dh);
		img.dispose();
	}

	public void drawLine(int x1, int y1, int x2, int y2, Color c) {
		GC gc = new GC(drawimage);
		gc.setForeground(c);
		gc.setLineWidth(linewidth);
		gc.drawLine(x1, y1, x2, y2);
		gc.dispose();
	}

	public void drawText(int x, int y, String text, Color c, Font f) {
		GC gc = new GC(drawimage);
		gc.setForeground(c);
		gc.setFont(f);
		gc.drawText(text, x, y, true);
		gc.dispose();
	}

	public void deleteArea(Rectangle r) {
		GC gc = new GC(drawimage);
		// Erasing paints the transparent color, so the area becomes see-through once transparent()
		// is applied.
		gc.setForeground(delcolor);
		gc.setBackground(delcolor);
		gc.fillRectangle(r);
		gc.dispose();
	}

	public void reset() {
		int w = drawimage.getImageData().width;
		int h = drawimage.getImageData().height;
		drawimage.dispose();
		// The snapshot from commit is kept, so undo after reset brings back the last committed
		// drawing.
		drawimage = opaque(control, ImageUtils.createImageData(w, h));
	}

	public void commit() {
		if (oldimage != null)
			oldimage.dispose();
		// The image data is cloned so that later drawing on drawimage cannot alter the snapshot.
		oldimage = new Image(control.getDisplay(), (ImageData) drawimage
				.getImageData().clone());
	}

	public void undo() {
		if (oldimage == null)
			return;
		drawimage.dispose();
		// Only one step back: oldimage is cleared, so a second undo does nothing until the next
		// commit.
		drawimage = oldimage;
		oldimage = null;
	}
}
