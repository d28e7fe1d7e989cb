/*
 * Builds an SWT form for a presentation's reference details (title, author, abstract, conference
 * name, place, and a from/to date) and moves those values between the form and a DOM document.
 * createDialogArea builds the widgets, stores each text field in ttable under a tag name, and
 * calls refresh to load values. refresh reads the document's "Presentation" data element into the
 * matching fields. saveDocument writes the fields back into that element through parsers named by
 * the type schema. Each edit forwards a modify event to the listener, and setDocument must come
 * before createDialogArea or refresh for any values to load.
 */
package jp.quadevex.concierge.plugin.presentation;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.editor.EditorEvent;
import jp.quadevex.concierge.editor.IConciergeDialogArea;
import jp.quadevex.concierge.editor.IEditorEventListener;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;
import jp.quadevex.concierge.plugin.IFileFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PresentationDialogArea implements IConciergeDialogArea {

	/**
	 * Keys are the tag names of the data elements. Widgets and elements are paired only by these
	 * strings, so a key that differs from the element's tag name is never loaded or saved.
	 */
	private Hashtable<String, Text> ttable = new Hashtable<String, Text>();
	private Document document;
	private IEditorEventListener elistener;
	private Group group = null;
	private Composite dateComposite = null;

	public Control createDialogArea(Composite parent) {
		// Clearing drops text fields from an earlier build, so a second call holds only the
		// widgets just created.
		ttable.clear();

		parent.setLayout(new GridLayout(1, false));

		group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText("Reference Information");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns: a right-aligned label in the first and a field that fills the second, row
		// by row in creation order.
		group.setLayout(new GridLayout(2, false));

		GridData titleLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label titleLabel = new Label(group, SWT.WRAP);
		titleLabel.setText("Presentation Title");
		titleLabel.setAlignment(SWT.RIGHT);
		titleLabel.setLayoutData(titleLabelData);

		GridData titleTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text titleText = new Text(group, SWT.BORDER | SWT.SINGLE);
		titleText.setLayoutData(titleTextData);
		ttable.put("PresentationTitle", titleText);
		// The listener reads elistener and document when the event fires, so a listener or
		// document set after creation is still used. With no listener, edits raise nothing. SWT
		// also fires this event when refresh or fillout call setText.
		titleText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData authorLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label authorLabel = new Label(group, SWT.WRAP);
		authorLabel.setText("Author");
		authorLabel.setAlignment(SWT.RIGHT);
		authorLabel.setLayoutData(authorLabelData);

		GridData authorTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text authorText = new Text(group, SWT.BORDER | SWT.SINGLE);
		authorText.setLayoutData(authorTextData);
		ttable.put("Author", authorText);
		authorText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData abstractLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label abstractLabel = new Label(group, SWT.WRAP);
		abstractLabel.setText("Abstract");
		abstractLabel.setAlignment(SWT.RIGHT);
		abstractLabel.setLayoutData(abstractLabelData);

		GridData abstractTextData = new GridData(GridData.FILL_HORIZONTAL);
		// Fixes the multi-line abstract at about 100 pixels high; longer text scrolls vertically
		// inside the field.
		abstractTextData.heightHint = 100;
		Text abstractText = new Text(group, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		abstractText.setLayoutData(abstractTextData);
		ttable.put("Abstract", abstractText);
		abstractText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData conferenceLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label conferenceLabel = new Label(group, SWT.WRAP);
		conferenceLabel.setText("Conference Name");
		conferenceLabel.setAlignment(SWT.RIGHT);
		conferenceLabel.setLayoutData(conferenceLabelData);

		GridData conferenceTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text conferenceText = new Text(group, SWT.BORDER | SWT.SINGLE);
		conferenceText.setLayoutData(conferenceTextData);
		ttable.put("ConferenceName", conferenceText);
		conferenceText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData placeLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label placeLabel = new Label(group, SWT.WRAP);
		placeLabel.setText("Place");
		placeLabel.setAlignment(SWT.RIGHT);
		placeLabel.setLayoutData(placeLabelData);

		GridData placeTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text placeText = new Text(group, SWT.BORDER | SWT.SINGLE);
		placeText.setLayoutData(placeTextData);
		ttable.put("Place", placeText);
		placeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData dateLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label dateLabel = new Label(group, SWT.WRAP);
		dateLabel.setText("Date");
		dateLabel.setAlignment(SWT.RIGHT);
		dateLabel.setLayoutData(dateLabelData);

		GridData dateData = new GridData(GridData.FILL_HORIZONTAL);
		dateComposite = new Composite(group, SWT.NONE);
		dateComposite.setLayoutData(dateData);
		// Four columns put the From label, From field, To label and To field on one row inside the
		// Date cell.
		dateComposite.setLayout(new GridLayout(4, false));

		GridData fromLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label fromLabel = new Label(dateComposite, SWT.WRAP);
		fromLabel.setText("From");
		fromLabel.setAlignment(SWT.RIGHT);
		fromLabel.setLayoutData(fromLabelData);

		GridData fromTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text fromText = new Text(dateComposite, SWT.BORDER | SWT.SINGLE);
		fromText.setLayoutData(fromTextData);
		ttable.put("DateFrom", fromText);
		fromText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		GridData toLabelData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		Label toLabel = new Label(dateComposite, SWT.WRAP);
		toLabel.setText("To");
		toLabel.setAlignment(SWT.RIGHT);
		toLabel.setLayoutData(toLabelData);

		GridData toTextData = new GridData(GridData.FILL_HORIZONTAL);
		Text toText = new Text(dateComposite, SWT.BORDER | SWT.SINGLE);
		toText.setLayoutData(toTextData);
		ttable.put("DateTo", toText);
		toText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (elistener != null) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
							e.widget, document));
				}
			}
		});

		// Fills the new fields only if a document with Presentation data is already set; otherwise
		// they start empty.
		refresh();
		return parent;
	}

	public void dispose() {
	}

	/**
	 * Takes the file path stored in the document and asks the extractor filter for it for "Title"
	 * and "Author". Each found value overwrites its field, and a null value leaves the field
	 * unchanged. With a null or empty path nothing happens. Any exception is printed to standard
	 * error, and a field set before the failure keeps its new text.
	 */
	public void fillout() {
		String filepath = DataDomImpl.getFilePath(document);
		if (filepath != null && filepath.length() > 0) {
			try {
				IFileFilter filter = DataExtractorPlugin.getFilter(filepath);
				String title = filter.getData("Title");
				if (title != null)
					ttable.get("PresentationTitle").setText(title);
				String author = filter.getData("Author");
				if (author != null)
					ttable.get("Author").setText(author);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	public String getType() {
		return "Presentation";
	}

	/**
	 * Both checks go through group, so they reflect the form only after createDialogArea has built
	 * it.
	 */
	public boolean isDisposed() {
		return group.isDisposed();
	}

	public boolean isEnabled() {
		return group.isEnabled();
	}

	/**
	 * Returns silently when there is no document or no Presentation data. Otherwise each parser
	 * element under that data is turned into text and put in the field whose key equals the
	 * element's tag name. Elements with no matching field are skipped.
	 */
	public void refresh() {
		if (document == null)
			return;
		Element te = DataDomImpl.getDataOfType(document, "Presentation");
		if (te == null)
			return;
		ArrayList<Element> elems = DataDomImpl.getAllParsersElements(te);
		for (int i = 0; i < elems.size(); i++) {
			Element e = elems.get(i);
			String en = DataDomImpl.getTagName(e);
			String pn = DataDomImpl.getParserName(e);
			// Here the parser name comes from the data element itself, whereas saveDocument takes
			// it from the type schema.
			ITypeParser parser = FrameworkPlugin.getParser(pn);
			Text txt = ttable.get(en);
			if (txt != null) {
				txt.setText(parser.getSingleText(e));
			}
		}
	}

	/**
	 * Returns null without a document. Otherwise it updates the document in place and returns that
	 * same object. If no Presentation data exists yet, one is added from the schema before the
	 * fields are written.
	 */
	public Document saveDocument() {
		if (document == null)
			return null;
		Document schema = TypeManager.getTypeDocument("Presentation");
		Element data = DataDomImpl.getDataOfType(document, "Presentation");
		if (data == null)
			data = DataDomImpl.addDataOfType(document, schema);
		// Only elements already present under the data are written. A field whose tag has no
		// element there is not saved.
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(data);
		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Text text = ttable.get(tname);
			if (text != null) {
				// The parser for each tag is found through the schema, so data written here
				// follows the type definition rather than whatever parser the element names.
				Element schm = TypeDomImpl.getElement(schema, tname);
				String pname = TypeDomImpl.getParser(schm);
				ITypeParser parser = FrameworkPlugin.getParser(pname);
				// The whole current text is written, so an empty field stores an empty value
				// rather than leaving the old one.
				parser.putToElement(meta, text.getText());
			}
		}
		return document;
	}

	public void setDocument(Document doc) {
		document = doc;
	}

	public void setDocumentChangeListener(IEditorEventListener listener) {
		elistener = listener;
	}

	/**
	 * Labels are recolored black or gray alongside the enable flag, so disabled captions look
	 * dimmed as well as inactive.
	 */
	public void setEnabled(boolean enabled) {
		Color lc = null;
		if (enabled)
			lc = group.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		else
			lc = group.getDisplay().getSystemColor(SWT.COLOR_GRAY);
		// getChildren returns only direct children, so the date row's labels and fields are
		// handled by the second loop below. The date composite itself is among these children.
		Control[] groupControls = group.getChildren();
		for (int i = 0; i < groupControls.length; i++) {
			if (groupControls[i] instanceof Label) {
				groupControls[i].setForeground(lc);
			}
			groupControls[i].setEnabled(enabled);
		}
		group.setEnabled(enabled);
		// The same recoloring and enabling are repeated inside the date row, which covers the From
		// and To labels and fields.
		Control[] dateControls = dateComposite.getChildren();
		for (int i = 0; i < dateControls.length; i++) {
			if (dateControls[i] instanceof Label) {
				dateControls[i].setForeground(lc);
			}
			dateControls[i].setEnabled(enabled);
		}
		dateComposite.setEnabled(enabled);
	}
}
