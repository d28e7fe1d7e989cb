/*
 * Small SWT helpers that set a control's system colours, load the first frame of an image file,
 * save images, and shrink an image to fit a box. When saving BMP outside Windows, the pixels are
 * rebuilt into a 32-bit direct palette before writing.
 */
package jp.quadevex.concierge.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class GraphicUtil {
	/**
	 * id is an SWT.COLOR_* constant. System colours belong to the display and must not be
	 * disposed.
	 */
	public static void setForeground(Control ctrl, int id){
		ctrl.setForeground(ctrl.getDisplay().getSystemColor(id));
	}
	public static void setBackground(Control ctrl, int id){
		ctrl.setBackground(ctrl.getDisplay().getSystemColor(id));
	}
	public static Image loadImage(Display disp, String file){
		ImageLoader iloader = new ImageLoader();
		// Only the first frame is used, so a multi-frame file such as an animated GIF loses its
		// later frames. Load errors surface as SWTException.
		ImageData[]ids = iloader.load(file);
		ImageData id = ids[0];
		return new Image(disp, id);
	}
	public static Image loadImage(Control control, String file){
		return loadImage(control.getDisplay(), file);
	}
	public static void saveImage(Image image, String file, int type){
		ImageLoader iloader = new ImageLoader();
		ImageData oldid = image.getImageData();
		// Outside Windows, BMP output is rebuilt as 32-bit pixels, each read through the source's
		// own palette, whatever its depth. A pixel with no alpha left has no colour of its own on
		// GTK; it is written as the memo's transparent colour (254,254,254).
		if (type == SWT.IMAGE_BMP && SystemUtil.GetOSType() != SystemUtil.WINDOWS) {
			// The masks place red in bits 16–23, green in bits 8–15 and blue in bits 0–7, so
			// palette.getPixel packs any RGB directly.
			ImageData newid = new ImageData(oldid.width, oldid.height, 32, new PaletteData(0xff0000, 0xff00, 0xff));
			for(int i = 0;i < oldid.height;i++){
				for(int j = 0;j < oldid.width;j++){
					RGB rgb = oldid.getAlpha(j, i) == 0 ? new RGB(254, 254, 254) : oldid.palette.getRGB(oldid.getPixel(j, i));
					newid.setPixel(j, i, newid.palette.getPixel(rgb));
				}
			}
			iloader.data = new ImageData[]{newid};
		}else{
			iloader.data = new ImageData[]{oldid};
		}
		iloader.save(file, type);
	}
	/**
	 * Takes the smaller of the two ratios so that both sides fit, and caps it at 1 so images are
	 * never enlarged. Example: 800×600 into 200×200 gives ratios 0.25 and 0.333, so the result is
	 * 200×150. Math.max keeps each side at least 1 pixel. The caller disposes the returned Image.
	 */
	public static Image getResizedImage(Image img, int maxx, int maxy){
		ImageData id = img.getImageData();
		double ratiox = (double)maxx / (double)id.width;
		double ratioy = (double)maxy / (double)id.height;
		double ratio = ratiox > ratioy ? ratioy : ratiox;
		if (ratio > 1.0) ratio = 1.0;
		ImageData nid = id.scaledTo(Math.max(1, (int)(id.width * ratio)), Math.max(1, (int)(id.height * ratio)));
		return new Image(img.getDevice(), nid);
	}
}
