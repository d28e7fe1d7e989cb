/*
 * Lets the user maintain the registered keywords held by WordList. init copies the text of each
 * word WordList returns into the private words list. createContents shows that list in a sorted
 * ListViewer and wires Add, Edit, Remove, Import and Export buttons, which change words or read
 * and write it as a text file with one keyword per line. performOk then replaces WordList's
 * registered words with the edited list and saves it, so WordList itself is only touched on OK.
 */
package jp.quadevex.concierge.framework.preferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.concierge.contentassist.Word;
import jp.quadevex.concierge.contentassist.WordList;
import jp.quadevex.concierge.widget.TextInputDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class KeywordPreferencePage
				extends PreferencePage
				implements IWorkbenchPreferencePage {

	/**
	 * Feeds the viewer from the ArrayList passed to setInput, copying it into a fresh array on
	 * each refresh, so handlers only change words and call refresh.
	 */
	private class ListContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			return ((ArrayList)inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Shows each element by its toString with no image, and reports no property as affecting
	 * labels.
	 */
	private class ListLabelProvider implements ILabelProvider {

		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object element) {
			return element.toString();
		}

		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

	private ListViewer listviewer = null;
	/**
	 * Working copy of the keywords and the viewer's input; the Add, Edit and Import handlers check
	 * contains before adding, so they never add a repeat. It keeps insertion order, not the sorted
	 * order shown.
	 */
	private ArrayList<String> words = new ArrayList<String>();

	/**
	 * Reads one keyword per line into a new list, keeping blank lines as entries. Any failure,
	 * such as a missing file or a read error, is caught and ignored, so the caller gets the lines
	 * read before it or an empty list.
	 */
	private ArrayList<String> importWords(String file) {
		ArrayList<String> words = new ArrayList<String>();

		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(new File(file));
			br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				words.add(line);
	    }
		} catch (Throwable e) {
			// ignore
		} finally {
			// Closing the BufferedReader also closes the FileReader beneath it, so the second
			// close has no further effect.
			try {
				if (br != null)
					br.close();
				if (fr != null)
					fr.close();
			} catch (Throwable e) {
				// ignore
			}
		}
		return words;
	}

	/**
	 * Overwrites the file with words in insertion order, one per line with the platform line
	 * separator; any failure is caught and ignored, and the caller gets no result either way.
	 */
	private void exportWords(String file) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			fw = new FileWriter(new File(file));
			bw = new BufferedWriter(fw);

			for (int i = 0; i < words.size(); i++) {
				bw.write(words.get(i));
				bw.newLine();
			}
		} catch (Throwable e) {
			// ignore
		} finally {
			try {
				if (bw != null)
					bw.close();
				if (fw != null)
					fw.close();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	protected Control createContents(Composite parent) {
		// Hides Restore Defaults and Apply, so performOk is the only point where the list is
		// written back.
		noDefaultAndApplyButton();

		parent.setLayout(new GridLayout(1, false));

		Group gr = new Group(parent, SWT.NONE);
		gr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gr.setText("Registered keywords");
		// Four equal columns: the list spans three and the button column takes the fourth.
		gr.setLayout(new GridLayout(4, true));

		// SWT.MULTI lets Remove act on several keywords, while Edit acts only when exactly one is
		// selected.
		listviewer = new ListViewer(gr, SWT.MULTI | SWT.V_SCROLL);
		GridData lgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		lgd.horizontalSpan = 3;
		listviewer.getControl().setLayoutData(lgd);

		Composite btns = new Composite(gr, SWT.NONE);
		btns.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		btns.setLayout(new GridLayout(1, false));
		Button abtn = new Button(btns, SWT.NONE);
		abtn.setText("Add");
		abtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		abtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TextInputDialog tid = new TextInputDialog(listviewer.getControl().getShell(),
									"Add keyword", "Input keyword");
				if (tid.open() == Window.CANCEL)
					return;

				String val = tid.getValue();
				// A keyword already in the list is dropped without a message.
				if (words.contains(val))
					return;

				words.add(tid.getValue());
				listviewer.refresh();
			}
		});

		Button ebtn = new Button(btns, SWT.NONE);
		ebtn.setText("Edit");
		ebtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ebtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection is = (IStructuredSelection)listviewer.getSelection();
				if (is == null || is.size() != 1)
					return;

				TextInputDialog tid = new TextInputDialog(listviewer.getControl().getShell(),
									"Edit keyword", "Input keyword");
				tid.setValue((String)is.getFirstElement());
				if (tid.open() == Window.CANCEL)
					return;

				String newval = tid.getValue();
				// Also returns when the value is unchanged, since the old keyword is still in
				// words at this point.
				if (words.contains(newval))
					return;

				// The old keyword is removed and the new one appended rather than replaced in
				// place; the sorter puts it in order on refresh.
				words.remove(is.getFirstElement());
				words.add(newval);
				listviewer.refresh();
			}
		});

		Button rbtn = new Button(btns, SWT.NONE);
		rbtn.setText("Remove");
		rbtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		rbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection is = (IStructuredSelection)listviewer.getSelection();
				if (is == null || is.size() == 0)
					return;

				if (!MessageDialog.openConfirm(listviewer.getControl().getShell(), "Remove", "Remove keywords. OK?"))
					return;

				// remove(Object) matches by equality, so each selected string leaves words
				// regardless of its position in the sorted display.
				Iterator<String> it = is.iterator();
				while (it.hasNext())
					words.remove(it.next());

				listviewer.refresh();
			}
		});

		Button ibtn = new Button(btns, SWT.NONE);
		ibtn.setText("Import");
		ibtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ibtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				FileDialog fd = new FileDialog(listviewer.getControl().getShell(), SWT.OPEN);
				fd.setText("Select keyword list file");

				String path = fd.open();
				if (path == null)
					return;

				ArrayList<String> wds = importWords(path);
				// An empty result covers both an empty file and a read failure, and neither is
				// reported.
				if (wds.size() == 0)
					return;

				// Skips keywords already present, including repeats inside the file: with words
				// holding a and a file of b, a, b, only one b is added.
				for (int i = 0; i < wds.size(); i++) {
					if (words.contains(wds.get(i)))
						continue;
					words.add(wds.get(i));
				}

				listviewer.refresh();
			}
		});

		Button exbtn = new Button(btns, SWT.NONE);
		exbtn.setText("Export");
		exbtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		exbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				FileDialog fd = new FileDialog(listviewer.getControl().getShell(), SWT.SAVE);
				fd.setText("Input keyword list file name");

				String path = fd.open();
				if (path == null)
					return;

				// Writes words, not the viewer, so the file follows insertion order rather than
				// the alphabetical order shown.
				exportWords(path);
			}
		});

		listviewer.setContentProvider(new ListContentProvider());
		listviewer.setLabelProvider(new ListLabelProvider());
		// The sorter orders only the displayed items; words keeps its own order.
		listviewer.setSorter(new ViewerSorter());

		// Set after the providers; the viewer holds this same list, so later changes to words
		// appear on refresh.
		listviewer.setInput(words);


		return parent;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Clearing first keeps a repeated init from appending the same words twice.
		words.clear();

		// Only each Word's text is kept; performOk registers these strings again.
		ArrayList<Word> wds = WordList.getAllWords(true);
		for (int i = 0; i < wds.size(); i++)
			words.add(wds.get(i).getWord());
	}


	@Override
	public boolean performOk() {

		// Removes every registered word and re-adds the edited list, so keywords deleted on the
		// page are gone from WordList as well; then saves it.
		WordList.removeAllRegisteredWord();
		for (int i = 0; i < words.size(); i++)
			WordList.addWordAsRegistered(words.get(i));
		WordList.save(new String[0]);

		return super.performOk();
	}

}
