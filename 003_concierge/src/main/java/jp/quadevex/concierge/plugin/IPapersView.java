/*
 * Eclipse view that stacks a search pane above a result pane and saves their column widths into
 * the view's memento. The memento given to init is kept so that createPartControl can pass it to
 * both panes. This relies on init running before createPartControl.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.plugin.ipapers.view.ResultView;
import jp.quadevex.concierge.plugin.ipapers.view.SearchView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

public class IPapersView extends ConciergeViewPart {

	private SearchView sv = null;
	private ResultView rv = null;

	private IMemento memento = null;

	public void init(IViewSite site, IMemento memento) throws PartInitException
	{
		this.memento = memento;
		super.init(site, memento);
	}

	public void saveState(IMemento memento)
	{
		super.saveState(memento);

		saveColumnWidth(memento);
	}

	private void saveColumnWidth(IMemento memento)
	{
		// Without a memento nothing is saved; otherwise sv and rv must exist, so createPartControl
		// must already have run.
		if (memento == null)
			return;
		sv.saveColumnWidth(memento);
		rv.saveColumnWidth(memento);
	}

	public IPapersView() {
		super();
	}

	public void createPartControl(Composite parent)
	{

		GridLayout mainLayout = new GridLayout();
		parent.setLayout(mainLayout);

		SashForm main_form = new SashForm(parent, SWT.VERTICAL);
		main_form.setLayoutData( new GridData(GridData.FILL_BOTH) );

		sv = new SearchView( getSite(), memento );
		sv.createSearchControlForm( main_form );

		rv = new ResultView( getSite(), memento );
		rv.createSearchResultForm( main_form );

		// These are relative weights: the search pane gets 22 and the results get 78 of every 100
		// units of height.
		main_form.setWeights(new int[]{22,78});

		rv.contributeToActionBars( getViewSite() );

	}


	public void setFocus() {
	}

}
