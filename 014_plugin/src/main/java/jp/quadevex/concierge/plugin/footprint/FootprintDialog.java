/*
 * Shows one footprint metadata document in a dialog with category, title and keywords fields and a
 * rich comment editor, and writes edits back through FootprintPlugin. setDocument loads a document
 * and calls update, which fills the widgets with the modify listeners detached so that loading
 * does not count as an edit. After that, any typing sets ismodified and adds an asterisk to the
 * shell title. Saving first copies widget values into the document with setValuesToDocument, then
 * persists it and any changed embedded objects with saveDocument. The isclosed flag guards open,
 * close and several public methods, and each close path can prompt for unsaved changes before
 * notifying the listener.
 */
package jp.quadevex.concierge.plugin.footprint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.FootprintPlugin;
import jp.quadevex.concierge.plugin.footprint.text.ConciergeEditor;
import jp.quadevex.concierge.plugin.footprint.text.EmbeddedObject;
import jp.quadevex.concierge.util.CalendarUtil;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.GraphicUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.w3c.dom.Document;

public class FootprintDialog extends ConciergeDialog {

	Label datelabel;
	Label datevalue;
	Label titlelabel;
	Text titlevalue;
	Label kwdlabel;
	Text kwdvalue;
	Label catlabel;
	Combo catvalue;
	ConciergeEditor commentvalue;
	/**
	 * The document being edited. It is null until setDocument is called, and it is cleared when
	 * the dialog closes through the shell close or the close button.
	 */
	Document document;
	FootprintDrawer drawer;
	/**
	 * Origin passed to setDocument; it is handed on to updateDocument for this document and for
	 * each of its embedded objects.
	 */
	Object sender;

	FootprintDialogListener listener;
	ModifyListener editormodlistener;
	ModifyListener titlemodlistener;
	ModifyListener keywordslistener;
	/**
	 * Button id that buttonPressed handles by exporting HTML; no button bar is created, so this id
	 * reaches the dialog only through a direct buttonPressed call.
	 */
	static final int ID_EXPORT = 200;
	static final String dialogtitle = "Footprint Editor";
	/**
	 * Starts true so the first open succeeds. open sets it false and the close paths set it back,
	 * which also stops update and the other guarded methods from touching widgets while the dialog
	 * is not open.
	 */
	boolean isclosed = true;
	/**
	 * Set by any of the three modify listeners; cleared after a save and when a new document is
	 * set.
	 */
	boolean ismodified = false;
	/**
	 * Set by saveDocument and reset by setDocument; it decides between OK and CANCEL as the return
	 * code when closing without saving.
	 */
	boolean issaved = false;
	/**
	 * Set by setDocument when a foreign sender supplies a file-backed document; the next open
	 * warns, clears it and returns -1 instead of opening.
	 */
	boolean isrejected = false;

