/*
 * Dialog that edits one SmartSearch: a header group for name, search time and repeat period,
 * followed by five query rows, each made of target, keyword and parameter combos. createDialogArea
 * builds the widgets and, in EDIT mode, loads the item's stored values into them. On OK,
 * buttonPressed copies the widget values back into the same item, then adds it to SmartSearchList
 * (ADD) or updates it there (EDIT), and calls setTimer. The rows are chained so that each is
 * attached under the previous one, and the loops assume the item holds at least NUMBER_OF_ITEMS
 * query entries.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 検索内容の編集画面のView＋Modelクラス
 */
public class QueryComposeDialog extends Dialog
{
    /**
     * Fixed number of query rows; both the load loop and the save loop index item.get(0) to
     * item.get(4), so the item must supply that many entries.
     */
    private static final int NUMBER_OF_ITEMS = 5;
    public static final int ADD = 0;
    public static final int EDIT = 1;
    public static final int REMOVE = 2;
    private SmartSearch item = null;
    private QueryComposeAreaList area = null;
    private Label name = null;
    private Text txtName = null;
    private Label time = null;
    private Text txtTime = null;
    private Label period = null;
    private CCombo comPeriod = null;
    /**
     * Left at its default of 0 by the one-argument constructor, which makes that dialog behave as
     * ADD.
     */
    private int mode;

    /**
     * One query row. The constructors only record its parent and predecessor; no widget exists
     * until addQueryArea runs, so target, keyword, parameter and rig stay null until then.
     */
    static class QueryComposeArea
    {
	public Composite parent = null;
	public CCombo target = null;
	public CCombo keyword = null;
	public CCombo parameter = null;
	/**
	 * Group of the previous row, used as the top attachment; null for the first row.
	 */
	private Group above = null;
	public Group rig = null;

	/**
	 * 最初の検索エリア生成
	 *
	 * @param parent
	 */
	public QueryComposeArea(Composite parent)
	{
	    this.parent = parent;
	}

	/**
	 * 2行目以降の検索エリア生成
	 *
	 * @param parent
	 */
	public QueryComposeArea(Composite parent, Group above)
	{
	    this.parent = parent;
	    this.above = above;
	}

