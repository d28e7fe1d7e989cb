/*
 * Provides a text field for comma-separated words, with completion drawn from WordList. The
 * caret's segment is the text between the nearest commas on either side; getSelectedText reads it
 * and replaceText rewrites it. The proposal provider uses that segment as a prefix, and the
 * content adapter uses it to swap a typed prefix for the chosen word. Proposals are grouped under
 * header entries whose sentinel values the label provider turns into titles with an icon. Each key
 * release and each accepted proposal hands all comma-split words to WordList, a context menu
 * registers the caret's segment, and save passes the words to WordList.save.
 */
package jp.quadevex.concierge.widget;

import java.util.ArrayList;

import jp.quadevex.concierge.contentassist.Word;
import jp.quadevex.concierge.contentassist.WordList;
import jp.quadevex.concierge.framework.FrameworkPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class SmartText extends Composite {
	/**
	 * Sentinel values that mark group headers in the proposal list; any proposal holding one of
	 * them is treated as a header, not a word.
	 */
	private static final String STITLE_REGWORD = "_____r";
	private static final String STITLE_FREQWORD = "_____f";
	private static final String STITLE_RECENTWORD = "_____s";
	private boolean isReservedValue(String value) {
		if (value.equals(STITLE_REGWORD) || value.equals(STITLE_FREQWORD) || value.equals(STITLE_RECENTWORD)) {
			return true;
		} else {
			return false;
		}
	}
	private String getReservedValueTitle(String value) {
		if (value.equals(STITLE_REGWORD)) {
			return "Registered words";
		} else if (value.equals(STITLE_FREQWORD)) {
			return "Frequent words";
		} else if (value.equals(STITLE_RECENTWORD)) {
			return "Recent words";
		} else {
			return null;
		}
	}
	/**
	 * One popup entry. For a header, getContent returns null, which insertControlContents treats
	 * as nothing to insert, so choosing a header leaves the text unchanged; the label is null
	 * because the label provider supplies the shown text.
	 */
	private class KeywordProposal implements IContentProposal {
		private String value;
		public KeywordProposal(String v) {
			value = v;
		}
		public String getContent() {
			if (isReservedValue(value)) {
				return null;
			}
			return value;
		}
		public int getCursorPosition() {
			if (isReservedValue(value)) {
				return 0;
			}
			return value.length();
		}
		public String getDescription() {
			return null;
		}
		public String getLabel() {
			return null;
		}
	}
	private class SmartTextContentAdapter extends TextContentAdapter {
		public Rectangle getInsertionBounds(Control control) {
			Rectangle bounds = super.getInsertionBounds(control);
			Text textWidget = (Text) control;
			// Moves the insertion rectangle down by one line height plus the border width, which
			// changes where the adapter places the popup relative to the field.
			bounds.y = textWidget.getLineHeight() + textWidget.getBorderWidth();
			return bounds;
		}
		public void setControlContents(Control control, String text, int cursorPosition) {
			super.setControlContents(control, text, cursorPosition);
		}
		/**
		 * Replaces rather than inserts when the caret's segment is a prefix of the chosen word.
		 * Example: text "abc, de" with the caret at 7 and proposal "delta": the trimmed segment
		 * "de" matches, replaceText turns " de" into " delta", giving "abc, delta" with the caret
		 * at 10. Otherwise the default adapter inserts the word at the cursor.
		 */
		public void insertControlContents(Control control, String text, int cursorPosition) {
			if (text == null) return;
			String curtext = getSelectedText((Text) control).trim();
			if (curtext.length() > 0 && text.startsWith(curtext)) {
				replaceText((Text) control, curtext, text);
			} else {
				super.insertControlContents(control, text, cursorPosition);
			}
		}
	}
	private class KeywordTextAdapter {
		private ContentProposalAdapter adapter;
		protected void finalize() throws Throwable {
			adapter.getLabelProvider().dispose();
			super.finalize();
		}
		public KeywordTextAdapter(Text text) {
			IControlContentAdapter contentAdapter = new SmartTextContentAdapter();
			IContentProposalProvider provider = new IContentProposalProvider() {
				public IContentProposal[] getProposals(String content, int position) {
					// Ignores content and position and reads the segment around the widget's caret
					// instead.
					String keyword = getSelectedText((Text) adapter.getControl());
					ArrayList<Word> rwords = null;
					ArrayList<Word> nrwords = null;
					ArrayList<KeywordProposal> kps = new ArrayList<KeywordProposal>();
					// An empty segment, as right after a comma in "abc,", gives no proposals, but
					// a whitespace-only one, as in "abc, ", trims to empty and lists every word.
					if (keyword.length() == 0) {
						return kps.toArray(new KeywordProposal[0]);
					}
					keyword = keyword.trim();
					if (keyword.length() == 0) {
						//キーワードの入力予測の場合
						rwords = WordList.getAllWords(true);
						nrwords = WordList.getAllWords(false);
					} else {
						rwords = WordList.getWordsStartWith(keyword, true);
						nrwords = WordList.getWordsStartWith(keyword, false);
					}
					// Registered words come first, then the others, each group preceded by its
					// header entry; a group with no matches gets no header.
					if (rwords.size() > 0) {
						kps.add(new KeywordProposal(STITLE_REGWORD));
						for (int i = 0; i < rwords.size(); i++) {
							kps.add(new KeywordProposal(rwords.get(i).getWord()));
						}
					}
					if (nrwords.size() > 0) {
						kps.add(new KeywordProposal(STITLE_FREQWORD));
						for (int i = 0; i < nrwords.size(); i++) {
							kps.add(new KeywordProposal(nrwords.get(i).getWord()));
						}
					}
					return kps.toArray(new KeywordProposal[0]);
				}
			};
			adapter = new ContentProposalAdapter(text, contentAdapter, provider, null, null);
			adapter.setLabelProvider(new ILabelProvider() {
				public Image getImage(Object element) {
					if (isReservedValue(((KeywordProposal) element).value)) {
						return image;
					} else {
						return null;
					}
				}
				public String getText(Object element) {
					if (isReservedValue(((KeywordProposal) element).value)) {
						return getReservedValueTitle(((KeywordProposal) element).value);
					} else {
						// The six spaces indent words under their header's title and icon.
						return "      " + ((KeywordProposal) element).value;
					}
				}
				public void addListener(ILabelProviderListener listener) {
				}
				public void dispose() {
				}
				public boolean isLabelProperty(Object element, String property) {
					return false;
				}
				public void removeListener(ILabelProviderListener listener) {
				}
			});
		}
	}
	/**
	 * Loaded once when the class initializes and shared by the header entries of every instance.
	 */
	private static Image image = FrameworkPlugin.getImageDescriptor("icons/blueball.png").createImage();
	private Text textctrl;
	private Action regAction;
	private KeywordTextAdapter ktadapter;

	private void fillContextMenu(IMenuManager manager) {
		manager.add(regAction);
	}
	private void hookContextMenu() {
		// setRemoveAllWhenShown empties the menu before each showing, so menuAboutToShow refills
		// it through fillContextMenu every time.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(textctrl);
		textctrl.setMenu(menu);
	}
	/**
	 * Returns the untrimmed text between the nearest comma before the caret and the nearest one
	 * after it. Example: "abc, de" with the caret at 7 gives start 4 and end 6, so " de". With no
	 * comma on a side, the segment runs to that end of the text; an empty text gives end -1 and an
	 * empty result.
	 */
	private String getSelectedText(Text textctrl) {
		int location = textctrl.getCaretPosition();
		String text = textctrl.getText();
		int start = 0;
		int end = text.length() - 1;
		for (int i = location - 1; i >= 0; i--) {
			if (text.charAt(i) == ',') {
				start = i + 1;
				break;
			}
		}
		for (int i = location; i < text.length(); i++) {
			if (text.charAt(i) == ',') {
				end = i - 1;
				break;
			}
		}
		return text.substring(start, end + 1);
	}
	/**
	 * Finds the same segment bounds as getSelectedText, rewrites occurrences of oldstr inside that
	 * segment only, and joins prefix, segment and suffix; the suffix keeps its leading comma. The
	 * caret then goes to the end of the rewritten segment.
	 */
	private void replaceText(Text textctrl, String oldstr, String newstr) {
		int location = textctrl.getCaretPosition();
		String text = textctrl.getText();
		int start = 0;
		int end = text.length() - 1;
		for (int i = location - 1; i >= 0; i--) {
			if (text.charAt(i) == ',') {
				start = i + 1;
				break;
			}
		}
		for (int i = location; i < text.length(); i++) {
			if (text.charAt(i) == ',') {
				end = i - 1;
				break;
			}
		}
		String pstr = (start > 0) ? text.substring(0, start) : "";
		String tstr = text.substring(start, end + 1);
		tstr = tstr.replace(oldstr, newstr);
		String nstr = (end + 1 > text.length() - 1) ? "" : text.substring(end + 1);
		textctrl.setText(pstr + tstr + nstr);
		textctrl.setSelection(pstr.length() + tstr.length());
	}
	public SmartText(Composite parent, int style) {
		// The style argument goes to the inner Text; the composite itself is plain, and its zero
		// margins and spacing add no space around the field.
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		this.textctrl = new Text(this, style);
		this.textctrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.textctrl.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			// On every key release the whole text is split on commas, untrimmed, and passed to
			// WordList.addWords.
			public void keyReleased(KeyEvent e) {
				String content = textctrl.getText();
				String[] words = content.split(",");
				WordList.addWords(words);
			}
		});
		ktadapter = new KeywordTextAdapter(this.textctrl);
		ktadapter.adapter.addContentProposalListener(new IContentProposalListener2() {
			public void proposalPopupClosed(ContentProposalAdapter adapter) {
			}
			public void proposalPopupOpened(ContentProposalAdapter adapter) {
			}
		});
		ktadapter.adapter.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				String content = textctrl.getText();
				String[] words = content.split(",");
				WordList.addWords(words);
			}
		});
		// Registers the trimmed caret segment after the user confirms; a blank segment or a
		// cancelled dialog registers nothing.
		regAction = new Action() {
			public void run() {
				String text = getSelectedText(textctrl);
				if (text == null) return;
				text = text.trim();
				if (text.length() == 0) return;
				if (!MessageDialog.openConfirm(textctrl.getShell(), "Register word", "Registering word '" + text + "', OK?")) {
					return;
				}
				WordList.addWordAsRegistered(text);
			}
		};
		regAction.setText("Register as keyword");
		this.hookContextMenu();
	}
	public void addModifyListener(ModifyListener listener) {
		this.textctrl.addModifyListener(listener);
	}
	public void removeModifyListener(ModifyListener listener) {
		this.textctrl.removeModifyListener(listener);
	}
	public void setText(String text) {
		// Disabled while the text is set from code so the adapter does not react to that change,
		// then enabled again.
		ktadapter.adapter.setEnabled(false);
		this.textctrl.setText(text);
		ktadapter.adapter.setEnabled(true);
	}
	public String getText() {
		return this.textctrl.getText();
	}
	public void save() {
		String content = this.textctrl.getText();
		String[] words = content.split(",");
		WordList.save(words);
	}
}
