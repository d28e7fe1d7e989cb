/*
 * Edits a working list of Refer/BibIX mapping entries. The constructor copies the given entries
 * into a list owned by the dialog. createDialogArea wires an add handler that asks for a name and
 * reference type and a delete handler that drops the selected entry. Both change that list and
 * then refresh the inherited table viewer. The list and handlers go to the superclass, and after
 * closing the caller reads the list back with getMappingDataList.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.ReferBibIX;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingData;
import jp.quadevex.concierge.plugin.exportreference.preferences.EditDatasetListDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

public class EditReferBibIXDatasetListDialog extends
		EditDatasetListDialog {

	private ArrayList<ReferBibIXMappingData> mappingDataList = null;

	/**
	 * @param parentShell
	 * @param typedoc
	 * @param al
	 */
	public EditReferBibIXDatasetListDialog(Shell parentShell, Document typedoc, 
			ArrayList<ReferBibIXMappingData> al) {
		
		super(parentShell, typedoc);
		
		// A new list, so edits here leave the caller's list unchanged while sharing its entries. A
		// null argument gives an empty list.
		mappingDataList = new ArrayList<ReferBibIXMappingData>();
		if (al != null) {
			mappingDataList.addAll(al);
		}
	}

	protected Control createDialogArea(Composite parent) {
		
		SelectionAdapter newButtonSelectionAdapter = new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				
				NameAndReferBibIXReferenceTypeDialog dlg = 
					new NameAndReferBibIXReferenceTypeDialog(button.getShell());
				
				// Cancel adds nothing; on OK the name and type are combined with the inherited
				// typedoc, and repeated names are accepted.
				if (dlg.open() == Dialog.OK) {
					ReferBibIXMappingData data = new ReferBibIXMappingData(
							dlg.getDataSetName(),
							dlg.getType(),
							typedoc);
					
					mappingDataList.add(data);
					datasetTableView.refresh();
				}
				
				
			}
		};

		SelectionAdapter delButtonSelectionAdapter = new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				
				IStructuredSelection selection = (IStructuredSelection)datasetTableView.getSelection();
				
				if (selection == null) {
					return;
				}
				
				Object obj = selection.getFirstElement();
				
				// With nothing selected the first element is null and nothing happens. With
				// several selected, only the first is removed.
				if (obj == null || !(obj instanceof ReferBibIXMappingData)) {
					return;
				}
				
				ReferBibIXMappingData data = (ReferBibIXMappingData)obj;
				
				mappingDataList.remove(data);
				
				datasetTableView.refresh();
				
			}
		};

		return createDialogArea(parent, "ReferenceType", mappingDataList,
				newButtonSelectionAdapter,
				delButtonSelectionAdapter);
	}

	/**
	 * The same list the dialog edited, not a copy.
	 */
	public ArrayList<ReferBibIXMappingData> getMappingDataList() {
		return mappingDataList;
	}

}
