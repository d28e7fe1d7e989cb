/*
 * Workbench view that splits its area vertically into a search pane above a result pane. Both
 * panes share one ArticleList, so results found by the search side are what the result side shows.
 * The memento from init is handed to both panes when they are built, and saveState asks them to
 * write their column widths back.
 */
package jp.quadevex.concierge.plugin;

import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.plugin.ipapers.ArticleList;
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
	private ArticleList articles = null;
	private SearchView sv = null;
	private ResultView rv = null;
	private IMemento memento = null;

	public IPapersView() {
	}

	/**
	 * The memento is kept here because createPartControl runs later and passes it to both panes to
	 * restore their state.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		this.memento = memento;
		super.init(site, memento);
	}

	public void saveState(IMemento memento) {
		super.saveState(memento);
		saveColumnWidth(memento);
	}

	/**
	 * sv and rv exist only after createPartControl, so this needs the controls to have been
	 * created.
	 */
	private void saveColumnWidth(IMemento memento) {
		if (memento == null)
			return;
		sv.saveColumnWidth(memento);
		rv.saveColumnWidth(memento);
	}

	public void createPartControl(Composite parent) {
		GridLayout mainLayout = new GridLayout();
		parent.setLayout(mainLayout);
		SashForm main_form = new SashForm(parent, SWT.VERTICAL);
		main_form.setLayoutData(new GridData(GridData.FILL_BOTH));

		// One list is shared by both panes, so changes made through one pane are visible to the
		// other.
		articles = new ArticleList();

		sv = new SearchView(this.getSite(), memento);
		sv.createSearchControlForm(main_form);
		sv.setArticleList(articles);

		rv = new ResultView(this.getSite(), memento);
		rv.setArticleList(articles);
		rv.createSearchResultForm(main_form);

		// Gives the search pane 22% of the height and the results 78%; it matches the order in
		// which the two panes were added to the sash.
		main_form.setWeights(new int[] { 22, 78 });
		rv.contributeToActionBars(this.getViewSite());
	}

	public void setFocus() {
	}

}
