/*
 * Checks that the iBooks preference store carries its initializer defaults, and that the
 * preference page writes a typed subscription id into that store when OK is pressed. The page is
 * opened as a non-blocking dialog, and its widgets are found with IBooksViewTest's tree walk and
 * driven through Selection events.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/** The iBooks preference page edits the subscription id in the store its initializer fills. */
public class IBooksPreferenceTest {

	@Test
	public void pageStoresSubscriptionIdOverInitializedDefaults() {
		IPreferenceStore store = iBooksPlugin.getDefault().getPreferenceStore();
		assertEquals("amazon.com", store.getDefaultString("AMAZONURL"));
		assertEquals("LIST", store.getDefaultString("SELECTTABFOLDER"));
		UI.sync(() -> {
			PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(),
					"jp.quadevex.concierge.plugin.iBooks", null, null);
			// Without this, open() would run its own event loop, and the lines below would not
			// reach the widgets until the dialog closed.
			d.setBlockOnOpen(false);
			d.open();
			for (Label l : IBooksViewTest.all(d.getShell(), Label.class, new java.util.ArrayList<>()))
				if ("Amazon SubScriptionID".equals(l.getText())) {
					// The field is taken as the first Text under the label's parent, so label and
					// field must share one composite.
					Text t = IBooksViewTest.all(l.getParent(), Text.class, new java.util.ArrayList<>()).get(0);
					assertEquals("YOUR_SUBSCRIPTION_ID", t.getText());
					t.setText("LAB-0042");
				}
			// OK is recognised by the id the dialog stores as button data, not by its label.
			for (Button b : IBooksViewTest.all(d.getShell(), Button.class, new java.util.ArrayList<>()))
				if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())) IBooksViewTest.click(b);
		});
		assertEquals("LAB-0042", store.getString("SUBSCRIPTIONID"));
		store.setToDefault("SUBSCRIPTIONID");
	}
}
