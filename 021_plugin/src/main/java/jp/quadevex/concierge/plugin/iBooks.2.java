/*
 * Searches a web book catalogue by keyword and imports chosen results into the framework database.
 * createPartControl builds a query bar over two tabs that show the same results: a checkbox table
 * and a wrapping grid of thumbnails. DoSearch clears both views and schedules a searchJob; when
 * the job finishes, only the tab named by the SELECTTABFOLDER preference is filled. Each
 * BookRegister carries its own checked flag, and listeners on both views copy that flag to the
 * other view. DoAdd runs AddIBooksWithProgress under a progress dialog and then calls its addDB;
 * deleting a record elsewhere removes that record's cached thumbnail file.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.DataListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.ibooks.AmazonXmlSAX;
import jp.quadevex.concierge.plugin.ibooks.BookRegister;
import jp.quadevex.concierge.plugin.ibooks.preferences.PreferenceConstants;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * View part holding the search widgets and both result views; every method expects
 * createPartControl to have run, since the widget fields are null before then.
 */
public class iBooks extends ConciergeViewPart {

    private Combo urlPullDown = null;
    private Text queryText = null;
    private Composite m_parent = null;
    /**
     * Its input is the ArrayList that DoSearch or the finished job sets; it is also the site's
     * selection provider and carries both context menus.
     */
    private CheckboxTableViewer tableViewer;
    private ScrolledComposite sc = null;
    /**
     * Sits inside sc; each child is a small composite for one record, with that BookRegister
     * stored as its data.
     */
    private Composite albumViewer = null;
    /**
     * Kept from init so createTableViewer can restore column widths and order; it is null when the
     * view has no saved state.
     */
    private IMemento memento = null;
    private Action singleAddAction = null;
    private Action amazonUrlOpenAction = null;
    private Action openPreferenceAction = null;
    /**
     * Same headers without the "Check" entry; createTableViewer uses it on Mac and sets
     * registIndex to 0.
     */
    private String[] tableHeadMac = {"Regist", "Title", "Author",
            "Publisher", "Year", "Category", "Price", "ISBN", "Path"};
    private String[] tableHead = {"Check", "Regist", "Title", "Author",
            "Publisher", "Year", "Category", "Price", "ISBN", "Path"};
    /**
     * Columns at or below this index are narrow, unlabeled and fixed; later columns are labeled,
     * movable and resizable. It is 1 here and 0 on Mac.
     */
    private int registIndex = 1;
    /**
     * First element of the latest table selection, or null when the selection is empty; both
     * context actions act on it.
     */
    private Object selectObj = null;
    private Image unregistImage = null;

    /**
     * Text of the import button and menu entries; it is also passed to doMapping.
     */
    private static final String addActionName = "Import";

    /**
     * Stores the memento because the table columns are only built later, in createPartControl.
     */
    public void init(IViewSite site, IMemento memento)
            throws PartInitException {
        super.init(site, memento);
        this.memento = memento;
    }


    /**
     * Adds the table's column widths and order to the state the superclass saves.
     */
    public void saveState(IMemento memento) {
        super.saveState(memento);
        saveColumnWidth(memento);
    }

