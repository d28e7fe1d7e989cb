package jp.quadevex.concierge.tests;

import static jp.quadevex.concierge.tests.RegistererTest.dialog;
import static jp.quadevex.concierge.tests.RegistererTest.find;
import static jp.quadevex.concierge.tests.RegistererTest.folder;
import static jp.quadevex.concierge.tests.RegistererTest.monitor;
import static jp.quadevex.concierge.tests.RegistererTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.RegistererPlugin;
import jp.quadevex.concierge.plugin.registerer.preferences.RegistererPreferencePage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * Window > Preferences > Concierge > Registerer: a monitored folder's flags (DirStatusDialog), its
 * regex->type condition (ConditionDialog, which refuses a malformed regex) and the extension lists.
 */
public class RegistererPreferenceTest {

	static <T extends Control> List<T> all(Control c, Class<T> k) {
		List<T> out = new ArrayList<>();
		if (k.isInstance(c)) out.add(k.cast(c));
		if (c instanceof Composite) for (Control ch : ((Composite) c).getChildren()) out.addAll(all(ch, k));
		return out;
	}

	/** Selects the item as a click does, so the page's actions follow the selection. */
	static void click(Tree t, TreeItem item) {
		t.setSelection(item);
		Event e = new Event();
		e.item = item;
		t.notifyListeners(SWT.Selection, e);
	}

	@Test
	public void folderConditionsAndExtensionsAreSaved() throws Exception {
		File dir = folder();
		monitor(dir.getPath(), false, ".*", "Unclassified");
		Shell shell = UI.call(() -> new Shell(UI.window().getShell()));
		RegistererPreferencePage page = UI.call(() -> {
			RegistererPreferencePage p = new RegistererPreferencePage();
			p.createControl(shell);
			return p;
		});
		try {
			List<Tree> trees = UI.call(() -> all(shell, Tree.class));
			Tree dirs = trees.get(0), exts = trees.get(1);

			// The folder's row: monitoring and subfolders switched on in DirStatusDialog.
			UI.sync(() -> click(dirs, dirs.getItem(0)));
			Shell ds = dialog(() -> dirs.notifyListeners(SWT.MouseDoubleClick, new Event()), "Monitoring subdirs");
			UI.sync(() -> all(ds, Combo.class).forEach(c -> c.setText("true")));
			press(ds, "OK");

			// Its condition: a glob instead of a regex is refused, then a regex to "Project" is taken.
			UI.sync(() -> {
				Event e = new Event();
				e.item = dirs.getItem(0);
				dirs.notifyListeners(SWT.Expand, e);
				dirs.getItem(0).setExpanded(true);
				dirs.showItem(dirs.getItem(0).getItem(0));
				click(dirs, dirs.getItem(0).getItem(0));
			});
			Shell cd = dialog(() -> dirs.notifyListeners(SWT.MouseDoubleClick, new Event()), "File name(Regular expression)");
			UI.sync(() -> all(cd, Text.class).get(0).setText("*.txt"));
			press(cd, "OK");
			press(dialog(null, "Illegal regular expression."), "OK");
			assertTrue(UI.call(() -> !cd.isDisposed() && cd.isVisible()));
			UI.sync(() -> {
				all(cd, Text.class).get(0).setText("report.*\\.txt");
				all(cd, Combo.class).get(0).setText("Project");
			});
			press(cd, "OK");

			// An extension added to "Other".
			UI.sync(() -> click(exts, exts.getItem(3)));
			Shell ti = dialog(() -> find(shell, "Add").notifyListeners(SWT.Selection, new Event()), "Extension of type (Other)");
			UI.sync(() -> all(ti, Text.class).get(0).setText("okp"));
			press(ti, "OK");

			UI.sync(() -> page.performOk());
			IPreferenceStore s = RegistererPlugin.getDefault().getPreferenceStore();
			assertTrue(s.getBoolean("monitor0") && s.getBoolean("subdir0"));
			assertEquals("report.*\\.txt", s.getString("folder0regex0"));
			assertEquals("Project", RegistererPreferencePage.getType(RegistererPreferencePage.getMonitoringList(), dir.getPath(),
					dir.getPath() + "/report-3.txt"));
			assertEquals(null, RegistererPreferencePage.getType(RegistererPreferencePage.getMonitoringList(), dir.getPath(),
					dir.getPath() + "/notes.txt"));
			assertTrue(RegistererPreferencePage.getExtensions().contains("okp"));
		} finally {
			UI.sync(() -> {
				RegistererPlugin.getDefault().unmonitoringDirectory();
				shell.dispose();
			});
		}
		// The folder stays in the settings; a file that appears while the program is not watching
		// is registered by the Initializer job at the next start (RegistererRestartTest).
		java.nio.file.Files.writeString(new File(dir, "report-9.txt").toPath(), "after");
	}
}
