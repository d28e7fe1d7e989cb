/*
 * Shows a borderless one-line text popup, optionally at a given location and in a copy of a given
 * font. Typing widens the popup to fit the text, and pressing Enter stores the text and closes the
 * popup. getValue returns the stored text, or the empty string it starts with.
 */
package jp.quadevex.concierge.plugin.imageviewer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextInput extends Dialog {
	private String value = "";
	private Point location;
	private Font font = null;

	protected void finalize() throws Throwable {
		if ( font != null && font.isDisposed() == false )
			font.dispose();
		super.finalize();
	}

	public TextInput(Shell parentShell) {
		super(parentShell);
		// SWT.NONE gives a shell without a title bar or border.
		setShellStyle(SWT.NONE);
	}

	protected Control createButtonBar(Composite parent) {
		return null;
	}

	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new FillLayout());
		Text text = new Text(parent, SWT.NONE);
		if (font != null) {
			text.setFont(font);
		}
		text.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				Shell ds = getShell();
				Point p = ds.getSize();
				// Estimates the width as characters times the font height, or 10 per character
				// without a font; 15 characters at height 12 need 180, so a 150-wide popup grows
				// to 192.
				int ratio = 10;
				if (font != null)
					ratio = font.getFontData()[0].getHeight();
				int xsz = ((Text) e.widget).getCharCount() * ratio;
				// The popup only grows, never shrinks.
				if (p.x < xsz)
					ds.setSize(xsz + 12, p.y);
			}

			public void keyReleased(KeyEvent e) {
				// value is set only here, so closing the popup any other way leaves it unchanged.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
					value = ((Text)e.widget).getText();
					close();
				}
			}
		});
		return parent;
	}

	protected Point getInitialLocation(Point initialSize) {
		if (location != null) {
			return location;
		} else {
			return super.getInitialLocation(initialSize);
		}
	}

	protected void initializeBounds() {
		super.initializeBounds();
	}

	public void setInitialLocation(Point location) {
		this.location = location;
	}

	public String getValue() {
		return value;
	}

	public void setFont(Font f) {
		// Keeps its own font built from the font data, so the caller may dispose f.
		font = new Font(null,f.getFontData());
	}
}
