/*
 * Drives the user information preference page through its widgets and then checks what was stored.
 * The test fills three text fields and adds two career entries through a modal dialog, which a
 * timer answers. It presses OK, waits until exactly one document is stored, and reads every value
 * back. Each entry types letters into its year field, and the check expects the current year in
 * that field's place.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.util.CurriculumVitaeData;
import jp.quadevex.concierge.util.UserInformationDomImpl;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Window > Preferences > Concierge > User Information: name, division, organization and two
 * curriculum vitae entries saved with OK in collection "userinformation"; letters typed into a
 * year field are refused.
 */
public class UserInformationPreferenceTest {

	/** Answers the Curriculum Vitae dialog that the "new" button opens, then presses OK. */
	static void addEntry(Control page, String title, int fromMonth, int toMonth, String badYear) {
		Display display = page.getDisplay();
		// The timer is set before the press because the press blocks inside the modal dialog's
		// event loop. About 300 ms later the timer runs inside that loop, finds the dialog by its
		// title and fills it.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if ("Curriculum Vitae".equals(s.getText())) {
					List<Combo> combos = AccountPreferenceTest.find(s, Combo.class, new ArrayList<Combo>());
					// Combo indexes are month indexes, so the first entry's 4 and 3 become
					// monthMMM[4] and monthMMM[3] in the dates that check() compares.
					combos.get(0).select(fromMonth);
					combos.get(1).select(toMonth);
					List<Text> texts = AccountPreferenceTest.find(s, Text.class, new ArrayList<Text>());
					// Text 0 takes the year and text 2 takes the title. The year field refuses the
					// letters, so check() expects it to keep the current year.
					texts.get(0).setText(badYear);
					texts.get(2).setText(title);
					AccountPreferenceTest.press(s, org.eclipse.jface.dialogs.IDialogConstants.OK_LABEL);
				}
		});
		AccountPreferenceTest.press(page, "new");
	}

	@Test
	public void userInformationIsSaved() throws Exception {
		UI.sync(() -> {
			PreferenceDialog d = AccountPreferenceTest.open("UserInformationPreferencePage");
			Control page = AccountPreferenceTest.page(d).getControl();
			List<Text> t = AccountPreferenceTest.find(page, Text.class, new ArrayList<Text>());
			t.get(0).setText("Hanako Yamada");
			t.get(1).setText("Neuroinformatics");
			t.get(2).setText("Brain Institute");
			addEntry(page, "Research assistant", 4, 3, "19x9");
			addEntry(page, "Researcher", 5, 0, "abc");
			AccountPreferenceTest.page(d).performOk();
			d.close();
		});
		// The stored document may appear after performOk returns, so the test waits for exactly
		// one before asserting.
		UI.waitFor(() -> UserInformationDomImpl.getDocs().size() == 1);
		check();
	}

	static void check() {
		ArrayList<Document> docs = UserInformationDomImpl.getDocs();
		assertEquals(1, docs.size());
		Document doc = docs.get(0);
		assertEquals("Hanako Yamada", UserInformationDomImpl.getUserName(doc));
		assertEquals("Neuroinformatics", UserInformationDomImpl.getDivision(doc));
		assertEquals("Brain Institute", UserInformationDomImpl.getOrganization(doc));
		ArrayList<CurriculumVitaeData> cv = new ArrayList<CurriculumVitaeData>();
		UserInformationDomImpl.getCurriculumVitaeAL(doc, cv);
		assertEquals(2, cv.size());
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		assertEquals("Research assistant", cv.get(0).getTitle());
		assertEquals(year + "-" + CurriculumVitaeData.monthMMM[4], cv.get(0).getFrom());
		assertEquals(year + "-" + CurriculumVitaeData.monthMMM[3], cv.get(0).getTo());
		assertEquals("Researcher", cv.get(1).getTitle());
		// The second entry's to month was index 0, and the assertion expects it to add nothing
		// after the year and hyphen. Its from value is not checked.
		assertEquals(year + "-", cv.get(1).getTo());
	}
}
