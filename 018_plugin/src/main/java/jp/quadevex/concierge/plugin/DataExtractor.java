/*
 * An Eclipse view that opens a file chosen through a toolbar action, asks DataExtractorPlugin for
 * a matching IFileFilter, and shows its named values in a two-column table beside a wrapping panel
 * of image thumbnails. Each thumbnail label carries a 50x50 image and a 200x200 copy, which an
 * ImageToolTip shows on mouse enter. Each label also has a popup menu whose one action passes the
 * last hovered image, at 100x100, to the open filter as its thumbnail. The view keeps one open
 * filter and one hover image at a time, releases the old ones before replacing them, and releases
 * both on dispose.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

public class DataExtractor extends ViewPart {
  
  /**
   * One table row: a data name from the filter and its non-null value.
   */
  private class KeyValue
  {
    public String key;
    public String value;
    public KeyValue(String k, String v)
    {
      key = k;
      value = v;
    }
  }
  
  private Label          filepath;
  private TableViewer    viewer;
  private ScrolledComposite  scomp;
  private Composite      imgcomp;
  
  private Action     fileAction;
  private Action     thumbnailAction;

  /**
   * The filter for the file now shown; it is closed before another is opened and in dispose, and
   * it is null when no file or an unsupported type is loaded.
   */
  private IFileFilter  ffilter;
  /**
   * Owned by the view: it is replaced and disposed on each mouse enter, and read by the thumbnail
   * action.
   */
  private Image        curimage;
  
  private class TableContentProvider implements IStructuredContentProvider
  {
    public void dispose() {
    }

    /**
     * The input is the ArrayList of KeyValue rows set by the file action; each element becomes one
     * row.
     */
    public Object[] getElements(Object dataset) {
      return ((ArrayList<?>)dataset).toArray();
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
    }

  private class TableLabelProvider implements ITableLabelProvider
  {
    public Image getColumnImage(Object element, int index) {
      return null;
      }

  /**
   * Picks the field by the column's header text rather than its index, so "Item" gives the key,
   * "Value" gives the value, and any other header gives null.
   */
  public String getColumnText(Object element, int index) {
    TableColumn tc = viewer.getTable().getColumn(index);
    String title = tc.getText();
    KeyValue kv = (KeyValue)element;
    
    if(title.compareTo("Item")==0)
    {
      return kv.key;
    }
    if(title.compareTo("Value")==0)
    {
      return kv.value;
    }
    return null;
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }
  }

  /**
   * Every child of imgcomp is taken to be a thumbnail Label; for each one, the 200x200 copy in its
   * data, the 50x50 image it shows and the label itself are disposed, leaving the panel empty for
   * the next file.
   */
  private void disposeImageLabels()
  {
    Control[] ctrls = imgcomp.getChildren();
    for (int i=0; i<ctrls.length; i++)
    {
      Label cl = (Label)ctrls[i];
      Image img = (Image)cl.getData("OImage");
      if(img!=null)
        img.dispose();
      img = cl.getImage();
      if(img!=null)
        img.dispose();
      cl.dispose();
      }
    }
  
  private void setMenu(Control ctrl)
  {
    MenuManager mm = new MenuManager("#CCGPopupMenu");
    // The popup is rebuilt each time it opens, since remove-all-when-shown clears it and the
    // listener adds the thumbnail action back.
    mm.setRemoveAllWhenShown(true);
    Menu m = mm.createContextMenu(ctrl);
    
    mm.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        manager.add(thumbnailAction);
      }
    });
    
    ctrl.setMenu(m);
  }
  
  /**
   * Scales by the smaller of the two ratios so the whole image fits inside maxx by maxy with its
   * aspect kept; for example, 400x200 into 50x50 uses 0.125 and gives 50x25, and each side is at
   * least 1 pixel. Returns a new Image the caller must dispose; img is left as is.
   */
  private Image getResizedImage(Image img, int maxx, int maxy)
  {
    ImageData id = img.getImageData();
    double ratiox = (double)maxx/((double)id.width);
    double ratioy = (double)maxy/((double)id.height);
    double ratio = ratiox > ratioy ? ratioy : ratiox;
    ImageData nid = id.scaledTo(Math.max(1, (int)(id.width*ratio)),
                                Math.max(1, (int)((double)id.height*ratio)));
    
    return new Image(img.getDevice(), nid);
  }
  
  @Override
  public void createPartControl(Composite parent) {
    // Three equal columns: the path label spans all three, the table two and the thumbnail panel
    // one.
    parent.setLayout(new GridLayout(3, true));
    
    filepath = new Label(parent, SWT.NONE);
    GridData fgd = new GridData(GridData.FILL_HORIZONTAL);
    fgd.horizontalSpan = 3;
    filepath.setLayoutData(fgd);
    
    viewer = new TableViewer(parent, SWT.NONE);
    GridData vgd = new GridData(GridData.FILL_BOTH);
    vgd.horizontalSpan = 2;
    viewer.getControl().setLayoutData(vgd);

    TableColumn tc = new TableColumn(viewer.getTable(), SWT.NONE);
    tc.setText("Item");
    tc.setWidth(100);
    tc.setMoveable(false);
    tc.setResizable(true);
    
    tc = new TableColumn(viewer.getTable(), SWT.NONE);
    tc.setText("Value");
    tc.setWidth(200);
    tc.setMoveable(false);
    tc.setResizable(true);
    
    scomp = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
    scomp.setLayoutData(new GridData(GridData.FILL_BOTH));
    imgcomp = new Composite(scomp, SWT.NONE);
    imgcomp.setBackground(imgcomp.getDisplay().
                          getSystemColor(SWT.COLOR_DARK_GRAY));
    // Frees the images held by the thumbnail labels when the view closes, while imgcomp still
    // holds them: the part's dispose comes after its widgets are gone.
    imgcomp.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        disposeImageLabels();
      }
    });
    
    scomp.setContent(imgcomp);
    scomp.setExpandHorizontal(true);
    scomp.setExpandVertical(true);

    
    RowLayout rl = new RowLayout();
    rl.fill = true;
    rl.wrap = true;
    imgcomp.setLayout(rl);
    
    viewer.getTable().setHeaderVisible(true);
    viewer.getTable().setLinesVisible(true);
    
    viewer.setContentProvider(new TableContentProvider());
    viewer.setLabelProvider(new TableLabelProvider());
    
    // Opens the chosen file and rebuilds both the table and the thumbnails; a cancelled or empty
    // selection changes nothing. Any exception is only printed, and the path label keeps showing
    // the new path.
    fileAction = new Action() {
      public void run() {
        FileDialog fd = new FileDialog(viewer.getControl().getShell(), 
                                       SWT.OPEN);
        String path = fd.open();
        
        if((path!=null)&&(path.length()>0))
        {
          filepath.setText(path);
          
          try{
            if(ffilter!=null)
              ffilter.close();
            
            ArrayList<KeyValue> kvs = new ArrayList<KeyValue>();
            //Remove old input
            viewer.setInput(null);
            
            disposeImageLabels();
            
              // Returns null for an unsupported extension or a failing reader; the table and panel
              // then stay empty and ffilter stays null.
              ffilter = DataExtractorPlugin.getFilter(path);
              if(ffilter!=null)
              {
                String keys[] = ffilter.getDataNames();
                for (int i=0; i<keys.length; i++)
                {
                  String v = ffilter.getData(keys[i]);
                  // Names with a null value get no row.
                  if(v!=null)
                    kvs.add(new KeyValue(keys[i], v));
                }
                
                // Set before the thumbnails are built, so the rows still show if an image step
                // throws.
                viewer.setInput(kvs);
                  
                ArrayList<Image> imgs = ffilter.getImages();
                for (int i=0; i<imgs.size(); i++)
                {
                  Label l = new Label(imgcomp, SWT.BORDER);
                  // A fixed 50x50 cell in the wrapping row layout, matching the thumbnail size.
                  l.setLayoutData(new RowData(50, 50));
                  // Larger copy shown in the tooltip; the label itself shows a 50x50 thumbnail
                  l.setData("OImage", getResizedImage(imgs.get(i), 200, 200));
                  l.setBackground(l.getDisplay().
                                  getSystemColor(SWT.COLOR_DARK_GRAY));
                  l.setImage(getResizedImage(imgs.get(i), 50, 50));
                  
                  // Manual activation: the tip opens only through the show call in mouseEnter.
                  ImageToolTip itt = new ImageToolTip(l, SWT.NONE, true);
                  l.setData("ToolTip", itt);
                  setMenu(l);
              
                  l.addMouseTrackListener(new MouseTrackListener() {
                    public void mouseEnter(MouseEvent e) {
                      Label ll = (Label)e.widget;
                      ImageToolTip itt = (ImageToolTip)ll.getData("ToolTip");
                      Image img = (Image)ll.getData("OImage");
                      itt.setImage(img);
                      // The tip is placed at the label's center, for example about (25,25) for the
                      // 50x50 label.
                      Point p = ll.getSize();
                      itt.show(new Point(p.x/2,p.y/2));
                      // The last hovered image, at 100x100, is what "Set thumbnail" passes to the
                      // filter. The copy made for the hover before is freed first.
                      if(curimage!=null)
                        curimage.dispose();
                      curimage = getResizedImage(img, 100, 100);
                    }
                    
                    public void mouseExit(MouseEvent e) {
                      Label ll = (Label)e.widget;
                      ImageToolTip itt = (ImageToolTip)ll.getData("ToolTip");
                      if(itt == null) return;
                    }
                    public void mouseHover(MouseEvent e) {
                    }
                  });
                  
                  // The filter's own image is disposed once both resized copies exist, so the view
                  // takes it over and only the copies stay on the label.
                  imgs.get(i).dispose();
                }
                
                // The size imgcomp needs at the visible width becomes the scrolled
                // minimum.
                imgcomp.layout();
                scomp.setMinSize(imgcomp.computeSize(scomp.getClientArea().width, SWT.DEFAULT));
              }
          }catch(Exception ex)
          {
            System.err.println(ex.getMessage());
          }
        }
      }
    };
      
    fileAction.setToolTipText("open file.");
    fileAction.setImageDescriptor(
        DataExtractorPlugin.getImageDescriptor("icons/openfile.png"));
    
    thumbnailAction = new Action() {
      public void run() {
        // Needs a loaded filter and a hovered image; curimage stays owned by the view and may be
        // disposed on the next mouse enter.
        if((ffilter!=null)&&(curimage!=null))
        {
          ffilter.setThumbnail(curimage);
          }
        }
      };
      
    thumbnailAction.setText("Set thumbnail");
    
      IActionBars bars = getViewSite().getActionBars();
      bars.getToolBarManager().add(fileAction);
    }
  
  @Override
  public void setFocus() {
    viewer.getControl().setFocus();
    }
  
  /**
   * Closes the filter, only printing a failure, and frees the hover image; both fields end null.
   */
  public void dispose()
  {
    try{
      if(ffilter!=null)
        ffilter.close();
    }catch(Exception ex)
    {
      System.err.println(ex.getMessage());
    }
    ffilter = null;
    if(curimage!=null)
      curimage.dispose();
    curimage = null;
    }
  }
