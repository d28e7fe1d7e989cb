/*
 * Opens the Database preference page, checks that its combo shows the stored database name and its
 * first text field the stored directory, then changes the directory and presses OK. A timer closes
 * the "Database Preference" shell that OK brings up and records that it appeared. The store must
 * still hold the old directory afterwards.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * Window > Preferences > Concierge > Database shows the database chosen at the first start with its
 * folder; a changed folder is not stored when the restart it asks for is declined.
 */
public class DatabasePreferenceTest {

	@Test
	public void chosenDatabaseIsShownAndKeptWhenRestartIsDeclined() throws Exception {
		IPreferenceStore store = FrameworkPlugin.getDefault().getPreferenceStore();
		String dir = store.getString("Database Directory");
		// A one-element array, so the timer lambda can record that the prompt appeared; a plain
		// local could not be assigned from inside it.
		boolean[] asked = new boolean[1];
		UI.sync(() -> {
			PreferenceDialog d = AccountPreferenceTest.open("DatabasePreferencePage");
			Control page = AccountPreferenceTest.page(d).getControl();
			Combo combo = AccountPreferenceTest.find(page, Combo.class, new ArrayList<Combo>()).get(0);
			assertEquals(store.getString("CCGDatabaseName"), combo.getText());
			List<Text> texts = AccountPreferenceTest.find(page, Text.class, new ArrayList<Text>());
			assertEquals(dir, texts.get(0).getText());
			texts.get(0).setText(dir + "-elsewhere");
			Display display = page.getDisplay();
			// Registered before performOk, so it can run while performOk shows its prompt. Once
			// the 300 ms delay has passed, it finds that shell by title and closes it. The
			// assertions below read that as a declined restart: asked must be true and the
			// directory unchanged.
			display.timerExec(300, () -> {
				for (Shell s : display.getShells())
					if ("Database Preference".equals(s.getText())) {
						asked[0] = true;
						s.close();
					}
			});
			AccountPreferenceTest.page(d).performOk();
			d.close();
		});
		assertTrue(asked[0]);
		assertEquals(dir, store.getString("Database Directory"));
	}
}
