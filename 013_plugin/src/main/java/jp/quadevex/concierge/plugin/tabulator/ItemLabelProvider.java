/*
 * Gives each table cell of a data document its text, icon and text colour, choosing by the
 * column's header text. The created date, modified date and file columns are matched against
 * localized header strings. Any other column is treated as the name of an element of the given
 * type and rendered by the ITypeParser stored on that column. Icons and colours are created once
 * per provider and freed in dispose. A full-path flag, toggled from outside, decides whether the
 * file column shows a path or only a name.
 */
package jp.quadevex.concierge.plugin.tabulator;

import java.io.File;
import java.util.Date;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.TabulatorPlugin;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DataDocumentを表示するテーブルのラベルプロバイダ
 */

public class ItemLabelProvider implements ITableLabelProvider,ITableColorProvider{
  /**
   * These images and colours are native SWT resources owned by this provider; dispose frees each
   * of them, so any new field of this kind must be freed there too.
   */
  protected Image fileicon = TabulatorPlugin.getImageDescriptor("icons/attached.png").createImage();
  /**
   * On Windows no missing-file icon is created, so such cells show no image, and dispose has to
   * skip the null.
   */
  protected Image nofileicon = SystemUtil.GetOSType() == SystemUtil.WINDOWS ? null : 
      TabulatorPlugin.getImageDescriptor("icons/noattached.png").createImage();
  protected Image nofilebackicon = TabulatorPlugin.getImageDescriptor("icons/noattached_backuped.png").createImage();
  protected Color GREENCOLOR = new Color(null,0,128,0);
  protected Color BLACKCOLOR = new Color(null,0,0,0);
  
    protected TableViewer tableview = null;
    protected boolean fullpath;
    protected String typename;

    /**
     * type names the document type used to find column elements; with null, every column other
     * than the date and file columns gets null text.
     */
    public ItemLabelProvider(TableViewer parent,String type) {
	tableview = parent;
	fullpath = false;
	typename = type;
    }

    /**
     * Returning false means no property change requires an element to be relabelled.
     */
    public boolean isLabelProperty(Object object, String property) {
	return false;
    }

    public String getColumnText(Object object, int index) {
	Document doc = (Document)object;
	
	TableColumn tc = tableview.getTable().getColumn(index);
	String title = tc.getText();
	
	if(title.compareTo(TabulatorPlugin.getString("Tabulator.5")) == 0){				
	    return new Date(DomImpl.getCreatedTime(doc)).toString();		    
	}
	
        if(title.compareTo(TabulatorPlugin.getString("Tabulator.6")) == 0){				
            return new Date(DomImpl.getLastModifiedTime(doc)).toString();		    
        }
        
	if(title.compareTo(TabulatorPlugin.getString("Tabulator.7")) == 0){
	    String fname = fullpath ? DataDomImpl.getFilePath(doc) : DataDomImpl.getFileName(doc);
	    // When the document records no file name, the path the framework maps the document ID to
	    // is used instead; if that is null too, the cell has no text.
	    if(fname == null || fname.length() == 0){
		fname = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)object));
		if(fname == null) return null;
	    }
	    return fname;
	}

	// The lookup below needs the type name, so without one the cell is left empty.
	if(typename == null) return null;
	// The parser is read from the column's data under PARSERDATASTR, so whoever creates the column
	// must attach it. The element is found by the header title within typename.
	ITypeParser parser = (ITypeParser)tc.getData(TabulatorConstants.PARSERDATASTR);
	Element delem = DataDomImpl.getElement(doc,title,typename);
	// A document that lacks the element shows an empty string, not null.
	return (delem != null) ? parser.getSingleText(delem) : "";
    }

    public Image getColumnImage(Object object, int index) {
	TableColumn tc = tableview.getTable().getColumn(index);
	String title = tc.getText();
	
	// Only the file column gets an icon.
	if(title.compareTo(TabulatorPlugin.getString("Tabulator.7")) != 0) return null;
	Document doc = (Document)object;
	// The full path is read whatever the fullpath flag is, because the existence check needs it.
	String fname = DataDomImpl.getFilePath(doc);
	if(fname != null && fname.length() > 0){
	    File ff = new File(fname);
	    // The attached icon is used only when the recorded path exists on disk.
	    if(ff.exists()){
		return fileicon;
	    }
	}

 	// Otherwise, an ID with no mapped path gets nofileicon, which is null on Windows, and an ID
 	// with a mapped path gets the noattached_backuped icon.
 	return (FrameworkPlugin.getPathFromID(DomImpl.getID(doc)) == null)? nofileicon : nofilebackicon;
    
   }

    public Color getForeground(Object element, int columnIndex){
              Document doc = (Document)element;
              // A document whose text length is 0 is drawn in green in every column; all others
              // are drawn in black.
              if(DomImpl.getTextLength(doc) == 0){
                 return GREENCOLOR;
                 }
              return BLACKCOLOR;
         }
    
         public Color getBackground(Object element, int columnIndex){
              // null keeps the table's default background.
              return null;
         }
    
    public void removeListener(ILabelProviderListener listener) {
    }
    
    public void addListener(ILabelProviderListener listener) {
    }
    
  /**
   * Frees every native resource created above; the provider must not label cells after this.
   */
  public void dispose() {
      GREENCOLOR.dispose();
      BLACKCOLOR.dispose();
      fileicon.dispose();
      if(nofileicon != null) nofileicon.dispose();
      nofilebackicon.dispose();
  }

    /**
     * This only sets the flag, so callers must refresh the viewer to show the change, as
     * ShowPathAction does.
     */
    public void showFullpath(boolean show){
	fullpath = show;
    }

    public boolean isFullpath(){
	return fullpath;
    }
    
}
