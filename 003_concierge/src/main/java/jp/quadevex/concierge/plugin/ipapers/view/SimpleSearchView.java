/*
 * Builds the "Basic" search tab and turns its inputs into a PubMed query. createSimpleSearchTab
 * lays out a keyword field, a Search button, a publication-date check box with start and end
 * year/month/day combos, and a publication-type combo, and stores these widgets in fields.
 * search_Basic reads those fields, so it must run only after the tab is built. It builds a
 * PubMedQuery, adds the date range only when the check box is ticked, and passes the query to
 * searchWithQuery from SearchViewBase. Pressing Enter in the keyword field and clicking Search
 * both lead to search_Basic.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import java.util.Calendar;

import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;
import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SimpleSearchView extends SearchViewBase{
	/*-----------------------------------------
	 *SWT
	 ----------------------------------------*/
	Text text = null;
	/**
	 * Read only in search_Basic; when ticked, the six date combos are checked for order and added
	 * to the query.
	 */
	private Button DPchk = null; 
	
	private Combo sYEAR=null, sMONTH=null, sDAY=null;
	private Combo publicationType=null;
	
	private Combo eYEAR=null, eMONTH=null, eDAY=null;
	
	/*----------------------------------------------------------------------------*
	 * Constructor
	 *----------------------------------------------------------------------------*/
	public SimpleSearchView(){
		super();
	}
	
	/*----------------------------------------------------------------------------*
	 * createSimpleSearchTab
	 *----------------------------------------------------------------------------*/
	public void createSimpleSearchTab( CTabFolder tabFolder ){

		CTabItem tabItem1 = new CTabItem( tabFolder, SWT.NONE );
		tabItem1.setText( "Basic" );
		tabFolder.setSelection( tabItem1 );
		Composite inputComposite = new Composite( tabFolder, SWT.NONE );
		// Eight columns per row. The first row holds the label, the keyword field spanning six,
		// and the button. The second holds the check box, three start combos, the "-" label and
		// three end combos. The third holds the type label and the type combo spanning three.
		GridLayout inputLayout = new GridLayout( 8, false );
		inputComposite.setLayout( inputLayout );
		tabItem1.setControl( inputComposite );

		Label label = new Label( inputComposite, SWT.NONE );
		label.setText( "keyword" );
		text = new Text( inputComposite, SWT.SINGLE | SWT.BORDER );	
		GridData textGridData = new GridData( GridData.FILL_HORIZONTAL );
		textGridData.horizontalSpan = 6;
		textGridData.grabExcessHorizontalSpace = false;
		text.setLayoutData( textGridData );
		text.addKeyListener( new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				// Enter runs the search with whatever the widgets currently hold; Escape only
				// clears the selected text.
				if( e.character == SWT.CR ){ // Enter
					search_Basic();
				}else if( e.keyCode == SWT.ESC ){ // ESC
					text.clearSelection();
				}
			}
		});
		Button search = new Button( inputComposite, SWT.NONE );
		search.setText( "Search" );
		search.setSize( 100, 30 );
		search.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				search_Basic();
			}
		});

		Calendar cal = Calendar.getInstance();

		int year, month, day;
		int preYear, preMonth;

		year = cal.get( Calendar.YEAR );
		// Calendar.MONTH counts from 0, so one is added to get 1 to 12, matching the month item
		// labels.
		month = cal.get( Calendar.MONTH ) + 1;
		day = cal.get( Calendar.DAY_OF_MONTH );

		// Newest year first: index i holds year - i, down to 1950, so index 0 is always the
		// current year.
		String years[] = new String[ year - 1950 + 1 ];
		for( int i = 0, value = year; i < years.length; i++, value-- ){
			years[i] = String.valueOf( value );
		}

		String months[] = new String[12];
		for( int i = 0; i < months.length; i++ ){
			months[i] =  String.valueOf( i + 1 );
		}

		String days[] = new String[31];
		for( int i = 0; i < days.length; i++ ){
			days[i] =  String.valueOf( i + 1 );
		}

		// preYear is an index into years, not a year: 0 means the current year and 1 the one
		// before. The start date defaults to one month back. In March preMonth is 2 with preYear
		// 0; in January preMonth wraps to 12 with preYear 1.
		preYear = 0;
		preMonth = month - 1;
		if( preMonth == 0 ){
			preYear = 1;
			preMonth = 12;
		}

		//Date Period Setting
		DPchk = new Button( inputComposite, SWT.CHECK );
		DPchk.setText( "Limit by Publication Date" );
		DPchk.setBounds( 10, 10, 120, 24 );
		DPchk.addSelectionListener( new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
			}
		});
		//------------------------------------
		sYEAR = new Combo( inputComposite, SWT.READ_ONLY );
		sYEAR.setItems( years );
		sYEAR.select( preYear );

		sMONTH = new Combo( inputComposite, SWT.READ_ONLY );
		sMONTH.setItems( months );
		// preMonth and day are 1-based values, so one is subtracted to get the item index; for
		// preMonth 2 this selects item "2".
		sMONTH.select( preMonth - 1 );

		sDAY = new Combo( inputComposite, SWT.READ_ONLY );
		sDAY.setItems( days );
		sDAY.select( day - 1 );

		Label label1 = new Label( inputComposite, SWT.NONE );
		label1.setText( "-" );

		eYEAR = new Combo( inputComposite, SWT.READ_ONLY );
		eYEAR.setItems( years );
		// Index 0 is the current year, so the end date defaults to today.
		eYEAR.select( 0 );

		eMONTH = new Combo( inputComposite, SWT.READ_ONLY );
		eMONTH.setItems( months );
		eMONTH.select( month - 1 );

		eDAY = new Combo( inputComposite, SWT.READ_ONLY );
		eDAY.setItems( days );
		eDAY.select( day - 1 );
		
		// Publication type combo		
		Label labelpt = new Label( inputComposite, SWT.NONE );
		labelpt.setText( "Publication Type" );
		publicationType = new Combo( inputComposite, SWT.READ_ONLY);
		GridData ptGridData = new GridData( GridData.FILL_HORIZONTAL );
		ptGridData.horizontalSpan = 3;
		ptGridData.grabExcessHorizontalSpace = false;
		publicationType.setLayoutData( ptGridData );
		// The empty first item, selected by default, means no publication-type filter.
		String items[] = {
							"",
							"Review",
							"Clinical Trial",
							"Editorial",
							"Letter",
							"Meta-Analysis",
							"Practice Guideline",
							"Randomized Controlled Trial"
						};
		publicationType.setItems( items );
		publicationType.select( 0 );
	}	
	
	/*----------------------------------------------------------------------------*
	 * search_Basic
	 *----------------------------------------------------------------------------*/
	final void search_Basic(){
		String ptype = "";//Publication type
		if(	(publicationType.getText() == null)
		||	publicationType.getText().length() == 0){
			ptype = "";
		}else{
			// A chosen type becomes a leading space, then the type, then "[PT]"; for example
			// "Review" gives " Review[PT]". The empty item gives "".
			ptype = new StringBuffer(" ").append(publicationType.getText()).append("[PT]").toString();
		}
		if( DPchk.getSelection() ){
			// The combos are read-only and each starts with a numeric item selected, so their text
			// parses as a decimal number.
			int syear = Integer.valueOf( sYEAR.getText() ).intValue();
			int eyear = Integer.valueOf( eYEAR.getText() ).intValue();
			int smonth = Integer.valueOf( sMONTH.getText() ).intValue();
			int emonth = Integer.valueOf( eMONTH.getText() ).intValue();
			int sday = Integer.valueOf( sDAY.getText() ).intValue();
			int eday = Integer.valueOf( eDAY.getText() ).intValue();

			// Start must not be after end, compared by year, then month, then day; equal dates
			// pass. For example, a start of 5/10 and an end of 5/9 in the same year fail all three
			// tests and show the error.
			if( syear < eyear ||
				( syear == eyear && smonth < emonth ) ||
				( syear == eyear && smonth == emonth && sday <= eday ) ){
				SearchQueryMaker paperSearchQuery = new PubMedQuery();
				paperSearchQuery.setPublicationType(ptype); // Publication type条件追加
				// The combo text is passed as strings; the parsed ints serve only the order check
				// above.
				paperSearchQuery.makeQuery( text.getText(), sYEAR.getText(), sMONTH.getText(), sDAY.getText(),
						eYEAR.getText(), eMONTH.getText(), eDAY.getText() );
				searchWithQuery(paperSearchQuery);
			}else{
				// On a reversed range, an error box is shown on the active workbench window's
				// shell and no search runs.
				MessageBox errDlg = new MessageBox(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						SWT.ICON_ERROR);
				errDlg.setMessage("Date is incorrect");
				errDlg.open();
				return;
			}
		}else{
			// This branch passes the keyword and the publication type, with no date limit.
			SearchQueryMaker paperSearchQuery = new PubMedQuery();
			paperSearchQuery.setPublicationType(ptype);
			paperSearchQuery.makeQuery( text.getText() );
			searchWithQuery(paperSearchQuery);
			//searchWithQuery from Superclass.
		}
	}

}
