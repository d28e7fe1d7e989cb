/*
 * Builds one day cell of a month calendar: a day-name label and a day-number label side by side in
 * a two-column grid, with an area below that holds one Item per XML document for that day. Each
 * Item shows a document title coloured and iconed by its category, shows a balloon tooltip on
 * hover, and opens the shared FootprintDialog on a left double-click. Presses anywhere in the cell
 * are passed on to the registered MouseListeners with e.data set to this CalItem. Along the way,
 * itemselect records the item that was pressed, or null for the cell's own labels and area. Items
 * come from setDocuments, which replaces all of them, or from createItem, which keeps a new item
 * only if its dialog is not cancelled.
 */
package jp.quadevex.concierge.plugin.footprint;

import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolTip;
import org.w3c.dom.Document;

public class CalItem {
	/**
	 * One document entry inside droot. It reads the enclosing cell's date, font, tooltip, dialog,
	 * catviewer and listeners, so it can only be created through a CalItem instance.
	 */
	public class Item {
		private Composite root = null;
		private CLabel titlectrl = null;
		private Document document;
		private FootprintDialogListener listener;

		/**
		 * With a null doc, a new document is made with the title "New item", curcat's name if one
		 * is given, and the cell's date joined with dashes and no zero padding, so month 3, day 5
		 * gives "-3-5" after the year.
		 */
		public Item(Composite parent, Document doc, Category curcat) {
			root = new Composite(parent, SWT.SINGLE);
			// DEFAULT width and height let each item take its preferred size inside droot's
			// RowLayout.
			root.setLayoutData(new RowData(
					org.eclipse.swt.SWT.DEFAULT,
					org.eclipse.swt.SWT.DEFAULT));
			GridLayout gl = new GridLayout(1, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			root.setLayout(gl);

			root.setBackground(parent.getBackground());

			String text = "";
			if (doc != null) {
				document = doc;
				text = FootprintPlugin.getTitle(doc);
			} else {
				document = FootprintPlugin.createDocument();
				text = "New item";
				FootprintPlugin.setTitle(document, text);
				if (curcat != null)
					FootprintPlugin.setCategory(document, curcat.name);
				FootprintPlugin.setDate(document, 
						year+"-"+month+"-"+day);
			}
			titlectrl = new CLabel(root, SWT.NONE);
			titlectrl.setText(text);
			titlectrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			titlectrl.setFont(labelfont);
			titlectrl.setBackground(root.getBackground());

			titlectrl.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					// Only the left button opens the dialog, while the mouseDown below reacts to
					// any button. Setting itemselect before notifying lets a listener read this
					// item through getSelectedDocument.
					if(e.button != 1) return;
		
					itemselect = Item.this;
					//Open document
					Item.this.openDialog();
				}
	
				public void mouseDown(MouseEvent e) {
					itemselect = Item.this;
					//Notify listeners
					for (int i = 0; i < listeners.size(); i++) {
						MouseListener ml = (MouseListener) listeners.get(i);
						// Listeners receive the day cell, not the Item; they reach the item
						// through getSelectedDocument or getSelectedControl.
						e.data = CalItem.this;
						ml.mouseDown(e);
					}
				}
			});
	
			// The tooltip is shared by every item of the cell and is placed at the centre of the
			// hovered item.
			titlectrl.addMouseTrackListener(new MouseTrackListener() {
				public void mouseHover(MouseEvent e) {
					Point p = root.getSize();
					tooltip.setLocation(root.toDisplay(p.x/2, p.y/2));
				}
	
				public void mouseEnter(MouseEvent e) {
					Document doc = document;
					if (doc == null) {
						tooltip.setVisible(false);
						return;
					}
					String str = "";
					String txt = FootprintPlugin.getTitle(doc);
					String val = FootprintPlugin.getCommentAsString(doc);
					// The comment is cut to 40 characters plus "...". A 55-character comment shows
					// its first 40, and a comment of exactly 40 characters also gets the ellipsis.
					if (val != null && val.length() != 0) {
						int len = (val.length() > 40) ? 40 : val.length();
						String ppp = (len < 40) ? "" : "..."; 
						str = val.substring(0, len) + ppp;
					}
					// An empty title leaves whatever tooltip text was set before.
					if (txt.length() > 0) {
						tooltip.setText(txt);
					}
					tooltip.setMessage(str);
					Point p = root.getSize();
					tooltip.setLocation(root.toDisplay(p.x/2, p.y/2));
					tooltip.setVisible(true);
				}
	
				public void mouseExit(MouseEvent e) {
					tooltip.setVisible(false);
				}
			});
	
