package jp.quadevex.concierge.plugin.ipapers.view;

import org.eclipse.jface.viewers.Viewer;

/** Refreshes a viewer on its display thread, from whichever thread changed its input. */
final class ViewerRefresh {
	static void later(final Viewer viewer) {
		if (viewer == null || viewer.getControl().isDisposed()) return;
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!viewer.getControl().isDisposed()) viewer.refresh();
			}
		});
	}
}
