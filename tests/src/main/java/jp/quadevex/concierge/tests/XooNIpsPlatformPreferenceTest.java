/*
 * Opens the XooNIps Platform preference page by id and loads its platform list. It gives one
 * loaded platform a user name and password and applies, then checks the stored accounts: one per
 * loaded platform, with the password absent from the stored text yet read back by
 * XooNIpsPlatformData. It next logs in through the XoonipsLinkTest helpers with that platform
 * chosen. Finally it deletes the loaded platforms on the page and expects the account count to
 * return to where it began.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.AccountsDomImpl;
import jp.quadevex.concierge.plugin.XooNIps.Preference.XooNIpsPlatformData;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.w3c.dom.Document;

/** The XooNIps Platform page: the platform list loaded from the OPML stand-in, accounts kept in "account". */
public class XooNIpsPlatformPreferenceTest {

	static final String PAGE = "jp.quadevex.concierge.plugin.XooNIps.Preference.XooNIpsPlatformPreferencePage";

	@Test
	public void loadedPlatformKeepsItsAccountAndLogsIn() throws Exception {
		UI.useStandIn();
		// Counts the platform accounts already stored; the load and the later delete are both
		// measured from this number.
		int before = AccountsDomImpl.getAccountDocuments(XooNIpsPlatformData.TYPE).size();
		UI.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), PAGE, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Object page = dialog.getSelectedPage();
			// Read by name through XoonipsLinkTest.field, which reflects on the page's declared
			// field.
			TableViewer table = XoonipsLinkTest.field(page, "xooNIpsPlatformTableviewer");
			IBooksViewTest.click(IBooksViewTest.button(dialog.getShell(), "load"));
			assertEquals(before + 5, table.getTable().getItemCount()); // the stand-in list names five XooNIps platforms
			// Rows below index before were already there, so getElementAt(before) is the first
			// platform the load added.
			table.setSelection(new StructuredSelection(table.getElementAt(before)));
			((Text) XoonipsLinkTest.field(page, "username")).setText("alice");
			((Text) XoonipsLinkTest.field(page, "passwd")).setText("alice-pass");
			Button autofill = XoonipsLinkTest.field(page, "autofill");
			// setSelection alone sends no SWT event, so the checkbox is also clicked for the page
			// to react to the change.
			autofill.setSelection(true);
			IBooksViewTest.click(autofill);
			IBooksViewTest.click(IBooksViewTest.button(dialog.getShell(), "Apply and Close"));
		});
		// Five new accounts, one per loaded platform, only one of which was given a user name.
		assertTrue(UI.waitFor(() -> AccountsDomImpl.getAccountDocuments(XooNIpsPlatformData.TYPE).size() == before + 5));
		XooNIpsPlatformData kept = null;
		for (Document d : AccountsDomImpl.getAccountDocuments(XooNIpsPlatformData.TYPE)) {
			XooNIpsPlatformData data = new XooNIpsPlatformData(d);
			// The account at this URL is the one given the user name. The loop also checks the
			// stored text of every account.
			if (data.getURL().equals("http://platform1.xoonips.test/")) kept = data;
			assertFalse(d.getDocumentElement().getTextContent().contains("alice-pass")); // DES-encrypted
		}
		// The user name and password are read back from the stored account even though the
		// password is absent from its text.
		assertEquals("alice", kept.getUserName());
		assertEquals("alice-pass", kept.getPasswd());

		// the login dialog offers the platform and fills in its account
		XoonipsLinkTest.open();
		// The action runs asynchronously, so onShell can answer the login dialog it opens.
		XoonipsLinkTest.run("loginAction");
		XoonipsLinkTest.onShell("Login XooNIps Site", s -> {
			Combo platforms = IBooksViewTest.all(s, Combo.class, new ArrayList<>()).get(0);
			// indexOf finds the platform by its display name. Selecting it and then clicking lets
			// the dialog fill in that platform's stored account.
			platforms.select(platforms.indexOf("Stand-in Neuroscience Platform"));
			IBooksViewTest.click(platforms);
			IBooksViewTest.click(IBooksViewTest.button(s, "Login"));
		});
		// An empty sync lets the display work queued by the login finish before the connection is
		// read.
		UI.sync(() -> {});
		assertEquals("alice", XoonipsLinkTest.connection().getUserID());
		// Two index tree roots show that the login was a registered user's, not a guest's.
		assertEquals(2, XoonipsLinkTest.roots().length);

		// "delete" removes the loaded platforms again (the Account page's accounts stay as they were)
		UI.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), PAGE, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			TableViewer table = XoonipsLinkTest.field(dialog.getSelectedPage(), "xooNIpsPlatformTableviewer");
			// Rows are walked from last to first, so deleting one does not shift the indexes still
			// to visit. Only rows whose URL matches the pattern are deleted.
			for (int i = table.getTable().getItemCount() - 1; i >= 0; i--)
				if (((XooNIpsPlatformData) table.getElementAt(i)).getURL().matches(".*(\\.xoonips\\.test|neuroinf\\.jp).*")) {
					table.setSelection(new StructuredSelection(table.getElementAt(i)));
					IBooksViewTest.click(IBooksViewTest.button(dialog.getShell(), "delete"));
				}
			IBooksViewTest.click(IBooksViewTest.button(dialog.getShell(), "Apply and Close"));
		});
		// Deleting the loaded platforms brings the count back to what it was before the load.
		assertTrue(UI.waitFor(() -> AccountsDomImpl.getAccountDocuments(XooNIpsPlatformData.TYPE).size() == before));
	}
}