			// The dialog is shared by all items, so the identity check makes only the item whose
			// document is open refresh itself.
			listener = new FootprintDialogListener() {
				public void saveClicked(Document doc) {
					if (doc != document) return;
					save();
				}
	
				public void closeClicked(Document doc) {
					if (doc != document) return;
					save();
				}
			};
	
			update();
		}

		/**
		 * When disabled, or with no document, the title turns gray with the UNKNOWN icon; enabling
		 * restores category colours through update.
		 */
		public void setEnabled(boolean en) {
			titlectrl.setEnabled(en);
			if (document != null && en) {
				update();
			} else {
				GraphicUtil.setForeground(titlectrl, SWT.COLOR_GRAY);
				titlectrl.setImage(CategoryViewer.getImage(CategoryViewer.UNKNOWN.colorid));
			}
		}

		public void setBackground(org.eclipse.swt.graphics.Color color) {
			root.setBackground(color);
			titlectrl.setBackground(color);
		}

		public void setTitle(String title) {
			FootprintPlugin.setTitle(document, title);
		}

		public String getTitle() {
			return FootprintPlugin.getTitle(document);
		}

		/**
		 * Hands this item's document and listener to the shared dialog and returns dialog.open()'s
		 * result, which createItem compares with Window.CANCEL.
		 */
		public int openDialog() {
			//repaint
			root.layout();

			//Open document
			dialog.setDocument(document);

			dialog.setListener(listener);
			return dialog.open();
		}

		/**
		 * Looks up the document's category name through catviewer and uses that category's colorid
		 * for both the text colour and the icon.
		 */
		public void update() {
			String cs = FootprintPlugin.getCategory(document);
			Category cat = catviewer.getCategory(cs);
			titlectrl.setForeground(CategoryViewer.getColor(cat.colorid));
			titlectrl.setImage(CategoryViewer.getImage(cat.colorid));
		}

		public void dispose() {
			if (root != null)
				root.dispose();
		}

		/**
		 * Lays out again in case the title length changed, then recolours for a possibly changed
		 * category.
		 */
		private void save() {
			//repaint
			root.layout();
			update();
		}
	}

	private FootprintDialog dialog;
	private Composite droot;
	private Label tlabel;
	private Label dlabel;
	private CategoryViewer catviewer; 
	private Font labelfont;
	/**
	 * The item last pressed; cleared by presses on the cell's own widgets, by clearAll, and by
	 * deleting that item.
	 */
	private Item itemselect = null;
	private ToolTip tooltip;

	/**
	 * The cell's date; new items stamp it into their documents.
	 */
	private int year, month, day;
	private boolean holiday = false;
	private String nameofday = null;

	/**
	 * MouseListeners that receive the presses and double-clicks forwarded from every part of the
	 * cell.
	 */
	private java.util.ArrayList listeners = new java.util.ArrayList();
	/**
	 * Items in creation order; rearrange stacks them in this order.
	 */
	private java.util.ArrayList items = new java.util.ArrayList();
	
	private Color SELECTCOLOR = new Color(null, 236, 243, 250);

	/**
	 * Linear search by document equality that returns the first match, or null.
	 */
	private Item findItem(Document doc) {
		Item it;
		for (int i = 0; i < items.size(); i++) {
			it = (Item)items.get(i);
			if (it.document.equals(doc))
				return it;
		}
		return null;
	}

	/**
	 * Puts the visible item composites back into list order, the first at the top and each next
	 * one directly below the previous, then lays droot out again.
	 */
	private void rearrange() {
		Control c, pc;
		Item it;
		java.util.ArrayList ctrls = new java.util.ArrayList();
		//Extract visible controls
		for (int i = 0; i < items.size(); i++) {
			it = (Item)items.get(i);
			if (it.root.getVisible())
				ctrls.add(it.root);
		}
		pc = null;
		for (int i = 0; i < ctrls.size(); i++) {
			c = (Control)ctrls.get(i);
			if (pc == null)
				c.moveAbove(null);
			else
				c.moveBelow(pc);
			pc = c;
		}
		droot.layout();
	}

	/**
	 * The layout is set on parent itself: tlabel and dlabel share the first row and droot spans
	 * both columns below.
	 */
	public CalItem(Composite parent,
			int year, int month, int day,
			CategoryViewer cv, FootprintDialog dlg) {

		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 1;
		gl.marginWidth = 1;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		parent.setLayout(gl);

		// Font size 11 when GetOSType returns 1, otherwise 9.
		int sz = (SystemUtil.GetOSType()==1) ? 11 : 9;
		labelfont = new Font(null, "Arial", sz, SWT.NORMAL);

		tlabel = new Label(parent, SWT.LEFT);
		tlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(tlabel, SWT.COLOR_WHITE);
		tlabel.setFont(labelfont);

		tlabel.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDoubleClick(e);
				}
			}

			public void mouseDown(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDown(e);
				}
			}
		});
		// holiday is still false here, so the label starts black until setHoliday is called.
		GraphicUtil.setForeground(tlabel, (holiday) ? SWT.COLOR_RED : SWT.COLOR_BLACK);


		dlabel = new Label(parent, SWT.RIGHT);
		dlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(dlabel, SWT.COLOR_WHITE);
		dlabel.setFont(labelfont);
		dlabel.setText(String.valueOf(day));

		// labelfont is shared by the labels and every item, and is freed when dlabel is disposed.
		dlabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				labelfont.dispose();
			}});

		dlabel.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDoubleClick(e);
				}
			}

			public void mouseDown(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDown(e);
				}
			}
		});
		
		droot = new Composite(parent, SWT.NONE);
		RowLayout rl = new RowLayout();
		droot.setLayout(rl);

		GridData drgd = new GridData(GridData.FILL_BOTH);
		drgd.horizontalSpan = 2;
		droot.setLayoutData(drgd);

		droot.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDoubleClick(e);
				}
			}

			public void mouseDown(MouseEvent e) {
				if(e.button != 1) return;

				itemselect = null;
				//Notify listeners
				for (int i = 0; i < listeners.size(); i++) {
					MouseListener ml = (MouseListener) listeners.get(i);
					e.data = CalItem.this;
					ml.mouseDown(e);
				}
			}
		});
		// Laying out again on resize lets the row of items wrap to the new width.
		droot.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				droot.layout();
			}
		});

		dialog = dlg;
		catviewer = cv;

		this.year = year;
		this.month = month;
		this.day = day;

		tooltip = new ToolTip(droot.getShell(), SWT.BALLOON);
	}
	
	protected void finalize() throws Throwable {
		SELECTCOLOR.dispose();
		super.finalize();
	}

	/**
	 * Disabled cells show gray labels; enabled ones show red or black depending on holiday.
	 */
	public void setEnabled(boolean en) {
		droot.setEnabled(en);
		for (int i = 0; i < items.size(); i++) {
			Item  it = (Item)items.get(i);
			it.setEnabled(en);
		}
		GraphicUtil.setForeground(dlabel, 
				(en) ? (holiday ? SWT.COLOR_RED : SWT.COLOR_BLACK) : SWT.COLOR_GRAY);
		GraphicUtil.setForeground(tlabel, 
				(en) ? (holiday ? SWT.COLOR_RED : SWT.COLOR_BLACK) : SWT.COLOR_GRAY);
	}

	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;

		dlabel.setText(String.valueOf(day));
		droot.layout();
	}

	public int getYear(){return year;}

	public int getMonth(){return month;}

	public int getDay(){return day;}

	/**
	 * The colour goes to both labels, the item area, the parent cell composite and every item, so
	 * the whole cell changes together.
	 */
	public void setBackground(org.eclipse.swt.graphics.Color color) {
		dlabel.setBackground(color);
		tlabel.setBackground(color);
		droot.setBackground(color);
		droot.getParent().setBackground(color);
		for (int i = 0; i < items.size(); i++) {
			Item it = (Item)items.get(i);
			it.setBackground(color);
		}
	}

	public void select() {
		setBackground(SELECTCOLOR);
	}

	public void deselect() {
		setBackground(droot.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}

	/**
	 * The item is already a child of droot while its dialog is open; a cancel disposes it, and any
	 * other result keeps it in items.
	 */
	public void createItem(Category curcat) {
		Item it = new Item(droot, null, curcat);
		//Open document
		if (it.openDialog() == Window.CANCEL) {
			it.dispose();
		} else {
			droot.layout();
			items.add(it);
		}
	}

	/**
	 * Replaces all items with one per Document in docs; a null list leaves the cell empty.
	 */
	public void setDocuments(java.util.ArrayList docs) {
		Item it;

		clearAll();

		if (docs == null) return;

		for (int i = 0; i < docs.size(); i++) {
			it = new Item(droot, (Document)docs.get(i), null);
			items.add(it);
		}
		droot.layout();
	}

	public void showTooltip(boolean show) {
		tooltip.setVisible(show);
	}

	/**
	 * Disposes every item's widgets before emptying the list and the selection.
	 */
	public void clearAll() {
		Item it;
		for (int i = 0; i < items.size(); i++) {
			it = (Item)items.get(i);
			it.dispose();
		}
		items.clear();
		itemselect = null;
	}

	public void update() {
		Item it;
		for (int i = 0; i < items.size(); i++) {
			it = (Item)items.get(i);
			it.update();
		}
	}

	public void addMouseListener(MouseListener listener) {
		listeners.add(listener);
	}

	/**
	 * Shows or hides the items whose category name exactly matches the argument, then restores the
	 * stacking order.
	 */
	public void categoryVisible(String category, boolean visible) {
		String cat;
		for (int i = 0; i < items.size(); i++) {
			Item  it = (Item)items.get(i);
			cat = FootprintPlugin.getCategory(it.document);
			if (cat.compareTo(category) == 0) {
				it.root.setVisible(visible);
			}
		}
		rearrange();
	}

	public void openItem(Document doc) {
		Item  it = findItem(doc);
		if (it == null) return;

		it.openDialog();
	}

	/**
	 * Does nothing for an unknown document; otherwise it drops the item, clears the selection if
	 * that item was selected, and disposes it.
	 */
	public void deleteItem(Document doc) {
		Item  it = findItem(doc);
		if (it == null) return;
		items.remove(it);
		if (itemselect == it)
			itemselect = null;
		it.dispose();
		droot.layout();
	}

	public Document getSelectedDocument() {
		if (itemselect == null) return null;
		return itemselect.document;
	}

	public Control getSelectedControl() {
		if (itemselect == null) return null;
		return itemselect.titlectrl;
	}

	public void setHoliday(boolean hol) {
		holiday = hol;
		GraphicUtil.setForeground(dlabel, hol ? SWT.COLOR_RED : SWT.COLOR_BLACK);
		GraphicUtil.setForeground(tlabel, hol ? SWT.COLOR_RED : SWT.COLOR_BLACK);
	}

	/**
	 * A null name clears the label; pack resizes the label to fit the new text.
	 */
	public void setNameOfDay(String name) {
		nameofday = name;
		tlabel.setText((name == null) ? "" : name);

		tlabel.pack();

		droot.layout();
	}
}
