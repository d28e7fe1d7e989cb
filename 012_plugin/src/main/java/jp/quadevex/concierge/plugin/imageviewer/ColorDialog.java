/*
 * Shows a small modeless color picker: a preview strip above a 4-column grid of eight color
 * swatches, so two rows. Clicking a swatch repaints the preview and hands the color to the
 * registered ColorSelectionListener. There are no OK or Cancel buttons, so the listener is the
 * only way a choice reaches the caller. setInitialColor must come before open, since
 * createDialogArea reads initcolor only once to paint the preview.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import jp.quadevex.concierge.plugin.ImageUtils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ColorDialog extends Dialog {
	private Label top = null;
	private ColorSelectionListener listener;
	private Color initcolor = null;

	/**
	 * Disposes the initial color this dialog owns, whether it came from setInitialColor or is the
	 * black default.
	 */
	public boolean close() {
		if ( initcolor != null && initcolor.isDisposed() == false )
			initcolor.dispose();
		return super.close();
	}

	private void createLabel(Composite parent, Color c) {
		Label l = new Label(parent, SWT.NONE);
		l.setForeground(c);
		l.setBackground(c);
		l.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				true));
		l.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				Color bg = ((Label) e.widget).getBackground();
				Color c = new Color(e.widget.getDisplay(), bg.getRed(),
						bg.getGreen(), bg.getBlue());
				top.setBackground(c);
				if (listener != null)
					listener.colorSelected(c);
				// The color is disposed as soon as the listener returns, so a listener that needs
				// it later has to copy its RGB values.
				c.dispose();
			}

			public void mouseUp(MouseEvent e) {
			}
		});
		c.dispose();
	}

	protected Control createButtonBar(Composite parent) {
		return null;
	}

	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, true));
		top = new Label(parent, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL, 0, true, false));
		if (initcolor == null)
			initcolor = new Color(null, 0, 0, 0);
		top.setBackground(initcolor);

		Composite cc = new Composite(parent, SWT.BORDER);
		cc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		cc.setLayout(new GridLayout(4, true));
		createLabel(cc, ImageUtils.getBlack(cc));
		createLabel(cc, ImageUtils.getRed(cc));
		createLabel(cc, ImageUtils.getBlue(cc));
		createLabel(cc, ImageUtils.getGreen(cc));
		createLabel(cc, ImageUtils.getWhite(cc));
		createLabel(cc, ImageUtils.getYellow(cc));
		createLabel(cc, ImageUtils.getMagenta(cc));
		createLabel(cc, ImageUtils.getCyan(cc));

		getShell().setText("Select Color");

		return parent;
	}

	protected void initializeBounds() {
		// A fixed size replaces the size the layout would compute.
		getShell().setSize(180, 120);
	}

	public ColorDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX);
		// Non-blocking: open returns at once and the caller keeps running while the picker stays
		// up.
		setBlockOnOpen(false);
	}

	public void setColorSelectionListener(ColorSelectionListener s) {
		listener = s;
	}

	public void setInitialColor(Color c) {
		Color old = initcolor;
		initcolor = ImageUtils.getColorByColor(null, c);
		// The previous color is disposed only after its replacement exists.
		if ( old != null && old.isDisposed() == false )
			old.dispose();
	}
}