	/**
	 * 検索エリアの生成
	 */
	private void addQueryArea()
	{
	    // Each row gets its own group with a FormLayout, filling the parent horizontally.
	    rig = new Group(parent, SWT.SHADOW_ETCHED_OUT);
	    rig.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    rig.setLayout(new FormLayout());

            FormData fdr;

	    fdr = new FormData();
	    // Rows after the first are attached below the previous row's group; the first row is
	    // attached to the top edge.
	    if (above != null) {
		fdr.top = new FormAttachment(above, 0);
	    }
	    else {
		fdr.top = new FormAttachment(0, 0);
	    }

            target = new CCombo(rig, 65544);
            target.setBounds(0, 0, 150, 200);
            // The blank first entry makes the row start with no target, and a blank target is also
            // what gets saved for an unused row.
            target.add("");
	    target.add("Author");
	    target.add("Title");
	    target.add("Journal");
	    target.add("Keyword");
	    target.add("Year");
	    target.add("Publication Type");
	    target.select(0);
	    target.setVisibleItemCount(7);
	    target.setLayoutData(fdr);

	    // This listener reads parameter and keyword, which are assigned further down in this
	    // method; that works only because selection events come after construction has finished.
	    target.addSelectionListener(new SelectionListener(){
		public void widgetDefaultSelected(SelectionEvent e) {};
		public void widgetSelected(SelectionEvent e) {
		    String selectedItem = target.getText();
		    if (selectedItem.equals("Author") || selectedItem.equals("Title") ||
			selectedItem.equals("Journal") || selectedItem.equals("Keyword")) {
			parameter.removeAll();
			parameter.add("");
			parameter.add("Include");
			parameter.add("Exclude");
			parameter.select(1);
			parameter.setVisibleItemCount(3);
			keyword.setEditable(true);
			if (keyword.getItemCount() > 0) keyword.remove(0, keyword.getItemCount() - 1);
		    }
		    else if (selectedItem.equals("Year")) {
			parameter.removeAll();
			parameter.add("");
			parameter.add("Larger than");
			parameter.add("Equal to");
			parameter.add("Smaller than");
			parameter.select(2);
			parameter.setVisibleItemCount(4);
			keyword.setEditable(true);
			if (keyword.getItemCount() > 0) keyword.remove(0, keyword.getItemCount() - 1);
		    }
		    else if (selectedItem.equals("Publication Type")) {
			parameter.removeAll();
			parameter.add("");
			parameter.add("Include");
			parameter.add("Exclude");
			parameter.select(1);
			parameter.setVisibleItemCount(3);
			keyword.setEditable(false);
			keyword.removeAll();
			keyword.add("Clinical Trial");
			keyword.add("Editorial");
			keyword.add("Letter");
			keyword.add("Meta-Analysis");
			keyword.add("Practice Guideline");
			keyword.add("Randomized Controlled Trial");
			keyword.add("Addresses");
			keyword.add("Bibliography");
			keyword.add("Biography");
			keyword.add("Case Reports");
			keyword.add("Classical Article");
			keyword.add("Clinical Conference");
			keyword.add("Clinical Trial, Phase I");
			keyword.add("Clinical Trial, Phase II");
			keyword.add("Clinical Trial, Phase III");
			keyword.add("Clinical Trial, Phase IV");
			keyword.add("Comment");
			keyword.add("Congresses");
			keyword.add("Consensus Development Conference");
			keyword.add("Consensus Development Conference, NIH");
			keyword.add("Controlled Clinical Trial");
			keyword.add("Corrected and Republished Article");
			keyword.add("Dictionary");
			keyword.add("Directory");
			keyword.add("Duplicate Publication");
			keyword.add("Evaluation Studies");
			keyword.add("Festschrift");
			keyword.add("Government Publications");
			keyword.add("Guideline");
			keyword.add("Historical Article");
			keyword.add("Interview");
			keyword.add("Journal Article");
			keyword.add("Lectures");
			keyword.add("Legal Cases");
			keyword.add("Legislation");
			keyword.add("Multicenter Study");
			keyword.add("News");
			keyword.add("Newspaper Article");
			keyword.add("Overall");
			keyword.add("Patient Education Handout");
			keyword.add("Periodical Index");
			keyword.add("Published Erratum");
			keyword.add("Retracted Publication");
			keyword.add("Retraction of Publication");
			keyword.add("Scientific Integrity Review");
			keyword.setVisibleItemCount(15);
		    }
		}
            });

	    // Each combo gets its own FormData object rather than a shared one.
	    fdr = new FormData();
	    if (above != null) {
		fdr.top = new FormAttachment(above, 0);
	    }
	    else {
		fdr.top = new FormAttachment(0, 0);
	    }
	    // The keyword combo sits to the right of the target combo, and the parameter combo to the
	    // right of the keyword combo.
	    fdr.left = new FormAttachment(target, 0);

            keyword = new CCombo(rig, SWT.DROP_DOWN);
	    keyword.setBounds(0, 0, 500, 200);
	    // Placeholder suggestion; it is removed as soon as a text or Year target is selected.
	    keyword.add("sample");
	    keyword.setLayoutData(fdr);

	    fdr = new FormData();
	    if (above != null) {
		fdr.top = new FormAttachment(above, 0);
	    }
	    else {
		fdr.top = new FormAttachment(0, 0);
	    }
	    fdr.left = new FormAttachment(keyword, 0);

            parameter = new CCombo(rig, SWT.READ_ONLY);
	    parameter.setBounds(0, 0, 150, 100);
	    parameter.add("");
	    parameter.add("Include");
	    parameter.add("Exclude");
	    // A new row starts with a blank parameter, while choosing a text target later preselects
	    // "Include".
	    parameter.select(0);
	    parameter.setVisibleItemCount(3);
	    parameter.setLayoutData(fdr);
	}
    }

