/*
 * Builds a preference page for picking one of the databases reported by FrameworkPlugin and
 * editing that database's properties, each shown as a label and a text row, with a browse button
 * for path-type properties. Picking a combo entry rebuilds the rows through setDatabaseProperty,
 * which records the shown database in curdbname. On OK, after a confirmation, the chosen name and
 * every row's value go into the plugin's preference store, and the workbench is restarted.
 */
package jp.quadevex.concierge.framework.preferences;

import java.util.ArrayList;

import jp.quadevex.concierge.database.IDatabasePlugin;
import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class DatabasePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	Composite _parent;
	Composite _propcomp;
	Combo _combo;
	/**
	 * Name of the database whose rows are on screen; setDatabaseProperty skips rebuilding when
	 * asked for this same name.
	 */
	String curdbname = "";
	/**
	 * Rows currently inside _propcomp; they belong to the page and are disposed on every rebuild.
	 */
	ArrayList<Property> properties = new ArrayList<Property>();

	/**
	 * One three-column grid row: a label, a text field and, only for path properties, a browse
	 * button.
	 */
	private class Property {
		public Label label;
		public Text text;
		public Button button;

		public Property(Composite parent, String title, String value,
				String btitle) {
			label = new Label(parent, SWT.NONE);
			label.setLayoutData(new GridData(SWT.NONE));
			label.setText(title);
			text = new Text(parent, SWT.NONE);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText(value);
			// A row without a button lets its value field span the last two grid columns, so the
			// next row's label starts in the first column.
			if (btitle == null) {
				((GridData) text.getLayoutData()).horizontalSpan = 2;
				return;
			}
			button = new Button(parent, SWT.NONE);
			button.setLayoutData(new GridData(SWT.NONE));
			button.setText(btitle);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A cancelled directory chooser returns null, which leaves the typed value
					// unchanged.
					DirectoryDialog dd = new DirectoryDialog(button.getShell(),
							SWT.OPEN);
					String path = dd.open();
					if (path != null) {
						text.setText(path);
					}
				}
			});
		}

		/**
		 * The label text is also the preference key that performOk writes the value under.
		 */
		public String getProperty() {
			return label.getText();
		}

		public String getValue() {
			return text.getText();
		}

		public void dispose() {
			label.dispose();
			text.dispose();
			if (button != null)
				button.dispose();
		}
	}

	private boolean showConfirm(String message) {
		return MessageDialog.openConfirm(getShell(),
				"Database Preference", message);
	}

	private void setDatabaseProperty(String dbname) {
		// Choosing the database already shown keeps the user's unsaved edits instead of reloading
		// the stored values.
		if (dbname.compareTo(curdbname) == 0) {
			return;
		}
		// Old rows are disposed before new ones are created, so _propcomp holds only the current
		// database's controls.
		for (int i = 0; i < properties.size(); i++) {
			properties.get(i).dispose();
		}
		properties.clear();
		IDatabasePlugin db = FrameworkPlugin.getDatabasePlugin(dbname);
		ArrayList props = db.getProperties();
		for (int i = 0; i < props.size(); i++) {
			String pn = (String) props.get(i);
			Byte type = db.getPropertyType(pn);
			// Path-type properties get a "..." browse button; any other type gets a null button
			// title, so its text field spans two columns.
			properties
					.add(new Property(
							_propcomp,
							pn,
							db.getProperty(pn),
							(type == IDatabasePlugin.PROP_TYPE_PATH) ? "..."
									: null));
		}
		curdbname = dbname;
		// A recursive relayout is needed because controls were added and removed after the page
		// was first laid out.
		_parent.layout(true, true);

	}

	public DatabasePreferencePage() {
		super("Database");
	}

	public void init(IWorkbench workbench) {

	}

	@Override
	public boolean performOk() {
		// Declining returns the cancel result, so nothing is stored and no restart happens.
		if (!showConfirm("Changing database property requires restart the application.")) {
			return super.performCancel();
		}
		// With no databases, createContents returned before the property rows were built, so there
		// is nothing to store.
		if (_combo.getItemCount() > 0) {
			FrameworkPlugin.getDefault().getPreferenceStore().setValue("CCGDatabaseName", _combo.getText());
			for (int i = 0; i < properties.size(); i++) {
				Property p = properties.get(i);
				FrameworkPlugin.getDefault().getPreferenceStore().setValue(p.getProperty(), p.getValue());
			}
		}
		PlatformUI.getWorkbench().restart();
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
	}

	@Override
	protected Control createContents(Composite parent) {
		// Removes the Restore Defaults and Apply buttons, which is why performDefaults can stay
		// empty.
		noDefaultAndApplyButton();
		_parent = parent;
		GridLayout layout = new GridLayout(1, false);
		parent.setLayout(layout);

		_combo = new Combo(parent, SWT.NONE);
		ArrayList dbs = FrameworkPlugin.getAllDatabases();
		for (int i = 0; i < dbs.size(); i++) {
			_combo.add((String) dbs.get(i));
		}
		// No databases: the page shows only an empty combo, and _propcomp and the selection
		// listener are never created.
		if (_combo.getItemCount() == 0) {
			return parent;
		}
		_combo.select(0);
		_combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setDatabaseProperty(_combo.getText());
			}
		});

		_propcomp = new Composite(parent, SWT.NONE);
		_propcomp.setLayout(new GridLayout(3, false));
		_propcomp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.FILL_BOTH));

		// Index 0 matches the combo entry selected above, so the rows shown agree with the
		// selection.
		setDatabaseProperty((String) dbs.get(0));

		return parent;
	}

	@Override
	protected void contributeButtons(Composite parent) {
	}
}
