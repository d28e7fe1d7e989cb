/*
 * Draws a dashed rubber-band rectangle on its own overlay image, which callers paint over the
 * viewer with drawImage. Each selection call erases the previous rectangle and draws the new one.
 * getSelection returns the last rectangle, or null before any selection and after reset.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import jp.quadevex.concierge.plugin.ImageUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class SelectionArea {
	private Image areaimage;
	private Rectangle curarea = null;
	private Color delcolor = null;
	private Color drawcolor = null;

	protected void finalize() throws Throwable {
		areaimage.dispose();
		delcolor.dispose();
		drawcolor.dispose();
		super.finalize();
	}

	public SelectionArea(Control control, int width, int height) {
		// kept without a transparent pixel while a GC draws on it, as DrawArea's drawing is
		areaimage = DrawArea.opaque(control, ImageUtils.createImageData(width, height));
		delcolor = ImageUtils.getTransparentColor(control);
		drawcolor = ImageUtils.getSelectionColor(control);
	}

	public void selection(Point p1, Point p2) {
		GC gc = new GC(areaimage);
		if (curarea != null) {
			// Erases the old outline by redrawing it solid and 1 pixel wide in the transparent
			// color; a new GC starts with a solid line style, so this covers the earlier dashes.
			gc.setForeground(delcolor);
			gc.setLineWidth(1);
			gc.drawRectangle(curarea);
		}

		int l,w;
		// Normalizes the two corners for any drag direction: p1 (10,40) and p2 (30,5) give left
		// 10, top 5, width 20 and height 35.
		if ( p1.x > p2.x ) {
			l = p2.x;
			w = p1.x - p2.x;
		} else {
			l = p1.x;
			w = p2.x - p1.x;
		}
		int t,h;
		if ( p1.y > p2.y ) {
			t = p2.y;
			h = p1.y - p2.y;
		} else {
			t = p1.y;
			h = p2.y - p1.y;
		}
		
		curarea = new Rectangle(l,t,w,h);
		gc.setForeground(drawcolor);
		gc.setLineStyle(SWT.LINE_DASH);
		gc.drawRectangle(curarea);
		gc.dispose();
	}

	public void reset() {
		GC gc = new GC(areaimage);
		if (curarea != null) {
			gc.setForeground(delcolor);
			gc.setLineWidth(1);
			gc.drawRectangle(curarea);
		}
		curarea = null;
		gc.dispose();
	}

	public Image getImage() {
		// Returns the overlay itself, which stays owned by this object.
		return areaimage;
	}

	public Rectangle getSelection() {
		return curarea;
	}
	
	public void drawImage(GC gc, int sx, int sy, int sw, int sh, int dx, int dy,
			int dw, int dh) {
		// Nothing is painted while there is no selection.
		if ( curarea == null )
			return;
		ImageData id = areaimage.getImageData();
		if (sx + sw > id.width) sw = id.width - sx;
		if (sy + sh > id.height) sh = id.height - sy;
		Image img = DrawArea.transparent(areaimage);
		gc.drawImage(img, sx, sy, sw, sh, dx, dy, dw, dh);
		img.dispose();
	}
}
