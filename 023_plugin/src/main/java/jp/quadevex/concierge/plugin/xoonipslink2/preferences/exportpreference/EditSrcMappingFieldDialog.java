/*
 * Lets the user pick which Concierge item type elements feed one mapping field. Every element name
 * in the item type document is shown as a row of a one-column checkbox table, and names already
 * among the field's sources start checked. The column is kept as wide as the table's client area
 * by a resize listener. On OK the checked names replace the field's sources; on Cancel the field
 * is left unchanged.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EditSrcMappingFieldDialog extends Dialog {

	protected CheckboxTableViewer tableView = null;

	protected Document typedoc = null; // concierge item type document

	protected MappingField mappingField = null; // mapping field which has src and dst.

	public EditSrcMappingFieldDialog(Shell parentShell, Document typedoc, MappingField mappingField) {
		super(parentShell);
		this.typedoc = typedoc;
		this.mappingField = mappingField;
	}

	class TableViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			if (obj instanceof String) {
				return (String) obj;
			}
			return null;
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText("Set Concierge Item Type Field");

		parent.setLayout(new GridLayout(1, false));

		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		tableView = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		tableView.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableView.setLabelProvider(new TableViewLabelProvider());

		tableView.getTable().setLinesVisible(true);

		// table column setting
		TableColumn tc = new TableColumn(tableView.getTable(), SWT.LEFT, 0);
		// The single column is not user-resizable because the resize listener below sets its
		// width.
		tc.setResizable(false);

		// auto width size
		tableView.getControl().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn[] col = table.getColumns();
				if (col.length > 0) {
					// Only the last column is stretched; with the one column created here, it
					// fills the whole visible width.
					col[col.length - 1].setWidth(r.width);
				}
			}
		});

		// Concierge itemtype elements
		ArrayList<Element> typeElems = TypeDomImpl.getAllElements(typedoc);

		// check current mapping data
		ArrayList<String> srcAL = mappingField.getSrc();

		// list up concierge item type
		for (int i = 0; i < typeElems.size(); i++) {
			try {
				// Each name is added as a plain String, which is what the label provider and the
				// cast on OK expect.
				String elemName = TypeDomImpl.getElementName(typeElems.get(i));
				tableView.add(elemName);
				// check src element name
				for (int j = 0; j < srcAL.size(); j++) {
					// A name listed twice in the sources just gets checked again, which has no
					// extra effect.
					if (srcAL.get(j).equals(elemName)) {
						tableView.setChecked(elemName, true);
					}
				}
			}
			catch (Exception excp) {
				// A failure while listing one element skips that element and the loop goes on with
				// the rest.
				excp.getStackTrace();
			}
		}

		return composite;
	}

	protected Point getInitialSize() {
		// Fixed starting size of 320 by 480 pixels.
		return new Point(320, 480);
	}

	/**
	 * Create the ok and cancel buttons
	 * 
	 * @param parent the parent composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Checked elements come back in table order; if nothing is checked, the field's
			// sources become an empty array.
			Object[] elems = tableView.getCheckedElements();
			if (elems != null) {
				String[] values = new String[elems.length];
				for (int i = 0; i < elems.length; i++) {
					values[i] = (String) elems[i];
				}
				mappingField.setSrc(values);
			}
		}
		// The return code records which button closed the dialog so the caller can tell OK from
		// Cancel.
		setReturnCode(buttonId);
		close();
		super.buttonPressed(buttonId);
	}
}
