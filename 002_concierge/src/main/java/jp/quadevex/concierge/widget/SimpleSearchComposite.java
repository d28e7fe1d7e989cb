/*
 * Provides a one-line search box with a "search" button. Key events and button clicks are passed
 * on to listeners that can be set later. The entered words are turned into an XPath predicate on
 * /mdata that matches either a filename attribute or element content.
 */
package jp.quadevex.concierge.widget;

import java.util.ArrayList;

import jp.quadevex.concierge.util.XPathString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SimpleSearchComposite extends Composite {
	
	private Text inputText;
	private Button searchBtn;
	
	private KeyListener keyListener = null;
	private SelectionListener buttonListener = null;
	
	public SimpleSearchComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		this.setLayout(gl);
		final Composite base = new Composite(this, SWT.NONE);
		base.setLayout(new GridLayout(2, false));
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.inputText = new Text(base, SWT.BORDER|SWT.SINGLE|SWT.SEARCH);
		GridData igd = new GridData(GridData.FILL_HORIZONTAL);
		inputText.setLayoutData(igd);
		// The listener is attached once here and looks up the keyListener field when each event
		// arrives, so setKeyListener can be called at any time; while it is null, events are
		// dropped.
		inputText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				if (keyListener != null) keyListener.keyPressed(event);
			}
			public void keyReleased(KeyEvent event) {
				if (keyListener != null) keyListener.keyReleased(event);
			}
		});
		
		this.searchBtn = new Button(base, SWT.NONE);
		searchBtn.setLayoutData(new GridData(SWT.NONE));
		searchBtn.setText("search");
		// Only widgetSelected is forwarded; default selection is ignored.
		searchBtn.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				if (buttonListener != null) buttonListener.widgetSelected(e);
			}
		});
	}
	
	/**
	 * Text "  foo bar " trims to "foo bar" and splits into [foo, bar]. The filename predicate and
	 * the content predicate each join those words with " and ", and the two are joined with " or "
	 * inside "/mdata[...]". Blank input returns "".
	 */
	public String getXPath() {
		String textval = inputText.getText().trim();
		if (textval.length() == 0) {
			return "";
		}
		String[] words = textval.split(" ");
		ArrayList<String> ws = new ArrayList<String>();
		for (int i = 0; i < words.length; i++) ws.add(words[i]);
		String fpred = XPathString.getAttributeContainsPredicate("filename", ws, " and ", false);
		String cpred = XPathString.getElementContainsPredicate(ws, " and ", true, false);
		String xpath = fpred + " or " + cpred;
		System.err.println(xpath);
		return "/mdata[" + xpath + "]";
	}
	
	public void setKeyListener(KeyListener listener) {
		this.keyListener = listener;
	}
	
	public void setButtonListener(SelectionListener listener) {
		this.buttonListener = listener;
	}

	public boolean isFileContentSearch() {
		return true;
	}

	/**
	 * Returns the raw text without the trimming that getXPath applies.
	 */
	public String getWords() {
		return this.inputText.getText();
	}
}
