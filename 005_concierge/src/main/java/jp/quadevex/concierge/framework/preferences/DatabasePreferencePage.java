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

/**
 * Preference page that picks a database plugin from a combo and edits that plugin's properties. OK
 * stores the values and restarts the workbench.
 */
public class DatabasePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	Composite _parent;
	Composite _propcomp;
	Combo _combo;
	/**
	 * Name whose property rows are currently shown. It starts empty so the first call always
	 * builds rows.
	 */
	String curdbname = "";

	/**
	 * One row in the three-column property grid: a label with the property name, a text field, and
	 * a browse button only for path-type properties.
	 */
	class Property {
		public Label label;
		public Text text;
		public Button button;
		public Property(Composite parent, String title, String value, String btitle)
		{
			label = new Label(parent, SWT.NONE);
			label.setLayoutData(new GridData(SWT.NONE));
			label.setText(title);
			text = new Text(parent, SWT.NONE);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText(value);
			if(btitle == null)
			{
				return;
			}
			button = new Button(parent, SWT.NONE);
			button.setLayoutData(new GridData(SWT.NONE));
			button.setText(btitle);
			button.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dd = new DirectoryDialog(button.getShell(), SWT.OPEN);
					String path = dd.open();
					// A cancelled dialog returns null, which leaves the text unchanged.
					if(path != null)
						text.setText(path);
				}});
		}
		/**
		 * The label text is the property name, and it is used as the preference key when saving.
		 */
		public String getProperty()
		{
			return label.getText();
		}
		public String getValue()
		{
			return text.getText();
		}
		public void dispose()
		{
			label.dispose();
			text.dispose();
			if(button != null)
				button.dispose();
		}
	}
	
	ArrayList properties = new ArrayList();
		
	private boolean showConfirm(String message) {
		return MessageDialog.openConfirm(_parent.getShell(), 
				"Database Preference",
				message);
	}
	
	
	/**
	 * Rebuilds the property rows for dbname, disposing the old widgets first. Choosing the same
	 * name again does nothing.
	 */
	final void setDatabaseProperty(String dbname) {
		if(dbname.compareTo(curdbname)==0)
			return;
		
		for(int i = 0; i < properties.size(); i++)
			((Property)properties.get(i)).dispose();
		properties.clear();
		
		IDatabasePlugin db = FrameworkPlugin.getDatabasePlugin(dbname);
		ArrayList props = db.getProperties();
		for(int i = 0; i < props.size(); i++)
		{
			String pn = (String)props.get(i);
			Byte type = db.getPropertyType(pn);
			properties.add(new Property(_propcomp, pn,
					db.getProperty(pn),
					(type == IDatabasePlugin.PROP_TYPE_PATH) ? "..." : null));
		}

		_parent.layout(true, true);

		curdbname = dbname;
	}
	/**
	 * The constructor.
	 */
	public DatabasePreferencePage() {
		super("Database");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.
	 * IWorkbench)
	 */
	public void init(IWorkbench workbench) {

	}

	@Override
	public boolean performOk() {
		
		// Declining returns the result of performCancel, which is true in PreferencePage. The page
		// then closes without storing anything.
		if(showConfirm("Changing database property requires restart the application.") == false)
			return super.performCancel();
		
		if(_combo.getItemCount() > 0)
		{
			// The chosen database name and every property value go into the same preference store,
			// keyed by property name.
			FrameworkPlugin.getDefault().getPreferenceStore().setValue("CCGDatabaseName", _combo.getText());

			for(int i = 0; i < properties.size(); i++)
			{
				Property p = ((Property)properties.get(i));
				FrameworkPlugin.getDefault().getPreferenceStore().setValue(p.getProperty(), p.getValue());
			}
		}
		
		// Runs after confirmation whether or not any values were stored.
		PlatformUI.getWorkbench().restart();
		
		return super.performOk();
	}
	
	/**
	 * Store all defaults for each field in the page. Subclasses should
	 * implement as desired.
	 */
	@Override
	protected void performDefaults() {

	}

	/**
	 * Creates and returns the SWT control for the customized body of this
	 * preference page under the given parent composite. This framework method
	 * must be implemented by concrete subclasses.
	 * <p>
	 * Note that this framework method is called automatically by the framework.
	 * Subclasses must not call this method directly, although it is
	 * <code>public</code>.
	 * </p>
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the new control
	 */
	@Override
	protected Control createContents(Composite parent_) {

		noDefaultAndApplyButton();

		_parent = parent_;

		// Controls go straight into the parent composite, whose layout is replaced with a single
		// column.
		Composite fieldEditorParent = parent_;

		GridLayout layout = new GridLayout(1, false);

		fieldEditorParent.setLayout(layout);

		_combo = new Combo(parent_, SWT.READ_ONLY);

		ArrayList dbs = FrameworkPlugin.getAllDatabases();

		for (int i = 0; i < dbs.size(); i++) {
			_combo.add((String) dbs.get(i));
		}

		// With no databases only the empty combo is shown and _propcomp stays null. performOk then
		// skips storing because the item count is 0.
		if (_combo.getItemCount() == 0) {
			return parent_;
		}

		_combo.select(0);
		
		_combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e_) {
				 
				setDatabaseProperty(_combo.getText());
			}
			
		});
		
		_propcomp = new Composite(parent_, SWT.NONE);
		_propcomp.setLayout(new GridLayout(3, false));
		_propcomp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Builds the rows for the first database to match select(0) above.
		setDatabaseProperty((String) dbs.get(0));

		return fieldEditorParent;
	}

	/**
	 * Contributes additional buttons to this page's button bar. Subclasses may
	 * reimplement this method to add more buttons. The buttons are laid out
	 * left to right in order of button index starting with index 2. Indices 0
	 * and 1 are reserved for standard user interface elements such as the
	 * default restore and apply buttons.
	 * <p>
	 * The number of columns in the parent composite will automatically be
	 * incremented after this method has been executed.
	 * </p>
	 * <p>
	 * Default implementation does nothing.
	 * </p>
	 * 
	 * @param parent
	 *            the parent composite to contain the button controls
	 */
	@Override
	protected void contributeButtons(Composite parent_) {

	}

}
