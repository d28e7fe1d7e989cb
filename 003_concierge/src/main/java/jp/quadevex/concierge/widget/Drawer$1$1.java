/*
 * Each run grows the drawer's currenthratio by one step and resizes it. The step that reaches 100
 * focuses the shell, cancels the timer, marks the drawer opened and registers the parent's control
 * and dispose listeners.
 */
package jp.quadevex.concierge.widget;

import java.util.Timer;

final class Drawer$1$1 implements Runnable {
	final Drawer$1 outer;
	private final Timer timer;

	Drawer$1$1(final Drawer$1 outer, final Timer timer) {
		this.outer = outer;
		this.timer = timer;
	}

	// Opens the drawer by 10% per tick until it is fully open.
	public void run() {
		// The first step, from 0, activates the parent before any resizing.
		if (outer.drawer.currenthratio == 0) {
			outer.drawer.parent.setActive();
		}
		outer.drawer.currenthratio += 10;
		outer.drawer.resize(outer.drawer.currenthratio);
		if (outer.drawer.currenthratio == 100) {
			outer.drawer.getShell().setFocus();
			timer.cancel();
			outer.drawer.opened = true;
			outer.drawer.parent.addControlListener(outer.drawer.ctrlAdapter);
			outer.drawer.parent.addDisposeListener(outer.drawer.dispAdapter);
		}
	}
}
