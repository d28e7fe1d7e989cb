/*
 * Base class for the tabulator's JFace actions; it keeps the Tabulator view that each subclass's
 * run method works on.
 */
package jp.quadevex.concierge.plugin.tabulator.actions;

import jp.quadevex.concierge.plugin.Tabulator;

import org.eclipse.jface.action.Action;

/**
 * Tabulatorのアクションフレームワーク
 * @see Tabulator
 */

public class TabulatorAction extends Action{
    /**
     * Set once in the constructor; subclasses reach the table through
     * tabulator.getTabulator().getView().
     */
    protected Tabulator tabulator = null;
    
    public TabulatorAction(Tabulator tv) {
	tabulator = tv;
    }
}