    /**
     * Keys are the column header names, so saved values match columns by name rather than by
     * position. Width keys take creation index i, and tableHead has one entry per created column.
     * Order keys record, for each column, the display position it currently holds. For example, if
     * the fourth-created column is shown third, its name is stored with the value 2.
     */
    private void saveColumnWidth(IMemento memento)
    {
        if(memento != null)
        {
            TableColumn[] columns = tableViewer.getTable().getColumns();
            for (int i=0;i<columns.length;i++)
            {
                memento.putInteger("TABLECOLUMNWIDTH"+tableHead[i], columns[i].getWidth());
            }
            int[] order = tableViewer.getTable().getColumnOrder();
            for (int i=0;i<order.length;i++)
            {
                memento.putInteger("TABLECOLUMNORDER"+tableHead[order[i]], i);
            }
        }
    }
    
    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        // Other methods use m_parent for the display and shell, and DoSearch checks it to see
        // whether the view has been disposed.
        m_parent = parent;
        ImageDescriptor imgDes = AbstractUIPlugin
                .imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks",
                        "icons/concierge.png");
        unregistImage = imgDes.createImage();

        GridLayout gl = null;
        GridData data = null;
        // The grid has three columns: site combo, query field and search button. Separators and
        // the tab folder span all three.
        int colnum=3;
        gl = new GridLayout(colnum, false);
        parent.setLayout(gl);
        urlPullDown = new Combo(m_parent, SWT.READ_ONLY);
        data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        urlPullDown.setLayoutData(data);
        // Preselects the combo entry equal to the stored AMAZONURL preference. If no entry
        // matches, nothing is selected.
        urlPullDown.setItems(PreferenceConstants.AMAZONURLS);
        String amazonurl = iBooksPlugin.getDefault().getPreferenceStore().getString("AMAZONURL");
        for (int i=0;i<PreferenceConstants.AMAZONURLS.length;i++) {
            if (amazonurl.equals(PreferenceConstants.AMAZONURLS[i]))
            {
                urlPullDown.select(i);
                break;
            }
        }
        // Each pick resizes the combo's parent to its preferred size.
        urlPullDown.addSelectionListener(new SelectionListener()
                {
            public void widgetSelected(SelectionEvent e) {
                Combo combo = (Combo) e.widget;
                combo.getParent().setSize(combo.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }

                    public void widgetDefaultSelected(SelectionEvent e) {
            }
                }
        );


        queryText = new Text(m_parent, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        queryText.setLayoutData(data);
        String searchText;
        searchText = "";
        queryText.setText(searchText);
        // Pressing Enter in the field fires default selection, which starts a search.
        queryText.addSelectionListener(new SelectionListener()
        {

            public void widgetSelected(SelectionEvent e) {
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                DoSearch();
            }
        }
        );

        // Cancels traversal for the Return key so that Enter is not used to traverse, for example
        // by pressing a default button; the default-selection listener above handles it instead.
        queryText.addTraverseListener(new TraverseListener(){

            public void keyTraversed(TraverseEvent e) {
                if (e.keyCode == SWT.CR) {
                    e.doit = false;
                }
            }

        });

        Button searchButton = new Button(m_parent, SWT.PUSH);
        data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        searchButton.setLayoutData(data);
        searchButton.setText("Search");
        searchButton.addSelectionListener(new SelectionListener () {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                DoSearch();
            }
        });

        Label separator1 = new Label(m_parent,SWT.SEPARATOR | SWT.HORIZONTAL);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = colnum;
        separator1.setLayoutData(data);

        TabFolder tabFolder = new TabFolder(m_parent, SWT.NONE);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = colnum;
        tabFolder.setLayoutData(data);

        // Saves the chosen tab as LIST (index 0) or IMAGE (any other index). The done handler in
        // DoSearch reads this to decide which view to fill. The table's check marks are then
        // reapplied from each record's flag.
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                if (0 != tabFolder.getSelectionIndex()) {
                    iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "IMAGE");
                } else {
                    iBooksPlugin.getDefault().getPreferenceStore().setValue("SELECTTABFOLDER", "LIST");
                }
                refreshCheckTableViewer();
            }
        });

        TabItem item1 = new TabItem(tabFolder,SWT.NONE);
        item1.setText("List");
        // createTableViewer must run before setControl, because it is what creates tableViewer;
        // createAlbumViewer likewise creates sc.
        createTableViewer(tabFolder);
        item1.setControl(tableViewer.getControl());

        TabItem item2 = new TabItem(tabFolder,SWT.NONE);
        item2.setText("Image");
        createAlbumViewer(tabFolder);
        item2.setControl(sc);

        // A value other than LIST or IMAGE, such as an unset preference, leaves the folder's own
        // default tab in place.
        String selectTab = iBooksPlugin.getDefault().getPreferenceStore().getString(
                "SELECTTABFOLDER");

        if(selectTab.equals("LIST"))
            tabFolder.setSelection(item1);
        else if (selectTab.equals("IMAGE"))
            tabFolder.setSelection(item2);

        Label separator2 = new Label(m_parent,SWT.SEPARATOR | SWT.HORIZONTAL);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = colnum;
        separator2.setLayoutData(data);


        Button mappingButton = new Button(m_parent, SWT.NONE);
        mappingButton.setVisible(false);
        mappingButton.setText("Mapping");
        mappingButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // Passes the current result list and the import action name to the framework's
                // mapping call.
                FrameworkPlugin.doMapping((ArrayList) tableViewer.getInput(), addActionName);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                FrameworkPlugin.doMapping((ArrayList) tableViewer.getInput(), addActionName);
            }

        }
        );

        // Spans the last two grid columns and sits at the right end. It imports every checked
        // record in the table input.
        Button addButton = new Button(m_parent, SWT.PUSH);
        data = new GridData(GridData.HORIZONTAL_ALIGN_END);
        data.horizontalSpan  = 2;

        addButton.setLayoutData(data);
        addButton.setText(addActionName);
        addButton.addSelectionListener(new SelectionListener(){

            public void widgetSelected(SelectionEvent e) {
                DoAdd();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                DoAdd();
            }

        });


        // Actions must exist before hookContextMenu, because fillContextMenu adds them each time
        // the menu opens.
        makeActions();
        hookContextMenu();

        // Listens to the "data" collection. For each delete request it removes the record's cached
        // thumbnail, <local database dir>/ibooks/<id>.jpg; for example, id 42 removes
        // ibooks/42.jpg. The folder is created if it is missing.
        FrameworkPlugin.addDatabaseListener("data", new DataListener(){
            public void Update(ArrayList reqs, Object sender)
            {
                for (int r=0;r<reqs.size();r++)
                {
                    Request req = (Request) reqs.get(r);
                    // compareTo returning 0 means the collection name equals "data" exactly.
                    if (req.collection.compareTo("data")==0)
                    {
                        Document datadoc = (Document) req.data;
                        // drop the cached thumbnail of this record
                        if(req.command == Request.CMD_DELDOCUMENT)
                        {
                            long id = DomImpl.getID(datadoc);

                            String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory()+System.getProperty("file.separator")+"ibooks";
                            File catchFolder = new File(catchDirName);
                            if(!catchFolder.exists())
                                catchFolder.mkdir();
                            String catchFileName = catchDirName+System.getProperty("file.separator")+id+".jpg";
                            File catchFile = new File(catchFileName);
                            if (catchFile.exists())
                                catchFile.delete();
                        }
                    }
                }
            }
        }
        );
    }


    private void createAlbumViewer(Composite parent)
    {
        // Scrolls vertically only. Expanding horizontally makes the content follow the view width,
        // so the row layout can wrap.
        sc = new ScrolledComposite(parent, SWT.V_SCROLL);
        sc.setLayout(new FillLayout());
        // One scroll step equals the 140-pixel height given to each thumbnail cell in
        // addThumbnailControl, so one step moves one row.
        sc.getVerticalBar().setIncrement(140);
        sc.setExpandHorizontal(true);

        sc.addControlListener(new ControlListener() {

            // On every resize the content height is recomputed for the new client width, so rows
            // rewrap and the scroll range fits.
            public void controlResized(ControlEvent e) {
                Rectangle r = sc.getClientArea();
                albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
                albumViewer.layout();
            }

            public void controlMoved(ControlEvent e) {
            }
        });


        albumViewer = new Composite(sc, SWT.NONE);
        RowLayout rl = new RowLayout(SWT.HORIZONTAL);
        // Wrapping row layout: cells flow left to right and start a new row when the width runs
        // out.
        rl.wrap = true;
        albumViewer.setLayout(rl);
        sc.setContent(albumViewer);
        albumViewer.setSize(albumViewer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Downloads an image and shrinks it to fit a 120×120 box, keeping its aspect ratio. If the URL
     * is missing or the download fails, a placeholder icon from the plugin is returned instead.
     * The returned image belongs to the caller, who must dispose it.
     */
    public Image createThumbnailWithURL(String imageURL)
    {
        Image newImage = null;
        if (imageURL!=null && imageURL.length()>0)
        {
            URL url = null;
            try {
                url = new URL(imageURL);

                InputStream is = url.openStream();
                try {
                Image image = new Image(m_parent.getDisplay(), is);

                int width = 120;
                int height = 120;

                Rectangle r = image.getBounds();

                // Images already within 120×120 are returned unscaled.
                if (r.width<=120 && r.height<=120)
                {
                    newImage = image;
                }
                else
                {
                    // The long side becomes 120 and the short side is divided by the same ratio.
                    // For example, 300×200 gives ratio 2.5 and height 80, so 120×80; 200×300 gives
                    // 80×120.
                    if (r.width>r.height)
                    {
                        float longSide = r.width;
                        float maxSize = 120.0f;
                        float shortSide = r.height;
                        float ratio = longSide / maxSize;
                        height = (int)(shortSide / ratio);
                    }
                    else
                    {
                        float longSide = r.height;
                        float maxSize = 120.0f;
                        float shortSide = r.width;
                        float ratio = longSide / maxSize;
                        width = (int)(shortSide / ratio);
                    }
                    ImageData imgdata = image.getImageData().scaledTo(width, height);
                    newImage = new Image(m_parent.getDisplay(), imgdata);
                    // The full-size original is disposed once the scaled copy exists.
                    image.dispose();
                    image = null;
                }
                } finally {
                    // The stream is closed whether or not decoding succeeded.
                    is.close();
                }
            } catch (Exception e) {
                // If an exception happens after newImage was made, for instance while closing the
                // stream, that image is disposed and the placeholder below is used instead.
                if (newImage!=null)
                {
                    newImage.dispose();
                    newImage = null;
                }
            }
        }
        if (newImage==null)
        {
            ImageDescriptor imgDes = AbstractUIPlugin
                .imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks",
                    "icons/NoImage.jpg");
            Image image = imgDes.createImage();
            Rectangle r = image.getBounds();
            if (r.width<=120 && r.height<=120)
            {
                newImage = image;
            }
            else {
                // The placeholder is forced to exactly 120×120 when larger, without keeping its
                // aspect ratio.
                ImageData imgdata = image.getImageData().scaledTo(120, 120);
                newImage = new Image(m_parent.getDisplay(), imgdata);
                image.dispose();
                image = null;
            }
        }
        return newImage;
    }

    /**
     * Builds one 120×140 album cell: the thumbnail label above and a check box with the title
     * below. The cell's data is the record, so handlers can find it from the widget.
     */
    public void addThumbnailControl(final BookRegister br, Image image)
    {
        Composite item = new Composite(albumViewer, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        item.setLayout(gl);
        item.setData(br);

        GridData data = null;

        Label thumbnail = new Label(item, SWT.CENTER);
        thumbnail.setImage(image);
        thumbnail.setAlignment(SWT.CENTER);
        // The tooltip has four lines: title, author, publisher and price.
        thumbnail.setToolTipText( br.getTitle()+"\n"
                +br.getAuthor()+"\n"
                +br.getPublisher()+"\n"
                +br.getPrice());
        data = new GridData(GridData.FILL_BOTH);
        thumbnail.setLayoutData(data);

        Button titleButton = new Button(item, SWT.CHECK);
        titleButton.setText(br.getTitle());
        // The check box starts from the record's flag. Toggling it writes the flag back and
        // mirrors it to the table row.
        titleButton.setSelection(br.getChecked());
        data = new GridData(GridData.FILL_HORIZONTAL);
        titleButton.setLayoutData(data);
        titleButton.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent e) {
                boolean isSelect = ((Button)e.widget).getSelection();
                br.setChecked(isSelect);
                setCheckTableViewer(br);
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Stored in the record so table check changes can update this button through
        // setCheckAlbumViewer.
        br.setAlbumCheckButton(titleButton);

        item.setLayoutData(new RowData(120, 140));

        thumbnail.addMouseListener(new MouseListener() {
            public void mouseDoubleClick(MouseEvent e) {
            }

            public void mouseDown(MouseEvent e) {
            }

            public void mouseUp(MouseEvent e) {
                // A left-button release with click count above 1 counts as a double-click and
                // opens the record's page.
                if (e.button==1 && e.count>1)
                {
                    BookRegister obj = (BookRegister) ((Label)e.widget).getParent().getData();
                    if(obj instanceof BookRegister)
                        ((BookRegister)obj).openAmazonPage();
                }
            }

        });

         // Per-thumbnail popup with two commands: import this one record, and open its web page.
         Menu menu = new Menu(thumbnail.getShell(), SWT.POP_UP);

         MenuItem menuitem3 = new MenuItem(menu, SWT.PUSH);
         menuitem3.setData(br);
         menuitem3.addSelectionListener (new SelectionListener()
         {

             public void widgetDefaultSelected(SelectionEvent e) {
             }

             public void widgetSelected(SelectionEvent e) {
                 DoAdd(br);
             }

         }
         );
         menuitem3.setText(addActionName);

         new MenuItem(menu, SWT.SEPARATOR);

         MenuItem menuitem1 = new MenuItem(menu, SWT.PUSH);
         menuitem1.setData(br);
         menuitem1.addSelectionListener (new SelectionListener()
         {

             public void widgetDefaultSelected(SelectionEvent e) {
             }

             public void widgetSelected(SelectionEvent e) {
                 // A null result from openAmazonPage is reported to the user as an error dialog.
                 File selectFile = br.openAmazonPage();
                 if (selectFile==null)
                 {
                     MessageDialog.openError(
                             m_parent.getShell(),
                             "Open Error",
                             "Amazon website not found.");

                     return;
                 }
             }

         }
         );
         menuitem1.setText("Open Amazon Site");

         thumbnail.setMenu(menu);

    }

    /**
     * Recomputes the content height for the current client width and lays the cells out again.
     */
    public void layoutAlbumView()
    {
        Rectangle r = sc.getClientArea();
        albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
        albumViewer.layout();
    }

    /**
     * Disposes every cell, then resizes the empty content so the scroll range shrinks.
     */
    public void clearAlbumView()
    {
        disposeAlbumViewer();
        Rectangle r = sc.getClientArea();
        albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
        albumViewer.layout();
    }

    /**
     * Adds one cell per record in list order, with images from the plugin's
     * createCatchThumbnailImage. Layout runs once after all cells are added. Every element must be
     * a BookRegister, or the cast throws.
     */
    public void setAlbumView(ArrayList al){
        for (int i=0;i<al.size();i++)
        {
            BookRegister br = (BookRegister)al.get(i);
            Image image = iBooksPlugin.getDefault().createCatchThumbnailImage(
                    br.getIMAGEURL());

            addThumbnailControl(br, image);
        }
        Rectangle r = sc.getClientArea();
        albumViewer.setSize(albumViewer.computeSize(r.width, SWT.DEFAULT));
        albumViewer.layout();
    }

    /**
     * Label images are disposed by hand before each control, because disposing an SWT Label does
     * not dispose the image it shows.
     */
    private void disposeAlbumViewer()
    {
        Control[] children = albumViewer.getChildren();

        for(int i=0;i<children.length;i++)
        {
            if (children[i] instanceof Composite)
            {
                Control[] controls = ((Composite)children[i]).getChildren();
                for (int j=0;j<controls.length;j++)
                {
                    if (controls[j] instanceof Label)
                    {
                        Image image = ((Label)controls[j]).getImage();
                        if (image != null)
                        {
                            ((Label)controls[j]).setImage(null);
                            image.dispose();
                            image = null;
                        }
                    }
                    controls[j].dispose();
                    controls[j] = null;
                }
            }
            children[i].dispose();
            children[i] = null;
        }
    }

    /**
     * Copies the record's flag onto its table row; the viewer finds the row by the record object.
     */
    private void setCheckTableViewer(BookRegister br)
    {
        tableViewer.setChecked(br, br.getChecked());
    }

    private void setCheckAlbumViewer(BookRegister br)
    {
        // The button is null for records that were never shown in the album.
        if (br.getAlbumCheckButton() != null)
        {
            Button button = br.getAlbumCheckButton();
            button.setSelection(br.getChecked());
        }
    }

    /**
     * Writes each record's flag onto its table row. Rows whose data is not a BookRegister are left
     * as they are.
     */
    private void refreshCheckTableViewer()
    {
        for(int i=0; i<tableViewer.getTable().getItemCount(); i++){
            TableItem item = tableViewer.getTable().getItem(i);
            Object obj = item.getData();
            if(obj instanceof BookRegister)
            {
                item.setChecked(((BookRegister)obj).getChecked());
            }
        }
    }

    /**
     * Builds the checkbox table. The column set depends on the OS: on Mac, tableHeadMac and
     * registIndex 0 are used.
     */
    private void createTableViewer(Composite parent) {
        tableViewer = CheckboxTableViewer.newCheckList(parent,
                SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER |
                SWT.CHECK | SWT.FULL_SELECTION
        );

        this.getSite().setSelectionProvider(tableViewer);

        tableViewer.getTable().setLinesVisible(true);

        String osname = System.getProperty("os.name");
        if (osname.startsWith("Mac")) {
            if (tableHead != null)
                tableHead = null;
            tableHead = tableHeadMac;
            registIndex = 0;
        }

        tableViewer.getTable().setHeaderVisible(true);
        int[] orders = new int[tableHead.length];
        boolean isOrders = true;
        for (int i = 0; i < tableHead.length; i++) {
            TableColumn tc = new TableColumn(tableViewer.getTable(),
                    SWT.LEFT, i);
            Integer widthInt = null;
            // Off Mac, columns 0 (Check) and 1 (Regist) are 24 pixels wide and fixed. From index 2
            // on, each width comes from the memento, or is 150 when nothing was saved.
            if (i>registIndex)
            {
                if (memento != null)
                {
                    widthInt = memento.getInteger("TABLECOLUMNWIDTH"+tableHead[i]);
                }
                if (widthInt == null)
                {
                    tc.setWidth(150);
                }
                else {
                    tc.setWidth(widthInt);
                }
            }
            else
            {
                tc.setWidth(24);
            }
            Integer orderInt = null;
            if (memento != null)
            {
                orderInt = memento.getInteger("TABLECOLUMNORDER"+tableHead[i]);
            }
            // A single column without a saved position turns off the restore, and every column
            // keeps its creation order.
            if (orderInt == null)
            {
                isOrders = false;
            }
            else {
                orders[i] = orderInt.intValue();
            }

            if (i>registIndex)
                tc.setText(tableHead[i]);
            if (i>registIndex)
                tc.setMoveable(true);
            else
                tc.setMoveable(false);
            if (i>registIndex)
                tc.setResizable(true);
            else
                tc.setResizable(false);
            if (i>registIndex)
            {
                tc.addSelectionListener(new SelectionListener () {
                    public void widgetSelected(SelectionEvent e) {
                    }

                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
            }
        }
    // The saved positions are applied only when every column had one.
    if (isOrders)
        tableViewer.getTable().setColumnOrder(orders);

    tableViewer.setContentProvider(new ViewContentProvider());
    tableViewer.setLabelProvider(new ViewLabelProvider());
    // keep the album check boxes in step with the table check boxes
    tableViewer.getTable().addListener(SWT.Selection, new Listener(){
        public void handleEvent(Event event) {
            if (event.detail == SWT.CHECK && event.item instanceof TableItem) {
                TableItem item = (TableItem)event.item;
                if (item.getData() instanceof BookRegister) {
                    BookRegister td = (BookRegister) item.getData();
                    td.setChecked(item.getChecked());
                    setCheckAlbumViewer(td);
                }
            }
        }
    });
    tableViewer.addSelectionChangedListener(
            new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection sel = event.getSelection();
                Object obj = ((IStructuredSelection)sel).getFirstElement();
                selectObj = obj;
            }
        });

    // Column properties are the header names, so the cell modifier gets a column's name as its
    // property.
    tableViewer.setColumnProperties(tableHead);

    // Create cell editors
    CellEditor[] cellEditors = new CellEditor[8];
    cellEditors[0] = new TextCellEditor(tableViewer.getTable());
    cellEditors[1] = new TextCellEditor(tableViewer.getTable());
    cellEditors[2] = new TextCellEditor(tableViewer.getTable());
    cellEditors[3] = new TextCellEditor(tableViewer.getTable());
    cellEditors[4] = new TextCellEditor(tableViewer.getTable());
    cellEditors[5] = new TextCellEditor(tableViewer.getTable());
    cellEditors[6] = new TextCellEditor(tableViewer.getTable());
    cellEditors[7] = new TextCellEditor(tableViewer.getTable());

    tableViewer.setCellEditors(cellEditors);
    tableViewer.setCellModifier(new TableCellModifier(tableViewer));

    FileTransfer fileTransfer = FileTransfer.getInstance();
    Transfer[] types = new Transfer[] { fileTransfer };

        // Files dropped on the table are handled by DropTableAdapter, for move, copy or default
        // drop operations.
        DropTarget target = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE| DND.DROP_COPY | DND.DROP_DEFAULT);
        target.setTransfer(types);
        target.addDropListener(new DropTableAdapter());
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
    tableViewer.getControl().setMenu(menu);
    this.getSite().registerContextMenu(menuMgr, tableViewer);
    }

    /**
     * Same thumbnail-cache cleanup as the database listener registered in createPartControl, for
     * callers that pass requests in directly.
     */
    public void Update(ArrayList reqs, Object sender)
    {
        for (int r=0;r<reqs.size();r++)
        {
            Request req = (Request) reqs.get(r);
            if (req.collection.compareTo("data")==0)
            {
                Document datadoc = (Document) req.data;
                // drop the cached thumbnail of this record
                if(req.command == Request.CMD_DELDOCUMENT)
                {
                    long id = DomImpl.getID(datadoc);

                    String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory()+System.getProperty("file.separator")+"ibooks";
                    File catchFolder = new File(catchDirName);
                    if(!catchFolder.exists())
                        catchFolder.mkdir();
                    String catchFileName = catchDirName+System.getProperty("file.separator")+id+".jpg";
                    File catchFile = new File(catchFileName);
                    if (catchFile.exists())
                        catchFile.delete();
                }
            }
        }
    }
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing and rebuilt by fillContextMenu. The "additions"
        // group lets menu items contributed through registerContextMenu appear in it.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
        tableViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, tableViewer);
    }


    private void fillContextMenu(IMenuManager manager) {
        manager.add(singleAddAction);
        manager.add(new Separator());
        manager.add(amazonUrlOpenAction);
        manager.add(new Separator("additions"));
    }

    private void makeActions() {

        // Imports only the selected record. It does nothing when the selection is empty or is not
        // a BookRegister.
        singleAddAction = new Action() {
            public void run() {
                if (selectObj instanceof BookRegister)
                {
                    BookRegister td = (BookRegister) selectObj;
                    DoAdd(td);
                }
            }
        };
        singleAddAction.setText(addActionName);
        singleAddAction.setToolTipText(addActionName);

        amazonUrlOpenAction = new Action() {
            public void run() {
                if (selectObj instanceof BookRegister)
                {
                    BookRegister td = (BookRegister) selectObj;
                    File selectFile = td.openAmazonPage();
                    if (selectFile==null)
                    {
                        MessageDialog.openError(
                                m_parent.getShell(),
                                "Open Error",
                                "Amazon website not found.");

                        return;
                    }
                }
            }
        };
        amazonUrlOpenAction.setText("Open Amazon Site");
        // Opens a settings page titled "iBooks Settings" that has no field editors of its own. The
        // page is handed to doPreference together with the plugin id and the plugin's preference
        // store.
        openPreferenceAction = new Action() {
            @Override
            public void run() {
                IPreferencePage preferencePage = new FieldEditorPreferencePage() {
                    protected void createFieldEditors() {
                    }
                };
                final String pageTitle = "iBooks Settings";
                preferencePage.setTitle(pageTitle);

                ArrayList<Object[]> pages = new ArrayList<Object[]>();
                pages.add(new Object[]{"jp.quadevex.concierge.plugin.ibooks", preferencePage});

                FrameworkPlugin.doPreference(
                        iBooksPlugin.getDefault().getPreferenceStore(),
                        pages
                );

            }

        };
    }

    /**
     * Focus goes to the query field, so the user can type a search at once.
     */
    public void setFocus() {
        queryText.setFocus();
    }

    /**
     * The viewer gets a new empty list, and the album is cleared before the job starts. When the
     * job is done, the job's "list" property fills, on the UI thread, only the view named by
     * SELECTTABFOLDER at that moment.
     */
    public void DoSearch(){
        ArrayList<BookRegister> al = null;
        String urlAddress = null;
        if (urlPullDown.getSelectionIndex()==1)
        {
            urlAddress = "http://webservices.amazon.co.jp/";
        }
        else{
            urlAddress = "http://webservices.amazon.com/";
        }
        urlAddress = "http://webservices."+urlPullDown.getText()+"/";
        al = new ArrayList<BookRegister>();

        // The same new list object is set as table input and handed to the job.
        tableViewer.setInput(al);

        clearAlbumView();

        searchJob job = new searchJob("iBooks", queryText.getText(), urlAddress, al, m_parent.getDisplay());
        job.addJobChangeListener(new IJobChangeListener(){

            public void aboutToRun(IJobChangeEvent event) {
            }

            public void awake(IJobChangeEvent event) {
            }

            public void done(final IJobChangeEvent event) {
                // The view may have been closed while the job ran.
                if (m_parent.isDisposed())
                    return;
                // done can run off the UI thread, so the widgets are updated through asyncExec.
                m_parent.getDisplay().asyncExec(new Runnable(){
                    public void run(){
                        // Checked again because the view can close after the runnable is queued
                        // but before it runs.
                        if (m_parent.isDisposed())
                            return;
                        if(iBooksPlugin.getDefault().getPreferenceStore().getString(
                                "SELECTTABFOLDER").equals("LIST"))
                        {
                            // The results are read from the job property whose qualifier is the
                            // job's class name and whose key is "list", not from the al list
                            // passed in.
                            tableViewer.setInput(event.getJob().getProperty(
                                new QualifiedName(event.getJob().getClass().getName(), "list"))
                                );
                            tableViewer.refresh();

                        } else if (iBooksPlugin.getDefault().getPreferenceStore().getString(
                                "SELECTTABFOLDER").equals("IMAGE"))
                        {
                            setAlbumView((ArrayList)event.getJob().getProperty(
                                    new QualifiedName(event.getJob().getClass().getName(), "list"))
                                    );
                        }
                    }
                });
            }

            public void running(IJobChangeEvent event) {
            }

            public void scheduled(IJobChangeEvent event) {
            }

            public void sleeping(IJobChangeEvent event) {
            }
        });
        // Marks the job as user-initiated, so the workbench shows its progress to the user.
        job.setUser(true);
        job.schedule();
    }

    /**
     * Synchronous search for one result page. It returns null for a null or empty query, without
     * any network call, and also when fetching or parsing fails. The error message goes to
     * standard error.
     */
    public ArrayList Search(String query, int page){
        if (query == null){
            return null;
        }
        if (query.length()==0)
            return null;
        ArrayList booklist = null;

        URL url = null;
        try {
            String urlAddress = null;
            if (urlPullDown.getSelectionIndex()==1)
            {
                urlAddress = "http://webservices.amazon.co.jp/";
            }
            else{
                urlAddress = "http://webservices.amazon.com/";
            }
            urlAddress = "http://webservices."+urlPullDown.getText()+"/";

            // The keyword is URL-encoded as UTF-8; for example, "java ee" becomes
            // Keywords=java+ee.
            String en = URLEncoder.encode(query,"UTF-8");
            urlAddress = urlAddress + "onca/xml?Service=AWSECommerceService&";
            String subscriptionId = iBooksPlugin.getDefault().getPreferenceStore().getString(
                    "SUBSCRIPTIONID");
            urlAddress = urlAddress + "SubscriptionId="+ subscriptionId;
            urlAddress = urlAddress + "&Operation=ItemSearch&SearchIndex=Books&Keywords="+en;
            urlAddress = urlAddress + "&ResponseGroup=Medium";
            // ItemPage is added only for page 1 or higher; 0 or less asks the service for its
            // default page.
            if (page>0)
            {
                urlAddress = urlAddress + "&ItemPage="+String.valueOf(page);
            }

            // The subscription id is masked as *** before the URL is printed.
            System.out.println("iBooks URL:"+urlAddress.replace(
                    "SubscriptionId="+subscriptionId, "SubscriptionId=***"));
            url = new URL(urlAddress);
            InputStream is = url.openStream();
            try {


            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // The parser validates, and external general and parameter entities are turned off, so
            // the reply cannot pull in outside files or URLs.
            saxParserFactory.setValidating(true);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();

            InputSource inputSource = new InputSource(is);

            AmazonXmlSAX xs = new AmazonXmlSAX();
            saxParser.parse(inputSource, xs);
            // AmazonXmlSAX collects the parsed items, and its list becomes the return value.
            booklist = xs.getList();

            } finally {
                is.close();
            }
            } catch(Exception e) {
                System.err.println(e.getMessage());
            }
        return booklist;
    }

    /**
     * Returns a list with zero or one document: the framework document for the file at the
     * absolute form of the path, if there is one.
     */
    protected ArrayList<Document> getDocumentsWithPath(String path)
    {
        File file = new File(path);
        Document doc = FrameworkPlugin.getDocumentByFilePath(file.getAbsolutePath());
        ArrayList<Document> docs = new ArrayList<Document>();
        if (doc!=null)
            docs.add(doc);
        return docs;
    }

    /**
     * Copies record fields into a data document. Each type element names a parser plugin and an
     * item name; the record's value for that name is written into that item's "Book" element.
     * Items with no parser or no value are skipped. A failure on one field prints its message and
     * moves on to the next.
     */
    protected void addIBooksToDataDoc(Document datadoc, ArrayList typeelems, BookRegister br)
    {
        for (int i=0;i<typeelems.size();i++)
        {
            Element typeelem = (Element) typeelems.get(i);
            String pluginname = TypeDomImpl.getParser(typeelem);
            String itemname = TypeDomImpl.getElementName(typeelem);
            ITypeParser parser = FrameworkPlugin.getParser(pluginname);
            if (parser!=null)
            {
                String value = br.get(itemname);
                if (value != null)
                {
                    try {
                        Element elem = DataDomImpl.getElement(datadoc, itemname, "Book");
                        if (elem!=null)
                            parser.putToElement(elem, value);
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                    parser = null;
                }
            }
        }
        String path = br.getPath();
        if (path==null)
            path="";
        // A file path is set only when the path is non-empty and names an existing file; any error
        // here is ignored.
        if(path.length()>0)
        {
            try {
                File file = new File(path);
                if (file.exists()) {
                    DataDomImpl.setFilePath(datadoc, file.getAbsolutePath());
                }
            }
            catch (Exception e) {
            }
        }

        String imageURL = br.getIMAGEURL();
        if (imageURL != null && imageURL.length()>0)
        {
            // The thumbnail is saved under the document's id, so the document must already have
            // one.
            long id = DomImpl.getID(datadoc);
            iBooksPlugin.getDefault().saveThumbnailFile(imageURL, id);
        }

    }

    /**
     * Imports one record; a null record does nothing. dialog.run forks the work onto another
     * thread and offers a cancel button. Its exceptions are swallowed, and addDB then runs on the
     * UI thread in every case, including cancellation or failure.
     */
    public void DoAdd(BookRegister br){
        ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
        if (br != null)
        {
            targetList.add(br);
        }

        if (targetList.size()>0)
        {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
            AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
            try {
                dialog.run(true, true, addThread);
            } catch (InvocationTargetException e) {
            } catch (InterruptedException e) {
            } catch (Exception e) {
            }
            addThread.addDB();
        }
    }

    /**
     * Imports every checked BookRegister in the table input, in list order. Nothing happens when
     * there is no input or nothing is checked. Errors from the progress run are swallowed in the
     * same way, before addDB.
     */
    public void DoAdd(){
        ArrayList<BookRegister> targetList = new ArrayList<BookRegister>();
        ArrayList al = (ArrayList)tableViewer.getInput();
        if (al != null)
        {
            for (int i=0;i<al.size();i++)
            {
                Object obj  = al.get(i);
                if (obj instanceof BookRegister)
                {
                    if (((BookRegister)obj).getChecked())
                        targetList.add((BookRegister)obj);
                }
            }
        }

        if (targetList.size()>0)
        {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(m_parent.getShell());
            AddIBooksWithProgress addThread = new AddIBooksWithProgress(targetList);
            try {
                dialog.run(true, true, addThread);
            } catch (InvocationTargetException e) {
            } catch (InterruptedException e) {
            } catch (Exception e) {
            }
            addThread.addDB();
        }
    }

}
