/*
 * Asks the tabulator to refresh itself each time the action runs.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;

/**
 * Tabulatorのアクション群
 * @see TabulatorAction
 */
public class SyncAction extends TabulatorAction{
    
    public SyncAction(Tabulator tv) {
	super(tv);
    }
    
    public void run() {
	tabulator.refresh();
    }
    
}
