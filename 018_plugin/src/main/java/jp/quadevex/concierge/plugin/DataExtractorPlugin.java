/*
 * Plugin activator that keeps the running instance in a static field, set in start and cleared in
 * stop, and chooses a file reader by extension. getFileProperty combines that choice with the
 * names Configure maps to an element.
 */
package jp.quadevex.concierge.plugin;

import java.net.URL;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.dataextractor.Configure;
import jp.quadevex.concierge.plugin.filters.ExcelFilter;
import jp.quadevex.concierge.plugin.filters.PPTFilter;
import jp.quadevex.concierge.plugin.filters.PdfFilter;
import jp.quadevex.concierge.plugin.filters.WordFilter;
import jp.quadevex.concierge.plugin.filters.XmlFilter;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class DataExtractorPlugin extends AbstractUIPlugin {
  
  public static final String PLUGIN_ID  = "jp.quadevex.concierge.plugin.dataextractor";
  private static DataExtractorPlugin plugin;
  
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
    Configure.initialize();
    }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
    }
  
  public static DataExtractorPlugin getDefault() {
    return plugin;
  }
  
  /**
   * Resolves a bundle-relative path to a local file path; any exception, such as when no instance
   * has been started, gives null.
   */
  public static String getFilePath(String path)
  {
    try{
      URL url = FileLocator.find(plugin.getBundle(), new Path(path), null);
      return FileLocator.toFileURL(url).getPath();
    }catch(Exception e)
    {
      return null;
    }
  }
  
  /**
   * Returns the first non-empty value among the data names Configure lists for this extension and
   * element, or an empty string when there is no filter, no mapping or no match.
   */
  public static String getFileProperty(String filename, String elementname)
  {
    IFileFilter ff = DataExtractorPlugin.getFilter(filename);
    if(ff==null)
      return "";
    ArrayList<String> fstrs = Configure.mapTo(FilenameUtils.getExtension(filename), 
                                              elementname);
    if(fstrs==null)
      return "";
    
    for (int i=0; i<fstrs.size(); i++)
    {
      String v = ff.getData(fstrs.get(i));
      if((v!=null)&&(v.length()>0))
        return v;
    }
    return "";
  }
  
  /**
   * Matching is case-insensitive: pdf, doc, xls and ppt each get their own filter, while xml,
   * xhtml, html and htm share XmlFilter, so "a/Report.PDF" gives a PdfFilter. Any other or missing
   * extension, or a Throwable from a constructor, gives null.
   */
  public static IFileFilter getFilter(String path)
  {
    IFileFilter ff = null;
    try{
      String ext = FilenameUtils.getExtension(path);
      
      if(ext.compareToIgnoreCase("pdf") == 0)
      {
        ff = new PdfFilter(path);
      }else if(ext.compareToIgnoreCase("doc") == 0)
      {
        ff = new WordFilter(path);
      }else if(ext.compareToIgnoreCase("xls") == 0)
      {
        ff = new ExcelFilter(path);
      }else if(ext.compareToIgnoreCase("ppt") == 0)
      {
        ff = new PPTFilter(path);
      }else if(ext.compareToIgnoreCase("xml") == 0)
      {
        ff = new XmlFilter(path);
      }else if(ext.compareToIgnoreCase("xhtml") == 0)
      {
        ff = new XmlFilter(path);
      }else if(ext.compareToIgnoreCase("html") == 0)
      {
        ff = new XmlFilter(path);
      }else if(ext.compareToIgnoreCase("htm") == 0)
      {
        ff = new XmlFilter(path);
      }
    }catch(Throwable e)
    {
      return null;
    }
    
    return ff;
  }
  
  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
  }
