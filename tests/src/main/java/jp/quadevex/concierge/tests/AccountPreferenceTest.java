/*
 * Drives the Account preference page the way a user would, but without one. The page is opened
 * without blocking, and its buttons and text fields are found by walking the SWT control tree.
 * Selection events are fired on them, and the tests then read what AccountsDomImpl has stored. All
 * UI steps run on the UI thread through UI.sync or UI.call. The helpers expect a fixed layout:
 * addAccount presses "new" and then takes the first four Text controls, in tree order, as type,
 * URL, user and password.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.util.AccountData;
import jp.quadevex.concierge.util.AccountsDomImpl;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * Window > Preferences > Concierge > Account: two accounts typed in and saved with OK land in
 * collection "account" with their password encrypted; one added and deleted before OK is not stored.
 */
public class AccountPreferenceTest {

	/**
	 * The page id is this prefix followed by the page's class name, for example PAGES +
	 * "AccountPreferencePage".
	 */
	static final String PAGES = "jp.quadevex.concierge.framework.preferences.";

	/** Opens Window > Preferences on the page, without blocking. */
	static PreferenceDialog open(String page) {
		// Without setBlockOnOpen(false), open() would run its own event loop until the dialog
		// closes, and the test could not go on to drive the page in the same UI call.
		PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(UI.window().getShell(), PAGES + page, null, null);
		d.setBlockOnOpen(false);
		d.open();
		return d;
	}

	static PreferencePage page(PreferenceDialog d) {
		return (PreferencePage) d.getSelectedPage();
	}

	/** The controls of a type under c, in tree order (not those inside tables). */
	static <T extends Control> List<T> find(Control c, Class<T> type, List<T> out) {
		if (type.isInstance(c)) out.add(type.cast(c));
		// The walk does not go into tables, so no control that sits inside a table is counted.
		// That keeps the index-based picks in addAccount and the tests stable.
		if (c instanceof Composite && !(c instanceof Table))
			for (Control child : ((Composite) c).getChildren()) find(child, type, out);
		return out;
	}

	static void press(Control c, String label) {
		for (Button b : find(c, Button.class, new ArrayList<Button>()))
			if (label.equals(b.getText())) {
				// Only the first button whose label matches exactly is fired. Its selection
				// listeners run as if it were clicked, with a null event. When no label matches,
				// the AssertionError below fails the test.
				b.notifyListeners(SWT.Selection, null);
				return;
			}
		throw new AssertionError("no button " + label);
	}

	static void addAccount(Control page, String type, String url, String user, String passwd) {
		press(page, "new");
		// The Text controls are collected only after "new" is pressed, so get(0) to get(3) are the
		// fields of the entry that was just added.
		List<Text> t = find(page, Text.class, new ArrayList<Text>());
		t.get(0).setText(type);
		t.get(1).setText(url);
		t.get(2).setText(user);
		t.get(3).setText(passwd);
	}

	@Test
	public void accountsAreSavedWithEncryptedPasswords() throws Exception {
		UI.sync(() -> {
			PreferenceDialog d = open("AccountPreferencePage");
			Control page = page(d).getControl();
			addAccount(page, "xoonipsplatform", "http://xoonips.example.org/", "alice", "secret1");
			addAccount(page, "xoonipsplatform", "http://other.example.org/", "bob", "secret2");
			addAccount(page, "xoonipsplatform", "http://mistake.example.org/", "carol", "x");
			// The delete is meant to remove carol's entry, which was the last one added. The test
			// then expects only alice and bob to be saved.
			press(page, "delete");
			page(d).performOk();
			d.close();
		});
		// The save can finish after the UI call returns, so the test polls until two accounts are
		// stored before it reads them.
		UI.waitFor(() -> accounts().size() == 2);
		ArrayList<AccountData> al = accounts();
		assertEquals(2, al.size());
		checkAccounts(al);
	}

	/** A password typed with letters outside ASCII is shown as typed when its account is selected again (closed without OK). */
	@Test
	public void nonAsciiPasswordIsShownBack() {
		String passwd = "p\u00e4sswort\u79d8\u5bc6";
		String shown = UI.call(() -> {
			PreferenceDialog d = open("AccountPreferencePage");
			Control page = page(d).getControl();
			addAccount(page, "xoonipsplatform", "http://dave.example.org/", "dave", passwd);
			press(page, "new");
			Table table = find(page, Table.class, new ArrayList<Table>()).get(0);
			// The second "new" adds a blank entry as the last row, so dave's row is the one before
			// it. For example, with 5 rows dave is at index 3.
			int row = table.getItemCount() - 2;
			table.setSelection(row);
			// In SWT, Table.setSelection fires no event. The test therefore sends Selection
			// itself, with e.item set to the row the listeners will read.
			Event e = new Event();
			e.item = table.getItem(row);
			table.notifyListeners(SWT.Selection, e);
			String s = find(page, Text.class, new ArrayList<Text>()).get(3).getText();
			d.close();
			return s;
		});
		assertEquals(passwd, shown);
	}

	/** A password cleared in its field is cleared in the shown account, not kept as it was (closed without OK). */
	@Test
	public void clearedPasswordIsCleared() {
		String kept = UI.call(() -> {
			PreferenceDialog d = open("AccountPreferencePage");
			Control page = page(d).getControl();
			addAccount(page, "xoonipsplatform", "http://erin.example.org/", "erin", "secret3");
			find(page, Text.class, new ArrayList<Text>()).get(3).setText("");
			Table table = find(page, Table.class, new ArrayList<Table>()).get(0);
			// The password is read from the AccountData attached to the last row, not from the
			// text field. This shows whether clearing the field reached the account itself.
			String s = ((AccountData) table.getItem(table.getItemCount() - 1).getData()).getPasswd();
			d.close();
			return s;
		});
		assertEquals("", kept);
	}

	static ArrayList<AccountData> accounts() {
		// The accounts are sorted by user name so that alice is always index 0 and bob index 1,
		// whatever order they were stored in.
		@SuppressWarnings("unchecked") ArrayList<AccountData> al = AccountsDomImpl.getAllAccountByType("xoonipsplatform");
		al.sort((a, b) -> a.getUser().compareTo(b.getUser()));
		return al;
	}

	static void checkAccounts(ArrayList<AccountData> al) {
		assertEquals("http://xoonips.example.org/", al.get(0).getUrl());
		assertEquals("alice", al.get(0).getUser());
		assertEquals("secret1", al.get(0).getPasswd());
		assertEquals("bob", al.get(1).getUser());
		assertEquals("secret2", al.get(1).getPasswd());
		// getPasswd() gives the plain password back, so the test also reads the raw text of the
		// passwd element in the account's DOM. It checks that this stored form does not contain
		// "secret2".
		String stored = al.get(1).getDoc().getElementsByTagName("passwd").item(0).getTextContent();
		assertEquals(false, stored.contains("secret2"));
	}
}
