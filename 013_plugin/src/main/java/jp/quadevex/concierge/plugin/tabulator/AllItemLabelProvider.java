/*
 * Supplies the text for each cell of the table that lists data documents of every type. The
 * column's header text picks which document value is shown, and the table and full-path flag come
 * from ItemLabelProvider. The headers are matched as literal strings here, while the base class
 * matches localized ones.
 */
package jp.quadevex.concierge.plugin.tabulator;

import java.util.Date;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;

/**
 * DataDocumentを表示するAll専用のラベルプロバイダ
 */

public class AllItemLabelProvider extends ItemLabelProvider{

    public AllItemLabelProvider(TableViewer parent) {
	// A null type name is passed because this class replaces getColumnText as a whole, so the base
	// class's typed-element lookup is never reached.
	super(parent,null);
    }
 
   public String getColumnText(Object object, int index) {
	Document doc = (Document)object;
	TableColumn tc = tableview.getTable().getColumn(index);
	String title = tc.getText();
	
	// Headers are compared by exact text, so a renamed header falls through to the file
	// information text at the end.
	if(title.compareTo("File") == 0){
	     return fullpath ? DataDomImpl.getFilePath(doc) : DataDomImpl.getFileName(doc);
	}
	
	if(title.compareTo("Title") == 0){
	    return DataDomImpl.getTitle(doc);
	}
	
	if(title.compareTo("Keyword") == 0){
	    return DataDomImpl.getKeywords(doc);
	}
	
	if(title.compareTo("Author") == 0){
	    return DataDomImpl.getAuthor(doc);
	}
	
	if(title.compareTo("Type") == 0){
	    return DataDomImpl.getAllTypes(doc);
	}
	
        if(title.compareTo("Item cdate") == 0){
            // The document ID is read as milliseconds since the epoch to give the creation date,
            // whereas the base class uses getCreatedTime for this.
            return new Date(DomImpl.getID(doc)).toString();
        }
        
        if(title.compareTo("Item mdate") == 0){
            return new Date(DomImpl.getLastModifiedTime(doc)).toString();
        }

	// Any header not matched above, including an unknown one, shows the file information text.
	return DataDomImpl.getFileInformationText(doc);
    }

}
