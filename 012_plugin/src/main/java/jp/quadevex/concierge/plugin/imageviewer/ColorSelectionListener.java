/*
 * Callback that receives each color picked in ColorDialog.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import org.eclipse.swt.graphics.Color;

public abstract class ColorSelectionListener {
	public abstract void colorSelected(Color c);
}
