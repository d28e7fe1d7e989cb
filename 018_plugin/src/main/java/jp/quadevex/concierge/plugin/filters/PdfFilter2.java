/*
 * PDF filter on PDFBox that loads the whole document in its constructor and answers metadata names
 * from its document information. Images, text and thumbnails are not produced here, and close
 * releases the loaded document.
 */
package jp.quadevex.concierge.plugin.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.plugin.IFileFilter;

import org.eclipse.swt.graphics.Image;
import org.pdfbox.pdmodel.PDDocument;

public class PdfFilter2 implements IFileFilter {
	private PDDocument document;

	public PdfFilter2(String filename) throws IOException {
		document = PDDocument.load(filename);
	}
	
	public String[] getDataNames() {
		return new String[]{"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "Creation Date", "Modification Date"};
	}

	/**
	 * Each of the eight names from getDataNames has its own branch; any other name falls through
	 * to null.
	 */
	public String getData(String name) {
		if(name.equals("Title")) return document.getDocumentInformation().getTitle();
		else if(name.equals("Author")) return document.getDocumentInformation().getAuthor();
		else if(name.equals("Subject")) return document.getDocumentInformation().getSubject();
		else if(name.equals("Keywords")) return document.getDocumentInformation().getKeywords();
		else if(name.equals("Creator")) return document.getDocumentInformation().getCreator();
		else if(name.equals("Producer")) return document.getDocumentInformation().getProducer();
		else if(name.equals("Creation Date")) {
			// A missing date gives null, and any exception while reading it also gives null;
			// otherwise Date.toString formats it in the JVM default time zone.
			try{
				Calendar c = document.getDocumentInformation().getCreationDate();
				if(c == null) return null;
				return c.getTime().toString();
			}catch(Exception e) {
				return null;
			}
		}
		else if(name.equals("Modification Date")) {
			try{
				Calendar c = document.getDocumentInformation().getModificationDate();
				if(c == null) return null;
				return c.getTime().toString();
			}catch(Exception e) {
				return null;
			}
		}
		return null;
	}

	public ArrayList<Image> getImages() {
		// Gives null rather than an empty list, so callers must check for null.
		return null;
	}
	
	public void close()
	{
		try{
			if(document != null) document.close();
		}catch(Exception e) {}
	}
	
	public void setThumbnail(Image img)
	{
		
	}
	
	public String getText()
	{
		return null;
	}
}
