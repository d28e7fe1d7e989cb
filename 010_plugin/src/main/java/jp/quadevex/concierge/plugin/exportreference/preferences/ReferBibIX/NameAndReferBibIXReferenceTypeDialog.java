/*
 * Fills the inherited name-and-type dialog with Refer/BibIX reference types. createDialogArea
 * passes the title and caption, getTypes supplies the choices, and getType turns the inherited
 * typesIndex into a reference type string, both through ReferBibIXMappingData.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.ReferBibIX;

import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingData;
import jp.quadevex.concierge.plugin.exportreference.preferences.NameAndTypeDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for entering a dataset name and a Refer/BibIX reference type.
 */
public class NameAndReferBibIXReferenceTypeDialog extends NameAndTypeDialog {

	/**
	 * @param parentShell
	 */
	protected NameAndReferBibIXReferenceTypeDialog(Shell parentShell) {

		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {
		return createDialogArea(parent, "Name and Refer/BibIX ReferenceType", "Reference Type:");
	}

	/**
	 * Read by EditReferBibIXDatasetListDialog after open() returns OK.
	 */
	public String getType() {
		
		return ReferBibIXMappingData.getReferenceType(typesIndex);
	}

	protected String[] getTypes() {
		
		return ReferBibIXMappingData.getReferenceTypes();
	}

}
