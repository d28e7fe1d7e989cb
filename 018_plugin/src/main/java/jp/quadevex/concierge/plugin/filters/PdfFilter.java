package jp.quadevex.concierge.plugin.filters;

import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.quadevex.concierge.plugin.IFileFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

public class PdfFilter implements IFileFilter {
	private PdfReader reader;
	private String filename;
	
	public PdfFilter(String filename) throws Exception {
		reader = new PdfReader(filename);
		this.filename = filename;
	}
	
	public String[] getDataNames() {
		return new String[]{"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "Creation Date", "Modification Date"};
	}

	/**
	 * Looks the name up in the PDF info dictionary, the dates under their keys CreationDate and
	 * ModDate. Returns null when that key is absent.
	 */
	public String getData(String name) {
		HashMap<Object,Object> map = reader.getInfo();
		if(name.equals("Creation Date")) name = "CreationDate";
		if(name.equals("Modification Date")) name = "ModDate";
		return (String)map.get(name);
	}
	
	/**
	 * A stream is treated as JPEG only when its Filter is exactly the name DCTDecode.
	 */
	private boolean isJpeg(PdfObject img)
	{
		if(img instanceof PRIndirectReference)
		{
			try{
				com.lowagie.text.Image image = com.lowagie.text.Image.getInstance((PRIndirectReference)img);
				return image.isJpeg();
			}catch(Exception e){
				return false;
			}
		}else if(img instanceof PRStream){
			PdfName nm = ((PRStream)img).getAsName(PdfName.FILTER);
			if(nm != null){
				if(nm.toString().equals(PdfName.DCTDECODE.toString()))
				{
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Scans every object in the cross-reference table rather than walking pages, so each image
	 * stream is visited once. The caller must dispose the returned images.
	 */
	public ArrayList<Image> getImages() {
		ArrayList<Image> imgs = new ArrayList<Image>();
		for(int i = 0 ; i < reader.getXrefSize() ; i++)
		{
			PdfObject pdfobj = reader.getPdfObject(i);
			if(pdfobj != null && pdfobj.isStream())
			{
				PdfStream pdfdict = (PdfStream)pdfobj;
				PdfObject pdfsubtype = pdfdict.get(PdfName.SUBTYPE);
				if(pdfsubtype != null && pdfsubtype.toString().equals(PdfName.IMAGE.toString()))
				{
					Image ii = null;
					try {
						if(isJpeg(pdfdict))
						{
							// The raw, undecoded bytes of a DCTDecode stream form a JPEG file that
							// SWT can read directly.
							ii = new Image(PlatformUI.getWorkbench().getDisplay(), 
									new ByteArrayInputStream(PdfReader.getStreamBytesRaw((PRStream)pdfdict)));
						}else{
							int width = pdfdict.getAsNumber(PdfName.WIDTH).intValue();
							int height = pdfdict.getAsNumber(PdfName.HEIGHT).intValue();
							PaletteData pd = null;
							// Any depth other than 1 or 8 leaves pd null. ImageData then fails,
							// and the image is skipped in the catch below.
							int bpc = pdfdict.getAsNumber(PdfName.BITSPERCOMPONENT).intValue();
							switch(bpc){	
							case 1:
								// Pixel value 0 is drawn black and 1 is drawn white, as a gray or mask image
								// reads them.
								pd = new PaletteData(new RGB[]{new RGB(0,0,0), new RGB(255,255,255)});
								break;
							case 8:
								PdfObject cs = pdfdict.get(PdfName.COLORSPACE);
								if(cs.isArray())
								{
									PdfArray arr = (PdfArray)cs;
									// Element 3 of an indexed colour-space array is the lookup
									// table, with 3 bytes per entry.
									PdfObject ind = PdfReader.getPdfObjectRelease((PdfObject)arr.getArrayList().get(3));
									byte[] iii = PdfReader.getStreamBytes((PRStream)ind);
									ArrayList<RGB> rgbs = new ArrayList<RGB>();
									for(int j = 0 ; j < iii.length / 3 ; j++)
									{
										int r = iii[3*j];
										// Bytes are signed, so negative values are moved into
										// 0..255; for example, -1 becomes 255.
										if(r < 0) r += 256;
										int g = iii[3*j+1];
										if(g < 0) g += 256;
										int b = iii[3*j+2];
										if(b < 0) b += 256;
										rgbs.add(new RGB(r,g,b));
									}
									pd = new PaletteData(rgbs.toArray(new RGB[0]));
								}else if(cs.isName()){
									PdfName name = (PdfName)cs;
									if(name.equals(PdfName.DEVICEGRAY))
									{
										ArrayList<RGB> rgbs = new ArrayList<RGB>();
										// The palette gets 256 gray levels, 0 through 255.
										for(int j = 0 ; j < 256 ; j++)
										{
											rgbs.add(new RGB(j,j,j));
										}
										pd = new PaletteData(rgbs.toArray(new RGB[0]));
									}									
								}else if(cs.isIndirect()){
									cs = PdfReader.getPdfObjectRelease(cs);
									cs = PdfReader.getPdfObjectRelease((PdfObject)((PdfArray)cs).getArrayList().get(1));
									// The referenced colour space is treated as direct 24-bit
									// colour with 8-bit red, green and blue channel masks.
									pd = new PaletteData(0xFF0000, 0xFF00, 0xFF);
									bpc = 24;
									cs.toString();
								}
								break;
							}
														
							byte[] arrr = PdfReader.getStreamBytes((PRStream)pdfdict);
							// Only the 24-bit colour samples come in red, green and blue triples; 1-bit,
							// gray and indexed samples are used as they are.
							if(bpc == 24)
								arrr = ImageUtils.convertICCToRGB(arrr);
							ImageData imgd = new ImageData(width, height, bpc, pd, 1, arrr);
							ii = new Image(PlatformUI.getWorkbench().getDisplay(), imgd);
						}
						imgs.add(ii);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
			}
		}

		return imgs;
	}
	
	public void close()
	{
		reader.close();
	}
	
	public void setThumbnail(Image img)
	{
		try{
			String newfile = filename;
			// The stamper keeps the file's pages, info and outlines and adds the thumbnail to page 1.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(reader, out);
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[]{img.getImageData()};
			// The SWT image is encoded as BMP in memory so that iText can load it back from the bytes.
			ByteArrayOutputStream bmp = new ByteArrayOutputStream();
			loader.save(bmp, SWT.IMAGE_BMP);
			loader = null;
			stamper.setThumbnail(com.lowagie.text.Image.getInstance(bmp.toByteArray()), 1);
			// Closing the stamper writes the file's new form, so the thumbnail has to be set before
			// this call.
			stamper.close();
			reader.close();
			FileOutputStream fos = new FileOutputStream(newfile);
			try{
				fos.write(out.toByteArray());
			}finally{
				fos.close();
			}
			reader = new PdfReader(filename);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Text is read with PDFBox, which loads the file separately from the iText reader. Returns
	 * null on any failure.
	 */
	public String getText()
	{
		PDDocument doc = null;
		try {
			doc = PDDocument.load(filename);
			PDFTextStripper stripper = new PDFTextStripper();
			return stripper.getText(doc);
		} catch (Exception e) {
			return null;
		} finally {
			if(doc != null) try { doc.close(); } catch (Exception e) {}
		}
	}
}
