/*
 * Switches the file column between full paths and bare names, then refreshes the table so that
 * every cell is labelled again.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;
import jp.quadevex.concierge.plugin.tabulator.ItemLabelProvider;

import org.eclipse.jface.viewers.TableViewer;

public class ShowPathAction extends TabulatorAction{
    public ShowPathAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	TableViewer tableview = tabulator.getTabulator().getView();
	// The cast needs the viewer's label provider to be an ItemLabelProvider or a subclass such as
	// AllItemLabelProvider.
	ItemLabelProvider lp = (ItemLabelProvider)(tableview.getLabelProvider());
	boolean fullpath = lp.isFullpath();
	lp.showFullpath(!fullpath);
	// The refresh is needed because showFullpath only sets a flag.
	tableview.refresh();
    }
    
}