    /**
     * 検索エリアのリスト
     */
    private class QueryComposeAreaList {
        /**
         * Rows in creation order; index i maps to item.get(i) when loading and saving.
         */
        ArrayList list = new ArrayList();
        Composite parent;

        public QueryComposeAreaList(Composite parent) {
            this.parent = parent;
        }

        /**
         * 検索エリアの追加
         */
        public void addArea()
        {
	    QueryComposeArea queryArea = null;

	    if (list.size() == 0) {
		queryArea = new QueryComposeArea(parent);
		queryArea.addQueryArea();
	    }
	    else {
		Group above = ((QueryComposeArea)list.get(list.size() - 1)).rig;
		queryArea = new QueryComposeArea(parent, above);
		queryArea.addQueryArea();
	    }
            list.add(queryArea);

            parent.layout();
        }

        /**
         * 検索エリアの取得
         */
        public QueryComposeArea get(int i)
        {
            // Throws IndexOutOfBoundsException for an index at or beyond the number of rows added
            // so far.
            return (QueryComposeArea)list.get(i);
        }
    }

    /**
     * Starts with a new SmartSearch and mode 0 (ADD), so OK registers it as a new search.
     */
    public QueryComposeDialog(Shell parent)
    {
	super(parent);
	item = new SmartSearch();
    }

    /**
     * @param parent
     * @param smartSearchItem 検索データ
     * @param m モード
     */
    public QueryComposeDialog(Shell parent, SmartSearch smartSearchItem, int m)
    {
        super(parent);

        item = smartSearchItem;
        mode = m;
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(Shell)
     */
    protected void configureShell(Shell myshell)
    {
        super.configureShell(myshell);

        myshell.setText("Smart search Edit Dialog for iPapers");
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
     */
    protected Control createDialogArea(Composite parent)
    {
        // The header group uses a FormLayout: Name, its text, the time label and the time text
        // form one row, and the period label and combo sit below the name text.
        Composite dialog = (Composite)super.createDialogArea(parent);
        dialog.setLayout(new GridLayout(1, false));
	
	Group rig = new Group(parent, SWT.SHADOW_ETCHED_OUT);
	rig.setLayoutData(new GridData(GridData.FILL_BOTH));
	rig.setLayout(new FormLayout());
	rig.setText("SmartSearch Info");
	
	this.name = new Label(rig, SWT.NONE);
	this.name.setText("Name");
	this.name.setAlignment(SWT.RIGHT);
	FormData fd = new FormData();
	fd.top = new FormAttachment(0, 0);
	fd.left = new FormAttachment(0, 0);
	this.name.setLayoutData(fd);
	
	this.txtName = new Text(rig, SWT.BORDER | SWT.SINGLE);
	this.txtName.setSize(400, 36);
	fd = new FormData();
	fd.top = new FormAttachment(0);
	fd.left = new FormAttachment(name);
	this.txtName.setLayoutData(fd);

	this.time = new Label(rig, SWT.NONE);
	this.time.setText("Latest Search");
	this.time.setAlignment(SWT.RIGHT);
	fd = new FormData();
	fd.top = new FormAttachment(0, 0);
	fd.left = new FormAttachment(txtName);
	this.time.setLayoutData(fd);

	this.txtTime = new Text(rig, SWT.BORDER | SWT.SINGLE);
	this.txtTime.setSize(400, 36);
	fd = new FormData();
	fd.top = new FormAttachment(0);
	fd.left = new FormAttachment(time);
	this.txtTime.setLayoutData(fd);

	this.period = new Label(rig, SWT.NONE);
	this.period.setText("Periodic search");
	this.period.setAlignment(SWT.RIGHT);
	fd = new FormData();
	fd.top = new FormAttachment(txtName);
	fd.left = new FormAttachment(0, 0);
	this.period.setLayoutData(fd);

	this.comPeriod = new CCombo(rig, SWT.DROP_DOWN);
	this.comPeriod.add("Manually");
	this.comPeriod.add("Daily");
	this.comPeriod.add("Weekly");
	this.comPeriod.add("Monthly");
	this.comPeriod.select(0);
	fd = new FormData();
	fd.top = new FormAttachment(txtName);
	fd.left = new FormAttachment(time);
	this.comPeriod.setLayoutData(fd);

	// All five rows must exist before the mode branches below, because EDIT writes into
	// area.get(i) for every i.
	area = new QueryComposeAreaList(parent);
	for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
            area.addArea();
	}
	// Both modes read item. The one-argument constructor gives a new search and leaves mode at 0,
	// which equals ADD.
	if (mode == ADD) {
	    // The time is shown in the LONG date-time format of the default locale; buttonPressed
	    // parses the text back with the same format, so an edit in any other format is rejected.
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	    this.txtTime.setText(df.format(item.getSearchTime()));
	    this.time.setText("Search From");
        }
        else if (mode == EDIT) {
	    // すでに登録されているアイテムを編集する場合
	    this.txtName.setText(item.getName());
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	    this.txtTime.setText(df.format(item.getSearchTime()));
	    // Sets the combo text directly, so a stored period that is not among the four listed
	    // entries is still shown as-is.
	    this.comPeriod.setText(item.getPeriod());

	    // Null stored values keep the row's defaults. setText does not fire the target listener,
	    // so it is notified by hand to load the matching parameter and keyword choices.
	    for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
		if (item.get(i).getTarget() != null) {
		    area.get(i).target.setText(item.get(i).getTarget());
		    area.get(i).target.notifyListeners(SWT.Selection, new Event());
		}
		if (item.get(i).getKeyword() != null) {
		    area.get(i).keyword.setText(item.get(i).getKeyword());
		}
		if (item.get(i).getParameter() != null) {
		    area.get(i).parameter.setText(item.get(i).getParameter());
		}
	    }
        }

	// Lays out the dialog composite after all rows and loaded values are in place.
	dialog.layout();

        return dialog;
    }

