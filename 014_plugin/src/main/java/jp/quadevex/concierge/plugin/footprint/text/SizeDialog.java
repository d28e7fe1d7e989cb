/*
 * Lets the user rescale an image embedded in a StyledText as a percentage of the image's own
 * bounds. createDialogArea fills a digits-only field with the current ratio; Apply checks it,
 * stores the new pixel size on the embedded object and resizes the glyph at the object's offset so
 * the text view reflows. Apply leaves the dialog open for repeated tries, and Close ends it.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SizeDialog extends Dialog {
	/**
	 * Button ids given to createButton and also used as the dialog's return code.
	 */
	public static final int APPLY = 0;
	public static final int CLOSE = 1;

	private StyledText textview;
	private EmbeddedObject eobject;

	Text rtext;

	public SizeDialog(Shell parent, int style, StyledText st,
			EmbeddedObject obj) {
		super(parent);

		this.textview = st;
		this.eobject = obj;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, true);
		gl.marginHeight = 8;
		gl.marginWidth = 8;
		gl.horizontalSpacing = 4;
		gl.verticalSpacing = 8;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label wl = new Label(comp, SWT.RIGHT);
		GridData wgd = new GridData(GridData.FILL_HORIZONTAL);
		wgd.horizontalAlignment = GridData.END;
		wl.setLayoutData(wgd);
		wl.setText("size :");

		Rectangle r = eobject.getObjectImage().getBounds();
		Point p = eobject.getSize();
		// Integer percent of the current width over the image width, e.g. width 300 on a 200-pixel
		// image gives 150; a null size counts as unscaled and shows 100.
		String ratio = String.valueOf(p == null ? 100 : p.x * 100 / r.width);
		rtext = new Text(comp, SWT.SINGLE);
		rtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rtext.setText(String.valueOf(ratio));
		// accept only digits and backspace
		rtext.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				if (!Character.isDigit(e.character)
						&& e.character != SWT.BS) {
					e.doit = false;
				}
			}
		});
		Label percent = new Label(comp, SWT.LEFT);
		GridData pgd = new GridData(GridData.FILL_HORIZONTAL);
		pgd.horizontalAlignment = SWT.LEFT;
		pgd.horizontalSpan = 2;
		percent.setLayoutData(pgd);
		percent.setText("%");
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, APPLY, "Apply", true);
		createButton(parent, CLOSE, "Close", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Set before the range check, so a rejected Apply still leaves APPLY as the return code.
		setReturnCode(buttonId);
		if (buttonId == APPLY) {
			int val;
			try {
				val = Integer.parseInt(rtext.getText());
			} catch (NumberFormatException ex) {
				// empty or too long input falls into the range warning below
				val = 0;
			}
			// Accepts 1 to 800 inclusive; returning keeps the dialog open so the user can correct
			// the value.
			if (val < 1 || 800 < val) {
				MessageDialog.openWarning(getShell(), "Error",
						"Size must be 1% \uff5e 800%.");
				return;
			}
			Rectangle r = eobject.getObjectImage().getBounds();
			// Integer math truncates, so 150% of a 201x101 image gives 301x151.
			Point newsz = new Point((r.width * val / 100),
					(r.height * val / 100));
			eobject.setSize(newsz);
			StyleRange sr = textview.getStyleRangeAtOffset(eobject.getOffset());
			sr.start = eobject.getOffset();
			sr.length = 1;
			// Ascent is the new height and descent zero, so the one-character range reserves
			// exactly the image's box in its line.
			sr.metrics = new GlyphMetrics(newsz.y, 0, newsz.x);
			textview.setStyleRange(sr);
			textview.redraw();
			textview.update();
		} else {
			close();
		}
	}
}
