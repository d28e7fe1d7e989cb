/*
 * Each run shrinks the drawer's currenthratio by one step and resizes it. Once the ratio drops
 * below zero, it clears opened, calls Drawer.finishClosing and cancels the timer.
 */
package jp.quadevex.concierge.widget;

import java.util.Timer;

final class Drawer$2$1 implements Runnable {
	final Drawer$2 outer;
	private final Timer timer;

	Drawer$2$1(final Drawer$2 outer, final Timer timer) {
		this.outer = outer;
		this.timer = timer;
	}

	// Closes the drawer by 10% per tick until it is fully closed.
	public void run() {
		if (Drawer$2.getDrawer(outer).currenthratio == 100) {
			Drawer$2.getDrawer(outer).parent.setActive();
		}
		Drawer$2.getDrawer(outer).currenthratio -= 10;
		Drawer$2.getDrawer(outer).resize(Drawer$2.getDrawer(outer).currenthratio);
		// Starting from 100, the ratio goes 90, 80 … 0, then -10, so resize runs once with -10
		// before closing finishes.
		if (Drawer$2.getDrawer(outer).currenthratio < 0) {
			Drawer$2.getDrawer(outer).opened = false;
			Drawer.finishClosing(Drawer$2.getDrawer(outer));
			timer.cancel();
		}
	}
}
