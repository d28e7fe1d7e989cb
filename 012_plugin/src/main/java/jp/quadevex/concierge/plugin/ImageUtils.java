/*
 * Builds 8-bit indexed image data over a fixed ten-entry palette, creates SWT Colors for palette
 * entries, snaps any color to a matching palette entry, and loads image files with one palette
 * color made transparent. Each Color factory takes the display from the given control, passes a
 * null display when the control is null, and creates a new Color on every call.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ImageUtils {

	// Second color is the selection color.
	private static RGB palette[] = new RGB[] { new RGB(254, 254, 254), // 00: TransparentColor
			new RGB(200, 200, 200), // 01: SelectionColor
			new RGB(0, 0, 0), // 02: Black
			new RGB(255, 0, 0), // 03: Red
			new RGB(0, 255, 0), // 04: Green
			new RGB(0, 0, 255), // 05: Blue
			new RGB(255, 255, 0), // 06: Yellow
			new RGB(0, 255, 255), // 07: Cyan (light blue)
			new RGB(255, 0, 255), // 08: Magenta (light red)
			new RGB(255, 255, 255), // 09: White
	};
	
	/**
	 * Creates a fully transparent image data, used for example to draw text characters on.
	 */
	static public ImageData createImageData(int width, int height)
	{
		// A bitmap with depth=8 has a palette of at most 256 colors,
		// so it keeps the color structure of the palette above.
		ImageData id = new ImageData(width, height, 8, new PaletteData(palette));
		// Index 0 is the near-white entry, and the loops below fill every pixel with it, so a
		// fresh image shows nothing until something is drawn over it.
		id.transparentPixel = 0;
		for (int i=0;i<width; i++) {
			for (int j=0; j<height; j++) {
				id.setPixel(i, j, id.transparentPixel);
			}
		}
		return id;
	}
	
	static public Color getTransparentColor(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		// Uses the same channel values as palette entry 0 instead of reading the array;
		// getSelectionColor does the same for entry 1.
		return new Color(d, 254, 254, 254);
	}

	static public Color getSelectionColor(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, 200, 200, 200);
	}

	static public Color getBlack(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[2]);
	}

	static public Color getRed(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[3]);
	}

	static public Color getGreen(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[4]);
	}

	static public Color getBlue(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[5]);
	}

	static public Color getMagenta(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[8]);
	}

	static public Color getCyan(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[7]);
	}

	static public Color getYellow(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[6]);
	}

	static public Color getWhite(Control ctrl)
	{
		Display d = ctrl == null ? null : ctrl.getDisplay();
		return new Color(d, palette[9]);
	}

	static public Color getColorByColor(Control ctrl, Color c)
	{
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// An entry matches only if all three channels differ by less than 10; for example (250, 5,
		// 3) matches Red at index 3 (differences 5, 5, 3). No match returns null, so callers must
		// check.
		for (int i=0; i<palette.length; i++) {
			if (Math.abs(r-palette[i].red) < 10 && 
					Math.abs(g-palette[i].green) < 10 && 
					Math.abs(b-palette[i].blue) < 10) {
				Display d = ctrl == null ? null : ctrl.getDisplay();
				return new Color(d, palette[i]);
			}
		}
		return null;
	}
	
	static public Image loadMemoImage(Display disp, String file)
	{
		ImageLoader iloader = new ImageLoader();
		ImageData ids[] = iloader.load(file);
		// Only the first frame of a multi-frame file is used.
		ImageData id = ids[0];		
		
		// the transparent color of the palette becomes the transparent pixel
		int tpxl  = id.palette.getPixel(new RGB(254, 254, 254));
		// Pixels mapped to the near-white palette color are left undrawn when this image is
		// painted.
		id.transparentPixel = tpxl;
		

		return new Image(disp, id);
	}
	static public Image loadMemoImage(Control control, String file)
	{
		// A null control throws NullPointerException here, unlike the Color factories.
		return loadMemoImage(control.getDisplay(), file);
	}
}
