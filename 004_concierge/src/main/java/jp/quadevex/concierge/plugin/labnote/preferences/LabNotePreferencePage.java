/*
 * Preference page of the lab note plug-in, backed by its preference store. Fonts and colours are
 * not field editors. Their buttons write the chosen values straight to the store when a dialog
 * returns, so those values stay even if the page is then cancelled. The integer, string and combo
 * field editors are stored only by performOk, which also flips the update key. The static getters
 * read the store directly, so other classes can use them without opening the page.
 */
package jp.quadevex.concierge.plugin.labnote.preferences;

import java.io.File;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.LabNotePlugin;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The note editor's fonts and colours (heading and body), indent, list marks, export CSS, holiday
 * locale and tooltip content. OK toggles "updatepreferencestore", which open editors listen to.
 */
public class LabNotePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Values of the holiday locale combo; each one serves as both its label and its stored value.
	 */
	private static final String[] LOCALES = {"japanese", "usa"};

	public LabNotePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(LabNotePlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("LabNotePreferencePage.0"));
	}

	private static IPreferenceStore store() {
		return LabNotePlugin.getDefault().getPreferenceStore();
	}

	/** The CSS file under lib/ that export and preview use. */
	public static String getCSSName() {
		// The stored value is the style name without its extension, as getCSSNames lists it; for
		// example, a stored "plain" yields "plain.css".
		return store().getString(PreferenceConstants.P_CSS) + ".css";
	}

	public static boolean isTooltipContentVisible() {
		// Only the exact string "Yes" turns tooltip content on. An unset key reads as the empty
		// string and so means off.
		return "Yes".equals(store().getString(PreferenceConstants.P_TOOLTIP_CONTENT));
	}

	private static String[][] entries(String[] values) {
		String[][] e = new String[values.length][];
		// Builds ComboFieldEditor rows whose label and stored value are the same string; for
		// example, {"Yes","No"} becomes {{"Yes","Yes"},{"No","No"}}.
		for (int i = 0; i < values.length; i++) e[i] = new String[] {values[i], values[i]};
		return e;
	}

	/** The style names of the CSS files shipped under lib/. */
	private static String[] getCSSNames() {
		ArrayList<String> names = new ArrayList<String>();
		String dir = LabNotePlugin.getDefault().getFilePath("lib");
		// A missing lib path or an unreadable directory yields no files, which gives an empty
		// combo rather than an error.
		String[] files = dir == null ? null : new File(dir).list();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].endsWith(".css")) names.add(files[i].substring(0, files[i].length() - 4));
		// Sorted so the combo order does not depend on the order in which the file system lists
		// the files.
		java.util.Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	/** A button that opens the font dialog on the font keys with the given suffix. */
	private void addFontButton(Composite parent, String label, final String suffix) {
		new Label(parent, SWT.NONE).setText(label);
		Button b = new Button(parent, SWT.PUSH);
		b.setText(Messages.getString("LabNotePreferencePage.9"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FontDialog fd = new FontDialog(getShell());
				// Each font key is the base constant plus the suffix, so "0" addresses the heading
				// font and "" the body font, matching the calls in createFieldEditors.
				fd.setFontList(new FontData[] {new FontData(store().getString(PreferenceConstants.P_EDITOR_NORMAL_FONTNAME + suffix),
						store().getInt(PreferenceConstants.P_EDITOR_NORMAL_FONTSIZE + suffix), store().getInt(PreferenceConstants.P_EDITOR_NORMAL_FONTSTYLE + suffix))});
				FontData f = fd.open();
				// A cancelled font dialog returns null and leaves the store unchanged.
				if (f == null) return;
				store().setValue(PreferenceConstants.P_EDITOR_NORMAL_FONTNAME + suffix, f.getName());
				store().setValue(PreferenceConstants.P_EDITOR_NORMAL_FONTSIZE + suffix, f.getHeight());
				store().setValue(PreferenceConstants.P_EDITOR_NORMAL_FONTSTYLE + suffix, f.getStyle());
			}
		});
	}

	/** A button that opens the colour dialog on the three keys "<key>red<suffix>" ... */
	private void addColorButton(Composite parent, String label, final String key, final String suffix) {
		new Label(parent, SWT.NONE).setText(label);
		Button b = new Button(parent, SWT.PUSH);
		b.setText(Messages.getString("LabNotePreferencePage.10"));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(getShell());
				// Seeds the dialog with the stored colour. Each key is built as key + channel +
				// suffix; for example, "forecolor" + "red" + "0" gives "forecolorred0".
				cd.setRGB(new RGB(store().getInt(key + "red" + suffix), store().getInt(key + "green" + suffix), store().getInt(key + "blue" + suffix)));
				RGB rgb = cd.open();
				// Null means the colour dialog was cancelled; otherwise all three channels are
				// written together.
				if (rgb == null) return;
				store().setValue(key + "red" + suffix, rgb.red);
				store().setValue(key + "green" + suffix, rgb.green);
				store().setValue(key + "blue" + suffix, rgb.blue);
			}
		});
	}

	@Override
	public void createFieldEditors() {
		Composite p = getFieldEditorParent();
		// Suffix "0" selects the heading keys and "" the body keys, and each group gets a font, a
		// foreground and a background button.
		addFontButton(p, PreferenceConstants.EDITOR_HEAD_STRING, "0");
		addColorButton(p, Messages.getString("LabNotePreferencePage.1"), "forecolor", "0");
		addColorButton(p, Messages.getString("LabNotePreferencePage.2"), "backcolor", "0");
		addFontButton(p, Messages.getString("LabNotePreferencePage.3"), "");
		addColorButton(p, Messages.getString("LabNotePreferencePage.4"), "forecolor", "");
		addColorButton(p, Messages.getString("LabNotePreferencePage.5"), "backcolor", "");
		addField(new IntegerFieldEditor(PreferenceConstants.P_EDITOR_INDENT, Messages.getString("LabNotePreferencePage.6"), p));
		addField(new StringFieldEditor(PreferenceConstants.P_EDITOR_MARK, Messages.getString("LabNotePreferencePage.7"), p));
		addField(new StringFieldEditor(PreferenceConstants.P_EDITOR_OLMARK, Messages.getString("LabNotePreferencePage.8"), p));
		// The CSS choices are read from lib/ each time the page is built, so a stylesheet added
		// there appears without code changes.
		addField(new ComboFieldEditor(PreferenceConstants.P_CSS, Messages.getString("LabNotePreferencePage.11"), entries(getCSSNames()), p));
		addField(new ComboFieldEditor(PreferenceConstants.P_LABNOTE_LOCALE, Messages.getString("LabNotePreferencePage.12"), entries(LOCALES), p));
		addField(new ComboFieldEditor(PreferenceConstants.P_TOOLTIP_CONTENT, Messages.getString("LabNotePreferencePage.13"), entries(new String[] {"Yes", "No"}), p));
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		// Field editors are stored first, and the toggle follows whether or not super reported
		// success.
		boolean ok = super.performOk();
		// Any change of this key makes the open editors apply the styles again.
		store().setValue(PreferenceConstants.P_EDITOR_UPDATE_PREFERENCESTORE, !store().getBoolean(PreferenceConstants.P_EDITOR_UPDATE_PREFERENCESTORE));
		return ok;
	}
}
