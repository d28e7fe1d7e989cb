/*
 * Shows a month calendar of 42 day cells next to a category checklist, where each cell lists the
 * note documents stored for its date. createPartControl builds the split layout and fills the
 * cells through setdateitem, which runs again whenever the calendar title changes month. Listeners
 * carry changes to every cell: category checks and renames, mouse drags that pan the grid, clicks
 * that select a day or open a note menu, and "data" database events that add, remove or update
 * notes. Holiday flags come from holidayCache, which covers five years either side of the current
 * year and is rebuilt when the "lablocale" preference changes. The fields dateitems, caldate and
 * mmanager are shared by these listeners; mmanager's document and calitem are set on a note click
 * before its context menu is shown.
 */
package jp.quadevex.concierge.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.editor.EditorEvent;
import jp.quadevex.concierge.editor.EditorManager;
import jp.quadevex.concierge.editor.IEditorEventListener;
import jp.quadevex.concierge.editor.LabNoteEditorDelegate;
import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.plugin.labnote.CalendarItem;
import jp.quadevex.concierge.plugin.labnote.CalendarTitle;
import jp.quadevex.concierge.plugin.labnote.CalendarTitleListener;
import jp.quadevex.concierge.plugin.labnote.Category;
import jp.quadevex.concierge.plugin.labnote.CategoryChangedEvent;
import jp.quadevex.concierge.plugin.labnote.CategoryChangedListener;
import jp.quadevex.concierge.plugin.labnote.CategoryViewer;
import jp.quadevex.concierge.plugin.labnote.LabNoteDocumentImpl;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.Holiday;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.w3c.dom.Document;

public class LabNote extends ConciergeViewPart {
  /**
   * Created in createPartControl, set on the shell while a drag pans the calendar, and released in
   * dispose.
   */
  private Cursor handcursor;
  /**
   * Holds the title and the day grid; the move listener shifts it by zero or negative offsets to
   * pan content larger than its parent.
   */
  private Composite dlistbase;
  /**
   * Parent of the 42 cell composites in row-major order; its gray background shows through the
   * 1-pixel gaps resizeCalItem leaves between cells.
   */
  private Composite datelist;
  private CategoryViewer category;
  private CalendarTitle dtitle;
  private ImageHyperlink addcatbtn;
  private ImageHyperlink delcatbtn;
  /**
   * Day of month kept selected across month changes; calendarChanged lowers it to the new month's
   * length and a click on an empty cell replaces it.
   */
  private int caldate;

  /**
   * Carries the note document and the cell of the last note clicked for a menu, so the actions
   * built in fillContextMenu know their target.
   */
  private class LabNoteMenuManager extends MenuManager {
    public Document document = null;
    public CalendarItem calitem = null;

    public LabNoteMenuManager(String id) {
      super(id);
    }
  }

  private ImageDescriptor addimg = LabNotePlugin
      .getImageDescriptor("icons/catplus.png");
  private ImageDescriptor delimg = LabNotePlugin
      .getImageDescriptor("icons/catminus.png");
  /**
   * The 42 cells in display order; index modulo 7 is the column, and column 0 is always flagged as
   * a holiday.
   */
  private ArrayList<CalendarItem> dateitems = new ArrayList<CalendarItem>();
  private Holiday holidayCache = new Holiday();
  /**
   * Stays null until hookContextMenu runs near the end of createPartControl; mouseDown writes its
   * document and calitem fields before creating the menu.
   */
  private LabNoteMenuManager mmanager = null;
  /**
   * One shared instance, added to the title, the grid, each cell composite and each CalendarItem,
   * so a drag that starts anywhere in the calendar pans it.
   */
  private MouseMoveListener movelistener = null;

  private IPropertyChangeListener propertyChangeListener = null;

