/*
 * Reads back preferences stored earlier. For accounts and user information it does this twice:
 * through the check of the test that wrote them, and through the first widget of their preference
 * page. It also hands ExportReferenceTest the documents it needs and checks the chosen database
 * name.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * Second start: the accounts and the user information saved in phase 1 are read back by their pages; the Export Reference
 * pages' settings shape Make String on their tabs.
 */
public class OlderPreferencesRestartTest {

	@Test
	public void accountsAreReadBack() {
		// accounts() feeds the same check AccountPreferenceTest uses; then the page's first Table
		// must show two rows.
		AccountPreferenceTest.checkAccounts(AccountPreferenceTest.accounts());
		int rows = UI.call(() -> {
			// The dialog is opened and closed within the same UI.call, so only the count leaves
			// the lambda and no dialog stays open for later tests.
			PreferenceDialog d = AccountPreferenceTest.open("AccountPreferencePage");
			int n = AccountPreferenceTest.find(AccountPreferenceTest.page(d).getControl(), Table.class, new ArrayList<Table>()).get(0).getItemCount();
			d.close();
			return n;
		});
		assertEquals(2, rows);
	}

	@Test
	public void userInformationIsReadBack() {
		UserInformationPreferenceTest.check();
		String name = UI.call(() -> {
			PreferenceDialog d = AccountPreferenceTest.open("UserInformationPreferencePage");
			String s = AccountPreferenceTest.find(AccountPreferenceTest.page(d).getControl(), Text.class, new ArrayList<Text>()).get(0).getText();
			d.close();
			return s;
		});
		assertEquals("Hanako Yamada", name);
	}

	@Test
	public void exportReferenceSettingsShapeMakeString() throws Exception {
		// ExportReferenceTest's static paper and book fields are filled by exact title before
		// checkPageSettings reads them; each query must find a document, or get(0) throws.
		ExportReferenceTest.paper = DatabaseTest.query("/mdata[fileinfo/title='Receptive fields of single neurones']").get(0);
		ExportReferenceTest.book = DatabaseTest.query("/mdata[fileinfo/title='Molecular Biology of the Cell.']").get(0);
		ExportReferenceTest.checkPageSettings();
	}

	@Test
	public void databaseChoiceIsKept() {
		// The value stored under CCGDatabaseName must still be the database chosen before.
		assertEquals("XML DB (Apache Xindice)", FrameworkPlugin.getDefault().getPreferenceStore().getString("CCGDatabaseName"));
	}
}
