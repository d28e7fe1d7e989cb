/*
 * JFace action that, when run, asks the shared client to show a fixed "Action 2" message.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.jface.action.Action;

final class Action2Action extends Action {
	
private final XooNIpsClient client;

	Action2Action(XooNIpsClient client) {
        this.client = client;
    }
	
	public void run() {
        client.showMessage("Action 2 executed");
    }

}
