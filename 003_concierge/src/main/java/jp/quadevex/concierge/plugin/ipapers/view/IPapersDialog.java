/*
 * Dialog for entering one paper by hand. createDialogArea lays out a label and a text box for each
 * name in FIELDS. okPressed copies the boxes into the ArticleInfo that getModel returns after the
 * dialog closes. The boxes exist only once the dialog has been opened.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.ArticleInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * "Open Edit Dialog": a paper entered by hand (author, title, journal, volume, issue, pages,
 * year, abstract); on OK getModel holds it.
 */
public class IPapersDialog extends Dialog {
	/**
	 * Order matters. okPressed reads texts by index, so the setter for FIELDS[i] must use index i,
	 * and the last entry gets the multi-line box.
	 */
	private static final String[] FIELDS = { "Author", "Title", "Journal", "Volume", "Issue", "Pages", "Year", "Abstract" };
	private final Text[] texts = new Text[FIELDS.length];
	private final ArticleInfo model = new ArticleInfo();

	public IPapersDialog(Shell shell) {
		super(shell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("iPapers");
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		for (int i = 0; i < FIELDS.length; i++) {
			new Label(area, SWT.NONE).setText(FIELDS[i]);
			// Only the last field, Abstract, is multi-line with wrapping, and its layout also gets
			// an 80-pixel height hint.
			texts[i] = new Text(area, SWT.BORDER | (i == FIELDS.length - 1 ? SWT.MULTI | SWT.WRAP : SWT.SINGLE));
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 360;
			if (i == FIELDS.length - 1) gd.heightHint = 80;
			texts[i].setLayoutData(gd);
		}
		return area;
	}

	/**
	 * Reads the boxes before super.okPressed closes the dialog and disposes its widgets. On Cancel
	 * the model keeps its initial values.
	 */
	protected void okPressed() {
		model.setAuthor(texts[0].getText());
		model.setTitle(texts[1].getText());
		model.setJournal(texts[2].getText());
		model.setVolume(texts[3].getText());
		model.setIssue(texts[4].getText());
		model.setPages(texts[5].getText());
		model.setYear(texts[6].getText());
		model.setAbstract(texts[7].getText());
		super.okPressed();
	}

	public ArticleInfo getModel() {
		return model;
	}
}