	/**
	 * The image is read when the link is disposed, not when the listener is added, so whatever
	 * image the link holds at that moment is released.
	 */
	private static void disposeImageWith(final ImageHyperlink link) {
		link.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Image img = link.getImage();
				if (img != null && !img.isDisposed())
					img.dispose();
			}
		});
	}

	/**
	 * Attaches or detaches all three modify listeners together. Callers wrap programmatic work in
	 * false and then true, so saving or exporting does not flag the content as modified.
	 */
	private void modifyListenerEnabled(boolean en) {
		if (en) {
			titlevalue.addModifyListener(titlemodlistener);
			kwdvalue.addModifyListener(keywordslistener);
			commentvalue.getTextWidget().addModifyListener(editormodlistener);
		} else {
			titlevalue.removeModifyListener(titlemodlistener);
			kwdvalue.removeModifyListener(keywordslistener);
			commentvalue.getTextWidget().removeModifyListener(editormodlistener);
		}
	}

	/**
	 * The dialog gets a new child Shell of the parent. If the style has any one window-trim bit,
	 * the full set of close, title, min, max and resize is applied.
	 */
	public FootprintDialog(Shell parent, int style) {
		super(new Shell(parent), style);
		if ((style & (SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE)) != 0) {
			setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX |
			SWT.RESIZE);
		}
	}

	/**
	 * The listeners and widgets are created here, so modifyListenerEnabled and update can only
	 * work after this method has run. update is called at the end when a document was set before
	 * the area existed.
	 */
	protected Control createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, true));

		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout cgl = new GridLayout(1, false);
		cgl.marginWidth = 0;
		comp.setLayout(cgl);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		GraphicUtil.setBackground(comp, SWT.COLOR_WHITE);

		Composite header = new Composite(comp, SWT.NONE);
		header.setLayout(new FormLayout());
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GraphicUtil.setBackground(header, SWT.COLOR_WHITE);

		final ImageHyperlink llink = new ImageHyperlink(header, SWT.FLAT);
		FormData lfd = new FormData();
		lfd.right = new FormAttachment(100, 0);
		llink.setLayoutData(lfd);
		GraphicUtil.setBackground(llink, SWT.COLOR_WHITE);
		llink.setImage(FootprintPlugin.getImageDescriptor("icons/openlist.png").createImage());
		llink.setToolTipText("Show other items which have the same lastmodified date.");
		disposeImageWith(llink);
		llink.addHyperlinkListener(new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

			// Opens or closes the drawer listing documents that share this document's
			// last-modified date; the list is loaded only when the drawer opens. The old image is
			// disposed only after the new one is set, so the link never shows a disposed image.
			public void linkActivated(HyperlinkEvent e) {
				Image oldimage = ((ImageHyperlink) e.widget).getImage();
				if (!drawer.isOpened()) {
					ArrayList docs = FootprintPlugin
							.getDocumentsByTheSameLastMod(document);
					drawer.setDocuments(docs);
					drawer.open();
					((ImageHyperlink) e.widget).setImage(FootprintPlugin
							.getImageDescriptor("icons/openlist.png")
							.createImage());
				} else {
					drawer.close();
					((ImageHyperlink) e.widget).setImage(FootprintPlugin
							.getImageDescriptor("icons/openlist.png")
							.createImage());
				}
				if (oldimage != null)
					oldimage.dispose();
			}
		});

		final ImageHyperlink slink = new ImageHyperlink(header, SWT.FLAT);
		FormData sfd = new FormData();
		sfd.left = new FormAttachment(0, 0);
		slink.setLayoutData(sfd);
		GraphicUtil.setBackground(slink, SWT.COLOR_WHITE);
		slink.setImage(FootprintPlugin.getImageDescriptor("icons/save.png")
				.createImage());
		slink.setToolTipText("Save content");
		disposeImageWith(slink);
		slink.addHyperlinkListener(new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

			// Saves without closing. Listeners stay detached until ismodified is cleared, so the
			// next keystroke is what brings the asterisk back.
			public void linkActivated(HyperlinkEvent e) {
				modifyListenerEnabled(false);
				getShell().setText(dialogtitle);
				setValuesToDocument();
				saveDocument();
				if (listener != null && document != null)
					listener.saveClicked(document);
				ismodified = false;
				modifyListenerEnabled(true);
			}

		});

		final ImageHyperlink elink = new ImageHyperlink(header, SWT.FLAT);
		FormData efd = new FormData();
		efd.left = new FormAttachment(slink, 5);
		elink.setLayoutData(efd);
		GraphicUtil.setBackground(elink, SWT.COLOR_WHITE);
		elink.setImage(FootprintPlugin.getImageDescriptor("icons/export.png")
				.createImage());
		elink.setToolTipText("Export content as HTML");
		disposeImageWith(elink);
		elink.addHyperlinkListener(new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

			// Listeners are detached during export so that any editor changes made while exporting
			// are not counted as edits.
			public void linkActivated(HyperlinkEvent e) {
				modifyListenerEnabled(false);
				commentvalue.exportToHtml();
				modifyListenerEnabled(true);
			}
		});

		Composite headgrp = new Composite(comp, SWT.BORDER);
		headgrp.setLayout(new GridLayout(2, false));
		GridData hggd = new GridData(GridData.FILL_HORIZONTAL);
		headgrp.setLayoutData(hggd);
		GraphicUtil.setBackground(headgrp, SWT.COLOR_WHITE);

		catlabel = new Label(headgrp, SWT.NONE);
		catlabel.setLayoutData(new GridData(SWT.NONE));
		catlabel.setText("Category");
		GraphicUtil.setBackground(catlabel, SWT.COLOR_WHITE);

		catvalue = new Combo(headgrp, SWT.READ_ONLY);
		catvalue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		titlelabel = new Label(headgrp, SWT.NONE);
		titlelabel.setLayoutData(new GridData(SWT.NONE));
		titlelabel.setText("Title");
		GraphicUtil.setBackground(titlelabel, SWT.COLOR_WHITE);

		titlevalue = new Text(headgrp, SWT.BORDER | SWT.SINGLE);
		titlevalue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Each of the three listeners flags the dialog as modified and appends an asterisk to the
		// shell title.
		titlemodlistener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				ismodified = true;
				getShell().setText(dialogtitle + " *");
			}
		};

		kwdlabel = new Label(headgrp, SWT.NONE);
		kwdlabel.setLayoutData(new GridData(SWT.NONE));
		kwdlabel.setText("Keywords");
		GraphicUtil.setBackground(kwdlabel, SWT.COLOR_WHITE);

		kwdvalue = new Text(headgrp, SWT.BORDER | SWT.SINGLE);
		kwdvalue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		keywordslistener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				ismodified = true;
				getShell().setText(dialogtitle + " *");
			}
		};

		FootprintPlugin fp = FootprintPlugin.getDefault();
		ArrayList l = fp.getCategories();
		// Here index 0 is the <Unknown> placeholder; update selects index 0 when the document's
		// category is null or not in the list.
		catvalue.add("<Unknown>");
		for (int i = 0; i < l.size(); i++)
			catvalue.add(((Category) l.get(i)).name);
		if (catvalue.getItemCount() > 0)
			catvalue.select(0);
		catvalue.pack();

		Composite body = new Composite(comp, SWT.BORDER);
		GridLayout bgl = new GridLayout(2, false);
		bgl.marginWidth = 2;
		bgl.marginHeight = 2;
		body.setLayout(bgl);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		GraphicUtil.setBackground(body, SWT.COLOR_WHITE);

		commentvalue = new ConciergeEditor(body);
		// The editor spans both grid columns and has a 200 by 200 minimum size.
		GridData cgd = new GridData(GridData.FILL_BOTH);
		cgd.minimumWidth = 200;
		cgd.minimumHeight = 200;
		cgd.horizontalSpan = 2;
		commentvalue.setLayoutData(cgd);

		editormodlistener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				ismodified = true;
				getShell().setText(dialogtitle + " *");
			}
		};

		// Listeners are attached only after all three widgets and their listener objects exist.
		modifyListenerEnabled(true);

		// The list link and update both read the drawer's opened state.
		drawer = new FootprintDrawer(getShell(), 200);

		if (document != null)
			update();

		return comp;
	}

	/**
	 * Fixes the shell at 480 by 640 pixels and puts the cursor in the title field.
	 */
	protected void initializeBounds() {
		getShell().setSize(480, 640);
		titlevalue.setFocus();
	}

	/**
	 * Handles the window close button. The user is asked to save only when something was modified.
	 * The return code is OK if any save happened since the document was set; for example, a save
	 * click followed by closing without saving still returns OK. closeClicked runs whether or not
	 * the user chose to save, and it runs before the document is cleared.
	 */
	protected void handleShellCloseEvent() {
		boolean saveresult = false;
		if (ismodified) {
			saveresult = MessageDialog.openQuestion(getShell(), "Save",
					"The metadata was modified. Save before leaving?");
		}
		if (saveresult) {
			setValuesToDocument();
			saveDocument();
		}
		setReturnCode(issaved ? OK : CANCEL);
		if (listener != null && document != null)
			listener.closeClicked(document);
		document = null;
		FrameworkPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow()
			.getShell().setFocus();
		isclosed = true;
		super.close();

	}

	/**
	 * Returning null suppresses the standard button bar, so the user saves and exports only
	 * through the header links.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Each embedded object whose save() returns true has its document pushed through the plugin
	 * with the same sender.
	 */
	private void updateEmbeddedObjects(ArrayList objs) {
		for (int i = 0; i < objs.size(); i++) {
			EmbeddedObject eo = (EmbeddedObject) objs.get(i);
			Document mdoc = eo.getDocument();
			if (eo.save()) {
				FootprintPlugin.getDefault().updateDocument(mdoc, sender);
			}
		}
	}

	/**
	 * Copies the four widget values into the document and does nothing if there is no document.
	 * The category is taken from the combo text, so a selected <Unknown> is stored as that text.
	 */
	private void setValuesToDocument() {
		if (document == null)
			return;
		FootprintPlugin.setTitle(document, titlevalue.getText());
		FootprintPlugin.setComment(document, commentvalue.getDocument());
		FootprintPlugin.setCategory(document, catvalue.getText());
		FootprintPlugin.setKeywords(document, kwdvalue.getText());
	}

	/**
	 * Persists the document, then any embedded objects in the editor, and records that a save
	 * happened for the return code.
	 */
	private void saveDocument() {
		FootprintPlugin fp = FootprintPlugin.getDefault();
		fp.updateDocument(document, sender);
		ArrayList list = commentvalue.getEmbeddedObject();
		if (list != null)
			updateEmbeddedObjects(list);
		issaved = true;
	}

	/**
	 * Listeners are detached on entry. The OK and export branches reattach them at the end, while
	 * the CLOSE branch returns early without reattaching because the dialog is closing.
	 */
	protected void buttonPressed(int buttonId) {
		modifyListenerEnabled(false);

		if (buttonId == IDialogConstants.OK_ID) {
			getShell().setText(dialogtitle);
			setValuesToDocument();
			saveDocument();
			if (listener != null && document != null)
				listener.saveClicked(document);
			ismodified = false;
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			// unmodified content is saved without asking
			boolean saveresult = true;
			if (ismodified) {
				saveresult = MessageDialog.openQuestion(getShell(), "Save",
						"The metadata was modified. Save before leaving?");
			}

			// If the user answers yes, or nothing was modified, the dialog saves, calls
			// closeClicked and returns OK. If the user answers no, the return code depends on
			// earlier saves and closeClicked is not called.
			if (saveresult) {
				setValuesToDocument();
				saveDocument();
				if (listener != null && document != null)
					listener.closeClicked(document);
				setReturnCode(OK);
			} else {
				setReturnCode(issaved ? OK : CANCEL);
				isclosed = true;
				document = null;
				super.close();
				return;
			}

			isclosed = true;
			document = null;
			FrameworkPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
			super.close();
			return;
		} else if (buttonId == ID_EXPORT) {
			commentvalue.exportToHtml();
		}
		modifyListenerEnabled(true);
	}

	/**
	 * Returns -1 without opening when a rejected drop is pending, after warning once, or when the
	 * dialog is already open. Otherwise it marks the dialog open before handing over to the
	 * superclass.
	 */
	public int open() {

		if (isrejected) {
			MessageDialog.openWarning(
					FootprintPlugin.getDefault().getWorkbench().getDisplay().getActiveShell(),
					"Warning",
					"Drag and drop operation is NOT permitted for this resource type.");
			isrejected = false;
			return -1;
		}

		if (!isclosed) {
			return -1;
		}
		isclosed = false;

		return super.open();
	}

	/**
	 * Returns false when the dialog is already closed. Unlike the other close paths, this one
	 * neither prompts nor clears the document.
	 */
	public boolean close() {

		if (isclosed) {
			return false;
		}

		FrameworkPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell().setFocus();
		isclosed = true;
		return super.close();
	}

	public void setDocument(Document doc) {
		setDocument(doc, null);
	}

	/**
	 * A sender other than this plugin's bundle symbolic name is rejected if the document has a
	 * non-empty file path; the current document stays in place and open is set up to warn.
	 * Otherwise any pending edits may be saved after a prompt, the flags are reset and the widgets
	 * are refilled.
	 */
	public void setDocument(Document doc, Object sender) {

		if (sender != null && !sender.equals(
				FootprintPlugin.getDefault().getBundle().getSymbolicName())) {
			String path = DataDomImpl.getFilePath(doc);
			if (path != null && path.length() > 0) {
				isrejected = true;
				return;
			}
		}

		if (document != null && ismodified) {
			boolean saveresult = MessageDialog.openQuestion(
					getShell(), "Save", "The metadata was modified. Save it?");
			if (saveresult) {
				setValuesToDocument();
				saveDocument();
			}
		}

		if (!isclosed) {
			// Removes the asterisk; update may then replace the title with the document's date.
			getShell().setText(dialogtitle);
		}

		issaved = false;
		ismodified = false;

		document = doc;
		this.sender = sender;
		update();
	}

	public Document getDocument() {
		return document;
	}

	public void setTitle(String title) {
		if (isclosed)
			return;
		titlevalue.setText(title);
	}

	public void setListener(FootprintDialogListener l) {
		this.listener = l;
	}

	/**
	 * Refills the widgets from the current document with listeners detached, so loading is not
	 * counted as an edit.
	 */
	public void update() {
		if (isclosed)
			return;

		titlevalue.removeModifyListener(titlemodlistener);
		kwdvalue.removeModifyListener(keywordslistener);
		commentvalue.getTextWidget().removeModifyListener(editormodlistener);

		String datestr = FootprintPlugin.getDate(document);
		// A missing date leaves the shell text unchanged; a date that fails to parse is shown as
		// stored.
		try {
			if (datestr != null) {
				DateFormat df = DateFormat.getDateInstance();
				Date d = df.parse(datestr);
				if (d != null) {
					getShell().setText(CalendarUtil.getDateString(d));
				}
			}
		} catch (Exception e) {
			getShell().setText(datestr);
		}

		// A null title or keyword string leaves the field's previous text in place instead of
		// clearing it.
		String title = FootprintPlugin.getTitle(document);
		if (title != null)
			titlevalue.setText(title);

		String kwds = FootprintPlugin.getKeywords(document);
		if (kwds != null)
			kwdvalue.setText(kwds);

		Document comment = FootprintPlugin.getComment(document);
		if (comment != null) {
			commentvalue.setDocument(comment);
		}
		// Listeners are reattached before the category is handled. The combo has no listener, so
		// selection changes never mark the dialog modified.
		titlevalue.addModifyListener(titlemodlistener);
		kwdvalue.addModifyListener(keywordslistener);
		commentvalue.getTextWidget().addModifyListener(editormodlistener);

		String category = FootprintPlugin.getCategory(document);
		// With an empty combo, the category and the drawer list keep their previous state.
		if (catvalue.getItemCount() == 0) {
			return;
		}

		// For example, a category found at index 3 selects index 3, while a null or unlisted
		// category selects index 0.
		int idx = category == null ? -1 : catvalue.indexOf(category);
		if (idx >= 0) {
			catvalue.select(idx);
		} else {
			catvalue.select(0);
		}

		// An open drawer is refreshed for the new document; a closed drawer loads its list when
		// the link opens it.
		if (drawer.isOpened()) {
			ArrayList docs = FootprintPlugin.getDocumentsByTheSameLastMod(document);
			drawer.setDocuments(docs);
		}
	}

	/**
	 * Rebuilds the combo from the plugin's categories sorted by name, then calls update to
	 * reselect the document's category. <Unknown> is not added again here, so index 0 becomes the
	 * first sorted category.
	 */
	public void updateCategory() {
		if (isclosed)
			return;
		catvalue.removeAll();

		FootprintPlugin fp = FootprintPlugin.getDefault();
		ArrayList l = fp.getCategories();
		Collections.sort(l, new Comparator() {
			public int compare(Object c1, Object c2) {
				return ((Category) c1).name.compareTo(((Category) c2).name);
			}
		});

		for (int i = 0; i < l.size(); i++)
			catvalue.add(((Category) l.get(i)).name);

		update();
		catvalue.pack();
	}

	/**
	 * Passes the request to the editor when the dialog is open and ignores it otherwise.
	 */
	public void removeEmbeddedObjectByDocument(Document doc) {
		if (isclosed)
			return;
		commentvalue.removeEmbeddedObjectByDocument(doc);
	}

}
