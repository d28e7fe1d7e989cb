/*
 * Builds the header of a month calendar: a centred year-month label between left and right arrow
 * links, then a row of seven weekday captions. The caller's parent composite is given a
 * seven-column equal-width grid, with the navigation row spanning all seven columns. Clicking an
 * arrow steps currentyear and currentmonth by one month, wrapping across year ends. It then
 * redraws the label and notifies the single registered CalendarTitleListener.
 */
package jp.quadevex.concierge.plugin.labnote;

import jp.quadevex.concierge.plugin.LabNotePlugin;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.SystemUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseMoveListener;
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

public class CalendarTitle {
	private Label lyearmonth; // 年月表示
	private Font labelfont;
	private Composite rootcomp;
	/**
	 * At most one listener; setListener replaces it, and while it is null arrow clicks notify
	 * nobody.
	 */
	CalendarTitleListener listener = null;
	/**
	 * Month runs 1 to 12 and is kept in step with the label by setYearMonth.
	 */
	int currentyear, currentmonth;

	// ===================== CalendarTitle ======================
	public CalendarTitle(Composite parent, int year, int month) {
		// 日付ラベルのフォントをあらかじめ作成します。
		int sz = 8;
		// OS type 1 uses 12 points, others 8.
		if(SystemUtil.GetOSType() == 1)
			sz = 12;
		labelfont = new Font(parent.getDisplay(), "Helvetica", sz, SWT.NORMAL);

		// Seven equal columns, one per weekday caption below.
		parent.setLayout(new GridLayout(7, true)); // 7列

		// ルートコンポジット
		rootcomp = new Composite(parent, SWT.NONE);
		// The font is shared by the title and the weekday captions and is freed when the
		// navigation row is disposed.
		rootcomp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) { labelfont.dispose(); }
		});
		FormLayout fl = new FormLayout();
		fl.marginWidth = 0;
		fl.marginHeight = 0;
		rootcomp.setLayout(fl);
		GridData gdhc = new GridData(GridData.FILL_BOTH);
		gdhc.horizontalSpan = 7;
		rootcomp.setLayoutData(gdhc);
		GraphicUtil.setBackground(rootcomp, SWT.COLOR_WHITE);

		lyearmonth = new Label(rootcomp, SWT.CENTER);
		FormData fd = new FormData();
		// The label's left edge sits 50 pixels left of the row's centre, centring a label about
		// 100 pixels wide.
		fd.left = new FormAttachment(50, -50); // 中心とします。
		lyearmonth.setLayoutData(fd);
		lyearmonth.setFont(labelfont);
		GraphicUtil.setBackground(lyearmonth, SWT.COLOR_WHITE);

		// 左右ハイパーリンクの作成
		ImageHyperlink lb = new ImageHyperlink(rootcomp, SWT.FLAT);
		FormData lbfd = new FormData();
		// The arrow's right edge is anchored 10 pixels left of the label, so it follows the label
		// as its width changes.
		lbfd.right = new FormAttachment(lyearmonth, -10);
		lb.setLayoutData(lbfd);
		GraphicUtil.setBackground(lb, SWT.COLOR_WHITE);
		// Each arrow image is created here and disposed together with its own link.
		final Image limg = LabNotePlugin.getImageDescriptor("icons/left.png").createImage();
		lb.setImage(limg);
		lb.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) { limg.dispose(); }
		});
		lb.addHyperlinkListener(new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) { /* ダミー*/ }
			public void linkExited(HyperlinkEvent e) { /* ダミー */ }

			public void linkActivated(HyperlinkEvent e) {
				// 前の月へ
				currentmonth--;
				if(currentmonth == 0){
					currentmonth = 12;
					currentyear--;
				}
				// The label is updated before the listener runs, so a listener reading
				// getCurrentYear and getCurrentMonth sees the new month.
				setYearMonth(currentyear, currentmonth);
				if(listener != null){
					listener.calendarChanged(currentyear, currentmonth);
				}
			}
		});

		// 右
		ImageHyperlink rb = new ImageHyperlink(rootcomp, SWT.FLAT);
		FormData rbfd = new FormData();
		rbfd.left = new FormAttachment(lyearmonth, 10);
		rb.setLayoutData(rbfd);
		GraphicUtil.setBackground(rb, SWT.COLOR_WHITE);
		final Image rimg = LabNotePlugin.getImageDescriptor("icons/right.png").createImage();
		rb.setImage(rimg);
		rb.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) { rimg.dispose(); }
		});
		rb.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				// 次の月へ
				currentmonth++;
				// Month 12 wraps to month 1 of the next year.
				if(currentmonth == 13){
					currentmonth = 1;
					currentyear++;
				}
				setYearMonth(currentyear, currentmonth);
				if(listener != null){
					listener.calendarChanged(currentyear, currentmonth);
				}

			}

			public void linkEntered(HyperlinkEvent e) { /* ダミー */}

			public void linkExited(HyperlinkEvent e) { /* ダミー */ }
		});

		currentyear = year;
		currentmonth = month;

		// 日付番号
		lyearmonth.setText(CalendarUtil.getDateString(year, month));
		// pack resizes the label to its new text so both arrows, attached to it, move with its
		// edges.
		lyearmonth.pack();
		// テーブル用のタイトルを配置します。
		for(int i=0 ; i<7 ; i++){
			Label wl = new Label(parent, SWT.CENTER);
			GridData wlgd = new GridData(
					GridData.FILL_BOTH
					| SWT.CENTER
					);
			// Minimums of 40x15 keep captions from shrinking away when the view is narrow.
			wlgd.minimumHeight = 15;
			wlgd.minimumWidth = 40; // 小さくなりすぎないように
			wlgd.grabExcessHorizontalSpace = true;
			wlgd.horizontalAlignment = SWT.FILL;
			wlgd.verticalAlignment = SWT.CENTER;
			wl.setLayoutData(wlgd);
			wl.setText(CalendarUtil.getWeekString(i));
			wl.setFont(labelfont);
			GraphicUtil.setBackground(wl, SWT.COLOR_WHITE);
		}
	}

	// ========================= カレンダーの年月セット
	public void setYearMonth(int year, int month){
		// Does not notify the listener; only the arrow links do.
		currentyear = year;
		currentmonth = month;
		lyearmonth.setText(CalendarUtil.getDateString(year, month));
		lyearmonth.pack();
	}

	// =====================================
	public int getCurrentYear(){
		return currentyear;
	}

	public int getCurrentMonth(){
		return currentmonth;
	}

	// =====================================
	public void setListener(CalendarTitleListener listener) {
		this.listener = listener;
	}

	// ルートコンポジットにマウス移動リスナーを登録します。
	public void addMouseMoveListener(MouseMoveListener listener){
		// Checked only with assertions enabled; the listener is attached to the navigation row,
		// not the weekday captions.
		assert(rootcomp != null);
		assert(!rootcomp.isDisposed());
		rootcomp.addMouseMoveListener(listener);
	}
}