    protected void buttonPressed(int button)
    {
	// Neither button is passed to the superclass, so each branch has to call close itself.
	if (button == IDialogConstants.OK_ID) {
	    // 検索設定をItemに詰める。
	    if (this.txtName.getText() != null) {
		item.setName(this.txtName.getText());
		item.setPeriod(this.comPeriod.getText());
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		Date date = null;
		try {
		    // If parsing fails, the error is logged and the item keeps its previous search time.
		    date = df.parse(this.txtTime.getText());
		} catch (ParseException e) {
		    IPapersPlugin.log.error(e.getMessage());
		}
		if (date != null) {
		    item.setSearchTime(new Timestamp(date.getTime()));
		}
		// Every row is saved with the text its combos currently show, including empty text for
		// unused rows, and this overwrites the item's earlier values.
		for (int i = 0; i < NUMBER_OF_ITEMS; i++) {
		    item.get(i).setTarget(area.get(i).target.getText());
		    item.get(i).setKeyword(area.get(i).keyword.getText());
		    item.get(i).setParameter(area.get(i).parameter.getText());
		}
	    }

	    // A new search is registered here; in EDIT mode the same item object is updated in the
	    // list instead.
	    if (mode == ADD) {
		// すでに登録されている検索でない場合に登録
		SmartSearchList.getInstance().addSmartSearch(item);
	    }
	    else if (mode == EDIT) {
		SmartSearchList.getInstance().updateSmartSearch(item);
	    }
	
	    // MEMO:Periodの変更
	    item.setTimer();
	    close();
	}
	else if (button == IDialogConstants.CANCEL_ID) {
	    // Cancel closes without copying anything, so the item keeps its values from before the
	    // dialog opened.
	    close();
        }
    }
}
