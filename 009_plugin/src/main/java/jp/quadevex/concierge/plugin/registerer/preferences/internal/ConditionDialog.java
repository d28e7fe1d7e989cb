/*
 * Modal JFace dialog for editing one filing condition: a file-name regular expression paired with
 * a type name picked from the type documents whose dialog mode is set. A test box lets the user
 * try the expression on a sample string, with both passed through RegexUtils.convert before
 * matching. The constructor stores the initial values, createDialogArea builds the widgets and
 * fills them in, buttonPressed validates on OK and copies the widget text back into the fields,
 * and getType and getRegex are read after the dialog closes. The stored name "Unclassified" is
 * shown as "Not Classify" and mapped back on the way out.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

public class ConditionDialog extends Dialog
{
	/**
	 * Display text used in place of the stored name "Unclassified"; getType turns it back, so
	 * callers only ever see "Unclassified".
	 */
	private static final String unclassify = "Not Classify";
	private String			type				= null;
	private String			regex				= null;
	private boolean			editable			= true;

	// widgets.
	private Combo			typeCombo			= null;
	private Text			nameText			= null;
	private Text			testText			= null;
	private Button			testBtn				= null;
	private Label			testLabel			= null;

	// listeners.
	private SelectionListener	listener			= null;

	public ConditionDialog(Shell parentShell, String type, String regex, boolean editable)
	{
		super(parentShell);
		// A null type is also turned into the display label, so type is never null and getType can
		// call equals on it safely.
		if (type == null || type.equals("Unclassified"))
		{
			type = unclassify;
		}
		this.type = type;
		this.regex = regex;
		this.editable = editable;
	}

	protected void handleShellCloseEvent()
	{
		super.handleShellCloseEvent();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite base = (Composite) super.createDialogArea(parent);
		base.setLayout(new GridLayout(1, false));
		base.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite comp = new Composite(base, SWT.BORDER);
		comp.setLayout(new GridLayout(4, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// file type.
		Label nameLabel = new Label(comp, SWT.RIGHT);
		GridData lgd = new GridData();
		lgd.horizontalSpan = 2;
		nameLabel.setLayoutData(lgd);
		nameLabel.setText("File name(Regular expression)");

		nameText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		GridData ngd = new GridData(GridData.FILL_HORIZONTAL);
		ngd.horizontalSpan = 2;
		nameText.setLayoutData(ngd);
		nameText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
			}
		});
		nameText.setEditable(editable);
		nameText.setEnabled(editable);

		Label typeLabel = new Label(comp, SWT.RIGHT);
		GridData tgd = new GridData();
		tgd.horizontalSpan = 1;
		typeLabel.setLayoutData(tgd);
		typeLabel.setText("Type name");

		typeCombo = new Combo(comp, SWT.READ_ONLY);
		// Only type documents with dialog mode set are offered. Each combo item stores its plugin
		// ID as data keyed by the displayed name.
		ArrayList<Document> typedocs = FrameworkPlugin.getAllTypeDocuments();
		for (int i = 0; i < typedocs.size(); i++)
		{
			if (TypeDomImpl.getDialogMode(typedocs.get(i)))
			{
				String tname = TypeDomImpl.getTypeName(typedocs.get(i));
				if (tname.equals("Unclassified"))
				{
					tname = unclassify;
				}
				typeCombo.add(tname);
				typeCombo.setData(tname, TypeDomImpl.getPluginID(typedocs.get(i)));
			}
		}
		GridData tcgd = new GridData(GridData.FILL_HORIZONTAL);
		tcgd.horizontalSpan = 3;
		typeCombo.setLayoutData(tcgd);
		typeCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
			}
		});

		Group grp = new Group(comp, SWT.NONE);
		grp.setLayout(new GridLayout(4, false));
		GridData ggd = new GridData(GridData.FILL_BOTH);
		ggd.horizontalSpan = 4;
		grp.setLayoutData(ggd);
		testText = new Text(grp, SWT.SINGLE | SWT.BORDER);
		GridData ttgd = new GridData(GridData.FILL_HORIZONTAL);
		ttgd.horizontalSpan = 3;
		testText.setLayoutData(ttgd);
		testText.setText("Input test string");
		testText.selectAll();
		// Enter in the test box runs the same check as the test button. The listener field is
		// assigned further down, but it is already set before any key can arrive because this
		// method finishes before the dialog opens.
		testText.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == SWT.CR || e.keyCode == SWT.LF)
				{
					// Passing null is harmless because widgetSelected never reads its event.
					listener.widgetSelected(null);
				}
			}

			public void keyReleased(KeyEvent e)
			{
			}
		});
		testBtn = new Button(grp, SWT.NONE);
		GridData tbgd = new GridData();
		tbgd.horizontalSpan = 1;
		testBtn.setLayoutData(tbgd);
		testBtn.setText("test");
		listener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			// Does nothing when either the sample or the expression is empty. Otherwise it writes
			// one of three results to testLabel: matched, not matched, or an illegal expression.
			public void widgetSelected(SelectionEvent e)
			{
				String teststr = testText.getText();
				if (teststr.length() == 0)
					return;
				if (nameText.getText().length() == 0)
					return;
				teststr = jp.quadevex.concierge.plugin.registerer.preferences.internal.RegexUtils.convert(teststr);
				Pattern p;
				try
				{
					p = Pattern.compile(jp.quadevex.concierge.plugin.registerer.preferences.internal.RegexUtils.convert(nameText.getText()));
				}
				catch (PatternSyntaxException ex)
				{
					testLabel.setText("Illegal regular expression.");
					return;
				}
				// matches() requires the whole converted sample to match, not just a substring of
				// it.
				Matcher m = p.matcher(teststr);
				if (m.matches())
				{
					testLabel.setText("Matched.");
				}
				else
				{
					testLabel.setText("Not matched.");
				}
			}
		};
		testBtn.addSelectionListener(listener);
		testLabel = new Label(grp, SWT.NONE);
		GridData tlgd = new GridData(GridData.FILL_HORIZONTAL);
		tlgd.horizontalSpan = 4;
		testLabel.setLayoutData(tlgd);
		testLabel.setAlignment(SWT.CENTER);

		// initialize.
		typeCombo.select(0);
		// Item 0 is selected first as a fallback. setText on a read-only combo then selects the
		// item with that text if one exists.
		if (type != null)
		{
			typeCombo.setText(type);
		}
		if (regex != null)
		{
			nameText.setText(regex);
		}
		return base;
	}

	protected void initializeBounds()
	{
		// Fixed shell size in pixels, replacing the bounds the dialog would otherwise compute.
		getShell().setSize(480, 240);
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void buttonPressed(int button)
	{
		if (button == OK)
		{
			try
			{
				// A blank or whitespace-only expression goes to the same error box as one that
				// Pattern.compile rejects. The dialog stays open so the user can correct it.
				if (nameText.getText().trim().length() == 0)
				{
					throw new Exception();
				}
				Pattern.compile(jp.quadevex.concierge.plugin.registerer.preferences.internal.RegexUtils.convert(nameText
						.getText()));
			}
			catch (Exception e)
			{
				MessageDialog.openError(getShell(), "Illegal regular exp.", "Illegal regular expression.");
				return;
			}
			// The fields are overwritten only after validation succeeds, so Cancel or a rejected
			// OK leaves the constructor's values in place.
			regex = nameText.getText();
			type = typeCombo.getText();
			setReturnCode(button);
			close();
		}
		else if (button == CANCEL)
		{
			setReturnCode(button);
			close();
		}
	}

	/**
	 * Maps the display label back to "Unclassified"; any other name is returned unchanged.
	 */
	public String getType()
	{
		if (type.equals(unclassify))
		{
			return "Unclassified";
		}
		return type;
	}

	/**
	 * Returns the text exactly as typed, not the RegexUtils-converted form used for validation.
	 */
	public String getRegex()
	{
		return regex;
	}
}
