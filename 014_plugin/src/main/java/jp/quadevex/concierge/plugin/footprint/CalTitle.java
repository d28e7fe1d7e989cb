/*
 * Builds the header of a month calendar in a seven-column, equal-width grid. The first row,
 * spanning all seven columns, holds a month-and-year label centred between left and right arrow
 * links, and the second row holds the weekday names from Sun to Sat. The arrows step the shared
 * currentyear and currentmonth fields, relabel the header and notify the listener, if one is set.
 * setYearMonth syncs the label when the month changes from outside.
 */
package jp.quadevex.concierge.plugin.footprint;

import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class CalTitle {
	private Label lyearmonth;
	private Font labelfont;
	/**
	 * Set through setListener; when it is null, arrow clicks only change the label.
	 */
	CalTitleListener listener = null;
	int currentyear, currentmonth;

	public CalTitle(Composite parent, int year, int month) {
		// Font size 12 when GetOSType returns 1, otherwise 8.
		int sz = (SystemUtil.GetOSType()==1) ? 12 : 8;
		labelfont = new Font(parent.getDisplay(), "Helvetica", sz, SWT.NORMAL);

		parent.setLayout(new GridLayout(7, true));
		
		Composite hc = new Composite(parent, SWT.NONE);
		// Frees labelfont when the header row is disposed; the isDisposed check avoids a second
		// dispose.
		hc.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (labelfont != null && !labelfont.isDisposed())
					labelfont.dispose();
			}
		});

		FormLayout fl = new FormLayout();
		fl.marginWidth = 0;
		fl.marginHeight = 0;
		hc.setLayout(fl);

		GridData gdhc = new GridData(GridData.FILL_BOTH);
		gdhc.horizontalSpan = 7;
		hc.setLayoutData(gdhc);
		GraphicUtil.setBackground(hc, SWT.COLOR_WHITE);

		lyearmonth = new Label(hc, SWT.CENTER);

		FormData fd = new FormData();
		// Puts the label's left edge 50 pixels left of the centre, so a label about 100 pixels
		// wide sits roughly centred.
		fd.left = new FormAttachment(50, -50);
		lyearmonth.setLayoutData(fd);

		lyearmonth.setFont(labelfont);

		GraphicUtil.setBackground(lyearmonth, SWT.COLOR_WHITE);

		ImageHyperlink lb = new ImageHyperlink(hc, SWT.FLAT);
		FormData lbfd = new FormData();
		// The left arrow's right edge is attached 10 pixels left of the label, and the right arrow
		// is attached 10 pixels to its right, so both follow the label.
		lbfd.right = new FormAttachment(lyearmonth, -10);
		lb.setLayoutData(lbfd);
		GraphicUtil.setBackground(lb, SWT.COLOR_WHITE);
		final Image limg = FootprintPlugin.getImageDescriptor("icons/left.png").createImage();
		lb.setImage(limg);
		// The arrow images are created here and freed with their links.
		lb.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				limg.dispose();
			}
		});
		lb.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				// Moving back from month 1 wraps to month 12 of the previous year, so month 1 of
				// year Y becomes month 12 of Y-1.
				currentmonth--;
				if (currentmonth == 0) {
					currentmonth = 12;
					currentyear--;
				}
				CalTitle.this.setYearMonth(currentyear, currentmonth);
				if (CalTitle.this.listener != null)
					CalTitle.this.listener.calendarChanged(currentyear, currentmonth);
			}

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

		});

		ImageHyperlink rb = new ImageHyperlink(hc, SWT.FLAT);
		FormData rbfd = new FormData();
		rbfd.left = new FormAttachment(lyearmonth, 10);
		rb.setLayoutData(rbfd);
		GraphicUtil.setBackground(rb, SWT.COLOR_WHITE);

		final Image rimg = FootprintPlugin.getImageDescriptor("icons/right.png").createImage();
		rb.setImage(rimg);
		rb.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				rimg.dispose();
			}
		});
		rb.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				// Moving forward from month 12 wraps to month 1 of the next year.
				currentmonth++;
				if (currentmonth == 13) {
					currentmonth = 1;
					currentyear++;
				}
				CalTitle.this.setYearMonth(currentyear, currentmonth);
				if (CalTitle.this.listener != null)
					CalTitle.this.listener.calendarChanged(currentyear, currentmonth);
			}

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

		});

		currentyear = year;
		currentmonth = month;
		// Shows the first three characters of the month name, two spaces and the year, so the
		// month name must have at least three characters.
		lyearmonth.setText(CalendarUtil.getNameOfMonth(month).substring(0, 3)
						+ "  " + String.valueOf(year));
		lyearmonth.pack();
	
		String[] week = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

		for (int i = 0; i < week.length; i++) {
			// These labels are children of parent, not hc, so they fill the second grid row, one
			// per column.
			Label wl = new Label(parent, SWT.CENTER);
			GridData wlgd = new GridData(SWT.CENTER | GridData.FILL_BOTH);
			wlgd.minimumHeight = 15;
			wlgd.minimumWidth = 40;
			wlgd.grabExcessHorizontalSpace = true;
			wlgd.horizontalAlignment = GridData.FILL;
			wlgd.verticalAlignment = SWT.CENTER;
			wl.setLayoutData(wlgd);
			wl.setText(week[i]);
			wl.setFont(labelfont);
			GraphicUtil.setBackground(wl, SWT.COLOR_WHITE);
		}
	}

	/**
	 * Updates the stored month as well as the label, so later arrow clicks step from this month.
	 */
	public void setYearMonth(int year, int month) {
		currentyear = year;
		currentmonth = month;
		lyearmonth.setText(CalendarUtil.getNameOfMonth(month).substring(0, 3)
				+ "  " + String.valueOf(year));
		lyearmonth.pack();
	}

	public void setListener(CalTitleListener listener) {
		this.listener = listener;
	}
}