  private void setPropertyChangeListener() {
    // Removing any earlier listener first keeps a single registration per instance; the
    // constructor calls this, and dispose removes it again.
    removePropertyChangeListener();
    propertyChangeListener = new IPropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent event) {
        final String key = event.getProperty();
        // Only the locale key matters; setting it to the value it already has skips the rebuild.
        if (key.equals("lablocale")) {
          if (event.getOldValue().equals(event.getNewValue())) { return; }
          refreshholiday((String) event.getNewValue());
        }
        return;
      }
    };
    LabNotePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
        this.propertyChangeListener);
  }

  public void removePropertyChangeListener() {
    if (this.propertyChangeListener != null) {
      LabNotePlugin.getDefault().getPreferenceStore()
          .removePropertyChangeListener(this.propertyChangeListener);
      this.propertyChangeListener = null;
    }
  }

  /**
   * Rebuilds the cache for the title's year Y, covering years Y-5 through Y+5, then reapplies
   * holiday flags and names to all 42 cells in place without reloading their documents.
   */
  private void refreshholiday(final String newlocale) {
    final int cy = this.dtitle.getCurrentYear();
    this.holidayCache.initHolidaysByYear(cy - 5, cy + 5, newlocale);
    for (int i = 0; i < this.dateitems.size(); i++) {
      final CalendarItem ci = this.dateitems.get(i);
      final int y = ci.getYear();
      final int m = ci.getMonth();
      final int d = ci.getDay();
      // Same rule as setdateitem: a real holiday, or any cell in the first column.
      ci.setHoliday(this.holidayCache.isHoliday(y, m, d) || i % 7 == 0);
      ci.setNameOfDay(this.holidayCache.getHolidayName(y, m, d));
    }
  }

  /**
   * Fills all 42 cells in three passes: the tail of the previous month, the month itself, then the
   * head of the next month. dofw is the number of leading cells. For example, with dofw 3, a
   * 30-day previous month and a 31-day month, cells 0-2 get days 28-30, cells 3-33 get days 1-31,
   * and cells 34-41 get days 1-8 of the next month.
   */
  private void setdateitem(final int year, final int month, final int date) {
    final int dofw = CalendarUtil.getDayOfWeek(year, month, 1) - 1;
    final int nofd = CalendarUtil.getNumberOfDays(year, month);
    /* pxxxx : last month #, nxxxx : next month # */
    int pyear = year, nyear = year;
    // Stepping back from January wraps to December of the year before.
    int pmonth = month - 1;
    if (pmonth == 0) {
      pyear = year - 1;
      pmonth = 12;
    }
    int nmonth = month + 1;
    // Stepping forward from December wraps to January of the year after.
    if (nmonth > 12) {
      nyear = year + 1;
      nmonth = 1;
    }
    final int pnofd = CalendarUtil.getNumberOfDays(pyear, pmonth);
    int cell = 0;
    // Starting at pnofd - dofw + 1 makes the last leading cell land on the previous month's final
    // day; these cells are deselected and disabled.
    for (int day = pnofd - dofw + 1; cell < dofw; cell++, day++) {
      final CalendarItem di = this.dateitems.get(cell);
      di.deselect();
      di.setDate(pyear, pmonth, day);
      di.setHoliday(
          this.holidayCache.isHoliday(pyear, pmonth, day) || cell % 7 == 0);
      di.setNameOfDay(this.holidayCache.getHolidayName(pyear, pmonth, day));
      // Clearing before setDocuments keeps notes from the previously shown month out of the reused
      // cell.
      di.clearAll();
      final ArrayList<Document> docs = LabNotePlugin.getDocuments(pyear,
          pmonth, day);
      di.setDocuments(docs);
      di.setEnabled(false);
    }
    for (int day = 1; cell < dofw + nofd; cell++, day++) {
      final CalendarItem di = this.dateitems.get(cell);
      di.setDate(year, month, day);
      di.setHoliday(
          this.holidayCache.isHoliday(year, month, day) || cell % 7 == 0);
      di.setNameOfDay(this.holidayCache.getHolidayName(year, month, day));
      // Only the cell for date gets selected; callers clamp date to the month's length, because a
      // larger value would leave no cell selected.
      if (day == date) {
        di.select();
      } else {
        di.deselect();
      }
      di.clearAll();
      final ArrayList<Document> docs = LabNotePlugin.getDocuments(year, month,
          day);
      di.setDocuments(docs);
      di.setEnabled(true);
    }
    // Pads to 42 cells, six rows of seven, whatever the month's length or start column.
    for (int day = 1; cell < 42; cell++, day++) {
      final CalendarItem di = this.dateitems.get(cell);
      di.deselect();
      di.setDate(nyear, nmonth, day);
      di.setHoliday(
          this.holidayCache.isHoliday(nyear, nmonth, day) || cell % 7 == 0);
      di.setNameOfDay(this.holidayCache.getHolidayName(nyear, nmonth, day));
      di.clearAll();
      final ArrayList<Document> docs = LabNotePlugin.getDocuments(nyear,
          nmonth, day);
      di.setDocuments(docs);
      di.setEnabled(false);
    }
    // Lays out the grid again so the cells show their new contents.
    this.datelist.layout();
  }

  /**
   * Places the 42 cells in a 7x6 grid with a 1-pixel gap between them. Integer division gives the
   * step, and the last column and row take the remainder. For a width of 500 the step is 71, so
   * columns 0-5 are 70 wide at x = 1, 72 ... 356, and column 6 starts at 427 and is 500 - 426 - 2
   * = 72 wide. calitems must hold at least 42 Composites.
   */
  private void resizeCalItem(final Control[] calitems, final Point parentsize) {
    final int nw = (parentsize.x - 1) / 7;
    final int nh = (parentsize.y - 1) / 6;
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 6; y++) {
        final Composite comp = (Composite) calitems[x + y * 7];
        final int px = nw * x + 1;
        final int py = nh * y + 1;
        final int w = x == 6 ? parentsize.x - nw * 6 - 2 : nw - 1;
        final int h = y == 5 ? parentsize.y - nh * 5 - 2 : nh - 1;
        comp.setBounds(px, py, w, h);
      }
    }
  }

  /**
   * Registers the locale listener at construction, before any controls exist.
   */
  public LabNote() {
    setPropertyChangeListener();
  }

  @Override
  public void createPartControl(final Composite parent) {
    parent.setLayout(new GridLayout(1, true));
    // Pans dlistbase inside its parent. When the parent is larger than the content, it fills the
    // parent and re-lays the cells. Releasing the button ends a drag: it restores the size and
    // cursor. The first move with a button down records the start point; later moves shift the
    // location.
    this.movelistener = new MouseMoveListener() {
      private Point prev = null;

      @Override
      public void mouseMove(final MouseEvent e) {
        final Rectangle db = dlistbase.getParent().getBounds();
        final Point csz = dlistbase.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Everything fits, so drag state is cleared and the content is stretched to the parent
        // size.
        if (db.width > csz.x && db.height > csz.y) {
          this.prev = null;
          final Point dsz = new Point(db.width, db.height);
          dlistbase.setSize(dsz);
          final Control[] chld = datelist.getChildren();
          final Point sz = datelist.getSize();
          resizeCalItem(chld, sz);
          return;
        }
        if ((e.stateMask & SWT.BUTTON_MASK) == 0) {
          if (this.prev == null) { return; }
          this.prev = null;
          // Each dimension becomes the larger of the parent's size and the preferred size, so
          // content never shrinks below what it needs.
          dlistbase.setSize(db.width > csz.x ? db.width : csz.x, db.height > csz.y ? db.height : csz.y);
          final Control[] chld = datelist.getChildren();
          final Point sz = datelist.getSize();
          resizeCalItem(chld, sz);
          getSite().getShell().setCursor(null);
          return;
        }
        if (this.prev == null) {
          this.prev = new Point(e.x, e.y);
          getSite().getShell().setCursor(handcursor);
          return;
        }
        final Point diff = new Point(e.x - this.prev.x, e.y
            - this.prev.y);
        // The mouse delta is added to the current location to get the new location.
        final Point dlp = dlistbase.getLocation();
        diff.x += dlp.x;
        diff.y += dlp.y;
        // The offset is clamped to the range [parent - content, 0]. For a 400-wide parent and
        // 500-wide content, x stays between -100 and 0, so no blank space opens at either edge.
        if (diff.x < db.width - csz.x) {
          diff.x = db.width - csz.x;
        }
        if (diff.x > 0) {
          diff.x = 0;
        }
        if (diff.y < db.height - csz.y) {
          diff.y = db.height - csz.y;
        }
        if (diff.y > 0) {
          diff.y = 0;
        }
        dlistbase.setLocation(diff);
        return;
      }
    };
    this.handcursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
    final Composite maincomp = new Composite(parent, SWT.NONE);
    final GridLayout glmn = new GridLayout(1, true);
    glmn.verticalSpacing = glmn.horizontalSpacing = 0;
    glmn.marginWidth = glmn.marginHeight = 0;
    maincomp.setLayout(glmn);
    maincomp.setLayoutData(new GridData(GridData.FILL_BOTH));
    // The left pane holds the categories and the right pane holds the calendar; the weights set
    // later split them 25 to 75.
    final SashForm sf = new SashForm(maincomp, SWT.SMOOTH | SWT.HORIZONTAL);
    sf.setLayoutData(new GridData(GridData.FILL_BOTH));
    sf.SASH_WIDTH = 2;
    // left side
    final Composite calarea = new Composite(sf, SWT.BORDER);
    final GridLayout glca = new GridLayout(1, true);
    glca.marginHeight = glca.marginWidth = 0;
    glca.verticalSpacing = glca.horizontalSpacing = 0;
    calarea.setLayout(glca);
    GraphicUtil.setBackground(calarea, SWT.COLOR_WHITE);
    final Composite harea = new Composite(calarea, SWT.NONE);
    final GridLayout glha = new GridLayout(2, true);
    glha.marginHeight = glha.marginWidth = 0;
    glha.verticalSpacing = glha.horizontalSpacing = 0;
    harea.setLayout(glha);
    harea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GraphicUtil.setBackground(harea, SWT.COLOR_WHITE);
    final Label label = new Label(harea, SWT.SHADOW_IN);
    label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GraphicUtil.setBackground(label, SWT.COLOR_WHITE);
    label.setText(LabNotePlugin.getString("LabNote.2"));
    final Composite cmdarea = new Composite(harea, SWT.NONE);
    final FormLayout flcma = new FormLayout();
    flcma.marginHeight = 0;
    flcma.marginWidth = 0;
    cmdarea.setLayout(flcma);
    cmdarea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GraphicUtil.setBackground(cmdarea, SWT.COLOR_WHITE);
    this.delcatbtn = new ImageHyperlink(cmdarea, SWT.FLAT);
    final FormData dbfd = new FormData();
    // The delete button is anchored at 95% of the command bar's width; the add button is then
    // placed relative to it.
    dbfd.right = new FormAttachment(95, 0);
    this.delcatbtn.setLayoutData(dbfd);
    GraphicUtil.setBackground(this.delcatbtn, SWT.COLOR_WHITE);
    this.delcatbtn.setImage(this.delimg.createImage());
    // createImage allocates a new SWT image, so it is disposed together with its button.
    disposeImageWith(this.delcatbtn, this.delcatbtn.getImage());
    this.delcatbtn.addHyperlinkListener(new IHyperlinkListener() {
      @Override
      public void linkEntered(final HyperlinkEvent e) {
      }

      @Override
      public void linkExited(final HyperlinkEvent e) {
      }

      @Override
      public void linkActivated(final HyperlinkEvent e) {
        // Nothing changes if the user declines; after a deletion, update() is called on every cell
        // so each one can reflect the category change.
        if (!LabNotePlugin.showConfirm(LabNote.this.delcatbtn.getShell(), LabNotePlugin.getString("LabNote.3"))) { return; }
        LabNote.this.category.deleteCategory();
        for (int i = 0; i < LabNote.this.dateitems.size(); i++) {
          final CalendarItem ci = LabNote.this.dateitems.get(i);
          ci.update();
        }
      }
    });
    this.addcatbtn = new ImageHyperlink(cmdarea, SWT.FLAT);
    final FormData abfd = new FormData();
    // Sits 5 pixels to the left of the delete button.
    abfd.right = new FormAttachment(this.delcatbtn, -5);
    this.addcatbtn.setLayoutData(abfd);
    this.addcatbtn.setImage(this.addimg.createImage());
    disposeImageWith(this.addcatbtn, this.addcatbtn.getImage());
    GraphicUtil.setBackground(this.addcatbtn, SWT.COLOR_WHITE);
    this.addcatbtn.addHyperlinkListener(new IHyperlinkListener() {
      @Override
      public void linkEntered(final HyperlinkEvent e) {
      }

      @Override
      public void linkExited(final HyperlinkEvent e) {
      }

      @Override
      public void linkActivated(final HyperlinkEvent e) {
        LabNote.this.category.addCategory();
      }
    });
    this.category = new CategoryViewer(calarea);
    // A check change passes the category's name and its new state to all 42 cells, which show or
    // hide matching notes.
    this.category.addCheckListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(final CheckStateChangedEvent e) {
        final Category cg = (Category) e.getElement();
        for (int i = 0; i < LabNote.this.dateitems.size(); i++) {
          final CalendarItem ci = LabNote.this.dateitems.get(i);
          ci.noteVisibleByCategory(cg.name, e.getChecked());
        }
      }
    });
    this.category.addCategoryChangedListener(new CategoryChangedListener() {
      @Override
      public void categoryChanged(final CategoryChangedEvent e) {
        // Adding a category needs no document change. Other change types rewrite stored notes from
        // oldname to newname; a null result means there is nothing to refresh.
        if (e.type == CategoryChangedEvent.ADD_EVENT) { return; }
        final ArrayList<Document> upddocs = LabNotePlugin.updateLabNoteDocuments(e.oldname, e.newname);
        if (upddocs == null) { return; }
        for (int i = 0; i < LabNote.this.dateitems.size(); i++) {
          final CalendarItem ci = LabNote.this.dateitems.get(i);
          ci.update(upddocs);
        }
      }
    });
    // right side
    int calyear, calmonth;
    {
      // Calendar.MONTH is zero-based, hence the +1; today's date becomes the initial caldate.
      final Calendar cd = Calendar.getInstance();
      calyear = cd.get(Calendar.YEAR);
      calmonth = cd.get(Calendar.MONTH) + 1;
      this.caldate = cd.get(Calendar.DATE);
      final String locale = LabNotePlugin.getDefault().getPreferenceStore().getString("lablocale");
      // Loads holidays for the current year plus or minus five, using the stored locale
      // preference.
      this.holidayCache.initHolidaysByYear(calyear - 5, calyear + 5, locale);
    }
    final Composite datearea = new Composite(sf, SWT.BORDER);
    GraphicUtil.setBackground(datearea, SWT.COLOR_WHITE);
    sf.setWeights(new int[] {
        25, 75 });
    this.dlistbase = new Composite(datearea, SWT.NONE);
    final GridLayout glda = new GridLayout(1, true);
    glda.marginWidth = glda.marginHeight = 10;
    glda.verticalSpacing = glda.horizontalSpacing = 0;
    this.dlistbase.setLayout(glda);
    GraphicUtil.setBackground(this.dlistbase, SWT.COLOR_WHITE);
    final Composite tt = new Composite(this.dlistbase, SWT.NONE);
    tt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GraphicUtil.setBackground(tt, SWT.COLOR_WHITE);
    this.dtitle = new CalendarTitle(tt, calyear, calmonth);
    this.dtitle.setListener(new CalendarTitleListener() {
      @Override
      public void calendarChanged(final int year, final int month) {
        // Clamps the kept day to the new month. For example, 31 becomes 30 when switching to a
        // 30-day month, and it stays 30 after moving to a longer month.
        int nofd = CalendarUtil.getNumberOfDays(year, month);
        if (LabNote.this.caldate > nofd) {
          LabNote.this.caldate = nofd;
        }
        setdateitem(year, month, LabNote.this.caldate);
      }
    });
    this.dtitle.addMouseMoveListener(this.movelistener);
    this.datelist = new Composite(this.dlistbase, SWT.NONE);
    final GridData dlgd = new GridData(GridData.FILL_BOTH);
    // These minimums count toward dlistbase.computeSize, which the move listener compares with the
    // visible area to decide whether panning applies.
    dlgd.minimumHeight = 240;
    dlgd.minimumWidth = 490;
    this.datelist.setLayoutData(dlgd);
    GraphicUtil.setBackground(this.datelist, SWT.COLOR_GRAY);
    this.datelist.addMouseMoveListener(this.movelistener);
    datearea.addControlListener(new ControlListener() {
      @Override
      public void controlMoved(final ControlEvent e) {
      }

      @Override
      public void controlResized(final ControlEvent e) {
        // On resize the content is reset to the origin at the area's full size, and the cells are
        // laid out again for the new grid size.
        Point sz = ((Composite) e.widget).getSize();
        dlistbase.setBounds(new Rectangle(0, 0, sz.x, sz.y));
        final Control[] chld = datelist.getChildren();
        sz = datelist.getSize();
        resizeCalItem(chld, sz);
      }
    });
    final LabNoteEditorDelegate ed = new LabNoteEditorDelegate();
    ed.setModifyListener(new IEditorEventListener() {
      @Override
      public void run(final EditorEvent e) {
        return;
      }
    });
    // Each of the 42 cells gets its own composite; the move listener goes on both the composite
    // and the item so a drag works over either.
    for (int i = 0; i < 42; i++) {
      final Composite comp = new Composite(this.datelist, SWT.NONE);
      comp.addMouseMoveListener(this.movelistener);
      GraphicUtil.setBackground(comp, SWT.COLOR_WHITE);
      final CalendarItem di = new CalendarItem(comp, calyear, calmonth, i);
      this.dateitems.add(di);
      di.addMouseMoveListener(this.movelistener);
      /* create new note */
      di.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseDoubleClick(final MouseEvent e) {
          // A double click creates a new note document dated to this cell and opens it in the lab
          // note editor.
          final Document doc = LabNoteDocumentImpl.createDocument(di.getYear(), di.getMonth(), di.getDay());
          EditorManager.openEditor(doc, true, "jp.quadevex.concierge.plugin.labnote");
        }

        @Override
        public void mouseDown(final MouseEvent e) {
          // Clears the selection in all 42 cells, then selects the cell carried in e.data.
          for (int i = 0; i < 42; i++) {
            final CalendarItem it = LabNote.this.dateitems.get(i);
            it.deselect();
          }
          final CalendarItem c = (CalendarItem) e.data;
          c.select();
          /* select note */
          final Document doc = c.getSelectedNoteDocument();
          if (doc != null) {
            // A non-left button, or Ctrl with the left button, on a note builds the context menu
            // on that note's control. The target is stored in mmanager first so the menu actions
            // act on it. Either way a click on a note returns here.
            if (e.button != 1
                || (e.stateMask & SWT.CTRL) != 0
                && e.button == 1) {
              c.showTooltip(false);
              final Control ctrl = c.getSelectedNoteControl();
              LabNote.this.mmanager.document = doc;
              LabNote.this.mmanager.calitem = c;
              final Menu m = LabNote.this.mmanager.createContextMenu(ctrl);
              ctrl.setMenu(m);
            }
            return;
          } else {
            // A click away from any note makes this day the kept day and sends its XPath to the
            // tabulator view, opened with secondary id "LabNote" and a day/month/year title.
            caldate = c.getDay();
            final String xpath = LabNotePlugin.getXPath(c.getYear(), c
                .getMonth(), c.getDay());
            final IWorkbenchPage page = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage();
            try {
              final ConciergeViewPart tabulator = (ConciergeViewPart) page
                  .showView("jp.quadevex.concierge.plugin.tabulator",
                      "LabNote",
                      IWorkbenchPage.VIEW_CREATE);
              if (tabulator == null) { return; }
              tabulator.setPartProperty("TITLE", "LabNote ("
                  + c.getDay()
                  + "/"
                  + c.getMonth()
                  + "/" + c.getYear() + ")");
              tabulator.setDocuments(xpath);
            } catch (final Exception e1) {
            }
          }
        }
      });
    }
    // Sizes the cells once before the first fill; hookContextMenu must run before any mouseDown
    // reads mmanager.
    resizeCalItem(this.datelist.getChildren(), this.datelist.getSize());
    setdateitem(calyear, calmonth, this.caldate);
    hookContextMenu();
    FrameworkPlugin.addDatabaseListener("data", new CCGUpdateThread(
        maincomp, new ICCGUpdateListener() {
      @Override
      public void updated(final CCGUpdateEvent ev) {
        // Only documents whose default type is "Note" touch the cells; each one goes to the single
        // cell whose date matches. The 42 cells span consecutive days, so no date appears twice
        // and the loop stops at the first match.
        for (int i = 0; i < ev.documents.size(); i++) {
          final Document doc = ev.documents.get(i);
          final String type = DataDomImpl.getDefaultType(doc);
          if (type.equals("Note")) {
            switch (ev.type) {
              case ADD_DOCUMENT:
                for (int j = 0; j < LabNote.this.dateitems.size(); j++) {
                  final CalendarItem ci = LabNote.this.dateitems
                      .get(j);
                  if (LabNoteDocumentImpl.equalsByDate(doc, ci
                      .getYear(), ci.getMonth(), ci
                      .getDay())) {
                    // A new note is added with the category currently selected in the viewer.
                    ci.createItem(doc,
                        LabNote.this.category
                            .getSelectedCategory());
                    break;
                  }
                }
                break;
              case DEL_DOCUMENT:
                for (int j = 0; j < LabNote.this.dateitems.size(); j++) {
                  final CalendarItem ci = LabNote.this.dateitems
                      .get(j);
                  if (LabNoteDocumentImpl.equalsByDate(doc, ci
                      .getYear(), ci.getMonth(), ci
                      .getDay())) {
                    ci.deleteNoteItem(doc);
                    break;
                  }
                }
                // Closes any editor for the note, loads the data file to collect its image paths,
                // removes those images, then deletes the file. Loading has to come before the
                // delete or the image paths are lost.
                EditorManager.deleteEditor(doc);
                /* remove images */
                final String path = DataDomImpl.getFilePath(doc);
                final Document cdoc = DomImpl.loadDocument(path);
                final ArrayList<String> imgs = LabNoteDocumentImpl.getAllImagePath(cdoc);
                LabNotePlugin.removeImageFiles(imgs);
                /* remove data file */
                new File(path).delete();
                break;
              case UPD_DOCUMENT:
                for (int j = 0; j < LabNote.this.dateitems.size(); j++) {
                  final CalendarItem ci = LabNote.this.dateitems
                      .get(j);
                  if (LabNoteDocumentImpl.equalsByDate(doc, ci
                      .getYear(), ci.getMonth(), ci
                      .getDay())) {
                    // The matching cell is updated with a one-element list holding the changed
                    // document.
                    final ArrayList<Document> ndocs = new ArrayList<Document>();
                    ndocs.add(doc);
                    ci.update(ndocs);
                    break;
                  }
                }
                break;
              default:
                ;
            }
          }
        }
        // Editors receive every event, whatever its type or whether a cell matched.
        EditorManager.updateEditor(ev);
      }
    }));
    // Configuration changes are only forwarded to open editors; the calendar cells do not change.
    FrameworkPlugin.addDatabaseListener("ccgconfig", new CCGUpdateThread(
        maincomp, new ICCGUpdateListener() {
          @Override
          public void updated(final CCGUpdateEvent ev) {
            EditorManager.updateEditor(ev);
          }
        }));
  }

  /**
   * Runs each time the menu is about to show, because removeAllWhenShown clears old items. Open
   * and delete act on the document and cell stored in mmanager by mouseDown.
   */
  private void fillContextMenu(final IMenuManager manager) {
    Action openA = new Action() {
      @Override
      public void run() {
        LabNote.this.mmanager.calitem.openNoteItem(LabNote.this.mmanager.document);
      }
    };
    openA.setText(LabNotePlugin.getString("LabNote.12"));
    Action deleteA = new Action() {
      @Override
      public void run() {
        // A declined confirmation leaves the note in place; an accepted deletion is expected to
        // come back as a DEL_DOCUMENT event handled above.
        if (!MessageDialog.openConfirm(LabNote.this.datelist.getShell(), LabNotePlugin
            .getString("LabNote.13"), LabNotePlugin.getString("LabNote.14"))) { return; }
        LabNotePlugin.getDefault().deleteDocument(
            LabNote.this.mmanager.document, true, null);
      }
    };
    deleteA.setText(LabNotePlugin.getString("LabNote.15"));
    manager.add(openA);
    manager.add(deleteA);
  }

  /**
   * Ties an image's lifetime to a control, so the image is disposed when the control is.
   */
  private void disposeImageWith(final Control owner, final Image img) {
    owner.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(final DisposeEvent e) {
        img.dispose();
      }
    });
  }

  private void hookContextMenu() {
    // One menu manager serves every note; menus come from createContextMenu in mouseDown, and
    // fillContextMenu populates them each time they show.
    this.mmanager = new LabNoteMenuManager("#PopupMenu");
    this.mmanager.setRemoveAllWhenShown(true);
    this.mmanager.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
  }

  @Override
  public void setFocus() {
    // Requires createPartControl to have run, since datelist is created there.
    this.datelist.setFocus();
  }

  @Override
  public void dispose() {
    // The hand cursor created in createPartControl and the preference listener are released here.
    removePropertyChangeListener();
    // Skips disposal when the cursor was never created or is already disposed.
    if (this.handcursor != null && !this.handcursor.isDisposed()) {
      this.handcursor.dispose();
    }
    super.dispose();
  }
}
