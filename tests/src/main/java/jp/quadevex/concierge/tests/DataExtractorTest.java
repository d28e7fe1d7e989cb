/*
 * Builds PDF files with iText and an Excel file with Apache POI on the fly. It then checks what
 * DataExtractorPlugin gives for them: a filter chosen by file extension, the extracted text, and
 * named properties. It also drives the Data Extractor view: its open-file action is run with the
 * file dialog answered from code. The view's thumbnail composite and current image are read
 * through IndexerTest.field to check the colours, the hover handling and the "Set thumbnail" menu.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.plugin.IFileFilter;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.ImgRaw;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/** 018 finds a filter by extension, extracts the text and maps properties through lib/config.xml. */
public class DataExtractorTest {

	private static File temp(String ext) throws Exception {
		File f = File.createTempFile("extract", ext);
		// Each generated file is removed when the JVM exits.
		f.deleteOnExit();
		return f;
	}

	/** The Data Extractor view, after its open-file button has opened the file. */
	private static IViewPart opened(File f) throws Exception {
		IViewPart v = RegistererTest.view("jp.quadevex.concierge.plugin.dataextractor");
		UI.sync(() -> {
			// The answer is set up before the action, so it is ready when the action opens the
			// file dialog.
			UI.answerFileDialog(f.getPath());
			RegistererTest.action(v, "open file.").run();
		});
		return v;
	}

	@Test
	public void pdfTextAndProperties() throws Exception {
		File pdf = temp(".pdf");
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.addTitle("Enzyme kinetics");
		doc.addAuthor("A. Okapi");
		doc.addSubject("weekly report");
		doc.open();
		doc.add(new Paragraph("Michaelis constant measured"));
		doc.close();
		assertTrue(DataExtractorPlugin.getFilter(pdf.getPath()).getText().contains("Michaelis constant"));
		assertEquals("Enzyme kinetics", DataExtractorPlugin.getFileProperty(pdf.getPath(), "title"));
		assertEquals("A. Okapi", DataExtractorPlugin.getFileProperty(pdf.getPath(), "author"));
		// The PDF subject must come back under the property name "comment".
		assertEquals("weekly report", DataExtractorPlugin.getFileProperty(pdf.getPath(), "comment"));
		// the Data Extractor view's open-file button lists the properties, the dates among them
		IViewPart v = opened(pdf);
		List<String> names = UI.call(() -> {
			List<String> out = new ArrayList<String>();
			for (TableItem i : RegistererTest.viewer(v, "viewer").getTable().getItems()) out.add(i.getText(0));
			return out;
		});
		// The failure message lists every property name the view showed.
		assertTrue(names.toString(), names.containsAll(List.of("Title", "Creation Date", "Modification Date")));
	}

	@Test
	public void setThumbnailStoresItInTheOpenedPdf() throws Exception {
		File pdf = temp(".pdf");
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.addTitle("Gel photo");
		doc.open();
		byte[] white = new byte[12 * 12];
		java.util.Arrays.fill(white, (byte) 255);
		doc.add(Image.getInstance(12, 12, 1, 8, white)); // an 8-bit gray image, all white
		doc.close();
		IViewPart v = opened(pdf);
		Control thumb = UI.call(() -> ((Composite) IndexerTest.field(v, "imgcomp")).getChildren()[0]);
		assertEquals(new RGB(255, 255, 255), UI.call(() -> {
			ImageData d = ((Label) thumb).getImage().getImageData();
			// The centre pixel is looked up in the image's palette to get its colour.
			return d.palette.getRGB(d.getPixel(d.width / 2, d.height / 2));
		}));
		// the user points at the thumbnail, opens its menu twice and picks "Set thumbnail"
		int items = UI.call(() -> {
			// The hover event is sent before the menu is read. Show is then sent twice, and the
			// test expects a single item, so showing the menu again must not add another.
			thumb.notifyListeners(SWT.MouseEnter, new Event());
			Menu m = thumb.getMenu();
			m.notifyListeners(SWT.Show, new Event());
			m.notifyListeners(SWT.Show, new Event());
			m.getItem(0).notifyListeners(SWT.Selection, new Event());
			return m.getItemCount();
		});
		assertEquals(1, items);
		PdfReader r = new PdfReader(pdf.getPath());
		// Page 1's dictionary must now hold a Thumb entry, and the document's Title must survive
		// the rewrite.
		assertNotNull(r.getPageN(1).get(PdfName.THUMB));
		assertEquals("Gel photo", r.getInfo().get("Title"));
	}

