/*
 * JFace action that, when run, asks the shared client to show a fixed "Action 1" message.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.jface.action.Action;

final class Action1Action extends Action {
	
private final XooNIpsClient client;

    Action1Action(XooNIpsClient client) {
        this.client = client;
    }
    
    public void run() {
        client.showMessage("Action 1 executed");
    }

}
