/*
 * Toggles the tabulator's expanded state by passing the opposite of isExpanded to ExpandIndexer.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;

public class ExpandAction extends TabulatorAction{
    public ExpandAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	tabulator.ExpandIndexer(!tabulator.isExpanded());
    }
    
}
