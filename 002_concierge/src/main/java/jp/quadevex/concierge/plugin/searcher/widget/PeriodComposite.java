/*
 * Lets the user choose which timestamp a search filters on (create or modified) and a date
 * pattern, then turns that choice into an XPath predicate or stores it in an XML element. Picking
 * an entry in the pattern combo calls one of the setX methods. That method hides whichever input
 * panel inputComp points to and shows the panel the pattern needs (a day/week/month count, a
 * start–end pair, or one date with In/Before/After). save and load move the pattern, the timestamp
 * kind and the active panel's value through Configure. getXPath computes start and end
 * milliseconds for the current pattern.
 */
package jp.quadevex.concierge.plugin.searcher.widget;

import jp.quadevex.concierge.plugin.searcher.SearchCalendar;
import jp.quadevex.concierge.plugin.searcher.data.Configure;
import jp.quadevex.concierge.plugin.searcher.data.PeriodType;
import jp.quadevex.concierge.plugin.searcher.data.SearchType;
import jp.quadevex.concierge.util.XPathString;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;

public class PeriodComposite extends Composite {
	/**
	 * Chooses the timestamp kind: index 0 maps to CREATEDATE and the "id" attribute, index 1 to
	 * MODIFIEDDATE and "lastmod".
	 */
	private Combo periodKindCombo = null;
	private Group gpBase = null;
	/**
	 * Container for the input panels; it is laid out just below periodKindCombo.
	 */
	private Composite periodBase = null;
	/**
	 * The panel currently shown for the chosen pattern. Each setX method hides it before pointing
	 * it at another panel, so at most one panel is visible at a time. It starts as selectInterval,
	 * which is hidden.
	 */
	private Composite inputComp = null;

	/**
	 * Its item order is the index scheme shared by the selection listener, setDatePattern and
	 * getDatePattern: 0 none, 1 today, 2 days, 3 this week, 4 weeks, 5 this month, 6 months, 7
	 * interval, 8 single date.
	 */
	private Combo dateSelectCombo = null;

	private DateInterval selectInterval = null;

	private DateNumber monthNumber = null;

	private DateNumber dayNumber = null;

	private DateNumber weekNumber = null;

	private DateExact selectDate = null;

	/**
	 * Run by the modify listeners on the combos when it is non-null; until setUpdateAction is
	 * called, changes trigger nothing.
	 */
	private Action updateAction = null;

	public void setUpdateAction(Action act) {
		this.updateAction = act;
	}

