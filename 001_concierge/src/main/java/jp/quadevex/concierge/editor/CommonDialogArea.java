package jp.quadevex.concierge.editor;

import java.io.File;
import java.util.Hashtable;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.DataExtractorPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

/**
 * Common dialog area implementation
 *
 */
public class CommonDialogArea implements IConciergeDialogArea
{
	private static final int TEXTWIDTHHINT = 100;    // default text area width
	/**
	 * Keyed by the label text passed to the setLabelAnd* helpers, so the label shown and the
	 * lookup key are the same string; renaming a label breaks every ttable.get cast in this class.
	 */
	private Hashtable<String, Control> ttable = new Hashtable<String, Control>();
	private Document document;
	private IEditorEventListener elistener;
	private Group group = null;
	
	private boolean isEmpty(String value)
	{
		if ( value == null || value.length() == 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * set MetaData from input file 
	 * @param doc data
	 * @param override override existing values
	 */
	private void setFileInformation(Document doc, boolean override)
	{
		// Get file path.
		String file = DataDomImpl.getFilePath(doc);
		// Without a file path there is nothing to read properties from, so every field keeps its
		// current text.
		if ( isEmpty(file) ) {
			return;
		}
		// Get title.
		String title = DataDomImpl.getTitle(doc);
		// Fills only a field that is empty in the document, unless override is set; a null
		// property leaves the field as it is rather than clearing it.
		if ( isEmpty(title) || override ) {
			title = DataExtractorPlugin.getFileProperty(file, "title");
			if ( title != null ) {
				((Text)ttable.get("title")).setText(title);
			}
		}
		// Get author.
		String author = DataDomImpl.getAuthor(doc);
		if ( isEmpty(author) || override ) {
			author = DataExtractorPlugin.getFileProperty(file, "author");
			if ( author != null ) {
				((Text)ttable.get("author")).setText(author);
			}
		}
		// Get creator.
		String creator = DataDomImpl.getCreator(doc);
		if ( isEmpty(creator) || override ) {
			creator = DataExtractorPlugin.getFileProperty(file, "creator");
			if ( creator != null ) {
				((Text)ttable.get("creator")).setText(creator);
			}
		}
		// Get creation date.
		String cdate = DataDomImpl.getCreateDate(doc);
		if ( isEmpty(cdate) || override ) {
			cdate = DataExtractorPlugin.getFileProperty(file, "creationdate");
			if ( cdate != null ) {
				((Text)ttable.get("creationdate")).setText(cdate);
			}
		}
		// Get last modified date.
		String mdate = DataDomImpl.getLastModDate(doc);
		if ( isEmpty(mdate) || override ) {
			mdate = DataExtractorPlugin.getFileProperty(file, "lastmoddate");
			if ( mdate != null ) {
				((Text)ttable.get("lastmoddate")).setText(mdate);
			}
		}
		// Get file path.
		String filepath = DataDomImpl.getFilePath(doc);
		// The path field always shows the document's path, not a property read from the file.
		if ( ! isEmpty(filepath) ) {
			((Text)ttable.get("filepath")).setText(filepath);
		}
	}
	
	/**
	 * make label & text
	 * @param parent parent
	 * @param label title
	 * @param multiLine flag
	 */
	private void setLabelAndText(Composite parent, String label,
										boolean multiLine)
	{
		// Make label control.
		Label l = new Label(parent, SWT.NULL);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.LEFT,
										SWT.CENTER,
										false,
										false));
		
		// Make text field control.
		int style = (multiLine == true) ? SWT.MULTI : SWT.SINGLE;
		Text t = new Text(parent, style | SWT.BORDER);
		int verticalAlignment = (multiLine == true) ? SWT.FILL
											: SWT.CENTER;
		GridData tgd = new GridData(SWT.FILL,
									verticalAlignment,
									true,
									true);
		tgd.widthHint = TEXTWIDTHHINT;
		t.setLayoutData(tgd);
		ttable.put(label, t);
		// SWT also fires this on setText, so refresh and setFileInformation notify the listener as
		// well as user typing.
		t.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if ( elistener != null ) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
												e.widget,
												document));
				}
			}
		});
	}
	
	/**
	 * make label & label
	 * @param parent parent
	 * @param label title
	 */
	private void setLabelAndLabel(Composite parent, String label)
	{
		// Make left label control.
		Label l = new Label(parent, SWT.NULL);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.LEFT,
										SWT.CENTER,
										false,
										false));
		// Make right label control.
		Text vl = new Text(parent, SWT.BORDER);
		GridData tgd = new GridData(SWT.FILL,
									SWT.CENTER,
									true,
									true);
		tgd.widthHint = TEXTWIDTHHINT;
		vl.setLayoutData(tgd);
		// Read-only; saveDocument never writes the two date fields back into the document.
		vl.setEditable(false);
		ttable.put(label, vl);
	}

	/**
	 * make label & path text
	 * @param parent parent
	 * @param label title
	 * @param enabled flag
	 */
	private void setLabelAndPathText(Composite  parent, String label, boolean enabled)
	{
		// Make label control.
		Label l = new Label(parent, SWT.NULL);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.LEFT,
										SWT.CENTER,
										false,
										false));
		// Make composite.
		Composite comp = new Composite(parent, SWT.NULL);
		comp.setLayoutData(new GridData(SWT.FILL,
										SWT.CENTER,
										true,
										true));
		FormLayout fl = new FormLayout();
		fl.marginWidth = 0;
		fl.marginHeight = 0;
		fl.spacing = 0;
		comp.setLayout(fl);
		// Make button.
		Button b = new Button(comp, SWT.NULL);
		b.setEnabled(enabled);
		FormData bfd = new FormData();		 
		// The button is pinned to the right edge and the path text stretches from the left edge up
		// to the button.
		bfd.right = new FormAttachment(100, 0);
		b.setLayoutData(bfd);
		b.setText("Change");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The text is looked up by key because pt is created after this listener; it is
				// registered under "filepath" before any click can happen.
				Text t = (Text)ttable.get("filepath");
				FileDialog fd = new FileDialog(t.getShell(), SWT.OPEN);
				fd.setFileName(t.getText());
				String path = fd.open();
				if ( path == null ) {
					return;
				}
				t.setText(path);
				// The document takes the new path at once, without waiting for saveDocument.
				DataDomImpl.setFilePath(document, path);
				// On confirm, every file property replaces the current field text, even where the
				// document already had a value.
				if ( MessageDialog.openConfirm(group.getShell(),
												"Override",
												"Also override file information?") )
				{
					setFileInformation(document, true);
				}
			}
		});
		// Make text field control.
		Text pt = new Text(comp, SWT.BORDER);
		// Disabled together with the button when the document's path is a directory.
		pt.setEnabled(enabled);
		FormData tfd = new FormData();
		tfd.left = new FormAttachment(0, 0);
		tfd.right = new FormAttachment(b, 0);
		pt.setLayoutData(tfd);
		pt.setEditable(false);
		ttable.put(label, pt);
		pt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if ( elistener != null ) {
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT,
												e.widget,
												document));
				}
			}
		});
	}

	/**
	 * create dialog area
	 * @param parent parent
	 * @return control
     */
	public Control createDialogArea(Composite parent)
	{
		// Dropped so a rebuilt dialog area does not look up controls from an earlier build.
		ttable.clear();
		// Create the top level composite for the dialog area.
		parent.setLayout(new GridLayout(1, false));
		
		// Create the common group.
		group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL,
										SWT.TOP,
										true,
										true));
		group.setText("Common");
		
		// Initial title control.
		setLabelAndText(group, "title", false);
		// Initial author control.
		setLabelAndText(group, "author", false);
		// Initial creator control.
		setLabelAndText(group, "creator", false);
		// Initial creation date control.
		setLabelAndLabel(group, "creationdate");
		// Initial lastmoddate control.
		setLabelAndLabel(group, "lastmoddate");
		// Initial filepath control
		File f = new File(DataDomImpl.getFilePath(document));
		// setDocument must be called first, because the document's path decides whether the path
		// button and field are enabled.
		if ( f.isDirectory() ) {
			setLabelAndPathText(group, "filepath", false);
		} else {
			setLabelAndPathText(group, "filepath", true);
		}
		
		// Apply current setting.
		refresh();
		// Fill Data
		setFileInformation(document, false);
		
		// return
		return parent;
	}

	/**
	 * refresh panel
	 */
	public void refresh()
	{
		// Before setDocument the fields stay as created.
		if ( document == null ) {
			return;
		}
		((Text)ttable.get("title")).setText(DataDomImpl.getTitle(document));
		((Text)ttable.get("author")).setText(DataDomImpl.getAuthor(document));
		((Text)ttable.get("creator")).setText(DataDomImpl.getCreator(document));
		((Text)ttable.get("creationdate")).setText(DataDomImpl.getCreateDate(document));
		((Text)ttable.get("lastmoddate")).setText(DataDomImpl.getLastModDate(document));
		((Text)ttable.get("filepath")).setText(DataDomImpl.getFilePath(document));
	}

	/**
	 * set document
	 * @param doc document
     */
	public void setDocument(Document doc) 
	{
		document = doc;
	}

	/**
	 * set listener
	 * @param listener listener
	 */
	public void setDocumentChangeListener(IEditorEventListener listener)
	{
		elistener = listener;
	}

	/**
	 * save input into document
	 * @return document
	 */
	public Document saveDocument() 
	{
		if ( document == null ) {
			return null;
		}
		// Only title, author, creator and path are saved; the dates are display only.
		DataDomImpl.setTitle(document, ((Text)ttable.get("title")).getText());
		DataDomImpl.setAuthor(document, ((Text)ttable.get("author")).getText());
		DataDomImpl.setCreator(document, ((Text)ttable.get("creator")).getText());
		DataDomImpl.setFilePath(document, ((Text)ttable.get("filepath")).getText());
		return document;
	}

	/**
	 * get type
	 * @return type type
	 */
	public String getType() 
	{
		return "Unclassified";
	}

	/**
	 * set enabled
	 * @param enabled true:enabled false:disabled
	 */
	public void setEnabled(boolean enabled) 
	{
		Color lc = null;
		if ( enabled == true ) {
			lc = group.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		} else {
			lc = group.getDisplay().getSystemColor(SWT.COLOR_GRAY);
		}
		Control[] ctrls = group.getChildren();
		for ( int i = 0; i < ctrls.length; i++ ) {
			// Labels get an explicit black or gray colour; other children are only enabled or
			// disabled.
			if ( ( ctrls[i] instanceof Label ) == true ) {
				((Label)ctrls[i]).setForeground(lc);
			}
			ctrls[i].setEnabled(enabled);
		}
		group.setEnabled(enabled);
	}

	/**
	 * get enabled flag
	 * @return true:affirmative false:negative
	 */
	public boolean isEnabled() 
	{
		// Valid only after createDialogArea has built group.
		return group.isEnabled();
	}

	/**
	 * fill out from file information
	 */
	public void fillout() 
	{
		// Unlike createDialogArea, overwrites fields that already have values.
		setFileInformation(document, true);
	}

	public void dispose() 
	{
	}

	/**
	 * return disposed flag
	 * @return true:disposed false:not disposed
	 */
	public boolean isDisposed()
	{
		// Valid only after createDialogArea has built group.
		return group.isDisposed();
	}
	
	/**
	 * return current filepath
	 * @return filepath filepath
	 */
	public String getCurrentFilePath()
	{
		return ((Text)ttable.get("filepath")).getText();
	}
}
