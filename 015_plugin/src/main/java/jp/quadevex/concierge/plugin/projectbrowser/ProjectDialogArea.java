/*
 * Builds a four-column SWT form of labelled text fields for a "Project" data element, fills the
 * fields from the document through type parsers and writes their texts back. createDialogArea
 * creates the fields, registering each Text in ttable under its label string, then calls refresh.
 * Both refresh and saveDocument pair each field with a child element of the Project data whose tag
 * name equals that label. setDocument must come before refresh or saveDocument do anything, and
 * every edit of a field sends a MODIFYEVENT carrying the document to the listener given to
 * setDocumentChangeListener.
 */
package jp.quadevex.concierge.plugin.projectbrowser;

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

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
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
import org.w3c.dom.Element;

public class ProjectDialogArea implements IConciergeDialogArea {

	/**
	 * Width hint in pixels for each text field; the fields also grab horizontal space, so they can
	 * grow beyond it.
	 */
	private static final int TEXTWIDTHHINT = 100;

	/**
	 * The key is the label text, which doubles as the tag name looked up in refresh and
	 * saveDocument, so renaming a label cuts the field off from its data.
	 */
	private Hashtable<String,Text> ttable = new Hashtable<String,Text>();

	private Document document;
	private IEditorEventListener elistener;

	
	/**
	 * Set only by createDialogArea, so setEnabled, isEnabled and isDisposed must not be called
	 * before the area is built.
	 */
	private Group group1 = null;

	
	/**
	 * One row of the four-column grid: label (1 column), text (2 columns) and a Reference button
	 * (1 column) that puts a chosen file path into the text.
	 */
	private void setTextAndButton(Composite parent, final String lt){

		Label l = new Label(parent, SWT.NONE);
		l.setText(lt);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Text t = new Text(parent, SWT.BORDER);
		GridData tgd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tgd.widthHint = TEXTWIDTHHINT;
		tgd.horizontalSpan = 2;
		t.setLayoutData(tgd);

		ttable.put(lt,t);

		t.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The listener may be unset, in which case edits are not reported.
				if(elistener != null)
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget, document));	
				
			}});		
				
		Button btn = new Button(parent, SWT.NONE);
		btn.setText("Reference");
		btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));		
		btn.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(group1.getShell(), SWT.OPEN);				
				// The dialog starts in the folder of the edited document's file.
				String path = DataDomImpl.getFilePath(document);
				fd.setFilterPath(path);
				fd.setText("Select project file");
				String pfile = fd.open();
				// FileDialog.open returns null on cancel, which leaves the field as it was.
				if(pfile == null) return;
				ttable.get(lt).setText(pfile);
			}});
	}

	
	/**
	 * Label plus a text spanning three columns fills one four-column row; tmulti gives a
	 * multi-line field that also fills vertically, and every call here passes false.
	 */
	private void setLabelAndText(Composite parent, final String lt, boolean tmulti){

		Label l = new Label(parent, SWT.NONE);
		l.setText(lt);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		int mlt = tmulti ? SWT.MULTI : SWT.SINGLE;
		Text t = new Text(parent, mlt | SWT.BORDER);

		GridData tgd = tmulti ? new GridData(SWT.FILL, SWT.FILL, true, true) :
			new GridData(SWT.FILL, SWT.CENTER, true, true);
		
		tgd.widthHint = TEXTWIDTHHINT;
		tgd.horizontalSpan = 3;
		t.setLayoutData(tgd);

		ttable.put(lt,t);
		t.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if(elistener != null)
					elistener.run(new EditorEvent(EditorEvent.MODIFYEVENT, e.widget, document));
				
			}});	
	}

	
	public Control createDialogArea(Composite parent) {

		// Clearing drops widgets of an earlier build so lookups hit only the current fields.
		ttable.clear();

		parent.setLayout(new GridLayout(1, false));
		
		group1 = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group1.setLayout(new GridLayout(4, false));		
		group1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		group1.setText("Project Information");
		
		setLabelAndText(group1, "ProjectName", false);
		setTextAndButton(group1, "ProjectFile");
		setLabelAndText(group1, "Language", false);
		setLabelAndText(group1, "Platform", false);
		setLabelAndText(group1, "DevelopmentTools", false);
		setLabelAndText(group1, "Hardware", false);

		// Must run after all fields are registered, because refresh finds them through ttable.
		refresh();
		
		return parent;
	}

	
	/**
	 * For each parser-backed child of the Project data, the tag name picks the field and the
	 * parser named on the element renders its text; elements with no matching field are ignored.
	 */
	public void refresh() {
		
		if(document == null) return;

		Element te = DataDomImpl.getDataOfType(document, "Project");
		if(te == null) return;
		
		ArrayList<Element> elems = DataDomImpl.getAllParsersElements(te);
		for(int i = 0; i < elems.size(); i++){
			Element e = elems.get(i);
			String en = DataDomImpl.getTagName(e);
			String pn = DataDomImpl.getParserName(e);

			ITypeParser parser = FrameworkPlugin.getParser(pn);
			Text txt = ttable.get(en);
			if(txt != null) {
				txt.setText(parser.getSingleText(e));
			}
		}
	}

	
	public void fillout() {
	}

	
	public void setDocument(Document doc) {
		document = doc;
	}
		
	
	public void setDocumentChangeListener(IEditorEventListener listener) {
		elistener = listener;		
	}

	
	/**
	 * Creates the Project data from its type schema when the document lacks it, then stores each
	 * field's text into the element of the same tag. The parser here comes from the schema
	 * element, while refresh uses the name stored on the data element. Returns null without a
	 * document.
	 */
	public Document saveDocument() {

		if(document == null) return null;

		Document schema = TypeManager.getTypeDocument("Project");	

		Element data = DataDomImpl.getDataOfType(document, "Project");
		if(data == null)
			data = DataDomImpl.addDataOfType(document, schema);
		
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(data);

		for(int i = 0; i < metas.size(); i++){

			Element meta = metas.get(i);				
			String tname = DataDomImpl.getTagName(meta);
			
			Text text = ttable.get(tname);
			// Elements whose tag has no matching field are skipped, as in refresh.
			if(text == null) continue;

			Element schm = TypeDomImpl.getElement(schema, tname);

			String pname = TypeDomImpl.getParser(schm);
			ITypeParser parser = FrameworkPlugin.getParser(pname);
			parser.putToElement(meta, text.getText());
		}			


		return document;
	}
	
	
	public String getType() {
		return "Project";
	}
	
	
	/**
	 * Disabled labels turn gray and enabled ones black, since label text colour is set explicitly;
	 * every child of the group and the group itself follow the flag.
	 */
	public void setEnabled(boolean enabled) {

		Color lc = null;
		
		if(enabled)
			lc = group1.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		else
			lc = group1.getDisplay().getSystemColor(SWT.COLOR_GRAY);
		
		Control ctrls[] = group1.getChildren();
		for(int i = 0; i < ctrls.length; i++){
			if(ctrls[i] instanceof Label)
				ctrls[i].setForeground(lc);
			ctrls[i].setEnabled(enabled);
		}
		group1.setEnabled(enabled);
	}

	
	public boolean isEnabled() {
		return group1.isEnabled();
	}
	
	
	public void dispose() {
	}
	
	
	public boolean isDisposed() {
		return group1.isDisposed();
	}

	
}
