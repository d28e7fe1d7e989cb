/*
 * Shows a month calendar as a 6×7 grid of day cells, each listing that day's documents, beside a
 * checkable category list with add and delete buttons. createPartControl builds the widgets,
 * creates the 42 CalItem cells once, and fills them through setdateitem; the CalTitle listener
 * calls setdateitem again whenever the month changes. Mouse-down on a cell either prepares a
 * context menu for the document under the pointer or sends that day's documents to the tabulator
 * view. The shared fields caldate and mmanager carry state between these handlers, and Update
 * reacts to delete requests coming from other senders.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Calendar;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.footprint.CalItem;
import jp.quadevex.concierge.plugin.footprint.CalTitle;
import jp.quadevex.concierge.plugin.footprint.CalTitleListener;
import jp.quadevex.concierge.plugin.footprint.Category;
import jp.quadevex.concierge.plugin.footprint.CategoryViewer;
import jp.quadevex.concierge.plugin.footprint.FootprintDialog;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.Holiday;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.Document;

public class Footprint extends ConciergeViewPart
{
	/**
	 * Fetched from the plugin before the cells are created, because every CalItem is built with
	 * it; the category buttons also call update on it.
	 */
	private FootprintDialog dialog;
	private Composite datelist;
	private CategoryViewer category;
	private CalTitle dtitle;
	private ImageHyperlink addcatbtn, delcatbtn;
	private Image addimage, delimage;
	/**
	 * Clamped to the shown month's length on month change and set to the clicked day when an empty
	 * part of a cell is clicked, so navigation keeps the last chosen day.
	 */
	private int caldate;		// day of month in the calendar
	/**
	 * One instance is reused for every popup; mouseDown stores the target document and cell in
	 * these public fields before creating the menu, and the actions built in fillContextMenu read
	 * them when run.
	 */
	private class FootprintMenuManager extends MenuManager
	{
		public Document document = null;
		public CalItem calitem = null;

		public FootprintMenuManager(String id)
		{
			super(id);
		}
	};

	private ImageDescriptor addimg = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.footprint", "icons/catplus.png");
	private ImageDescriptor delimg = AbstractUIPlugin.imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.footprint", "icons/catminus.png");

	/**
	 * Holds exactly 42 cells, indexed column + row * 7 from the top-left, in the same order as the
	 * children of datelist.
	 */
	private ArrayList<CalItem> dateitems = new ArrayList<CalItem>();
	/**
	 * Filled in createPartControl for five years either side of the current year.
	 */
	private Holiday holidayCache = new Holiday();
	private FootprintMenuManager mmanager = null;

	/**
	 * Fills all 42 cells: leading days of the previous month, then every day of the given month,
	 * then days of the next month. Example: a 30-day month whose day 1 falls in column 3, after a
	 * 31-day month, gives cells 0 to 2 days 29 to 31, cells 3 to 32 days 1 to 30, and cells 33 to
	 * 41 days 1 to 9 of the next month. Only cells of the given month are enabled, and only the
	 * one matching date is selected.
	 */
	private void setdateitem(int year, int month, int date)
	{
		// Subtracting one gives the zero-based column of day 1, which is also the number of
		// leading cells taken from the previous month.
		int dofw = CalendarUtil.getDayOfWeek(year, month, 1) - 1;
		int nofd = CalendarUtil.getNumberOfDays(year, month);
		int pyear = year;
		int pmonth = month - 1;
		if (pmonth == 0)
		{
			pyear = year - 1;
			pmonth = 12;
		}
		int nyear = year;
		int nmonth = month + 1;
		if (nmonth > 12)
		{
			nyear = year + 1;
			nmonth = 1;
		}

		FootprintPlugin fp = FootprintPlugin.getDefault();
		int i, j;
		int pnofd = CalendarUtil.getNumberOfDays(pyear, pmonth);
		// j starts at pnofd - dofw + 1 so the last leading cell gets the previous month's final
		// day.
		for (i = 0, j = (pnofd - dofw + 1); i < dofw; i++, j++)
		{
			CalItem di = dateitems.get(i);
			di.deselect();
			di.setDate(pyear, pmonth, j);
			// A cell counts as a holiday if the cache lists the date or if it sits in the first
			// column (index divisible by 7).
			di.setHoliday(holidayCache.isHoliday(pyear, pmonth, j) || ((i % 7) == 0) ? true : false);
			di.setNameOfDay(holidayCache.getHolidayName(pyear, pmonth, j));
			di.clearAll();
			ArrayList docs = fp.getDocuments(pyear, pmonth, j);
			di.setDocuments(docs);
			di.setEnabled(false);
		}
		int curDay;
		for (i = dofw, curDay = 1; i < (dofw + nofd); i++, curDay++)
		{
			CalItem di = dateitems.get(i);
			di.setDate(year, month, curDay);
			di.setHoliday(holidayCache.isHoliday(year, month, curDay) || ((i % 7) == 0) ? true : false);
			di.setNameOfDay(holidayCache.getHolidayName(year, month, curDay));
			if(curDay == date)
				di.select();
			else
				di.deselect();
			di.clearAll();
			ArrayList docs = fp.getDocuments(year, month, curDay);
			di.setDocuments(docs);
			di.setEnabled(true);
		}
		int nxtDay;
		// The trailing count is 42 - dofw - nofd, never negative since dofw is at most 6 and nofd
		// at most 31.
		for (i = (dofw + nofd), nxtDay = 1; i < 42; i++, nxtDay++)
		{
			CalItem di = dateitems.get(i);
			di.deselect();
			di.setDate(nyear, nmonth, nxtDay);
			di.setHoliday(holidayCache.isHoliday(nyear, nmonth, nxtDay) || ((i % 7) == 0) ? true : false);
			di.setNameOfDay(holidayCache.getHolidayName(nyear, nmonth, nxtDay));
			di.clearAll();
			ArrayList docs = fp.getDocuments(nyear, nmonth, nxtDay);
			di.setDocuments(docs);
			di.setEnabled(false);
		}

		datelist.layout();
	}

	/**
	 * Resize CalItem
	 * @param calitems
	 * @param parentsize
	 */
	private void resizeCalItem(Control[] calitems, Point parentsize)
	{
		// Splits the parent into 7 columns and 6 rows, leaving a 1-pixel gap that shows datelist's
		// gray background as grid lines; the last column and row take the division remainder.
		// Example: width 500 gives nw 71, columns 0 to 5 are 70 wide, and column 6 starts at 427
		// with width 500 - 426 - 2 = 72.
		int nw = (parentsize.x - 1) / 7;
		int nh = (parentsize.y - 1) / 6;
		int x, y, px, py, w, h;
		Composite comp;
		for (x = 0; x < 7; x++)
		{
			for (y = 0; y < 6; y++)
			{
				// Requires at least 42 children, each a Composite, ordered like dateitems.
				comp = (Composite) calitems[x + (y * 7)];
				px = (nw * x) + 1;
				py = (nh * y) + 1;
				w = (x == 6) ? (parentsize.x - (nw * 6) - 2) : (nw - 1);
				h = (y == 5) ? (parentsize.y - (nh * 5) - 2) : (nh - 1);
				comp.setBounds(px, py, w, h);
			}
		}
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{
		parent.setLayout(new GridLayout(1, true));

		// MainComposite
		Composite maincomp = new Composite(parent, SWT.NONE);
		GridLayout glmn = new GridLayout(1, true);
		glmn.marginHeight = 0;
		glmn.marginWidth = 0;
		glmn.verticalSpacing = 0;
		glmn.horizontalSpacing = 0;
		maincomp.setLayout(glmn);
		maincomp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SashForm
		SashForm sf = new SashForm(maincomp, SWT.HORIZONTAL | SWT.SMOOTH);
		sf.setLayoutData(new GridData(GridData.FILL_BOTH));
		sf.SASH_WIDTH = 2;
		final Composite calarea = new Composite(sf, SWT.BORDER); // Category composite 
		GridLayout glca = new GridLayout(1, true);
		glca.marginHeight = 0;
		glca.marginWidth = 0;
		glca.verticalSpacing = 0;
		glca.horizontalSpacing = 0;
		calarea.setLayout(glca);
		GraphicUtil.setBackground(calarea, SWT.COLOR_WHITE); // set background
		// Comnponent to arrange Category list and the button
		Composite harea = new Composite(calarea, SWT.NONE);
		GridLayout glha = new GridLayout(2, true);
		glha.marginHeight = 0;
		glha.marginWidth = 0;
		glha.verticalSpacing = 0;
		glha.horizontalSpacing = 0;
		harea.setLayout(glha);
		harea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(harea, SWT.COLOR_WHITE); // set background
		// Label
		Label label = new Label(harea, SWT.SHADOW_IN);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(label, SWT.COLOR_WHITE); // set background
		label.setText("Category");
		// composite for add category button and delete category button
		Composite cmdarea = new Composite(harea, SWT.NONE);
		FormLayout flcma = new FormLayout();
		flcma.marginHeight = 0;
		flcma.marginWidth = 0;
		cmdarea.setLayout(flcma);
		cmdarea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(cmdarea, SWT.COLOR_WHITE); // set background
		// Delete category button
		delcatbtn = new ImageHyperlink(cmdarea, SWT.FLAT);
		FormData dbfd = new FormData();
		dbfd.right = new FormAttachment(95, 0);
		delcatbtn.setLayoutData(dbfd);
		GraphicUtil.setBackground(delcatbtn, SWT.COLOR_WHITE); // set background
		delimage = delimg.createImage();
		delcatbtn.setImage(delimage);
		delcatbtn.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e)
			{
			}

			public void linkExited(HyperlinkEvent e)
			{
			}

			public void linkActivated(HyperlinkEvent e)
			{
				// After deletion the dialog and all 42 cells are refreshed so entries of the
				// removed category show their new assignment.
				if(!FootprintPlugin.showConfirm(delcatbtn.getShell(), "Footprints associated with this category will belong to <UNKNOWN>. OK?")) return;
				category.deleteCategory();
				dialog.update();
				for (int i = 0; i < dateitems.size(); i++)
				{
					CalItem ci = dateitems.get(i);
					ci.update();
				}
			}
		});
		// Add category button 
		addcatbtn = new ImageHyperlink(cmdarea, SWT.FLAT);
		FormData abfd = new FormData();
		abfd.right = new FormAttachment(delcatbtn, -5);
		addcatbtn.setLayoutData(abfd);
		addimage = addimg.createImage();
		addcatbtn.setImage(addimage);
		GraphicUtil.setBackground(addcatbtn, SWT.COLOR_WHITE); // set background
		addcatbtn.addHyperlinkListener(new IHyperlinkListener()
		{
			public void linkEntered(HyperlinkEvent e)
			{
			}

			public void linkExited(HyperlinkEvent e)
			{
			}

			public void linkActivated(HyperlinkEvent e)
			{
				// Only the dialog is refreshed here; the cells are not touched when a category is
				// added.
				category.addCategory();
				dialog.update();
			}
		});
		// category list
		FootprintPlugin fp = FootprintPlugin.getDefault();
		category = new CategoryViewer(calarea, fp.getCategories());
		// Toggling a category's check shows or hides that category's entries in all 42 cells.
		category.addCheckListener(new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent e)
			{
				Category cg = (Category) e.getElement();
				for (int i = 0; i < dateitems.size(); i++)
				{
					CalItem ci = dateitems.get(i);
					ci.categoryVisible(cg.name, e.getChecked());
				}
			}
		});

		// today
		Calendar cd = Calendar.getInstance();
		int calyear = cd.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding one gives the 1-to-12 month that CalendarUtil
		// and setdateitem use.
		int calmonth = cd.get(Calendar.MONTH) + 1;
		this.caldate = cd.get(Calendar.DATE);

		// cache holidays
		this.holidayCache.initHolidaysByYear(calyear - 5, calyear + 5, "japanese");

		final Composite darea = new Composite(sf, SWT.BORDER); // Calendar composite 
		GridLayout glda = new GridLayout(1, true);
		glda.marginHeight = 10;
		glda.marginWidth = 10;
		glda.verticalSpacing = 0;
		glda.horizontalSpacing = 0;
		darea.setLayout(glda);
		GraphicUtil.setBackground(darea, SWT.COLOR_WHITE); // set background
		sf.setWeights(new int[]
		{ 20, 80 });

		Composite tt = new Composite(darea, SWT.NONE);
		tt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(tt, SWT.COLOR_WHITE); // set background

		dtitle = new CalTitle(tt, calyear, calmonth);
		dtitle.setListener(new CalTitleListener()
		{
			public void calendarChanged(int year, int month)
			{
				int nofd = CalendarUtil.getNumberOfDays(year, month);
				// Example: caldate 31 moving to a 30-day month becomes 30, and it stays 30 after
				// returning to a 31-day month.
				if(caldate > nofd) caldate = nofd;
				setdateitem(year, month, caldate);
			}
		});

		datelist = new Composite(darea, SWT.NONE);
		GridData dtgd = new GridData(GridData.FILL_BOTH);
		dtgd.minimumHeight = 240;
		dtgd.minimumWidth = 490;
		datelist.setLayoutData(dtgd);
		GraphicUtil.setBackground(datelist, SWT.COLOR_GRAY); // set background 
		// datelist has no layout manager, so every resize places the 42 cells by hand through
		// resizeCalItem.
		datelist.addControlListener(new ControlListener()
		{
			public void controlMoved(ControlEvent e)
			{
			}
			public void controlResized(ControlEvent e)
			{
				Composite comp = (Composite) e.widget;
				Point r = comp.getSize();
				Control[] chld = comp.getChildren();
				resizeCalItem(chld, r);
			}
		});

		dialog = (FootprintDialog) ((IConciergeDialog)FootprintPlugin.getDefault()).getDialog(darea.getShell(), SWT.SHELL_TRIM);

		// Each cell gets its own Composite child of datelist, created in index order so children
		// and dateitems line up.
		for (int i = 0; i < 42; i++)
		{
			Composite comp = new Composite(datelist, SWT.NONE);
			GraphicUtil.setBackground(comp, SWT.COLOR_WHITE); // set background 
			CalItem di = new CalItem(comp, calyear, calmonth, i, category, dialog);
			dateitems.add(di);
			di.addMouseListener(new MouseAdapter()
			{
				public void mouseDoubleClick(MouseEvent e)
				{
					CalItem c = (CalItem) e.data;
					// The handler casts e.data to the CalItem that was clicked; a double-click
					// creates a new item in the currently selected category.
					c.createItem(category.getCurrentCategory());
				}

				public void mouseDown(MouseEvent e)
				{
					// Clears every selection first so only the clicked cell stays selected.
					for (int i = 0; i < 42; i++)
					{
						CalItem it = dateitems.get(i);
						it.deselect();
					}
					CalItem c = (CalItem) e.data;
					c.select();
					Document doc = c.getSelectedDocument();
					if (doc != null)		// on the document
					{
						// The context menu is attached for any button other than the left one, or
						// for Ctrl with the left button; a plain left click on a document does
						// nothing more here.
						if(e.button != 1 || ((e.stateMask & SWT.CTRL) != 0 && e.button == 1))
						{
							c.showTooltip(false);
							Control ctrl = c.getSelectedControl();
							// Must be set before createContextMenu so the Open and Delete actions
							// act on this document and cell.
							mmanager.document = doc;
							mmanager.calitem = c;
							Menu m = mmanager.createContextMenu(ctrl);
							ctrl.setMenu(m);
						}
					}
					else {
						// set to table view
						caldate = c.getDay();
						FootprintPlugin fp = FootprintPlugin.getDefault();
						ArrayList<Document> al = fp.getDocuments(c.getYear(), c.getMonth(), c.getDay());
						// A day with no documents is sent as an empty list rather than null.
						if(al == null) al = new ArrayList<Document>();
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						IViewPart tview = page.findView("jp.quadevex.concierge.plugin.tabulator");
						// If the tabulator view is not open nothing is sent, though caldate was
						// already updated.
						if(tview == null) return;
						((ConciergeViewPart)tview).setDocuments(al);
					}
				}
			});
		}
		// Places the cells once before any resize event arrives, then fills them for the current
		// month.
		resizeCalItem(datelist.getChildren(), datelist.getSize());
		this.setdateitem(calyear, calmonth, caldate);

		// create the menu
		hookContextMenu();
	}

	/**
	 * Fill context menu
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager)
	{
		// Rebuilt on every popup because the manager removes all items when shown; Delete asks for
		// confirmation, removes the item from the cell, then deletes it through the plugin.
		Action openA = new Action()
		{
			public void run()
			{
				mmanager.calitem.openItem(mmanager.document);
			}
		};
		openA.setText("Open");
		Action deleteA = new Action()
		{
			public void run()
			{
				if(!MessageDialog.openConfirm(datelist.getShell(), "Delete", "Delete?")) return;
				mmanager.calitem.deleteItem(mmanager.document);
				FootprintPlugin.getDefault().deleteDocument(mmanager.document, true, null);
			}
		};
		deleteA.setText("Delete");
		manager.add(openA);
		manager.add(deleteA);
	}

	/**
	 * Hook context menu
	 */
	private void hookContextMenu()
	{
		mmanager = new FootprintMenuManager("#PopupMenu");
		// Without this each showing would append another Open and Delete pair.
		mmanager.setRemoveAllWhenShown(true);
		mmanager.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		datelist.setFocus();
	}

	public void dispose()
	{
		// Both images come from createImage in createPartControl and are owned by this view; the
		// null checks cover a part whose controls were never created.
		if (addimage != null) addimage.dispose();
		if (delimage != null) delimage.dispose();
		super.dispose();
	}

	@SuppressWarnings("unchecked")
	public void Update(ArrayList reqs, Object sender)
	{
		FootprintPlugin fp = FootprintPlugin.getDefault();
		// Ignore response own
		if(sender.equals(fp.getBundle().getSymbolicName())) return;

		for(int i = 0; i < reqs.size(); i++){
			Request r = (Request)reqs.get(i);
			// Only requests on the "data" collection are handled, and their data is cast to a DOM
			// Document.
			if(r.collection.compareTo("data") == 0){
				Document doc = (Document)r.data;
				String type = DataDomImpl.getDefaultType(doc);
				// For CMD_DELDOCUMENT, Notes are deleted locally and removed from every cell. An
				// embedded object for the document is removed from the dialog whatever its type.
				if(r.command == Request.CMD_DELDOCUMENT)
				{
					if(type.compareTo("Note") == 0)
					{
						fp.deleteDocument(doc, false, null);
						for (int j = 0; j < dateitems.size(); j++)
						{
							CalItem ci = dateitems.get(j);
							ci.deleteItem(doc);
						}
					}
					dialog.removeEmbeddedObjectByDocument(doc);
				}
				if(r.command != Request.CMD_ADDDOCUMENT) continue; 
			}
		}
	}
}
