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

	/** Runs r on the display thread; a run still going after 2 minutes (a dialog no one answers) fails. */
	static void sync(Runnable r) {
		if (org.eclipse.swt.widgets.Display.getCurrent() != null) {
			r.run();
			return;
		}
		java.util.concurrent.FutureTask<Object> t = new java.util.concurrent.FutureTask<Object>(r, null);
		PlatformUI.getWorkbench().getDisplay().asyncExec(t);
		try {
			t.get(2, java.util.concurrent.TimeUnit.MINUTES);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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

	/**
	 * Answers the native file dialog that the caller is about to open: waits for the new window,
	 * gives it the keyboard (there is no window manager under Xvfb), types the path into its name
	 * field and presses Return; a dialog still open 10 s later is cancelled, so no test hangs.
	 * The result is true once the dialog showed, false when none showed within 20 s.
	 */
	static java.util.concurrent.CompletableFuture<Boolean> answerFileDialog(String path) {
		java.util.Set<String> before = new java.util.HashSet<String>(windows());
		java.util.concurrent.CompletableFuture<Boolean> shown = new java.util.concurrent.CompletableFuture<Boolean>();
		new Thread(() -> {
			try {
				String w = null;
				for (int i = 0; i < 200 && w == null; i++) {
					Thread.sleep(100);
					for (String id : windows())
						if (!before.contains(id)) w = id;
				}
				shown.complete(w != null);
				if (w == null) return;
				Thread.sleep(700);
				xdotool("windowfocus", "--sync", w);
				xdotool("key", "ctrl+a");
				xdotool("type", "--delay", "40", path);
				Thread.sleep(500);
				xdotool("key", "Return");
				for (int i = 0; i < 100 && windows().contains(w); i++) Thread.sleep(100);
				if (windows().contains(w)) {
					xdotool("windowfocus", "--sync", w);
					xdotool("key", "Escape");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return shown;
	}

	/** The program's visible windows of dialog size or more. */
	static java.util.List<String> windows() {
		java.util.List<String> out = new java.util.ArrayList<String>();
		try {
			for (String id : xdotool("search", "--onlyvisible", "--class", "Concierge").split("\\s+")) {
				if (id.isEmpty()) continue;
				String geo = xdotool("getwindowgeometry", "--shell", id);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("WIDTH=(\\d+)\\s+HEIGHT=(\\d+)").matcher(geo);
				if (m.find() && Integer.parseInt(m.group(1)) >= 400 && Integer.parseInt(m.group(2)) >= 300) out.add(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	static String xdotool(String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.List.of("timeout", "30", "xdotool"));
		cmd.addAll(java.util.List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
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
