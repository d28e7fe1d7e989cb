/*
 * Asks for a dataset name and a BibTeX entry type by reusing the inherited name-and-type dialog,
 * supplying only the title, the caption and the list of type names.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.BibTeX;

import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingData;
import jp.quadevex.concierge.plugin.exportreference.preferences.NameAndTypeDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NameAndBibTeXEntryTypeDialog extends NameAndTypeDialog {

	/**
	 * @param parentShell
	 */
	protected NameAndBibTeXEntryTypeDialog(Shell parentShell) {
		
		super(parentShell);
	}


	protected Control createDialogArea(Composite parent) {
		return createDialogArea(parent, "Name and BibTeX EntryType", "Entry Type:");
	}

	/**
	 * Converts the inherited typesIndex into an entry type string through BibTeXMappingData.
	 */
	public String getType() {
		
		return BibTeXMappingData.getEntryType(typesIndex);
	}

	protected String[] getTypes() {

		return BibTeXMappingData.getEntryTypes();
	}

}
