/*
 * Excel filter that builds an HSSF workbook on the POI file system the superclass opens, then
 * turns its stored pictures into SWT images and its cells into text.
 */
package jp.quadevex.concierge.plugin.filters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class ExcelFilter extends OfficeFilter{
	HSSFWorkbook workbook;
	public ExcelFilter(String file) throws IOException {
		super(file);
		// poifs is set only by the superclass constructor, so this has to come after super.
		workbook = new HSSFWorkbook(poifs);
	}
	
	public ArrayList<Image> getImages() {
		List pics = workbook.getAllPictures();
		ArrayList<Image> imgs = new ArrayList<Image>();
		Iterator it = pics.iterator();
		while (it.hasNext()) {
			HSSFPictureData pict = (HSSFPictureData) it.next();
			byte[] data = pict.getData();
			Image img;
			try {
				// Pictures SWT can't decode are skipped without notice; each kept Image holds a
				// native resource until disposed.
				img = new Image(PlatformUI.getWorkbench().getDisplay(), new ByteArrayInputStream(data));
				imgs.add(img);
			} catch (Exception e) {}
		}

		return imgs;
	}

	public String getText() {
		try {
			ExcelExtractor ext = new ExcelExtractor(poifs);
			return ext.getText();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

}
