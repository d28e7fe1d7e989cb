package jp.quadevex.concierge.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class GraphicUtil {
	public static void setForeground(Control ctrl, int id){
		ctrl.setForeground(ctrl.getDisplay().getSystemColor(id));
	}
	public static void setBackground(Control ctrl, int id){
		ctrl.setBackground(ctrl.getDisplay().getSystemColor(id));
	}
	public static Image loadImage(Display disp, String file){
		ImageLoader iloader = new ImageLoader();
		ImageData[]ids = iloader.load(file);
		// Only the first frame of a multi-frame file is used. The caller must dispose the returned
		// Image.
		ImageData id = ids[0];
		return new Image(disp, id);
	}
	public static Image loadImage(Control control, String file){
		return loadImage(control.getDisplay(), file);
	}
	public static void saveImage(Image image, String file, int type){
		ImageLoader iloader = new ImageLoader();
		ImageData oldid = image.getImageData();
		// Outside Windows, BMP output is rebuilt as 32-bit pixels. The source is read as 4 bytes
		// per pixel with no row padding, taking bytes 1-3 as r, g, b. For width 10, pixel (2,1)
		// starts at 48, so r is byte 49.
		if (type == SWT.IMAGE_BMP && SystemUtil.GetOSType() != SystemUtil.WINDOWS) {
			// repack the source pixels into a 32-bit BGR buffer before saving
			ImageData newid = new ImageData(oldid.width, oldid.height, 32, new PaletteData(0xff0000, 0xff00, 0xff));
			newid.data = new byte[oldid.width * oldid.height * 4];
			for(int i = 0;i < oldid.height;i++){
				for(int j = 0;j < oldid.width;j++){
					byte r = oldid.data[4 * j + 1 + i * oldid.width * 4];
					byte g = oldid.data[4 * j + 2 + i * oldid.width * 4];
					byte b = oldid.data[4 * j + 3 + i * oldid.width * 4];
					newid.data[4 * j + i * oldid.width * 4 + 0] = b;
					newid.data[4 * j + i * oldid.width * 4 + 1] = g;
					newid.data[4 * j + i * oldid.width * 4 + 2] = r;
					newid.data[4 * j + i * oldid.width * 4 + 3] = 0;
				}
			}
			iloader.data = new ImageData[]{newid};
		}else{
			iloader.data = new ImageData[]{oldid};
		}
		iloader.save(file, type);
	}
	public static Image getResizedImage(Image img, int maxx, int maxy){
		ImageData id = img.getImageData();
		double ratiox = (double)maxx / (double)id.width;
		double ratioy = (double)maxy / (double)id.height;
		// The smaller ratio keeps the aspect ratio, and capping it at 1 means images are never
		// enlarged. Example: 800x400 into 200x200 gives ratio 0.25, so 200x100.
		double ratio = ratiox > ratioy ? ratioy : ratiox;
		if (ratio > 1.0) ratio = 1.0;
		ImageData nid = id.scaledTo((int)(id.width * ratio), (int)(id.height * ratio));
		Image nimg = new Image(img.getDevice(), nid);
		return nimg;
	}
}
