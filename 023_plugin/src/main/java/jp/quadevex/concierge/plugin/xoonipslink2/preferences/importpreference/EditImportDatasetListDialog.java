/*
 * A dialog that edits the list of import mapping data sets for one XooNIps item type. It works on
 * its own copy of the list, which getMappingDataList returns afterwards. The New button asks for a
 * name and a Concierge type and appends a mapping built from them. The Delete button removes the
 * first selected entry. Both buttons refresh the inherited table view.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.EditDatasetListDialog;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditImportDatasetListDialog extends EditDatasetListDialog {
	private ArrayList<ImportMappingData> mappingDataList = null;
	private XooNIpsItemType xnpItemType = null;

	public EditImportDatasetListDialog(Shell parentShell, ArrayList<ImportMappingData> al, XooNIpsItemType xnpItemType) {
		super(parentShell);
		// A copy, so adding or removing entries here leaves the list passed in unchanged. A null
		// list starts the dialog empty.
		mappingDataList = new ArrayList<ImportMappingData>();
		if (al != null) {
			mappingDataList.addAll(al);
		}
		this.xnpItemType = xnpItemType;
	}

	protected Control createDialogArea(Composite parent) {
		// 【新規】ボタンを押下したとき実行される処理を決める
		SelectionAdapter newButtonSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.getSource();
				NameAndConciergeTypeDialog dlg = new NameAndConciergeTypeDialog(button.getShell());
				if (dlg.open() == Window.OK) {
					// The new mapping pre-fills its fields by matching the chosen type's element
					// names against this item type's field names.
					ImportMappingData data = new ImportMappingData(dlg.getDataSetName(), dlg.getType(), xnpItemType);
					mappingDataList.add(data);
					datasetTableView.refresh();
				}
			}
		};
		// 【削除】ボタンを押下したとき実行される処理を決める
		SelectionAdapter delButtonSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) datasetTableView.getSelection();
				if (selection == null) {
					return;
				}
				Object obj = selection.getFirstElement();
				if (obj != null && obj instanceof ImportMappingData) {
					ImportMappingData data = (ImportMappingData) obj;
					// ArrayList.remove removes the first entry equal to the selected object.
					mappingDataList.remove(data);
					datasetTableView.refresh();
				}
			}
		};

		// mappingDataList is handed to the superclass as the table data, so the refresh calls
		// above show the changed list.
		return createDialogArea(parent, "Concierge", mappingDataList,
			newButtonSelectionAdapter, delButtonSelectionAdapter);
	}

	public ArrayList<ImportMappingData> getMappingDataList() {
		return mappingDataList;
	}

}
