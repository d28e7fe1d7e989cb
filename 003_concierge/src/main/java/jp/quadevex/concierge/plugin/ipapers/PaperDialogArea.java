/*
 * Edits the "Paper" data block of a metadata DOM document through a group of labelled SWT text
 * fields. createDialogArea builds the fields and registers each in texthash under a tag name.
 * refresh copies values from the document into the fields, and saveDocument writes field text
 * back. Both use the parser named for each tag in the "Paper" schema. fillout builds a Paper from
 * the document's file path, merges its values into the document and refreshes. Every edit to a
 * field is reported to the listener set through setDocumentChangeListener.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.editor.EditorEvent;
import jp.quadevex.concierge.editor.IConciergeDialogArea;
import jp.quadevex.concierge.editor.IEditorEventListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PaperDialogArea implements IConciergeDialogArea {
	/**
	 * VMARGIN is the gap between rows and the inset from the group's right edge. HMARGIN is the
	 * gap between a label and its field. HEIGHT is the height of single-line rows. FIRSTWIDTH is
	 * the pixel right edge of labels in the first column.
	 */
	private static final int VMARGIN = 5;
	private static final int HMARGIN = 2;
	private static final int HEIGHT = 15;
	private static final int FIRSTWIDTH = 55;

	/**
	 * Type description loaded once in the constructor. saveDocument, refresh and
	 * searchIDandCreatePaper look up each tag here to find its parser name.
	 */
	private Document schema = null;
	private Document metadata = null;
	/**
	 * Keys must equal the tag names that DataDomImpl.getTagName returns. A document tag with no
	 * key here is skipped in both refresh and saveDocument.
	 */
	private Hashtable<String, Text> texthash = null;
	private Group group = null;
	private IEditorEventListener elistener = null;

	public PaperDialogArea() {
		// Loaded before any document is set, so the schema is the same for every document this
		// area edits.
		this.schema = TypeManager.getTypeDocument("Paper");
		this.texthash = new Hashtable<String, Text>();
	}

	public Control createDialogArea(Composite parent) {
		// The caller's composite is relaid out as one column, and the group fills it horizontally.
		parent.setLayout(new GridLayout(1, false));

		this.group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText("Reference Info");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(new FormLayout());

		// ---------- Author
		Label lblAuthor = new Label(group, SWT.NULL);
		lblAuthor.setText("Author");
		lblAuthor.setAlignment(SWT.RIGHT);

		FormData fdr = new FormData();
		// Each row's top is attached to the text field of the row above, so inserting a row means
		// re-pointing the next row's top attachments.
		fdr.top = new FormAttachment(0, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblAuthor.setLayoutData(fdr);

		Text txtAuthor = new Text(group, SWT.BORDER | SWT.SINGLE);

		FormData fdl = new FormData();
		fdl.top = new FormAttachment(0, VMARGIN);
		fdl.left = new FormAttachment(lblAuthor, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;
		txtAuthor.setLayoutData(fdl);

		texthash.put("Author", txtAuthor);

		// ---------- Title
		Label lblTitle = new Label(group, SWT.NULL);
		lblTitle.setText("Title");
		lblTitle.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtAuthor, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblTitle.setLayoutData(fdr);

		Text txtTitle = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtAuthor, VMARGIN);
		fdl.left = new FormAttachment(lblTitle, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;
		txtTitle.setLayoutData(fdl);

		texthash.put("Title", txtTitle);

		// ---------- Journal
		Label lblJournal = new Label(group, SWT.NULL);
		lblJournal.setText("Journal");
		lblJournal.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtTitle, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblJournal.setLayoutData(fdr);

		Text txtJournal = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtTitle, VMARGIN);
		fdl.left = new FormAttachment(lblJournal, HMARGIN);
		// Journal stops at 66% of the group's width, which leaves the last third of that row for
		// Year.
		fdl.right = new FormAttachment(66, -VMARGIN);
		fdl.height = HEIGHT;
		txtJournal.setLayoutData(fdl);

		texthash.put("Journal", txtJournal);

		// ---------- Year
		Label lblYear = new Label(group, SWT.NULL);
		lblYear.setText("Year");
		lblYear.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtTitle, VMARGIN);
		// Year's label has no right attachment, so it takes its natural width after the Journal
		// field.
		fdr.left = new FormAttachment(txtJournal, VMARGIN);
		fdr.height = HEIGHT;
		lblYear.setLayoutData(fdr);

		Text txtYear = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtTitle, VMARGIN);
		fdl.left = new FormAttachment(lblYear, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;
		txtYear.setLayoutData(fdl);

		texthash.put("Year", txtYear);

		// ---------- Volume
		Label lblVolume = new Label(group, SWT.NULL);
		lblVolume.setText("Vol");
		lblVolume.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		// This label is inset by VMARGIN from the left edge, unlike the Author, Title, Journal and
		// Abstract labels, which start at 0.
		fdr.left = new FormAttachment(0, VMARGIN);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblVolume.setLayoutData(fdr);

		Text txtVolume = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblVolume, HMARGIN);
		// Vol, No and Pages split the row: Vol ends at 33%, No ends at 66%, and Pages runs to the
		// right margin.
		fdl.right = new FormAttachment(33, -VMARGIN);
		fdl.height = HEIGHT;
		txtVolume.setLayoutData(fdl);

		// Stored under "Volume" although the label reads "Vol", because the key has to match the
		// document's tag name.
		texthash.put("Volume", txtVolume);

		// ---------- Number
		Label lblNumber = new Label(group, SWT.NULL);
		lblNumber.setText("No");
		lblNumber.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		fdr.left = new FormAttachment(txtVolume, VMARGIN);
		fdr.height = HEIGHT;
		lblNumber.setLayoutData(fdr);

		Text txtNumber = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblNumber, HMARGIN);
		fdl.right = new FormAttachment(66, -VMARGIN);
		fdl.height = HEIGHT;
		txtNumber.setLayoutData(fdl);

		texthash.put("Number", txtNumber);

		// ---------- Pages
		Label lblPages = new Label(group, SWT.NULL);
		lblPages.setText("Pages");
		lblPages.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		fdr.left = new FormAttachment(txtNumber, VMARGIN);
		fdr.height = HEIGHT;
		lblPages.setLayoutData(fdr);

		Text txtPages = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblPages, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;
		txtPages.setLayoutData(fdl);

		texthash.put("Pages", txtPages);

		// ---------- IDs
		Label lblIDs = new Label(group, SWT.NULL);
		lblIDs.setText("IDs");
		lblIDs.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtVolume, VMARGIN);
		fdr.left = new FormAttachment(0, VMARGIN);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblIDs.setLayoutData(fdr);

		Text txtIDs = new Text(group, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtVolume, VMARGIN);
		fdl.left = new FormAttachment(lblIDs, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;
		txtIDs.setLayoutData(fdl);

		texthash.put("IDs", txtIDs);

		// ---------- Abstract
		Label lblAbstract = new Label(group, SWT.NULL);
		lblAbstract.setText("Abstract");
		lblAbstract.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtIDs, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;
		lblAbstract.setLayoutData(fdr);

		// The only multi-line field. It is 90 pixels high with wrapping and a vertical scroll bar,
		// and it has no border style.
		Text txtAbstract = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtIDs, VMARGIN);
		fdl.left = new FormAttachment(lblAbstract, VMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = 90;
		txtAbstract.setLayoutData(fdl);

		texthash.put("Abstract", txtAbstract);

		// Fields are filled before the modify listeners are attached, so this initial setText does
		// not report a document change. Later refresh calls, such as the one in fillout, do
		// trigger the listeners.
		this.refresh();

		Enumeration<Text> et = texthash.elements();
		while (et.hasMoreElements()) {
			et.nextElement().addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if(elistener != null){
						// The event carries the edited widget and the current metadata document.
						// Nothing is sent while no listener is set.
						elistener.run(new EditorEvent(1, e.widget, metadata));
					}
				}
			});
		}

		// The caller's composite is returned, not the group.
		return parent;
	}

	public void setDocument(Document metadata) {
		// The document is only stored here. Fields show its values only after refresh runs, either
		// from createDialogArea or directly.
		this.metadata = metadata;
	}

	public Document saveDocument() {
		// If the document has no "Paper" data, a block is added from the schema, so saving always
		// leaves a Paper block in the document.
		Element data = DataDomImpl.getDataOfType(this.metadata, "Paper");
		if (data == null) {
			data = DataDomImpl.addDataOfType(this.metadata, this.schema);
		}

		// Only tags that already exist in the data block are written. A field whose tag is missing
		// from the block is not saved.
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(data);
		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Text text = texthash.get(tname);
			if (text != null) {
				Element schm = TypeDomImpl.getElement(this.schema, tname);
				String pname = TypeDomImpl.getParser(schm);
				try{
					ITypeParser parser = FrameworkPlugin.getParser(pname);
					if (parser != null) {
						parser.putToElement(meta, text.getText());
					}
				}catch(Exception e){
					System.err.println(e.getMessage());
				}
			}
		}
		return this.metadata;
	}

	public void refresh() {
		// Unlike saveDocument, this never creates a Paper block. If there is none, no fields are
		// changed.
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(this.metadata, "Paper");
		for (int i = 0; i < metas.size(); i++) {
			Element meta = (metas.get(i));
			String tname = DataDomImpl.getTagName(meta);
			// The schema lookup runs for every tag, including tags with no field. Only the parser
			// call is guarded by the try block.
			Element schm = TypeDomImpl.getElement(this.schema, tname);
			String pname = TypeDomImpl.getParser(schm);
			Text txt = texthash.get(tname);
			if (txt != null) {
				try{
					ITypeParser parser = FrameworkPlugin.getParser(pname);
					if (parser != null) {
						String cntnt = parser.getSingleText(meta);
						txt.setText(cntnt);
					}
				}catch(Exception e){
					System.err.println(e.getMessage());
				}
			}
		}
		return;
	}

	private void searchIDandCreatePaper(String filepath, Document metadata){
		try {
			// The Paper is built from the file path, and its toHashtable keys are matched against
			// the document's tag names below.
			Paper paper = PaperFactory.getInstance().create(filepath);
			System.err.println(paper.getPaperInfo().getTitle());
			Hashtable<String, String> items = paper.toHashtable();
			// If the document has no Paper block, one is added here, the same way as in
			// saveDocument.
			Element data = DataDomImpl.getDataOfType(metadata, "Paper");
			if (data == null) {
				data = DataDomImpl.addDataOfType(metadata, schema);
			}

			ArrayList<Element> metas = DataDomImpl.getAllParsersElements(data);
			for (int i = 0; i < metas.size(); i++) {
				Element meta = metas.get(i);
				String tname = DataDomImpl.getTagName(meta);
				Element schm = TypeDomImpl.getElement(schema, tname);
				String pname = TypeDomImpl.getParser(schm);
				ITypeParser parser = FrameworkPlugin.getParser(pname);
				if(parser != null){
					String value = items.get(tname);
					// Only non-empty values are written, so a tag keeps its existing value when
					// the Paper has nothing for it.
					if(value != null && value.length() > 0){
						parser.putToElement(meta, value);
					}
				}
			}
		} catch (CannotGuessIdtypeException e) {

		} catch (CannotGetPaperInfoException e) {

		} catch (Exception e){
			System.err.println(e.getMessage());
		}
		return;
	}

	public void setDocumentChangeListener(IEditorEventListener listener) {
		elistener = listener;
	}

	public void dispose() {
	}

	public boolean isDisposed() {
		// Requires createDialogArea to have run first, because group is null until then.
		return group.isDisposed();
	}

	public String getType() {
		// The same type name is used for the schema lookup and the data-block lookups.
		return "Paper";
	}

	public void setEnabled(boolean enabled) {
		Color labelColor = null;
		// Disabling clears every non-empty field. Each cleared field fires a modify event to the
		// listener. Enabling again does not restore the text, so the document would have to be
		// refreshed.
		if(!enabled){
			labelColor = group.getDisplay().getSystemColor(SWT.COLOR_GRAY);
			Enumeration<Text> en = texthash.elements();
			while(en.hasMoreElements()){
				Text t = en.nextElement();
				// The length check skips setText on fields that are already empty, so no modify
				// event is sent for them.
				if(t.getText().length() > 0){
					t.setText("");
				}
			}
		}else{
			labelColor = group.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		}
		Control[] controls = group.getChildren();
		for(int i=0; i<controls.length; i++){
			// Only labels are recoloured. Gray marks the disabled state and black the enabled one.
			// Every child control is enabled or disabled the same way.
			if(controls[i] instanceof Label){
				controls[i].setForeground(labelColor);
			}
			controls[i].setEnabled(enabled);
		}
		group.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return group.isEnabled();
	}

	public void fillout() {
		// Nothing happens when the document has no file path or an empty one.
		String filepath = DataDomImpl.getFilePath(metadata);
		if(filepath != null && filepath.length() > 0){
			try{
				searchIDandCreatePaper(filepath, metadata);
				// Pushes the merged values into the fields. Each changed field then notifies the
				// listener.
				refresh();
			}catch(Exception e){
				System.err.println(e.getMessage());
			}
		}
	}
}
