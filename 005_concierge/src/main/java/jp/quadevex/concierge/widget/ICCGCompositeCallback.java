/*
 * Lets the owner approve or veto edits to the title text and icon.
 */
package jp.quadevex.concierge.widget;

public interface ICCGCompositeCallback {
	boolean textModify(String text);

	boolean imageModify(String path);
}
