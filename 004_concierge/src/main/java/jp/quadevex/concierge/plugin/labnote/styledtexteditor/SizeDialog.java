/*
 * Dialog that rescales an embedded image by a percentage of the image's own size. The field is
 * prefilled with the current scale. Apply validates the value, stores the new size on the object
 * and sets the glyph metrics of its placeholder in the StyledText so layout reserves the new
 * space, then leaves the dialog open; Close closes it.
 */
package jp.quadevex.concierge.plugin.labnote.styledtexteditor;

import jp.quadevex.concierge.plugin.LabNotePlugin;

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
	public static final int APPLY = 0;
	public static final int CLOSE = 1;

	private StyledText textview;
	private EmbeddedObject eobject;
	
	Text rtext;

	public SizeDialog(Shell parent, int style, StyledText st, EmbeddedObject obj) {
		super(parent);
		this.textview = st;
		this.eobject = obj;
	}

	protected Control createDialogArea(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, true);
		gl.marginHeight = 8;
		gl.marginWidth  = 8;
		gl.horizontalSpacing = 4;
		gl.verticalSpacing = 8;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label wl = new Label(comp, SWT.RIGHT);
		GridData wgd = new GridData(GridData.FILL_HORIZONTAL);
		wgd.horizontalAlignment =  SWT.RIGHT;
		wl.setLayoutData(wgd);
		wl.setText(LabNotePlugin.getString("SizeDialog.0"));

		Rectangle r = eobject.getImage().getBounds();
		Point p = eobject.getSize();
		// Current scale as a truncated percentage of the image's own width, or 100 when no size is
		// set. Example: an image 400 px wide shown at 300 gives 75.
		String ratio = String.valueOf(p == null ? 100 : (p.x * 100) / r.width);

		rtext = new Text(comp, SWT.SINGLE);
		rtext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rtext.setText(String.valueOf(ratio));
		rtext.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Only digits and backspace are accepted as typed characters.
				if (!Character.isDigit(e.character) && e.character != '\b')
					e.doit = false;
			}
		});
		Label percent = new Label(comp, SWT.LEFT);
		GridData pgd = new GridData(GridData.FILL_HORIZONTAL);
		pgd.horizontalAlignment =  SWT.LEFT;
		pgd.horizontalSpan = 2;
		percent.setLayoutData(pgd);
		percent.setText("%");

		return comp;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, APPLY, LabNotePlugin.getString("SizeDialog.2"), true);
		createButton(parent, CLOSE, LabNotePlugin.getString("SizeDialog.3"), false);
	}

	protected void buttonPressed(int buttonId) {
		// The button id is recorded as the return code before handling, even when Apply is then
		// rejected.
		setReturnCode(buttonId);
		
		if (buttonId == APPLY) {
			int val;
			try {
				val = Integer.parseInt(rtext.getText());
			} catch (NumberFormatException e) {
				// empty or too long input is treated as out of range
				val = 0;
			}
			// Accepted range is 1 to 800 percent; otherwise a warning is shown and nothing
			// changes.
			if (val < 1 || 800 < val) {
				MessageDialog.openWarning(this.getShell(), LabNotePlugin.getString("SizeDialog.4"),
						LabNotePlugin.getString("SizeDialog.5")); 
				return;
			}

			Rectangle r = eobject.getImage().getBounds();
			// Both sides scale with integer truncation, so a 400x300 image at 50 becomes 200x150.
			Point newsz = new Point(r.width * val / 100, r.height * val / 100);
			eobject.setSize(newsz);
			
			StyleRange sr = textview.getStyleRangeAtOffset(eobject.getOffset());
			sr.start = eobject.getOffset();
			sr.length = 1;
			// Ascent is the new height, descent is 0 and width is the new width, so the
			// one-character placeholder takes up the image's area in the layout.
			sr.metrics = new GlyphMetrics(newsz.y, 0, newsz.x);
			textview.setStyleRange(sr);
			
			textview.redraw();
			textview.update();
		} else
			this.close();
	}
}
