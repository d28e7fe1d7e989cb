/*
 * Non-modal trimless dialog that slides out from the right edge of a parent shell and back. open
 * builds the shell, and initializeBounds then calls show, which on a daemon timer raises
 * currenthratio by 10 every 6 ms on the UI thread until it reaches 100. Only then is opened set
 * and listeners added to the parent, which keep the drawer aligned when the parent moves or
 * resizes and close it when the parent is disposed. close removes those listeners and calls hide,
 * which shrinks the ratio until it drops below zero and then really closes the dialog.
 */
package jp.quadevex.concierge.widget;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class Drawer extends Dialog {

	private Shell parent;

	/**
	 * Percentage of the drawer currently slid out, from 0 to 100.
	 */
	private int currenthratio = 0;

	private int drawerwidth = 0;

	private boolean opened = false;

	private ControlAdapter ctrlAdapter = null;

	private DisposeListener dispAdapter = null;

	private static final int MOVERATIO = 10;

	protected void show() {
		final Timer tm = new Timer(true);
		TimerTask tt = new TimerTask() {
			public void run() {
				if (dialogArea.isDisposed()) {
					tm.cancel();
					return;
				}
				getContents().getDisplay().syncExec(new Runnable() {
					public void run() {
						if (currenthratio == 0)
							parent.setActive();
						currenthratio += MOVERATIO;
						resize(currenthratio);
						// Exact equality works because steps of 10 starting from 0 land on 100.
						if (currenthratio == 100) {
							getShell().setFocus();
							tm.cancel();
							opened = true;
							parent.addControlListener(ctrlAdapter);
							parent.addDisposeListener(dispAdapter);
						}
					}
				});
			}
		};
		tm.schedule(tt, 0, 6);
	}

	protected void hide() {
		final Timer tm = new Timer(true);
		TimerTask tt = new TimerTask() {
			public void run() {
				if (dialogArea.isDisposed()) {
					tm.cancel();
					return;
				}
				getContents().getDisplay().syncExec(new Runnable() {
					public void run() {
						if (currenthratio == 100)
							parent.setActive();
						currenthratio -= MOVERATIO;
						resize(currenthratio);
						// Below zero rather than at zero, so the zero-width frame is drawn before
						// the next tick closes the dialog.
						if (currenthratio < 0) {
							opened = false;
							Drawer.super.close();
							tm.cancel();
						}
					}
				});
			}
		};
		parent.setActive();
		tm.schedule(tt, 0, 6);
	}

	protected void resize(int hratio) {
		Rectangle p = parent.getBounds();
		Shell sh = getShell();
		// Slides horizontally from the parent's right edge. With parent x 100, width 800,
		// drawerwidth 200 and ratio 30, x is 100 + 800 - 140 = 760. The width stays drawerwidth
		// unless the ratio is 0 or less, where it becomes 0.
		sh.setBounds(p.x + p.width - (drawerwidth * (100 - hratio)) / 100, p.y + 10,
				hratio <= 0 ? 0 : drawerwidth, p.height - 30);
	}

	public Drawer(Shell parent, int width) {
		// The dialog's own parent is the parent's parent shell, so parent.getParent() must not be
		// null.
		super(parent.getParent().getShell());
		setShellStyle(SWT.NO_TRIM);
		setBlockOnOpen(false);
		this.parent = parent;
		drawerwidth = width;
	}

	@Override
	protected void initializeBounds() {
		currenthratio = 0;
		parent.setActive();
		Rectangle p = parent.getBounds();
		// Keeps the drawer narrower than the parent: with a parent 150 wide, drawerwidth becomes
		// 145.
		if (p.width <= drawerwidth)
			drawerwidth = p.width - 5;
		resize(currenthratio);

		ctrlAdapter = new ControlAdapter() {
			public void controlMoved(ControlEvent e) {
				if (!opened)
					return;
				currenthratio = 100;
				resize(currenthratio);
			}

			public void controlResized(ControlEvent e) {
				controlMoved(e);
			}
		};
		dispAdapter = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (!opened)
					return;
				opened = false;
				Drawer.super.close();
			}
		};
		show();
	}

	public int open() {
		// Returns -1 once fully opened, so a second open does nothing.
		if (opened)
			return -1;
		return super.open();
	}

	public boolean close() {
		// Closing before the slide-in has finished, or a second time, returns true without doing
		// anything.
		if (!opened)
			return true;
		parent.removeControlListener(ctrlAdapter);
		parent.removeDisposeListener(dispAdapter);
		hide();
		return true;
	}

	public boolean isOpened() {
		return opened;
	}

}