	public PeriodComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		gpBase = new Group(this, SWT.NONE);
		gpBase.setLayout(new FormLayout());
		gpBase.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		gpBase.setText("Date range");
		{
			// Read-only, so its text can only be one of the two added items.
			periodKindCombo = new Combo(gpBase, SWT.READ_ONLY);
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 12);
			fd.left = new FormAttachment(0, 10);
			periodKindCombo.setLayoutData(fd);
			periodKindCombo.add("Create date");
			periodKindCombo.add("Modified date");
			periodKindCombo.select(0);
			periodKindCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (updateAction != null) {
						updateAction.run();
					}
				}
			});
		}
		
		{
			dateSelectCombo = new Combo(gpBase, SWT.READ_ONLY);
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 12);
			fd.left = new FormAttachment(periodKindCombo, 10);
			dateSelectCombo.setLayoutData(fd);
			dateSelectCombo.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					if (updateAction != null) {
						updateAction.run();
					}
				}

			});
			dateSelectCombo.add("Not specify");
			dateSelectCombo.add("Today");
			dateSelectCombo.add(".. days before");
			dateSelectCombo.add("This week");
			dateSelectCombo.add(".. weeks before");
			dateSelectCombo.add("This month");
			dateSelectCombo.add(".. months before");
			dateSelectCombo.add("Date range");
			dateSelectCombo.add("[After/Before] specified date");

			dateSelectCombo.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				// Only prepares the panel shown for the picked pattern; the actual range is
				// computed later in getXPath. Today, this week and this month need no input, so
				// each of them just hides the panel through setToday.
				public void widgetSelected(SelectionEvent e) {
					Combo comb = (Combo) e.getSource();
					int index = comb.getSelectionIndex();
					switch (index) {
					case 0: // not select
						setPeriodNone();
						break;
					case 1:// Today
						setToday();
						break;
					case 2:// days before
						// Starts the count panels at 1, the first of their 1..10 items.
						setBeforeDay(1);
						break;
					case 3:// this week
						setToday();
						break;
					case 4:// weeks before
						setBeforeWeek(1);
						break;
					case 5:// this month
						setToday();
						break;
					case 6:// months before
						setBeforeMonth(1);
						break;
					case 7:// interval
					{
						// The default interval starts from a calendar moved with setLastDay(7),
						// the same call DateNumber uses for its day count. The end is a fresh
						// calendar.
						SearchCalendar st = new SearchCalendar();
						st.setLastDay(7);
						SearchCalendar ed = new SearchCalendar();
						setInterval(st, ed);
					}
						break;
					case 8: // exact A DAY
						setDate(new SearchCalendar(),PeriodType.EXACT_A_DAY);
						break;
					default:
						setPeriodNone();
						break;
					}

				}

			});
			// Items are added before this select, so index 0 ("Not specify") exists.
			dateSelectCombo.select(0);
		}

		createBase();

	}

	private void createBase() {
		periodBase = new Composite(gpBase, SWT.NONE);
		periodBase.setLayout(new FormLayout());
		FormData fd = new FormData();
		// All five panels below get the same top and left attachments, so they overlap in one slot
		// and only visibility decides which one is seen.
		fd.top = new FormAttachment(periodKindCombo, 5);
		fd.left = new FormAttachment(0, 0);
		periodBase.setLayoutData(fd);
		selectInterval = new DateInterval(periodBase);
		{
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(periodKindCombo, 0);
			fd1.left = new FormAttachment(dateSelectCombo, 8);
			selectInterval.setLayoutData(fd1);
			selectInterval.setVisible(false);
		}

		selectDate = new DateExact(periodBase, PeriodType.EXACT_A_DAY);
		{
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(periodKindCombo, 0);
			fd1.left = new FormAttachment(dateSelectCombo, 5);
			selectDate.setLayoutData(fd1);
			selectDate.setVisible(false);
		}

		monthNumber = new DateNumber(periodBase, PeriodType.MONTHS_BEFORE);
		{
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(periodKindCombo, 0);
			fd1.left = new FormAttachment(dateSelectCombo, 5);
			monthNumber.setLayoutData(fd1);
			monthNumber.setVisible(false);
		}

		dayNumber = new DateNumber(periodBase, PeriodType.DAYS_BEFORE);
		{
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(periodKindCombo, 0);
			fd1.left = new FormAttachment(dateSelectCombo, 5);
			dayNumber.setLayoutData(fd1);
			dayNumber.setVisible(false);
		}

		weekNumber = new DateNumber(periodBase, PeriodType.WEEKS_BEFORE);
		{
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(periodKindCombo, 0);
			fd1.left = new FormAttachment(dateSelectCombo, 5);
			weekNumber.setLayoutData(fd1);
			weekNumber.setVisible(false);
		}

		// Gives the setX methods a non-null panel to hide on their first call.
		inputComp = selectInterval;

	}

	/**
	 * Also disables the timestamp combo, because no range means no timestamp to filter on; the
	 * other setters and setSearchType enable it again.
	 */
	public void setPeriodNone() {
		this.periodKindCombo.setEnabled(false);
		inputComp.setVisible(false);
		layout();
	}

	public void setToday() {
		inputComp.setVisible(false);
		this.periodKindCombo.setEnabled(true);
		layout();
	}

	public void setBeforeDay(int nday) {
		// Hides and relays out the old panel before swapping, so its area is not left drawn when
		// the new panel takes the same slot.
		inputComp.setVisible(false);
		layout();
		dayNumber.setDate(nday);
		dayNumber.setPeriodType(PeriodType.DAYS_BEFORE);
		inputComp = dayNumber;
		inputComp.setVisible(true);
		layout();
		inputComp.setEnabled(true);
		periodKindCombo.setEnabled(true);
	}

	public int getBeforeDay() {
		// Reads the count back from the combo text, for example "3" gives 3.
		return dayNumber.getDate();
	}

	public void setBeforeWeek(int nweek) {
		inputComp.setVisible(false);
		layout();
		weekNumber.setDate(nweek);
		weekNumber.setPeriodType(PeriodType.WEEKS_BEFORE);
		inputComp = weekNumber;
		inputComp.setVisible(true);
		layout();
		inputComp.setEnabled(true);
		periodKindCombo.setEnabled(true);

	}

	public int getBeforeWeek() {
		return weekNumber.getDate();
	}

	public void setBeforeMonth(int nmonth) {
		inputComp.setVisible(false);
		layout();
		monthNumber.setDate(nmonth);
		monthNumber.setPeriodType(PeriodType.MONTHS_BEFORE);
		inputComp = monthNumber;
		inputComp.setVisible(true);
		layout();
		inputComp.setEnabled(true);
		periodKindCombo.setEnabled(true);
	}

	public int getBeforeMonth() {
		return monthNumber.getDate();
	}

	/**
	 * Changes the caller's calendars in place: start is moved to its begin time and end to its end
	 * time before being shown.
	 */
	public void setInterval(SearchCalendar start, SearchCalendar end) {
		inputComp.setVisible(false);
		layout();
		start.setBeginTime();
		end.setEndTime();
		selectInterval.setStartDate(start);
		selectInterval.setEndDate(end);
		inputComp = selectInterval;
		inputComp.setVisible(true);
		inputComp.setEnabled(true);
		periodKindCombo.setEnabled(true);
	}

	public SearchCalendar getStartDate() {
		// The interval panel writes into a fresh calendar and applies setBeginTime, so the result
		// does not depend on the time fields shown.
		SearchCalendar out = new SearchCalendar();
		selectInterval.getStartDate(out);
		return out;
	}

	public SearchCalendar getEndDate() {
		SearchCalendar out = new SearchCalendar();
		selectInterval.getEndDate(out);
		return out;
	}

	/**
	 * The type sets both the In/Before/After combo and the stored ptype, for example BEFORE_A_DAY
	 * selects "Before".
	 */
	public void setDate(SearchCalendar date,PeriodType type) {
		inputComp.setVisible(false);
		layout();
		selectDate.setDate(date);
		selectDate.setType(type);
		inputComp = selectDate;
		inputComp.setVisible(true);
		inputComp.setEnabled(true);
		periodKindCombo.setEnabled(true);
		layout();
	}

	public SearchCalendar getDate() {
		SearchCalendar out = new SearchCalendar();
		selectDate.getDate(out);
		return out;
	}
	/**
	 * Reads the stored type of the single-date panel, whatever pattern is selected.
	 */
	public PeriodType getPeriodType(){
		return selectDate.getType();
	}
	/**
	 * Only moves the pattern combo and, for the three single-date types, the panel's type. SWT's
	 * select does not send selection events, so the panel is not switched here. load does that
	 * afterwards with its own per-pattern call.
	 */
	public void setDatePattern(PeriodType type) {
		switch (type) {
		case NONE: // not select
			dateSelectCombo.select(0);
			break;
		case THIS_DAY:// Today
			dateSelectCombo.select(1);
			break;
		case THIS_WEEK:// this week
			dateSelectCombo.select(3);
			break;
		case THIS_MONTH:// this month
			dateSelectCombo.select(5);
			break;
		case DAYS_BEFORE:// days before
			dateSelectCombo.select(2);
			break;
		case WEEKS_BEFORE:// weeks before
			dateSelectCombo.select(4);
			break;
		case MONTHS_BEFORE:// months before
			dateSelectCombo.select(6);
			break;
		// EXACT_A_DAY, BEFORE_A_DAY and AFTER_A_DAY all map to item 8; which one applies is kept
		// by the single-date panel's type.
		case EXACT_A_DAY: // exact A DAY
			selectDate.setType(PeriodType.EXACT_A_DAY);
			dateSelectCombo.select(8);
			break;
		case BEFORE_A_DAY:
			selectDate.setType(PeriodType.BEFORE_A_DAY);
			dateSelectCombo.select(8);
			break;
		case AFTER_A_DAY: //After a date
			selectDate.setType(PeriodType.AFTER_A_DAY);
			dateSelectCombo.select(8);
			break;
		case INTERVAL:// interval
			dateSelectCombo.select(7);
			break;		
		default:
			break;
		}
	}

	/**
	 * Reverses setDatePattern. For item 8 it returns the single-date panel's ptype, so
	 * BEFORE_A_DAY comes back as BEFORE_A_DAY. No selection (-1) returns NONE.
	 */
	public PeriodType getDatePattern() {
		int index = dateSelectCombo.getSelectionIndex();
		switch (index) {
		case 0:
			return PeriodType.NONE;
		case 1:
			return PeriodType.THIS_DAY;
		case 2:
			return PeriodType.DAYS_BEFORE;
		case 3:
			return PeriodType.THIS_WEEK;
		case 4:
			return PeriodType.WEEKS_BEFORE;
		case 5:
			return PeriodType.THIS_MONTH;
		case 6:
			return PeriodType.MONTHS_BEFORE;
		case 7:
			return PeriodType.INTERVAL;
		case 8:
			return selectDate.ptype;
		default:
			return PeriodType.NONE;
		}
	}

	public void setSearchType(SearchType type) {
		this.periodKindCombo.setVisible(true);
		this.periodKindCombo.setEnabled(true);
		// A type other than the two cases leaves the current selection unchanged, though the combo
		// is still shown and enabled.
		switch (type) {
		case CREATEDATE:
			periodKindCombo.select(0);
			break;
		case MODIFIEDDATE:
			periodKindCombo.select(1);
			break;
		}
	}

	public SearchType getSearchType() {
		// Any index other than 0, including -1 for no selection, counts as MODIFIEDDATE.
		if (periodKindCombo.getSelectionIndex() == 0) {
			return SearchType.CREATEDATE;
		} else {
			return SearchType.MODIFIEDDATE;
		}
	}

	/**
	 * Always writes the pattern and the timestamp kind. It also writes the value of the panel that
	 * pattern uses: a count, one date, or a start and end date. NONE and the this-day/week/month
	 * patterns store nothing more.
	 */
	public void save(Element info){
		PeriodType pt = getDatePattern();
		Configure.setModRangePattern(info,pt);
		SearchType st = getSearchType();
		Configure.setModRangeStamp(info,st);
		switch (pt) {
		case DAYS_BEFORE:
			Configure.setModRangeSinceDate(info,dayNumber.getDate());
			break;
		case WEEKS_BEFORE:
			Configure.setModRangeSinceWeek(info,weekNumber.getDate());
			break;
		case MONTHS_BEFORE:// months before
			Configure.setModRangeSinceMonth(info,monthNumber.getDate());
			break;
		case EXACT_A_DAY:
		{
			// The single-date patterns share setOneDateCalendar; only the period type written next
			// tells them apart.
			SearchCalendar exd = new SearchCalendar();
			selectDate.getDate(exd);
			Configure.setOneDateCalendar(info,exd);
			Configure.setOneDatePeriodType(info,PeriodType.EXACT_A_DAY);
			
		}
			break;
		case BEFORE_A_DAY:
		{
			SearchCalendar exbd = new SearchCalendar();
			selectDate.getDate(exbd);
			Configure.setOneDateCalendar(info,exbd);
			Configure.setOneDatePeriodType(info,PeriodType.BEFORE_A_DAY);
			
		}
			break;	
		case AFTER_A_DAY:
		{
			SearchCalendar exad = new SearchCalendar();
			selectDate.getDate(exad);
			Configure.setOneDateCalendar(info,exad);
			Configure.setOneDatePeriodType(info,PeriodType.AFTER_A_DAY);
			
		}
			break;
			
		case INTERVAL:// interval
		{
			SearchCalendar start = new SearchCalendar();
			// getStartDate and getEndDate set begin and end time, so the stored interval covers
			// whole days.
			selectInterval.getStartDate(start);
			Configure.setModIntervalRangeStartDate(info,start);
			SearchCalendar end = new SearchCalendar();
			selectInterval.getEndDate(end);
			Configure.setModIntervalRangeEndDate(info,end);
		}
			break;
		default:
		}		
	}
	/**
	 * Mirrors save. The timestamp kind and pattern combo are restored first, then the matching
	 * setter rebuilds the visible panel from the stored value. NONE and the this-day/week/month
	 * patterns only change the combo selection.
	 */
	public void load(Element info){
		setSearchType(Configure.getModRangeStamp(info));
		PeriodType pt = Configure.getModRangePattern(info);
		setDatePattern(pt);
		switch (pt) {
		case DAYS_BEFORE:
			setBeforeDay(Configure.getModRangeSinceDate(info));
			break;
		case WEEKS_BEFORE:
			setBeforeWeek(Configure.getModRangeSinceWeek(info));
			break;
		case MONTHS_BEFORE:// months before
			setBeforeMonth(Configure.getModRangeSinceMonth(info));
			break;
		case EXACT_A_DAY:
			setDate(Configure.getOneDateCalendar(info),PeriodType.EXACT_A_DAY);
			break;
		case BEFORE_A_DAY:
			setDate(Configure.getOneDateCalendar(info),PeriodType.BEFORE_A_DAY);
			break;
		case AFTER_A_DAY:
			setDate(Configure.getOneDateCalendar(info),PeriodType.AFTER_A_DAY);
				break;
				
		case INTERVAL:// interval
		{
			SearchCalendar start = Configure.getModIntervalRangeStartDate(info);
			SearchCalendar end = Configure.getModIntervalRangeEndDate(info);
			// setInterval moves these loaded calendars to begin and end time before showing them.
			setInterval(start, end);
			
		}
			break;
		default:
		}

	}
	
	/**
	 * An empty override, so calling update on this composite does nothing.
	 */
	@Override
	public void update() {

	}

	/**
	 * Start and end of a range in epoch milliseconds, as given by a calendar's getTimeInMillis.
	 */
	private interface DateRange {
		public long getStartDate();

		public long getEndDate();
	}

	/**
	 * Two date pickers joined by "-", with a trailing label that starts empty.
	 */
	private class DateInterval extends Composite implements DateRange {
		private DateComposite compStart = null;

		private DateComposite compEnd = null;

		private Label lbInt = null;

		private Label lbLast = null;

		public void setStartDate(SearchCalendar cal) {
			compStart.setDate(cal);
		}

		/**
		 * out must be non-null; when assertions are on, a null argument fails here.
		 */
		public void getStartDate(SearchCalendar out) {
			assert out != null;
			compStart.getDate(out);
			out.setBeginTime();
		}
		public void setEndDate(SearchCalendar cal) {
			compEnd.setDate(cal);
		}

		public void getEndDate(SearchCalendar out) {
			assert out != null;
			compEnd.getDate(out);
			out.setEndTime();
		}

		/**
		 * Separate from Control.setEnabled, which the outer setters use. This one switches the
		 * child pickers and labels one by one.
		 */
		public void setEnable(boolean b) {
			compStart.setSelectable(b);
			compEnd.setSelectable(b);
			lbInt.setEnabled(b);
			lbLast.setEnabled(b);
		}

		public DateInterval(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(new FormLayout());
			{

				compStart = new DateComposite(this);
				compStart.setLayout(new FormLayout());
				FormData fdS = new FormData();
				fdS.top = new FormAttachment(0, 5);
				fdS.left = new FormAttachment(0, 0);
				compStart.setLayoutData(fdS);
			}
			{
				lbInt = new Label(this, SWT.NONE);
				lbInt.setText("-");
				FormData fdL = new FormData();
				fdL.top = new FormAttachment(0, 5);
				fdL.left = new FormAttachment(compStart, 2);
				lbInt.setLayoutData(fdL);
			}

			{
				compEnd = new DateComposite(this);
				compEnd.setLayout(new FormLayout());
				FormData fdE = new FormData();
				fdE.top = new FormAttachment(0, 5);
				fdE.left = new FormAttachment(lbInt, 2);
				compEnd.setLayoutData(fdE);
			}
			{
				lbLast = new Label(this, SWT.NONE);
				lbLast.setText("");
				FormData fdL = new FormData();
				fdL.top = new FormAttachment(0, 5);
				fdL.left = new FormAttachment(compEnd, 2);
				lbLast.setLayoutData(fdL);
			}
		}

		/**
		 * Same end value as getEndDate(SearchCalendar), returned as milliseconds.
		 */
		public long getEndDate() {
			SearchCalendar cale = new SearchCalendar();
			getEndDate(cale);
			return cale.getTimeInMillis();
		}

		public long getStartDate() {
			SearchCalendar cals = new SearchCalendar();
			getStartDate(cals);
			return cals.getTimeInMillis();
		}
	}

	/**
	 * One date plus an In/Before/After choice; ptype records which of EXACT_A_DAY, BEFORE_A_DAY or
	 * AFTER_A_DAY applies.
	 */
	private class DateExact extends Composite implements DateRange {

		private DateComposite date = null;

		private Combo unitComb = null;

		private PeriodType ptype;

		/**
		 * Any other type selects no item but is still stored in ptype.
		 */
		public void setType(PeriodType type) {
			switch (type) {
			case EXACT_A_DAY:
				unitComb.select(0);
				break;
			case BEFORE_A_DAY:
				unitComb.select(1);
				break;
			case AFTER_A_DAY:
				unitComb.select(2);
				break;

			}
			ptype = type;
		}
		public PeriodType getType() {
			return ptype;
		}

		public void getDate(SearchCalendar out) {
			date.getDate(out);
		}

		public void setDate(SearchCalendar in) {
			date.setDate(in);
		}

		public void setEnable(boolean b) {
			date.setSelectable(b);
			unitComb.setEnabled(b);
		}

		public DateExact(Composite parent, PeriodType type) {
			super(parent, SWT.NONE);
			setLayout(new GridLayout(3, false));

			unitComb = new Combo(this, SWT.READ_ONLY);
			unitComb.add("In");
			unitComb.add("Before");
			unitComb.add("After");

			// User picks update the type through the outer selectDate field, which createBase sets
			// to the single DateExact it builds.
			unitComb.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					switch (unitComb.getSelectionIndex()) {
					case 0:
						selectDate.ptype = PeriodType.EXACT_A_DAY;
						break;
					case 1:
						selectDate.ptype = PeriodType.BEFORE_A_DAY;
						break;
					case 2:
						selectDate.ptype = PeriodType.AFTER_A_DAY;
						break;
					}
				}
			});
			date = new DateComposite(this);
			date.setLayout(new FormLayout());

			// Applied after unitComb exists, because setType selects an item in it.
			setType(type);
		}

		/**
		 * Before and exact ranges end at the picked date. After has no upper bound, so it returns
		 * Long.MAX_VALUE.
		 */
		public long getEndDate() {
			switch (ptype) {
			case BEFORE_A_DAY:
			case EXACT_A_DAY:
				SearchCalendar cale = new SearchCalendar();
				date.getDate(cale);
				return cale.getTimeInMillis();
			case AFTER_A_DAY:
				return Long.MAX_VALUE;
			default:
				return 0L;
			}
		}

		/**
		 * A before range has no lower bound, so it starts at 0. Exact and after ranges start at
		 * the picked date.
		 */
		public long getStartDate() {
			switch (ptype) {
			case BEFORE_A_DAY:
				return 0L;
			case EXACT_A_DAY:
			case AFTER_A_DAY:
				SearchCalendar cale = new SearchCalendar();
				date.getDate(cale);
				return cale.getTimeInMillis();
			default:
				return 0L;
			}
		}

	}

	/**
	 * A count from 1 to 10 with a unit label, for the days, weeks or months before patterns.
	 */
	private class DateNumber extends Composite implements DateRange {
		private Combo numberCombo = null;

		private Label unitLabel = null;

		private PeriodType ptype;

		/**
		 * Parses the combo text, so the text must be a decimal integer or parseInt throws
		 * NumberFormatException.
		 */
		public int getDate() {
			return Integer.parseInt(numberCombo.getText());
		}

		public void setDate(int num) {
			numberCombo.setText(String.valueOf(num));
		}

		public void setEnable(boolean b) {
			numberCombo.setEnabled(b);
			unitLabel.setEnabled(b);
		}

		/**
		 * Sets the label to match the type, for example WEEKS_BEFORE shows "weeks before". Other
		 * types trip the assertion when assertions are on, and are stored anyway.
		 */
		public void setPeriodType(PeriodType type) {
			switch (type) {
			case DAYS_BEFORE:
				unitLabel.setText("days before");
				break;
			case WEEKS_BEFORE:
				unitLabel.setText("weeks before");
				break;
			case MONTHS_BEFORE:
				unitLabel.setText("months before");
				break;
			default:
				assert false;
			}
			ptype = type;
		}

		public PeriodType getPeriodType() {
			return ptype;
		}

		public DateNumber(Composite parent, PeriodType type) {
			super(parent, SWT.NONE);
			setLayout(new GridLayout(2, false));
			numberCombo = new Combo(this, SWT.READ_ONLY);
			// Adds the items "1" through "10"; i stops before 11.
			for (int i = 1; i < 11; i++) {
				numberCombo.add(Integer.toString(i));
			}
			numberCombo.select(0);
			numberCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (updateAction != null) {
						updateAction.run();
					}
				}
			});

			unitLabel = new Label(this, SWT.NONE);

			setPeriodType(type);
		}

		/**
		 * Moves a fresh calendar to its end time, then back by the count. For WEEKS_BEFORE with
		 * "2" it calls setLastWeekEnd(2) and returns that time in milliseconds.
		 */
		public long getEndDate() {
			SearchCalendar cale = new SearchCalendar();
			cale.setEndTime();
			int val = this.getDate();
			switch (ptype) {
			case DAYS_BEFORE:
				cale.setLastDay(val);
				return cale.getTimeInMillis();
			case WEEKS_BEFORE:
				cale.setLastWeekEnd(val);
				return cale.getTimeInMillis();
			case MONTHS_BEFORE:
				cale.setLastMonthEnd(val);
				return cale.getTimeInMillis();
			default:
				assert false;
				return 0L;
			}

		}

		/**
		 * Like getEndDate but starting from begin time and using the week or month start; days
		 * before uses setLastDay for both ends.
		 */
		public long getStartDate() {
			SearchCalendar cals = new SearchCalendar();
			cals.setBeginTime();
			int val = this.getDate();
			switch (ptype) {
			case DAYS_BEFORE:
				cals.setLastDay(val);
				return cals.getTimeInMillis();
			case WEEKS_BEFORE:
				cals.setLastWeekStart(val);
				return cals.getTimeInMillis();
			case MONTHS_BEFORE:
				cals.setLastMonthStart(val);
				return cals.getTimeInMillis();
			default:
				assert false;
				return 0L;
			}
		}

	}

	/**
	 * Returns "" when no range is chosen. Otherwise it picks "id" or "lastmod" from the timestamp
	 * combo and computes start s and end e in milliseconds for the pattern. It passes the
	 * attribute, e and s, in that order, as strings to XPathString.
	 */
	public String getXPath() {
		if (dateSelectCombo.getSelectionIndex() == 0) {
			return "";
		}
		String pk = "";
		if (periodKindCombo.getSelectionIndex() == 0) {
			pk = "id";
		} else {
			pk = "lastmod";
		}
		PeriodType dp = getDatePattern();
		// Both stay 0 for an unmatched pattern when assertions are off.
		long s = 0, e = 0;
		SearchCalendar st = new SearchCalendar();
		switch (dp) {
		case THIS_DAY:
			// Begin and end time of the same calendar give the bounds of the current day.
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case THIS_WEEK:
			// An offset of 0 makes this week and this month use the same calls as the weeks and
			// months before patterns.
			st.setLastWeekStart(0);
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setLastWeekEnd(0);
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case THIS_MONTH:// this month
			st.setLastMonthStart(0);
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setLastMonthEnd(0);
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case DAYS_BEFORE:// days before
			// For example, with "3" picked, the calendar is moved with setLastDay(3). s and e are
			// then its begin and end time, a single day, unlike DateNumber.getStartDate and
			// getEndDate, which span from that day to today.
			st.setLastDay(dayNumber.getDate());
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case WEEKS_BEFORE:// weeks before
			st.setLastWeekStart(weekNumber.getDate());
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setLastWeekEnd(weekNumber.getDate());
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case MONTHS_BEFORE:// months before
			st.setLastMonthStart(monthNumber.getDate());
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setLastMonthEnd(monthNumber.getDate());
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case EXACT_A_DAY: // exact A DAY
			selectDate.getDate(st);
			st.setBeginTime();
			s = st.getTimeInMillis();
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case BEFORE_A_DAY:
			// No lower bound for before a date.
			s = 0;
			selectDate.getDate(st);
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		case AFTER_A_DAY:
			selectDate.getDate(st);
			st.setBeginTime();
			s = st.getTimeInMillis();
			// No upper bound for after a date.
			e = Long.MAX_VALUE;
			break;
		case INTERVAL:// interval
			selectInterval.getStartDate(st);
			st.setBeginTime();
			s = st.getTimeInMillis();

			// Resets st with setToday before the end picker writes into it, after s has already
			// been read from the start date.
			st.setToday();
			selectInterval.getEndDate(st);
			st.setEndTime();
			e = st.getTimeInMillis();
			break;
		default:
			assert false;
		}
		return XPathString.getAttributeBetweenPredicate(pk, String.valueOf(e),
				String.valueOf(s));
	}

}
