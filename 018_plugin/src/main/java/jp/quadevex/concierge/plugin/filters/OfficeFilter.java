package jp.quadevex.concierge.plugin.filters;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.IFileFilter;

import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.eclipse.swt.graphics.Image;

public abstract class OfficeFilter implements IFileFilter{
	protected POIFSFileSystem poifs = null;
	protected String filename = null;
	
	public OfficeFilter(String file) throws IOException {
		poifs = new POIFSFileSystem(new FileInputStream(file));
		filename = file;
	}

	public String[] getDataNames() {
		return new String[] {"Title", "Author", "Subject", "Keywords", "Comment", "Creation Date", "Modification Date"};
	}

	public String getData(String name) {
		try{
			DirectoryEntry root = poifs.getRoot();
			DocumentEntry sie = (DocumentEntry)root.getEntry("\u0005SummaryInformation");
	        DocumentInputStream dis = new DocumentInputStream(sie);
	        PropertySet ps = new PropertySet(dis);
			dis.close();
			SummaryInformation si = new SummaryInformation(ps);
			if(name.equals("Title")){
				return si.getTitle();
			}else if(name.equals("Author")){
				return si.getAuthor();
			}else if(name.equals("Subject")){
				return si.getSubject();
			}else if(name.equals("Keywords")){
				return si.getKeywords();
			}else if(name.equals("Comment")){
				return si.getComments();
			}else if(name.equals("Creation Date")){
				return si.getCreateDateTime().toString();
			}else if(name.equals("Modification Date")){
				return si.getLastSaveDateTime().toString();
			}else{
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}

	public void close() {
		//do nothing
	}

	abstract public ArrayList<Image> getImages();

	public void setThumbnail(Image img) {
		//not implemented
	}
}
