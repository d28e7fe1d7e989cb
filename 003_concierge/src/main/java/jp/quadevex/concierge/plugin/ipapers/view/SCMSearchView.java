/*
 * Builds the Single Citation Match tab: one row of journal, volume and first page fields with a
 * Search button. The button's SearchButtonListener calls search_SCM. It puts the three field texts
 * into a PubMed query and hands it to SearchViewBase.searchWithQuery, which runs the search as a
 * background job filling the shared paper list. createSCMTab must run before any search, since the
 * text fields are null until then.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;
import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SCMSearchView extends SearchViewBase {
	// Single Citation Match Criteria
	private Text journal_SCM = null;
	private Text volume_SCM = null;
	private Text page_SCM = null;
	
	public void createSCMTab(CTabFolder tabFolder) {
		CTabItem tabItem_SCM = new CTabItem(tabFolder, SWT.NONE);
		tabItem_SCM.setText("Single Citation Match");
		
		Composite inputComposite_SCM = new Composite(tabFolder, SWT.NONE);
		// Nine grid columns fit everything on one row. The journal label takes one and its field
		// spans three, making four. The volume and first page label and field pairs bring it to
		// eight, and the button is the ninth.
		GridLayout inputLayout_SCM = new GridLayout(9, false);
		inputComposite_SCM.setLayout(inputLayout_SCM);
		tabItem_SCM.setControl(inputComposite_SCM);
		
		Label journal_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
		journal_label_SCM.setText("Journal");
		journal_SCM = new Text(inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
		GridData journal_SCMGridData = new GridData(GridData.FILL_HORIZONTAL);
		journal_SCMGridData.horizontalSpan = 3;		
		journal_SCMGridData.grabExcessHorizontalSpace = true;
		journal_SCMGridData.grabExcessVerticalSpace = false;
		journal_SCM.setLayoutData(journal_SCMGridData);
		
		Label volume_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
		volume_label_SCM.setText("Volume");
		volume_SCM = new Text(inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
		
		Label page_label_SCM = new Label(inputComposite_SCM, SWT.NONE);
		page_label_SCM.setText("First Page");
		page_SCM = new Text(inputComposite_SCM, SWT.BORDER | SWT.SINGLE);
		
		Button search_SCM = new Button(inputComposite_SCM, SWT.NONE);
		search_SCM.setText("Search");
		search_SCM.addSelectionListener(new SearchButtonListener(this));
	}
	
	final void search_SCM() {
		SearchQueryMaker paperSearchQuery = new PubMedQuery();
		// The field texts are passed exactly as typed, so an empty field arrives as an empty
		// string.
		paperSearchQuery.makeQuery(journal_SCM.getText(), volume_SCM.getText(), page_SCM.getText());
		super.searchWithQuery(paperSearchQuery);
	}
}
