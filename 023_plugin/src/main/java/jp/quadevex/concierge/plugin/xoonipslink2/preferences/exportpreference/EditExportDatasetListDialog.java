/*
 * Edits a working copy of a list of export mapping entries in a dialog. The new button opens a
 * name-and-item-type dialog and, on OK, appends an entry built from the chosen name and type plus
 * the Concierge item type document. The delete button removes the first selected entry. Both
 * handlers refresh the shared table viewer after changing the list. The caller reads the edited
 * list back through the getter once the dialog closes.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.EditDatasetListDialog;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * preference dialog for edit dataset list
 * 
 */
public class EditExportDatasetListDialog extends EditDatasetListDialog {

	private ArrayList<ExportMappingData> mappingDataList = null;

	private XooNIpsItemType[] xnpItemTypes = null;

	private Document typedoc = null;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            parentShell dialog
	 * @param al
	 *            dataset list
	 * @param typedoc
	 *            Concierge item type document
	 * @param xnpItemTypes
	 *            selectable XooNIps item types
	 */
	public EditExportDatasetListDialog(Shell parentShell, ArrayList<ExportMappingData> al, Document typedoc,
			XooNIpsItemType[] xnpItemTypes) {
		super(parentShell);
		// Entries are copied into a new list, so adds and removes made here leave the caller's
		// list as it was; the entry objects themselves are shared, and a null argument just starts
		// an empty list.
		mappingDataList = new ArrayList<ExportMappingData>();
		if (al != null) {
			mappingDataList.addAll(al);
		}
		this.xnpItemTypes = xnpItemTypes;
		this.typedoc = typedoc;
	}

	/**
	 * dialog area
	 * 
	 * @param parent
	 * @return composite
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		SelectionAdapter newButtonSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				NameAndXooNIpsItemTypeDialog dlg = new NameAndXooNIpsItemTypeDialog(button.getShell(), xnpItemTypes);
				if (dlg.open() == Dialog.OK) {
					// The new entry's field mapping is derived at once from the chosen type and
					// the item type document held since construction.
					ExportMappingData data = new ExportMappingData(dlg.getDataSetName(), dlg.getType(), typedoc);
					mappingDataList.add(data);
					// The viewer must be refreshed after the list changes or the new row would not
					// appear.
					datasetTableView.refresh();
				}
			}
		};

		SelectionAdapter delButtonSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) datasetTableView.getSelection();
				if (selection == null)
					return;

				Object obj = selection.getFirstElement();
				if (obj == null || !(obj instanceof ExportMappingData))
					return;

				ExportMappingData data = (ExportMappingData) obj;
				// Removal goes by equals and drops only the first matching entry.
				mappingDataList.remove(data);

				datasetTableView.refresh();
			}
		};

		return createDialogArea(parent, "XooNIps", mappingDataList, newButtonSelectionAdapter, delButtonSelectionAdapter);
	}

	/**
	 * get Mapping Data List
	 * 
	 * @return mapping data list
	 */
	public ArrayList<ExportMappingData> getMappingDataList() {
		// Returns the dialog's working list itself, not a copy, so later changes to it are seen by
		// the dialog.
		return mappingDataList;
	}
}
