/*
 * Two-page dialog that asks for a database name and a folder. A StackLayout holds both pages: the
 * first has a read-only combo of the given names and a location field with a Browse button, and
 * the second echoes the choices for confirmation. buttonPressed reads which page is on top to
 * decide what Back, Next and Cancel do, so Next on the second page acts as Finish. After an OK
 * return, getDatabaseName and getDatabaseDirectory give the values captured when Next left the
 * first page.
 */
package jp.quadevex.concierge.framework;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatabaseConfigDialog extends Dialog{
	private ArrayList<String> dbnames=null;
	/**
	 * Custom button ids. buttonPressed is overridden without calling the base class, so it alone
	 * decides what each button does.
	 */
	private static final int BACK_BUTTON=10001; //Back
	private static final int NEXT_BUTTON=10002; //Next
	private static final int CANCEL_BUTTON=10003; //cancel
	private Composite root=null; //root
	private Composite comp1=null; //database selection composite
	private Composite comp2=null; //database description composite

	private CLabel messagelabel=null;
	private Combo dbcombo=null;
	private Text dbpath=null;
	private Button pathbtn=null;
	private Label dblabel=null;
	private Label pathlabel=null;
	/**
	 * Both values are copied from the widgets only when Next leaves the first page; if the user
	 * cancels before that, both stay null.
	 */
	private String databasename=null; //selected database name
	private String databasepath=null; //selected database path
	private boolean cancelenabled=true;
	protected DatabaseConfigDialog(Shell parentShell,ArrayList<String> dbnames,boolean cancelenabled) {
		super(new Shell(parentShell));
		this.dbnames=dbnames;
		this.cancelenabled=cancelenabled;
		// Border and title only, with no close box, so the user leaves the dialog through the
		// custom buttons, and Cancel may be disabled.
		this.setShellStyle(SWT.BORDER|SWT.TITLE);
	}
	/**
	 * On the first page, Next copies the combo and path into the result fields and confirmation
	 * labels, renames itself Finish and shows the second page. On the second page, Back returns to
	 * the first page and Finish closes with OK. Cancel closes with CANCEL from either page, and
	 * Back does nothing on the first page.
	 */
	protected void buttonPressed(int buttonId)
	{
		StackLayout sl=(StackLayout)root.getLayout();
		Composite comp=(Composite)sl.topControl;
		if(comp.equals(comp1))
		{
			switch(buttonId)
			{
			case NEXT_BUTTON: //Next>
				databasename=this.dbcombo.getText();
				databasepath=this.dbpath.getText();
				dblabel.setText(databasename);
				pathlabel.setText(databasepath);
				this.getButton(NEXT_BUTTON).setText("Finish");
				messagelabel.setText("    If OK, click Finish.");
				sl.topControl=comp2;
				// Back is enabled here and never disabled again, so after returning to the first
				// page it stays enabled but has no effect there.
				this.getButton(BACK_BUTTON).setEnabled(true);
				this.getButton(NEXT_BUTTON).setEnabled(true);
				root.layout();
				break;
			case CANCEL_BUTTON: //Cancel
				this.setReturnCode(CANCEL);
				close();
				break;
			}
		}
		else
		{
			switch(buttonId)
			{
			case BACK_BUTTON:
				messagelabel.setText("    OK.");
				this.getButton(NEXT_BUTTON).setText("Next >");
				sl.topControl=comp1;
				root.layout();
				break;
			case NEXT_BUTTON: //Finish
				this.setReturnCode(OK);
				close();
				break;
			case CANCEL_BUTTON: //Cancel
				this.setReturnCode(CANCEL);
				close();
				break;
			}
		}
	}
	/**
	 * Back and Next start disabled, and only the location field's listener enables Next. Cancel
	 * follows the constructor flag. Next is the default button, so pressing Enter triggers it.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		Button backbtn=this.createButton(parent, BACK_BUTTON, "< Back", false);
		Button nextbtn=this.createButton(parent, NEXT_BUTTON, "Next >", true);
		Button cancelbtn=this.createButton(parent, CANCEL_BUTTON, "Cancel", false);
		backbtn.setEnabled(false);
		nextbtn.setEnabled(false);
		cancelbtn.setEnabled(cancelenabled);
	}
	protected Control createDialogArea(Composite parent) {
		Composite proot=(Composite)super.createDialogArea(parent);
		GridLayout gl=new GridLayout(1,false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		proot.setLayout(gl);
		Composite top=new Composite(proot,SWT.NONE);
		top.setLayout(new GridLayout(2,false));
		top.setLayoutData(new GridData(SWT.FILL,SWT.LEFT,true,false));
		GraphicUtil.setBackground(top, SWT.COLOR_WHITE);
		Label tl=new Label(top,SWT.NONE);
		tl.setLayoutData(new GridData(SWT.FILL,SWT.LEFT,true,false));
		tl.setText("Database configuration");
		GraphicUtil.setBackground(tl, SWT.COLOR_WHITE);
		Label imgl=new Label(top,SWT.NONE);
		GridData igd=new GridData(SWT.RIGHT,SWT.CENTER,false,false);
		igd.verticalSpan=2;
		imgl.setLayoutData(igd);
		// Both images are disposed together when the header image label is disposed, so the error
		// image used by the location listener lasts as long as the dialog area.
		final Image headerimage=FrameworkPlugin.getImageDescriptor("icons/wizard.png").createImage();
		final Image errorimage=FrameworkPlugin.getImageDescriptor("icons/error.gif").createImage();
		imgl.setImage(headerimage);
		imgl.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				headerimage.dispose();
				errorimage.dispose();
			}
		});
		GraphicUtil.setBackground(imgl, SWT.COLOR_WHITE);
		messagelabel=new CLabel(top,SWT.NONE);
		messagelabel.setLayoutData(new GridData(SWT.FILL,SWT.LEFT,true,false));
		messagelabel.setText("    Select a database and its location.");
		GraphicUtil.setBackground(messagelabel, SWT.COLOR_WHITE);
		root=new Composite(proot,SWT.NONE);
		root.setLayout(new StackLayout());
		root.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		comp1=new Composite(root,SWT.NONE);
		comp1.setLayout(new GridLayout(1,false));
		Group gr1=new Group(comp1,SWT.NONE);
		gr1.setLayout(new GridLayout(1,false));
		gr1.setLayoutData(new GridData(SWT.FILL,SWT.LEFT,true,false));
		gr1.setText("Database");
		// Only the supplied names can be chosen, and the first is preselected. With an empty list
		// nothing is selected, and Next then captures an empty name.
		dbcombo=new Combo(gr1,SWT.READ_ONLY);
		dbcombo.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
		for(int i=0;i<dbnames.size();i++)
		{
			dbcombo.add(dbnames.get(i));
		}
		if(dbcombo.getItemCount()>0)
		{
			dbcombo.select(0);
		}
		Group gr2=new Group(comp1,SWT.NONE);
		gr2.setLayout(new GridLayout(2,false));
		gr2.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		gr2.setText("Database location");
		dbpath=new Text(gr2,SWT.BORDER);
		GridData dbgd=new GridData(SWT.FILL,SWT.CENTER,true,false);
		dbgd.widthHint=320;
		dbpath.setLayoutData(dbgd);
		// Runs on every edit. Blank or whitespace-only text, or a path that does not exist,
		// disables Next and shows the error image; any existing file or folder enables it. For
		// example, a single space disables Next. The existence test uses the untrimmed text.
		dbpath.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(dbpath.getText().trim().length()==0)
				{
					getButton(NEXT_BUTTON).setEnabled(false);
					messagelabel.setImage(errorimage);
					messagelabel.setText("Location is not specified.");
				}
				else
				{
					File f=new File(dbpath.getText());
					if(f.exists())
					{
						getButton(NEXT_BUTTON).setEnabled(true);
						messagelabel.setText("  OK.");
						messagelabel.setImage(null);
					}
					else
					{
						getButton(NEXT_BUTTON).setEnabled(false);
						messagelabel.setImage(errorimage);
						messagelabel.setText("Selected location does not exist.");
					}
				}
			}
		});
		pathbtn=new Button(gr2,SWT.NONE);
		pathbtn.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		pathbtn.setText("Browse...");
		pathbtn.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// Only a non-empty choice replaces the field; setText then fires the modify
				// listener, which validates the path and updates Next.
				DirectoryDialog dd=new DirectoryDialog(root.getShell());
				dd.setMessage("Select database location");
				dd.setText("Database location");
				String path=dd.open();
				if(path!=null&&path.length()>0)
				{
					dbpath.setText(path);
				}
			}
		});
		comp2=new Composite(root,SWT.NONE);
		comp2.setLayout(new GridLayout(1,false));
		Group gr3=new Group(comp2,SWT.NONE);
		gr3.setLayout(new GridLayout(2,false));
		gr3.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		gr3.setText("Confirmation of the configuration");
		Label dl=new Label(gr3,SWT.NONE);
		dl.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
		dl.setText("Database:");
		dblabel=new Label(gr3,SWT.NONE);
		dblabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		Label pl=new Label(gr3,SWT.NONE);
		pl.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
		pl.setText("Location:");
		pathlabel=new Label(gr3,SWT.NONE);
		pathlabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		StackLayout sl=(StackLayout)root.getLayout();
		sl.topControl=comp1;
		return root;
	}
	/**
	 * Places the shell at a fixed screen position and gives it its preferred size, which the
	 * 320-pixel width hint of the location field helps set.
	 */
	protected void initializeBounds() {
		this.getShell().setLocation(400, 240);
		this.getShell().setSize(getShell().computeSize(-1, -1));
	}
	public String getDatabaseName()
	{
		return databasename;
	}
	public String getDatabaseDirectory()
	{
		return databasepath;
	}
}
