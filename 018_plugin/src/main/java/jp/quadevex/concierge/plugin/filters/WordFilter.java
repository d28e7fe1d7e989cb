/*
 * Word filter that builds an HWPF document on the POI file system the superclass opens, pulls
 * pictures out of character runs and extracts the body text with WordExtractor.
 */
package jp.quadevex.concierge.plugin.filters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class WordFilter extends OfficeFilter {
	HWPFDocument document;

	public WordFilter(String file) throws IOException {
		super(file);
		document = new HWPFDocument(poifs);
	}

	public ArrayList<Image> getImages() {
		ArrayList<Image> imgs = new ArrayList<Image>();
		Range rng = document.getRange();
		int numcr = rng.numCharacterRuns();
		// Pictures are found by walking every character run in order and asking the pictures table
		// whether that run holds one, so the list follows document order.
		for (int i = 0; i < numcr; i++) {
			CharacterRun cr = rng.getCharacterRun(i);
			if (document.getPicturesTable().hasPicture(cr)) {
				Picture pict = document.getPicturesTable().extractPicture(cr,
						false);
				byte[] data = pict.getRawContent();
				Image img;
				try {
					img = new Image(PlatformUI.getWorkbench().getDisplay(), new ByteArrayInputStream(data));
					imgs.add(img);
				} catch (Exception e) {
					// An undecodable picture is reported on stderr and skipped.
					System.err.println(e.getMessage());
				}
			}
		}
		return imgs;
	}

	public String getText() {
		try {
			WordExtractor ext = new WordExtractor(poifs);
			return ext.getText();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
