/*
 * PowerPoint filter that reads an HSLF slide show from the POI file system the superclass opens,
 * decodes its pictures into SWT images and extracts the slide text.
 */
package jp.quadevex.concierge.plugin.filters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.extractor.PowerPointExtractor;
import org.apache.poi.hslf.usermodel.PictureData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class PPTFilter extends OfficeFilter {
	HSLFSlideShow slideshow;

	public PPTFilter(String file) throws IOException {
		super(file);
		// Needs poifs from the superclass constructor, so it must follow super.
		slideshow = new HSLFSlideShow(poifs);
	}

	public ArrayList<Image> getImages() {
		PictureData[] pics = slideshow.getPictures();
		ArrayList<Image> imgs = new ArrayList<Image>();

		for (int i = 0; i < pics.length; i++) {
			byte[] data = pics[i].getData();
			Image img;
			try {
				img = new Image(PlatformUI.getWorkbench().getDisplay(), new ByteArrayInputStream(data));
				imgs.add(img);
			} catch (Exception e) {
				// A picture SWT can't decode is reported on stderr and left out of the list.
				System.err.println(e.getMessage());
			}

		}

		return imgs;
	}

	public String getText() {
		try {
			PowerPointExtractor ext = new PowerPointExtractor(poifs);
			return ext.getText();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

}
