/*
 * Callback base class; subclasses override only the notifications they need.
 */
package jp.quadevex.concierge.plugin.footprint;

import org.w3c.dom.Document;

public abstract class FootprintDialogListener {
	public void saveClicked(Document doc) {
	}

	public void closeClicked(Document doc) {
	}
};
