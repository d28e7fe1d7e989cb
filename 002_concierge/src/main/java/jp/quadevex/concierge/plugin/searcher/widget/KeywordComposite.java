/*
 * Builds the keyword part of a search form: a group of rows, each with a type combo, item combo,
 * text field and word-condition combo, plus an AND/OR radio pair that decides how rows are joined.
 * Each WordComposite turns its own settings into an XPath predicate fragment, and the outer
 * getXPath wraps every non-empty fragment in parentheses and joins them with the chosen
 * conjunction. The same row state round-trips through WordCondition objects, which save and load
 * pass to Configure on a DOM Element. Adding or removing a row, replacing all rows, or picking AND
 * or OR runs the optional update action, and update() enables delete buttons only while more than
 * one row exists.
 */
package jp.quadevex.concierge.plugin.searcher.widget;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.SearcherPlugin;
import jp.quadevex.concierge.plugin.searcher.data.Configure;
import jp.quadevex.concierge.plugin.searcher.data.ConjunctionType;
import jp.quadevex.concierge.plugin.searcher.data.WordCondition;
import jp.quadevex.concierge.util.GraphicUtil;
import jp.quadevex.concierge.util.XPathString;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeywordComposite extends Composite {
	private Group wordGp = null;
	/**
	 * Rows in creation order, which is also their top-to-bottom order in wordGp, since new rows
	 * are always created as the group's last child; getWordConditions and getXPath walk this list
	 * in that order.
	 */
	private ArrayList<WordComposite> wordCompList = new ArrayList<WordComposite>();
	private Button rbtAND;
	private Button rbtOR;
	/**
	 * Stays null until setUpdateAction is called, so every use is null-checked; rows added during
	 * construction therefore run no action.
	 */
	private Action updateAction = null;

	/**
	 * Created once in the static block below and shared by every row of every KeywordComposite;
	 * delImage_not is shown while a delete button is disabled.
	 */
	private static Image addImage = null;
	private static Image delImage = null;
	private static Image delImage_not = null;
	static {
		addImage = SearcherPlugin.getImageDescriptor( //
				"icons/catplus_b.png").createImage();
		delImage = SearcherPlugin.getImageDescriptor( //
				"icons/catminus_b.png").createImage();
		delImage_not = SearcherPlugin.getImageDescriptor( //
				"icons/catminus_g.png").createImage();
	}

	/**
	 * One row of the search form: type, item, words and word condition.
	 */
	public class WordComposite extends Composite {
		/**
		 * Positions here fix the indexes read by getCondition and written by setCondition: 0
		 * ALLWORDS, 1 PHRASE, 2 ATLEAST, 3 NONE.
		 */
		private final String[] WORD_CONDITIONS = { //
		"all these words", //
				"this exact wording or phrase", //
				"one or more of these words", //
				"none of these words" };

		/**
		 * Always entry 0 of the type combo, which is what isAllType tests; the outer class also
		 * uses it as the default type for new rows.
		 */
		private static final String ALL_TYPES = "All type";

		/**
		 * ALL_ITEMS, ONLY_FILE and ONLY_FILEINFO are added by resetItemCombo at indexes 0, 1 and
		 * 2, the indexes tested by isAllItem, isFileSearch and isFileInformation.
		 */
		private static final String ALL_ITEMS = "All item";

		private static final String ONLY_FILE = "File name";

		private static final String ONLY_FILEINFO = "File information";

		private static final int BACK_COLOR = SWT.COLOR_GRAY;

		private Composite parent = null;

		@Override
		public Composite getParent() {
			return parent;
		}

		private Combo types = null;

		private Combo items = null;

		private Text inputText = null;

		private Combo suffixCombo = null;

		private ImageHyperlink delcatbtn = null;

		/**
		 * Predicate selecting the data element of the given type name.
		 */
		private String getTypePredicate(String type) {
			return "data" + "["
					+ XPathString.getAttributeEqualsPredicate("name", type)
					+ "]";
		}

		public String getType() {
			return types.getText();
		}

		/**
		 * Setting the text alone does not fire selection listeners, so the event is raised by hand
		 * to rebuild the item combo for the new type; callers must set the item after this, or the
		 * rebuild discards it.
		 */
		public void setType(String type) {
			types.setText(type);
			types.notifyListeners(SWT.Selection, new Event());
		}

		public String getItem() {
			return items.getText();
		}

		public void setItem(String item) {
			items.setText(item);
		}

		public String getText() {
			return inputText.getText();
		}

		public void setText(String text) {
			inputText.setText(text);
		}

		/**
		 * An index of -1 (nothing selected) falls through to the default and is read as ALLWORDS.
		 */
		public WordCondition.ConditionType getCondition() {
			switch (suffixCombo.getSelectionIndex()) {
			case 0:
				return WordCondition.ConditionType.ALLWORDS;
			case 1:
				return WordCondition.ConditionType.PHRASE;
			case 2:
				return WordCondition.ConditionType.ATLEAST;
			case 3:
				return WordCondition.ConditionType.NONE;
			default:
				return WordCondition.ConditionType.ALLWORDS;
			}
		}

		/**
		 * A null condition makes the enum switch throw NullPointerException.
		 */
		public void setCondition(WordCondition.ConditionType condition) {
			switch (condition) {
			case ALLWORDS:
				suffixCombo.select(0);
				break;
			case PHRASE:
				suffixCombo.select(1);
				break;
			case ATLEAST:
				suffixCombo.select(2);
				break;
			case NONE:
				suffixCombo.select(3);
				break;
			}
		}

		public boolean isFileSearch() {
			if (items.getSelectionIndex() == 1) {
				return true;
			}
			return false;
		}

		public boolean isAllType() {
			if (types.getSelectionIndex() == 0) {
				return true;
			}
			return false;
		}

		public boolean isAllItem() {
			if (items.getSelectionIndex() == 0) {
				return true;
			}
			return false;
		}

		public boolean isFileInformation() {
			if (items.getSelectionIndex() == 2) {
				return true;
			}
			return false;
		}

		/**
		 * Swaps the image as well as the enabled state so a disabled button looks greyed; update()
		 * redraws it.
		 */
		public void setEnabledDelButton(boolean b) {
			delcatbtn.setEnabled(b);
			if (b) {
				delcatbtn.setImage(delImage);
			} else {
				delcatbtn.setImage(delImage_not);
			}
		}

		/**
		 * Rebuilding from scratch means any type change resets the item choice to ALL_ITEMS;
		 * element names for a type are appended after these three, starting at index 3.
		 */
		private void resetItemCombo() {

			items.removeAll();
			items.add(ALL_ITEMS);
			items.add(ONLY_FILE);
			items.add(ONLY_FILEINFO);
			items.select(0);

		}

		/**
		 * The six-column grid puts types (1) and items (span 5) on the first line, and text (span
		 * 3), condition, add and delete buttons (1 each) on the second.
		 */
		public WordComposite(Composite comp, int style) {
			super(comp, style);

			parent = comp;

			{
				GridLayout gl = new GridLayout(6, false);
				gl.verticalSpacing = 0;
				gl.horizontalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginHeight = 0;
				this.setLayout(gl);
				this.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}

			types = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
			types.setLayoutData(new GridData(SWT.NONE));

			types.add(ALL_TYPES);
			// Type names follow ALL_TYPES, so the first named type sits at index 1.
			ArrayList<String> tnames = SearcherPlugin.getAllTypeNames();
			for (int i = 0; i < tnames.size(); i++) {
				types.add(tnames.get(i));
			}
			types.select(0);
			types.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Runs before the index check so that choosing ALL_TYPES leaves only the three
					// fixed items.
					resetItemCombo();

					if (types.getSelectionIndex() == 0) {
						return;
					}
					// For a named type, its type document is loaded and the name of each element
					// TypeDomImpl finds is offered as an item.
					Document doc = SearcherPlugin.getTypeDocument(types
							.getText());
					ArrayList<Element> elems = TypeDomImpl
							.getAllElements(doc);
					for (int i = 0; i < elems.size(); i++) {
						items.add(TypeDomImpl .getElementName(elems
								.get(i)));
					}
				}

			});

			items = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY
					| SWT.FLAT);
			GridData itgd = new GridData(SWT.NONE);
			itgd.horizontalSpan = 5;
			itgd.horizontalAlignment = SWT.LEFT;
			items.setLayoutData(itgd);
			resetItemCombo();

			inputText = new Text(this, SWT.SINGLE | SWT.SEARCH
					| SWT.BORDER);
			inputText.setSize(100, 18);
			GridData igd = new GridData(GridData.FILL_HORIZONTAL);
			igd.horizontalSpan = 3;
			inputText.setLayoutData(igd);
			// Forwards to the single listener held by KeywordComposite; the field is read at event
			// time, so a listener set after rows exist still receives their keys.
			inputText.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					if (KeywordComposite.this.keyListener != null) {
						KeywordComposite.this.keyListener.keyPressed(e);
					}
				}

				public void keyReleased(KeyEvent e) {
					if (KeywordComposite.this.keyListener != null) {
						KeywordComposite.this.keyListener.keyReleased(e);
					}
				}
			});
			// Forwarded the same way as key events; with no listener set, changes are ignored
			// here.
			inputText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (KeywordComposite.this.modListener != null) {
						KeywordComposite.this.modListener.modifyText(e);
					}
				}
			});

			suffixCombo = new Combo(this, SWT.READ_ONLY);
			for (int i = 0; i < WORD_CONDITIONS.length; i++) {
				suffixCombo.add(WORD_CONDITIONS[i]);
			}
			suffixCombo.select(0);

			ImageHyperlink addcatbtn = new ImageHyperlink(this,
					SWT.FLAT);
			addcatbtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			addcatbtn.setImage(addImage);
			GraphicUtil.setBackground(addcatbtn, BACK_COLOR);
			addcatbtn.addHyperlinkListener(new IHyperlinkListener() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// The new row is appended at the end of the list and the bottom of the group,
					// not next to the row whose button was clicked; then the KeywordComposite's
					// parent is re-laid out to fit the taller form.
					addWordComposite(ALL_TYPES, ALL_ITEMS, "",
							WordCondition.ConditionType.ALLWORDS);
					parent.getParent().getParent().layout();
				}

				@Override
				public void linkEntered(HyperlinkEvent e) {

				}

				@Override
				public void linkExited(HyperlinkEvent e) {

				}
			});

			delcatbtn = new ImageHyperlink(this, SWT.FLAT);
			delcatbtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			delcatbtn.setImage(delImage);
			GraphicUtil.setBackground(delcatbtn, BACK_COLOR);
			delcatbtn.addHyperlinkListener(new IHyperlinkListener() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// parent is wordGp, so one more getParent() reaches the owning
					// KeywordComposite, whose private deleteWordComposite removes this row.
					WordComposite comp = WordComposite.this;
					KeywordComposite pare = (KeywordComposite) comp
							.getParent().getParent();
					pare.deleteWordComposite(comp);
					parent.getParent().getParent().layout();
				}

				@Override
				public void linkEntered(HyperlinkEvent e) {

				}

				@Override
				public void linkExited(HyperlinkEvent e) {

				}
			});
		}

		/**
		 * Disposes the static add and delete images, which are shared by every row of every
		 * KeywordComposite.
		 */
		protected void handleShellCloseEvent() {
			if (delImage != null)
				delImage.dispose();
			if (addImage != null)
				addImage.dispose();
		}

		/**
		 * Redraws the delete button so an image change from setEnabledDelButton becomes visible.
		 */
		public void update() {
			super.update();
			delcatbtn.redraw();
		}

		/**
		 * Returns an empty string for blank text so the outer getXPath skips this row entirely.
		 */
		public String getXPath() {
			String textval = inputText.getText().trim();
			if (textval.length() == 0)
				return "";
			switch (getCondition()) {
			case ALLWORDS:
				return getAllWordsXPath();
			case PHRASE:
				return getPhraseXPath();
			case ATLEAST:
				return getAtLeastXPath();
			case NONE:
				return getNoneXPath();
			default:
				return "";
			}
		}

		private String getAllWordsXPath() {

			String v = inputText.getText().trim();
			if (v.length() == 0)
				return "";
			// With a named type the fragment starts with the type predicate and " and "; with
			// ALL_TYPES it starts empty.
			String pred = isAllType() ? "" : getTypePredicate(types
					.getText())
					+ " and ";
			// Splitting on a single space means two adjacent spaces produce an empty entry in ws.
			String[] words = v.split(" ");
			ArrayList<String> ws = new ArrayList<String>();
			for (int i = 0; i < words.length; i++) {
				ws.add(words[i]);
			}

			String predstr = "["
					+ XPathString.getElementContainsPredicate(ws,
							" and ", true, false) + "]";
			// Example: type Book, item title, text "foo bar" gives the Book predicate + " and
			// data/title[" + both words joined with " and " + "]".
			if (isFileSearch()) {
				pred += XPathString.getAttributeContainsPredicate(
						"filename", ws, " and ", false);
			} else if (isFileInformation()) {
				pred += "fileinfo" + predstr;
			} else if (isAllItem()) {
				pred += "data" + predstr + " or " + "fileinfo" + predstr;
			} else {
				pred += "data" + "/" + items.getText() + predstr;
			}
			return pred;
		}

		private String getPhraseXPath() {

			// The trimmed text is kept whole rather than split, so it is matched as one phrase.
			String v = inputText.getText().trim();
			if (v.length() == 0)
				return "";
			String pred = isAllType() ? "" : getTypePredicate(types
					.getText())
					+ " and ";
			String predstr = "["
					+ XPathString.getElementContainsPredicate(v, true)
					+ "]";

			if (isFileSearch()) {
				pred += XPathString.getAttributeContainsPredicate(
						"filename", v);
			} else if (isFileInformation()) {
				pred += "fileinfo" + predstr;
			} else if (isAllItem()) {
				pred += "data" + predstr + " or " + "fileinfo" + predstr;
			} else {
				pred += "data" + "/" + items.getText() + predstr;
			}
			return pred;
		}

		private String getAtLeastXPath() {
			String v = inputText.getText().trim();
			if (v.length() == 0)
				return "";
			String pred = isAllType() ? "" : getTypePredicate(types
					.getText())
					+ " and ";
			String[] words = v.split(" ");
			ArrayList<String> ws = new ArrayList<String>();
			for (int i = 0; i < words.length; i++) {
				ws.add(words[i]);
			}

			// Same shape as getAllWordsXPath, but the words are joined with " or " so any one of
			// them is enough.
			String predstr = "["
					+ XPathString.getElementContainsPredicate(ws, " or ",
							true, false) + "]";

			if (isFileSearch()) {
				pred += XPathString.getAttributeContainsPredicate(
						"filename", ws, " or ", false);
			} else if (isFileInformation()) {
				pred += "fileinfo" + predstr;
			} else if (isAllItem()) {
				pred += "data" + predstr + " or " + "fileinfo" + predstr;
			} else {
				pred += "data" + "/" + items.getText() + predstr;
			}
			return pred;
		}

		private String getNoneXPath() {
			String v = (inputText.getText()).trim();
			if (v.length() == 0)
				return "";
			String pred = isAllType() ? "" : getTypePredicate(types
					.getText())
					+ " and ";
			String[] words = v.split(" ");
			ArrayList<String> ws = new ArrayList<String>();
			for (int i = 0; i < words.length; i++) {
				ws.add(words[i]);
			}

			// The final true flag is set only in this builder and is what sets it apart from
			// getAtLeastXPath's otherwise identical call.
			String predstr = "["
					+ XPathString.getElementContainsPredicate(ws, " or ",
							true, true) + "]";

			if (isFileSearch()) {
				pred += XPathString.getAttributeContainsPredicate(
						"filename", ws, " or ", true);
			} else if (isFileInformation()) {
				pred += "fileinfo" + predstr;
			} else if (isAllItem()) {
				// Unlike the other builders, the data and fileinfo parts are joined with " and ",
				// so both must satisfy the predicate.
				pred += "data" + predstr + " and " + "fileinfo" + predstr;
			} else {
				pred += "data" + "/" + items.getText() + predstr;
			}
			return pred;
		}

	}

	/**
	 * Held as a single listener rather than a list; rows forward their text field's events to it.
	 */
	private KeyListener keyListener = null;

	private ModifyListener modListener = null;

	/**just for automatic update*/
	public void setUpdateAction(Action act) {
		this.updateAction = act;
	}

	/**
	 * Builds a one-column layout holding the "Search words" group, the AND/OR toggle and then the
	 * rows.
	 */
	public KeywordComposite(Composite comp, int style) {
		super(comp, style);

		{
			GridLayout gl = new GridLayout(1, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 0;
			this.setLayout(gl);
		}

		/* composite group */
		{
			wordGp = new Group(this, SWT.NONE);
			wordGp.setLayoutData(new GridData(GridData.FILL_BOTH));
			wordGp.setLayout(new GridLayout(1, false));
			wordGp.setText("Search words");
		}

		/*
		 * and or or chooser
		 */
		{
			Composite toggleCp = new Composite(wordGp, SWT.NONE);
			toggleCp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			toggleCp.setLayout(new GridLayout(2, false));

			rbtAND = new Button(toggleCp, SWT.RADIO);
			rbtAND.setText("AND");
			rbtAND.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (updateAction != null) {
						updateAction.run();
					}
				}
			});
			rbtAND.setLayoutData(new GridData(SWT.NONE));

			rbtOR = new Button(toggleCp, SWT.RADIO);
			rbtOR.setText("OR");
			rbtOR.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (updateAction != null) {
						updateAction.run();
					}
				}
			});
			rbtOR.setLayoutData(new GridData(SWT.NONE));

			Label rbtbl = new Label(toggleCp, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData lgd = new GridData(GridData.FILL_HORIZONTAL);
			lgd.horizontalSpan = 2;
			rbtbl.setLayoutData(lgd);

			// The radio buttons must exist before this call; AND is the default conjunction.
			setAND();
		}

		// Starts with one blank row; updateAction is still null here, so nothing runs.
		addWordComposite(WordComposite.ALL_TYPES,
				WordComposite.ALL_ITEMS, "",
				WordCondition.ConditionType.ALLWORDS);
	}

	/**
	 * setType must come before setItem because setType rebuilds the item list; with a null
	 * condition setCondition throws.
	 */
	private void addWordComposite(String type, String item, String str,
			WordCondition.ConditionType condition) {
		WordComposite comp = new WordComposite(wordGp, SWT.NONE);
		comp.setType(type);
		comp.setItem(item);
		comp.setText(str);
		comp.setCondition(condition);
		wordCompList.add(comp);
		if (updateAction != null) {
			updateAction.run();
		}
	}

	/**
	 * Removes the row from the list before disposing it, so later walks over wordCompList never
	 * touch a disposed widget.
	 */
	private void deleteWordComposite(WordComposite comp) {
		wordCompList.remove(comp);
		comp.dispose();
		if (updateAction != null) {
			updateAction.run();
		}
	}

	/**
	 * @see #setOR()
	 */
	private void setAND() {
		rbtAND.setSelection(true);
		rbtOR.setSelection(false);
	}

	/**
	 * @see #setAND()
	 */
	private void setOR() {
		rbtAND.setSelection(false);
		rbtOR.setSelection(true);
	}

	public boolean isAnd() {
		return rbtAND.getSelection();
	}

	/**
	 * Copies each row's current type, item, text and condition into a fresh WordCondition, in row
	 * order.
	 */
	public ArrayList<WordCondition> getWordConditions() {
		ArrayList<WordCondition> wcs = new ArrayList<WordCondition>();
		for (int i = 0; i < wordCompList.size(); i++) {
			WordComposite wc = wordCompList.get(i);
			WordCondition w = new WordCondition();
			w.type = wc.getType();
			w.item = wc.getItem();
			w.text = wc.getText();
			w.condition = wc.getCondition();

			wcs.add(w);
		}
		return wcs;
	}

	/**
	 * Disposes every existing row, then adds one per condition, each running updateAction; an
	 * empty list still leaves one blank default row.
	 */
	public void setWordConditions(ArrayList<WordCondition> wcs) {
		for (int i = 0; i < wordCompList.size(); i++) {
			wordCompList.get(i).dispose();
		}
		wordCompList.clear();

		for (int i = 0; i < wcs.size(); i++) {
			WordCondition wc = wcs.get(i);
			addWordComposite(wc.type, wc.item, wc.text, wc.condition);
		}

		if (wcs.size() == 0) {
			addWordComposite(WordComposite.ALL_TYPES,
					WordComposite.ALL_ITEMS, "",
					WordCondition.ConditionType.ALLWORDS);
		}

		// Lays out the group so the newly created rows are sized and shown.
		wordGp.layout();
	}

	/**
	 * Writes the keyword rows and the selected conjunction into info through Configure.
	 */
	public void save(Element info) {
		ArrayList<WordCondition> wcs = getWordConditions();
		Configure.setKeywords(info, wcs);
		if (isAnd()) {
			Configure.setConjunction(info, ConjunctionType.AND);
		} else {
			Configure.setConjunction(info, ConjunctionType.OR);
		}
	}

	/**
	 * Any conjunction other than AND, including a missing one, selects OR.
	 */
	public void load(Element info) {
		ArrayList<WordCondition> wcs = Configure.getKeywords(info);
		setWordConditions(wcs);
		ConjunctionType ct = Configure.getConjunction(info);
		if (ct == ConjunctionType.AND) {
			setAND();
		} else {
			setOR();
		}

	}

	/**
	 * With exactly one row its delete button is disabled so the last row cannot be removed; with
	 * more, every row's button is enabled.
	 */
	public void update() {
		for (int i = 0; i < wordCompList.size(); i++) {
			WordComposite comp = wordCompList .get(i);
			comp.update();
		}

		if (wordCompList.size() == 1) {
			WordComposite comp = wordCompList.get(0);
			comp.setEnabledDelButton(false);
		} else {
			for (int i = 0; i < wordCompList.size(); i++) {
				WordComposite comp = wordCompList .get(i);
				comp.setEnabledDelButton(true);
			}
		}
	}

	/**
	 * Example: rows yielding "A", "" and "B" with OR selected give "(A) or (B)"; the blank row
	 * adds neither text nor a joiner.
	 */
	public String getXPath() {
		String inj = "";
		if (rbtAND.getSelection()) {
			inj = " and ";
		} else {
			inj = " or ";
		}
		String xp = "";
		for (int i = 0; i < wordCompList.size(); i++) {
			WordComposite wcomp = wordCompList .get(i);
			String wxp = wcomp.getXPath();
			if (wxp.length() != 0) {
				if (xp.length() > 0) {
					xp += inj;
				}
				xp += "(" + wxp + ")";
			}
		}
		return xp;
	}

	/**
	 * Replaces the single stored key listener instead of adding to a list; every row forwards its
	 * text field's key events to it.
	 */
	public void addKeyListener(KeyListener listener) {
		keyListener = listener;
	}

	/**
	 * Same single-listener rule as addKeyListener, for text changes in any row.
	 */
	public void addModifyListener(ModifyListener listener) {
		modListener = listener;
	}

}