	@Test
	public void grayAndBilevelImagesShowAndHoverFreesTheEarlierCopy() throws Exception {
		File pdf = temp(".pdf");
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(pdf));
		doc.open();
		doc.add(Image.getInstance(10, 10, 1, 8, new byte[10 * 10])); // 8-bit gray, 100 bytes, all black
		doc.add(new ImgRaw(8, 1, 1, 1, new byte[] {0x0F})); // 1-bit gray, 1 byte: four black pixels, four white
		doc.close();
		IViewPart v = opened(pdf);
		Control[] thumbs = UI.call(() -> ((Composite) IndexerTest.field(v, "imgcomp")).getChildren());
		// One thumbnail is expected for each embedded image.
		assertEquals(2, thumbs.length);
		for (Control thumb : thumbs)
			assertEquals(new RGB(0, 0, 0), UI.call(() -> {
				ImageData d = ((Label) thumb).getImage().getImageData();
				// Pixel (0, 0) is black in both images. The gray bytes are all 0, and in the 1-bit
				// row 0x0F is 0000 1111, so the first pixel's bit is 0.
				return d.palette.getRGB(d.getPixel(0, 0));
			}));
		// the user points at one thumbnail, then at the other: the first one's copy is freed
		assertTrue(UI.call(() -> {
			thumbs[0].notifyListeners(SWT.MouseEnter, new Event());
			// The image shown for the first hover is read before the second hover, so the test can
			// check afterwards that it was disposed.
			Object first = IndexerTest.field(v, "curimage");
			thumbs[1].notifyListeners(SWT.MouseEnter, new Event());
			return ((org.eclipse.swt.graphics.Image) first).isDisposed();
		}));
	}

	@Test
	public void excelTextAndOfficeProperties() throws Exception {
		// The upper-case extension checks that the filter is still found.
		File xls = temp(".XLS");
		HSSFWorkbook wb = new HSSFWorkbook();
		wb.createSheet("plate").createRow(0).createCell(0).setCellValue("absorbance 0.42");
		// A new HSSFWorkbook has no summary information until this call creates it. Without it,
		// getSummaryInformation() would return null.
		wb.createInformationProperties();
		SummaryInformation si = wb.getSummaryInformation();
		si.setTitle("Plate reader");
		si.setComments("second run");
		try (FileOutputStream out = new FileOutputStream(xls)) {
			wb.write(out);
		}
		IFileFilter ff = DataExtractorPlugin.getFilter(xls.getPath());
		assertTrue(ff.getText().contains("absorbance 0.42"));
		assertEquals("Plate reader", DataExtractorPlugin.getFileProperty(xls.getPath(), "title"));
		assertEquals("second run", DataExtractorPlugin.getFileProperty(xls.getPath(), "comment"));
	}

	@Test
	public void unknownOrBrokenFileHasNoFilter() throws Exception {
		assertNull(DataExtractorPlugin.getFilter(temp(".txt").getPath()));
		// An empty file named .pdf cannot be read as a PDF, so no filter is expected for it
		// either.
		assertNull(DataExtractorPlugin.getFilter(temp(".pdf").getPath()));
		// A property of a file with no filter is an empty string, not null.
		assertEquals("", DataExtractorPlugin.getFileProperty(temp(".txt").getPath(), "title"));
	}
}
