/*
 * Validator for a format-name input dialog: empty text returns a prompt asking for a name, and any
 * other text is accepted by returning null.
 */
package jp.quadevex.concierge.framework.preferences;

import org.eclipse.jface.dialogs.IInputValidator;

final class ReferenceFormatPreferencePage$7$1 implements IInputValidator{
	final ReferenceFormatPreferencePage$7 owner;
	ReferenceFormatPreferencePage$7$1(ReferenceFormatPreferencePage$7 owner){
		this.owner = owner;
	}
	public String isValid(String newText) {
		if(newText.length() == 0){
			return "Please input Format Name.";
		}
		return null;
	}
}
