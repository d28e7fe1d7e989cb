/*
 * Checks the main window right after start: the active perspective, the menu bar and the entries
 * of two menus, the preference pages, and that a keyword added through its page reaches the
 * database. Menu labels are compared with FrameworkPlugin's localized strings after mnemonics and
 * accelerator text are removed. Preference dialogs open without blocking and are closed before the
 * result returns.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/** The program starts to its main window with the Concierge perspective, menus and preferences. */
public class StartupTest {

	/**
	 * Prefix of preference page ids; subpages are addressed in the dialog's preference manager as
	 * "MainPreferencePage/" + prefix + name.
	 */
	static final String PREFS = "jp.quadevex.concierge.framework.preferences.";

	private static List<String> texts(Menu menu) {
		List<String> out = new ArrayList<String>();
		// "&Save\tCtrl+S" becomes "Save": the ampersands go, and so does everything from the tab
		// on.
		for (MenuItem item : menu.getItems()) out.add(item.getText().replace("&", "").replaceAll("\t.*", ""));
		return out;
	}

	private static Menu submenu(Menu menu, String text) {
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals(text)) return item.getMenu();
		return null;
	}

	private static List<String> shown(IWorkbenchWindow window, String key) {
		Menu m = submenu(window.getShell().getMenuBar(), FrameworkPlugin.getString(key));
		// A Show event is sent first, so items that are filled in when the menu opens are present.
		m.notifyListeners(SWT.Show, new Event());
		return texts(m);
	}

	@Test
	public void mainWindowShowsPerspectiveAndMenus() {
		IWorkbenchWindow window = UI.window();
		assertEquals("jp.quadevex.concierge.perspectives.ConciergePerspective",
				UI.call(() -> window.getActivePage().getPerspective().getId()));
		List<String> bar = UI.call(() -> texts(window.getShell().getMenuBar()));
		for (String key : new String[] { "ApplicationActionBarAdvisor.1", "ApplicationActionBarAdvisor.5",
				"ApplicationActionBarAdvisor.4" })
			assertTrue(bar + " lacks " + key, bar.contains(FrameworkPlugin.getString(key)));
		List<String> fileMenu = UI.call(() -> shown(window, "ApplicationActionBarAdvisor.1"));
		assertTrue(fileMenu.toString(), fileMenu.contains(FrameworkPlugin.getString("BackUpAction.0")));
		assertTrue(fileMenu.toString(), fileMenu.contains(FrameworkPlugin.getString("ApplicationActionBarAdvisor.8")));
		List<String> windowMenu = UI.call(() -> shown(window, "ApplicationActionBarAdvisor.5"));
		for (String key : new String[] { "ApplicationActionBarAdvisor.9", "ApplicationActionBarAdvisor.6",
				"ApplicationActionBarAdvisor.7" })
			assertTrue(windowMenu + " lacks " + key, windowMenu.contains(FrameworkPlugin.getString(key)));
	}

	@Test
	public void preferencesShowTheThreePages() {
		List<String> titles = UI.call(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(),
					PREFS + "MainPreferencePage", null, null);
			// Opening without blocking lets the code go on selecting pages while the dialog is
			// showing.
			dialog.setBlockOnOpen(false);
			dialog.open();
			List<String> out = new ArrayList<String>();
			try {
				for (String page : new String[] { "MainPreferencePage", "MainPreferencePage/" + PREFS
						+ "KeywordPreferencePage", "MainPreferencePage/" + PREFS + "ProxyPreferencePage" }) {
					// Selecting the node in the tree, with reveal, makes the dialog show that
					// page, whose control is then checked.
					dialog.getTreeViewer().setSelection(new StructuredSelection(
							dialog.getPreferenceManager().find(PREFS + page)), true);
					PreferencePage shown = (PreferencePage) dialog.getSelectedPage();
					assertNotNull(page, shown.getControl());
					out.add(shown.getClass().getSimpleName());
				}
			} finally {
				// Closing in finally keeps a failed assertion from leaving the dialog open.
				dialog.close();
			}
			return out;
		});
		// The pages must come in this order, by class simple name.
		assertEquals(List.of("MainPreferencePage", "KeywordPreferencePage", "ProxyPreferencePage"), titles);
	}

	static final String KEYWORD = "okapi habitat";

	/** A keyword added on its page and stored with OK; RestartTest reads it back after the restart. */
	@Test
	public void keywordAddedOnItsPageIsStored() throws Exception {
		UI.sync(() -> {
			PreferenceDialog d = AccountPreferenceTest.open("KeywordPreferencePage");
			// Pressing Add opens the "Add keyword" dialog modally, so a timer queued 300 ms ahead
			// fills it in and presses OK while it runs. If the dialog is not open by then, nothing
			// is done.
			d.getShell().getDisplay().timerExec(300, () -> {
				for (Shell s : d.getShell().getDisplay().getShells())
					if ("Add keyword".equals(s.getText())) {
						AccountPreferenceTest.find(s, Text.class, new ArrayList<Text>()).get(0).setText(KEYWORD);
						AccountPreferenceTest.press(s, IDialogConstants.OK_LABEL);
					}
			});
			AccountPreferenceTest.press(AccountPreferenceTest.page(d).getControl(), "Add");
			// The OK label is taken from JFace resources, so it matches the label JFace gives the
			// dialog's button.
			AccountPreferenceTest.press(d.getShell(), JFaceResources.getString("PreferencesDialog.okButtonLabel"));
		});
		// The keyword is stored as an rtext config whose word carries it as value; exactly one
		// such document must appear.
		assertTrue(UI.waitFor(() -> FrameworkPlugin.getDocumentsOfQuery(
				new Request(4, "/rtext[word/@value='" + KEYWORD + "']", "ccgconfig")).size() == 1));
	}
}
