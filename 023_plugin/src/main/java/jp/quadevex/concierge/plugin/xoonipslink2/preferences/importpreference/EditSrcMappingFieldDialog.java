/*
 * A dialog for choosing which XooNIps fields feed one mapping field. It lists the item type's
 * usable fields as a check list and pre-checks those already among the field's sources. On OK it
 * replaces the sources with the checked names. The MappingField is edited in place, so the caller
 * sees the change through its own reference, while Cancel leaves it as it was. Rows are raw field
 * names, and the label provider shows each one's display name.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 【入力元】フィールドを編集するためのダイアログボックス。
 * 
 */
public class EditSrcMappingFieldDialog extends Dialog {
	/**
	 * Created in createDialogArea and read in buttonPressed, so the dialog area must be built
	 * before OK is handled.
	 */
	protected CheckboxTableViewer tableView = null;
	protected XooNIpsItemType xnpItemType = null;
	protected MappingField mappingField = null;

	/**
	 * コンストラクタ
	 * @param parentShell ダイアログボックスの親シェル
	 * @param xnpItemType XooNIpsアイテムタイプ
	 * @param mappingField 編集するマッピングフィールド
	 */
	public EditSrcMappingFieldDialog(final Shell parentShell, XooNIpsItemType xnpItemType, MappingField mappingField) {
		super(parentShell);
		this.xnpItemType = xnpItemType;
		this.mappingField = mappingField;
	}

	/**
	 * テーブルビューアのラベルプロバイダクラス
	 */
	class TableViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			if (obj instanceof String) {
				String fieldName = (String) obj;
				// Rows are field-name strings; any other element shows no text.
				return xnpItemType.getDisplayName(fieldName);
			}
			return null;
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}

	/**
	 * ダイアログボックスのコントロールを生成する。
	 * 
	 * @param parent ダイアログボックスの親コントロール
	 * @return ダイアログボックスのコントロール
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Set XooNIps Field");

		parent.setLayout(new GridLayout(1, false));
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// --------------------------------
		// check box table viewer
		// --------------------------------
		// create table viewer
		tableView = CheckboxTableViewer.newCheckList(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		tableView.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableView.setLabelProvider(new TableViewLabelProvider());
		tableView.getTable().setLinesVisible(true);
		// create a column
		TableColumn tc = new TableColumn(tableView.getTable(), SWT.LEFT, 0);
		tc.setResizable(false);
		// set resize listener
		tableView.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if (col.length > 0) {
					col[col.length - 1].setWidth(r.width);
				}
			}
		});

		// ----------------------------------------------------------------
		// set data
		// ----------------------------------------------------------------
		String[] fieldNames = xnpItemType.getFieldNames();
		ArrayList<String> srcAL = mappingField.getSrc();
		for (int i = 0; i < fieldNames.length; i++) {
			try {
				// Only fields accepted by canUseXooNIpsTypeField are listed. A field whose type
				// lookup throws is skipped.
				if (ImportPreferenceDialog.canUseXooNIpsTypeField(fieldNames[i], xnpItemType.getFieldType(fieldNames[i])) == true) {
					tableView.add(fieldNames[i]);
					// A row is checked if any existing source equals its field name. Sources that
					// match no listed row are not shown, so they are dropped on OK.
					for (int j = 0; j < srcAL.size(); j++) {
						if (srcAL.get(j).equals(fieldNames[i])) {
							tableView.setChecked(fieldNames[i], true);
						}
					}
				}
			} catch (Exception excp) {
				excp.getStackTrace();
			}
		}

		return composite;
	}

	/**
	 * ダイアログボックスの初期大きさを返す。
	 * @return ダイアログボックスの横・縦の大きさ
	 */
	protected Point getInitialSize() {
		return new Point(320, 480);
	}

	/**
	 * OKボタンとCancelボタンを追加する。
	 * @param parent ダイアログボックスの親コントロール
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * OK時の処理を実装する。
	 * @param buttonId ボタンID
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The checked elements are the field-name strings added above. Checking nothing sets
			// an empty source list.
			Object[] elems = tableView.getCheckedElements();
			if (elems != null) {
				String[] values = new String[elems.length];
				for (int i = 0; i < elems.length; i++) {
					values[i] = (String) elems[i];
				}
				mappingField.setSrc(values);
			}
		}
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}
}
