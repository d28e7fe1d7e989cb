package jp.quadevex.concierge.tests;

import java.util.concurrent.Callable;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Runs test code on the display thread and waits for the program's background writes. */
class UI {

	static IWorkbenchWindow window() {
		return call(() -> PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0
				? PlatformUI.getWorkbench().getWorkbenchWindows()[0] : null);
	}

	static void sync(Runnable r) {
		PlatformUI.getWorkbench().getDisplay().syncExec(r);
	}

	static <T> T call(Callable<T> c) {
		Object[] out = new Object[1];
		RuntimeException[] err = new RuntimeException[1];
		sync(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				err[0] = new RuntimeException(e);
			}
		});
		if (err[0] != null) throw err[0];
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	/**
	 * Points the program's HTTP proxy at the stand-in server that concierge.sh test started, as a
	 * user does on Window > Preferences > Proxy.
	 */
	static void useStandIn() {
		sync(() -> {
			org.eclipse.jface.preference.IPreferenceStore store = jp.quadevex.concierge.framework.FrameworkPlugin.getDefault().getPreferenceStore();
			store.setValue("HTTPproxyHostPreference", "127.0.0.1");
			store.setValue("HTTPproxyPortPreference", System.getProperty("concierge.standin.port"));
			new jp.quadevex.concierge.framework.preferences.ProxyPreferencePage().performOk();
		});
	}

	/** Polls cond every 100 ms for up to 10 s; true once it holds. */
	static boolean waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (cond.call()) return true;
			Thread.sleep(100);
		}
		return false;
	}
}
