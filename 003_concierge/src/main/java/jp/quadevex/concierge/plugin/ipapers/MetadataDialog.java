/*
 * Shows a modal editor for the reference metadata of one paper document, tying each element of the
 * document to a text field by its tag name. The constructor fetches the Paper type schema, and
 * setDocument supplies the data document and may first fill it from PubMed through the NCBI
 * E-utilities, using a number taken from the PDF file name. createDialogArea then builds the form
 * and copies each element value into its field through the parser the schema names for that tag.
 * Edits set a shared modified flag that adds an asterisk to the title and triggers a save prompt
 * on Close, while Save writes the field text back through the same parsers and hands the document
 * to the framework as an update request. Two SAX handlers read the search reply and the fetched
 * article XML.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.FileLauncher;
import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Calls must come in this order: construct, call setDocument, then open. createDialogArea reads
 * metadata and texthash, so the document has to be set before the form is built.
 */
public class MetadataDialog extends ConciergeDialog {

	/**
	 * Layout sizes in pixels. VMARGIN is the gap between rows and the inset from the right edge,
	 * and HMARGIN is the gap between a label and its field. HEIGHT is the height of a one-line
	 * field, and FIRSTWIDTH and SECONDWIDTH are the right edge of the label column in the first
	 * and second group.
	 */
	private final static int VMARGIN = 5;
	private final static int HMARGIN = 2;
	private final static int HEIGHT = 15;
	private final static int FIRSTWIDTH = 55;
	private final static int SECONDWIDTH = 65;
	/**
	 * Base shell title; updateTitle appends an asterisk while there are unsaved changes.
	 */
	private final static String DIALOGTITLE = "Metadata Editor for iPapers";
	
	/**
	 * Type document for Paper, found at construction. Its elements name the parser to use for each
	 * tag, and it stays null when the query returns nothing.
	 */
	private Document schema = null;
	/**
	 * Data document being edited; set by setDocument and cleared when the shell is closed.
	 */
	private Document metadata = null;
	/**
	 * Maps a tag name to its Text widget. Keys must equal the tag names that
	 * DataDomImpl.getTagName returns, because load, save and lookup all skip elements whose tag
	 * has no key here.
	 */
	private Hashtable texthash = null;
	/**
	 * Passed on to updateDocuments on save, and compared in setDocument to decide the starting
	 * modified state.
	 */
	private Object sender = null;
	/**
	 * Captured in configureShell and null until then, which is why updateTitle checks it before
	 * use.
	 */
	private Shell myshell = null;
	/**
	 * Drives the asterisk in the title and the save prompt on Close.
	 */
	private boolean ismodified = false;

	/**
	 * Runs an XPath query for the type named Paper and keeps the first match as schema. The shell
	 * style is fixed to a titled, application-modal dialog.
	 */
	public MetadataDialog(Shell shell, int style) {

		super(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		// Paper
		String xpath = "/type[@name='Paper']";
		Request request = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList<Document> ret = FrameworkPlugin.getDefault().getDocumentsOfQuery(request);
		if(ret.size() > 0) schema = ret.get(0);
		
		texthash = new Hashtable();
	}

	/**
	 * Runs when the shell is closed from its title bar. It drops the edited document, the field
	 * map, the sender and the modified flag.
	 */
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		
		metadata = null;
		texthash = null;
		sender = null;
		ismodified = false;
	}

	/**
	 * Creates and returns the contents of the upper part of this dialog (above
	 * the button bar).
	 * <p>
	 * The <code>Dialog</code> implementation of this framework method creates
	 * and returns a new <code>Composite</code> with standard margins and
	 * spacing.
	 * </p>
	 * <p>
	 * Subclasses must override this method but may call <code>super</code> as in
	 * the following example:
	 * 
	 * <pre>
	 * Composite composite = (Composite) super.createDialogArea(parent);
	 * //add controls to composite as necessary
	 * return composite;
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param parent
	 *            The parent composite to contain the dialog area
	 * @return the dialog area control
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite dialog = (Composite) super.createDialogArea(parent);

		// One column, so the three groups stack vertically and each fills the width.
		dialog.setLayout(new GridLayout(1, false));

		Group rig = new Group(dialog, SWT.SHADOW_ETCHED_OUT);
		rig.setText("Reference Info");

		rig.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rig.setLayout(new FormLayout());

		Label lblAuthor = new Label(rig, SWT.NONE);
		lblAuthor.setText("Author");
		lblAuthor.setAlignment(SWT.RIGHT);

		// Each row is a label whose right edge sits FIRSTWIDTH pixels from the left, plus a field
		// attached just right of the label and stretched to VMARGIN short of the right edge. The
		// next row is attached VMARGIN below the previous row's field.
		FormData fdr = new FormData();
		fdr.top = new FormAttachment(0, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblAuthor.setLayoutData(fdr);

		Text txtAuthor = new Text(rig, SWT.BORDER | SWT.SINGLE);

		FormData fdl = new FormData();
		fdl.top = new FormAttachment(0, VMARGIN);
		fdl.left = new FormAttachment(lblAuthor, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;

		txtAuthor.setLayoutData(fdl);

		// Registering under the tag name is what ties this field to a metadata element in
		// updateDocument, saveDocument and searchPubMedID.
		texthash.put("Author", txtAuthor);

		Label lblTitle = new Label(rig, SWT.NONE);
		lblTitle.setText("Title");
		lblTitle.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtAuthor, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblTitle.setLayoutData(fdr);

		Text txtTitle = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtAuthor, VMARGIN);
		fdl.left = new FormAttachment(lblTitle, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;

		txtTitle.setLayoutData(fdl);

		texthash.put("Title", txtTitle);

		Label lblJournal = new Label(rig, SWT.NONE);
		lblJournal.setText("Journal");
		lblJournal.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtTitle, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblJournal.setLayoutData(fdr);

		Text txtJournal = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtTitle, VMARGIN);
		fdl.left = new FormAttachment(lblJournal, HMARGIN);
		// Journal shares its row with Year. The field ends at 66% of the width and the Year label
		// starts right after it, so Year takes the last third.
		fdl.right = new FormAttachment(66, -VMARGIN);
		fdl.height = HEIGHT;

		txtJournal.setLayoutData(fdl);

		texthash.put("Journal", txtJournal);

		Label lblYear = new Label(rig, SWT.NONE);
		lblYear.setText("Year");
		lblYear.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtTitle, VMARGIN);
		fdr.left = new FormAttachment(txtJournal, VMARGIN);
		// Only the left edge is set, so the label takes its natural text width.
		fdr.height = HEIGHT;

		lblYear.setLayoutData(fdr);

		Text txtYear = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtTitle, VMARGIN);
		fdl.left = new FormAttachment(lblYear, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;

		txtYear.setLayoutData(fdl);

		texthash.put("Year", txtYear);

		Label lblVolume = new Label(rig, SWT.NONE);
		lblVolume.setText("Vol");
		lblVolume.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		// Vol, No and Pages share one row, split at 33% and 66% of the width. Every row below
		// Journal is attached under this row's Vol field.
		fdr.left = new FormAttachment(0, VMARGIN);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblVolume.setLayoutData(fdr);

		Text txtVolume = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblVolume, HMARGIN);
		fdl.right = new FormAttachment(33, -VMARGIN);
		fdl.height = HEIGHT;

		txtVolume.setLayoutData(fdl);

		texthash.put("Volume", txtVolume);

		Label lblNumber = new Label(rig, SWT.NONE);
		lblNumber.setText("No");
		lblNumber.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		fdr.left = new FormAttachment(txtVolume, VMARGIN);
		fdr.height = HEIGHT;

		lblNumber.setLayoutData(fdr);

		Text txtNumber = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblNumber, HMARGIN);
		fdl.right = new FormAttachment(66, -VMARGIN);
		fdl.height = HEIGHT;

		txtNumber.setLayoutData(fdl);

		texthash.put("Number", txtNumber);

		Label lblPages = new Label(rig, SWT.NONE);
		lblPages.setText("Pages");
		lblPages.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtJournal, VMARGIN);
		fdr.left = new FormAttachment(txtNumber, VMARGIN);
		fdr.height = HEIGHT;

		lblPages.setLayoutData(fdr);

		Text txtPages = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtJournal, VMARGIN);
		fdl.left = new FormAttachment(lblPages, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;

		txtPages.setLayoutData(fdl);

		texthash.put("Pages", txtPages);

		Label lblIDs = new Label(rig, SWT.NONE);
		lblIDs.setText("IDs");
		lblIDs.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtVolume, VMARGIN);
		fdr.left = new FormAttachment(0, VMARGIN);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblIDs.setLayoutData(fdr);

		Text txtIDs = new Text(rig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtVolume, VMARGIN);
		fdl.left = new FormAttachment(lblIDs, HMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		fdl.height = HEIGHT;

		txtIDs.setLayoutData(fdl);

		texthash.put("IDs", txtIDs);

		Label lblAbstract = new Label(rig, SWT.NONE);
		lblAbstract.setText("Abstract");
		lblAbstract.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtIDs, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, FIRSTWIDTH);
		fdr.height = HEIGHT;

		lblAbstract.setLayoutData(fdr);

		Text txtAbstract = new Text(rig, SWT.MULTI | SWT.V_SCROLL);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtIDs, VMARGIN);
		fdl.left = new FormAttachment(lblAbstract, 5);
		fdl.right = new FormAttachment(100, -VMARGIN);
		// Multi-line with a vertical scroll bar and no border, six single-line heights tall: 6 ×
		// 15 = 90 pixels.
		fdl.height = 6 * HEIGHT;

		txtAbstract.setLayoutData(fdl);

		texthash.put("Abstract", txtAbstract);

		// The second group uses the wider SECONDWIDTH label column, which fits the longer Keywords
		// and Comment labels.
		Group aig = new Group(dialog, SWT.SHADOW_ETCHED_OUT);
		aig.setText("Additional Info");

		aig.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		aig.setLayout(new FormLayout());

		Label lblKeywords = new Label(aig, SWT.NONE);
		lblKeywords.setText("Keywords");
		lblKeywords.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(0, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, SECONDWIDTH);
		fdr.height = HEIGHT;

		lblKeywords.setLayoutData(fdr);

		Text txtKeywords = new Text(aig, SWT.BORDER | SWT.SINGLE);

		fdl = new FormData();
		fdl.top = new FormAttachment(0, VMARGIN);
		fdl.left = new FormAttachment(lblKeywords, HMARGIN);
		// Unlike the other fields, this one reaches the group's right edge with no inset.
		fdl.right = new FormAttachment(100, 0);
		fdl.height = HEIGHT;

		txtKeywords.setLayoutData(fdl);

		texthash.put("Keywords", txtKeywords);

		Label lblComment = new Label(aig, SWT.NONE);
		lblComment.setText("Comment");
		lblComment.setAlignment(SWT.RIGHT);

		fdr = new FormData();
		fdr.top = new FormAttachment(txtKeywords, VMARGIN);
		fdr.left = new FormAttachment(0, 0);
		fdr.right = new FormAttachment(0, SECONDWIDTH);
		fdr.height = HEIGHT;

		lblComment.setLayoutData(fdr);

		Text txtComment = new Text(aig, SWT.MULTI | SWT.V_SCROLL);

		fdl = new FormData();
		fdl.top = new FormAttachment(txtKeywords, VMARGIN);
		fdl.left = new FormAttachment(lblComment, VMARGIN);
		fdl.right = new FormAttachment(100, -VMARGIN);
		// The bottom is attached as well as the height, so the comment box stretches to the bottom
		// of its group.
		fdl.bottom = new FormAttachment(100, -VMARGIN);
		fdl.height = 6 * HEIGHT;

		txtComment.setLayoutData(fdl);

		texthash.put("Comment", txtComment);

		Group lig = new Group(dialog, SWT.SHADOW_ETCHED_IN);
		lig.setText("PDF Reprint File");

		lig.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lig.setLayout(new FormLayout());

		Button btnOpen = new Button(lig, SWT.OPEN);
		btnOpen.setText("Open");

		// Hands the current metadata to FileLauncher on mouse release. The document is read at
		// click time, so a path set by Change is the one passed.
		btnOpen.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				FileLauncher.LaunchFile(metadata);
			}
		});

		fdl = new FormData();
		fdl.top = new FormAttachment(0, 8);
		// Open spans from 150 to 15 pixels left of the centre, and Change mirrors it on the right.
		// The result is two 135-pixel buttons 30 pixels apart.
		fdl.left = new FormAttachment(50, -150);
		fdl.right = new FormAttachment(50, -15);
		fdl.bottom = new FormAttachment(100, -8);

		btnOpen.setLayoutData(fdl);

		Button btnPath = new Button(lig, SWT.OPEN);
		btnPath.setText("Change");

		btnPath.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
				// Parented to the dialog's shell, which configureShell captured before any button
				// can be clicked.
				FileDialog dialog = new FileDialog(myshell, SWT.OPEN);
				String path = dialog.open();
				// a cancelled dialog returns null and keeps the current path
				if (path == null) return;
				// Only the stored path changes; no PubMed lookup is run for the new file.
				DataDomImpl.setFilePath(metadata, path);
				ismodified = true;
				updateTitle();
			}
		});

		fdl = new FormData();
		fdl.top = new FormAttachment(0, 8);
		fdl.left = new FormAttachment(50, 15);
		fdl.right = new FormAttachment(50, 150);
		fdl.bottom = new FormAttachment(100, -8);

		btnPath.setLayoutData(fdl);

		// Fields are filled before updateTitle runs, so the title reflects the flag setDocument
		// left. The listeners that updateDocument adds only react to later edits.
		updateDocument();
		updateTitle();

		return dialog;
	}

	/**
	 * Fixes the width at 500 pixels and takes the height the laid-out contents prefer.
	 */
	protected void initializeBounds() {
		Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		getShell().setSize(500, size.y);
	}

	protected void configureShell(Shell myshell) {
		super.configureShell(myshell);
		// Kept so that message boxes, the file dialog and updateTitle can reach the shell.
		this.myshell = myshell;
	}

	protected void createButtonsForButtonBar(Composite parent) {

		// SWT.CLOSE and SWT.SAVE serve as the button ids that buttonPressed dispatches on, and
		// Save is the default button.
		createButton(parent, SWT.CLOSE, "Close", false);
		createButton(parent, SWT.SAVE, "Save", true);
	}

	protected void buttonPressed(int button) {

		// Defaults to CANCEL, so only a saveDocument run, which sets OK, reports a save to the
		// caller of open.
		setReturnCode(IDialogConstants.CANCEL_ID);
		if (button == SWT.SAVE) {
			saveDocument();
			close();
		} else if (button == SWT.CLOSE) {
			// A YES/NO box: YES saves then closes, NO closes without saving. Any other result
			// leaves the dialog open.
			if (ismodified) {
				MessageBox box = new MessageBox(myshell, SWT.ICON_WARNING
						| SWT.YES | SWT.NO);
				box.setMessage("The metadata was modified. Save before leaving?");
				int ret = box.open();
				if (ret == SWT.YES) {
					saveDocument();
					close();
				} else if (ret == SWT.NO) {
					close();
				}
			} else {
				close();
			}
		}
	}

	/**
	 * With no document, a blank one is created from the schema and counts as unmodified. A given
	 * document counts as already modified only when sender is this plugin bundle's symbolic name
	 * object. In both cases, if the document has a file path, a PubMed lookup may then fill it.
	 */
	public void setDocument(Document metadata, Object sender) {
		this.sender = sender;
		
		if(metadata == null) {
			this.metadata = DataDomImpl.createDocument(schema);
			ismodified = false;
		} else {
			this.metadata = metadata;
			if(sender != IPapersPlugin.getDefault().getBundle().getSymbolicName()) {
				ismodified = false;
			} else {
				ismodified = true;
			}
		}
		
		String filepath = DataDomImpl.getFilePath(this.metadata);
		
		// A null or empty path skips the lookup and leaves the modified flag as set above.
		if(filepath != null && filepath.length() > 0) {
			try {
				searchPubMedID(filepath, this.metadata);
				// Set whenever the lookup returns without throwing, even when no number or no
				// reply was found, because searchPubMedID returns quietly in those cases.
				ismodified = true;
			} catch (Exception e) {
				// A thrown error is only printed; the document and flag stay as they were.
				System.err.println(e.getMessage());
			}
		}

	}

	/**
	 * For every Paper element with a matching field, the schema names a parser for the tag, and
	 * that parser writes the field text into the element. A failure on one element is printed and
	 * the remaining elements are still written.
	 */
	private void saveDocument() {
		ArrayList<Element> metas = DataDomImpl
				.getAllParsersElements(metadata, "Paper");

		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Text text = (Text) texthash.get(tname);
			// Elements with no field in the form keep their current content.
			if (text == null) continue;
			Element schm = TypeDomImpl.getElement(schema, tname);
			String pname = TypeDomImpl.getParser(schm);
			ITypeParser pp = FrameworkPlugin.getParser(pname);
			if (pp == null) {
			} else {
				try {
					ITypeParser parser = pp;
					if (parser == null) {
					} else {
						parser.putToElement(meta, text.getText());
					}
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
		}

		// The whole document goes to the framework as one update request, tagged with the sender
		// given to setDocument.
		ArrayList reqs = new ArrayList();
		Request req = new Request(Request.CMD_UPDDOCUMENT, metadata, "data");
		reqs.add(req);
		FrameworkPlugin.getDefault().updateDocuments(reqs, sender);

		// The caller of open reads this return code after the dialog closes.
		setReturnCode(IDialogConstants.OK_ID);

	}

	/**
	 * Reverse of saveDocument: for each Paper element that has a field, the parser's getSingleText
	 * provides the text shown in that field.
	 */
	private void updateDocument() {
		ArrayList<Element> metas = DataDomImpl
				.getAllParsersElements(metadata, "Paper");

		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			String tname = DataDomImpl.getTagName(meta);
			Element schm = TypeDomImpl.getElement(schema, tname);
			String pname = TypeDomImpl.getParser(schm);
			Text txt = (Text) texthash.get(tname);
			if (txt == null) continue;
			ITypeParser pp = FrameworkPlugin.getParser(pname);
			if (pp == null) {
			} else {
				try {
					ITypeParser parser = pp;
					if (parser == null) {
					} else {
						String cntnt = parser.getSingleText(meta);
						txt.setText(cntnt);
					}
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
			// Added after setText, so filling the field does not set the modified flag. It is
			// added even when no parser is found, so such fields still track edits.
			txt.addModifyListener(new TextListener());
		}
	}

	/**
	 * Any change to a registered field, typed or set in code, marks the document modified and
	 * refreshes the title.
	 */
	class TextListener implements ModifyListener {

		public TextListener() {
		}

		public void modifyText(ModifyEvent e) {
			ismodified = true;
			updateTitle();
		}
	}
	
	/**
	 * Does nothing until configureShell has stored the shell.
	 */
	private void updateTitle() {
		if(myshell != null) {
			if(ismodified) {
				myshell.setText(DIALOGTITLE + "*");	
			} else {
				myshell.setText(DIALOGTITLE);
			}
		}
	}

	/**
	 * Two-step lookup. esearch with the number as a UID and usehistory=y returns a query key and
	 * web environment, and efetch with those returns the article XML. XmlSAX_Result turns that XML
	 * into a table keyed like the form fields. Non-empty values are then written into the
	 * document's Paper elements through their parsers, which changes only the document, not the
	 * widgets.
	 */
	private void searchPubMedID(String filepath , Document metadata) {

		String pubmedid = getPubMedIDfromFilePath(filepath);
		// A missing file or a name without digits ends the lookup with nothing changed.
		if(pubmedid == null) return;
		if(pubmedid.length() == 0) return;
		
		String QueryKey = "";
		String WebEnv = "";
		
		try {
			String urlAddress = null;
			
			urlAddress = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=";
			// Encoding keeps the id a single query value. The [UID] suffix limits the search to
			// the record id, and retmax=1 asks for one hit.
			String en = URLEncoder.encode(pubmedid, "UTF-8");
			urlAddress = urlAddress + en + "[UID]";
			urlAddress = urlAddress + "&retmax=1&usehistory=y";
			System.out.println("iPapers URL:" + urlAddress);

			URL url = null;
			url = new URL(urlAddress);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// SAXParserを生成し、SAXに解析させる.
			saxParserFactory.setValidating(false);
			// External entities and external DTDs are switched off. If the parser does not
			// recognise one of these features, setFeature throws and the lookup counts as failed.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputStream is = url.openStream();
			try {
				InputSource inputSource = new InputSource(is);
				XmlSAX_QueryKeyAndWebEnv xsqw = new XmlSAX_QueryKeyAndWebEnv(this);
				saxParser.parse(inputSource, xsqw);
				QueryKey = xsqw.getQueryKey();
				WebEnv = xsqw.getWebEnv();
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Any failure, network or parse, sets both values to null, so the checks below end the
			// lookup.
			QueryKey = null;
			WebEnv = null;
		}
		System.out.println("QueryKey:" + QueryKey);
		System.out.println("WebEnv:" + WebEnv);

		if(QueryKey == null || WebEnv == null) return;
		// Both values are needed for efetch. A reply without them leaves the handler's empty
		// defaults, which end the lookup here.
		if(QueryKey.length() == 0 || WebEnv.length() == 0) return;

		Hashtable items = null;
		try {
			String urlAddress = null;

			urlAddress = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed";
			urlAddress = urlAddress + "&query_key=";
			urlAddress = urlAddress + QueryKey;
			urlAddress = urlAddress + "&WebEnv=";
			urlAddress = urlAddress + WebEnv;
			urlAddress = urlAddress + "&retmode=xml";
			System.out.println("iPapers URL:" + urlAddress);

			URL url = null;
			url = new URL(urlAddress);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// SAXParserを生成し、SAXに解析させる.
			saxParserFactory.setValidating(false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputStream is = url.openStream();
			try {
				InputSource inputSource = new InputSource(is);
				XmlSAX_Result xsr = new XmlSAX_Result(this);
				saxParser.parse(inputSource, xsr);
				items = xsr.getItems();
			} finally {
				is.close();
			}
		} catch (Exception e) {
			items = null;
		}

		// Null when the fetch failed or no MedlineCitation was seen in the reply.
		if(items == null) return;
		
		ArrayList<Element> metas = DataDomImpl.getAllParsersElements(metadata, "Paper");

		for (int i = 0; i < metas.size(); i++) {
			Element meta = metas.get(i);
			
			String tname = DataDomImpl.getTagName(meta);
			Element schm = TypeDomImpl.getElement(schema, tname);
			String pname = TypeDomImpl.getParser(schm);

			ITypeParser pp = FrameworkPlugin.getParser(pname);
			if (pp == null) {
			} else {
				try {
					ITypeParser parser = pp;
					if (parser == null) {
					} else {
						String value = (String)items.get(tname);
						// Keys missing from the table or left empty leave the element as it was,
						// so only values PubMed returned overwrite the document.
						if(value != null && value.length() > 0) {
							parser.putToElement(meta, value);
						}
					}
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
		}

	}
	
	/**
	 * Returns the first run of digits in the file's base name. For example, ab12_345.pdf has base
	 * name ab12_345 and gives 12, not 345. A missing file or a name without digits gives null.
	 */
	private String getPubMedIDfromFilePath(String filepath) {
		File file = new File(filepath);
		if(file.exists()) {
			String filename = file.getName();
			filename = FilenameUtils.getBaseName(filename);
			char[] data = filename.toCharArray();
			StringBuffer strbuf = null;
			// take the first run of digits in the base name
			for(int j = 0; j < data.length; j++) {
				if('0' <= data[j] && data[j] <= '9') {
					if(strbuf == null) strbuf = new StringBuffer();
					strbuf.append(data[j]);
				} else {
					if(strbuf != null) break;
				}
			}
			if(strbuf != null) {
				try {
					// Parsing as an int rejects runs beyond the int range, so eleven digits return
					// null. Leading zeros are kept in the returned text.
					Integer.valueOf(strbuf.toString()).intValue();
					return strbuf.toString();
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}			
			}
		} else {
			System.out.println("iPapers Not file exist");
		}
		return null;
	}

	/**
	 * Tracks the slash-joined path of open elements and keeps the text found at
	 * eSearchResult/QueryKey and eSearchResult/WebEnv, compared case-insensitively. Everything
	 * else in the reply is ignored.
	 */
	public static class XmlSAX_QueryKeyAndWebEnv extends DefaultHandler {
		
		String elementpath = null;
		String QueryKey = "";
		String WebEnv = "";
		final MetadataDialog dialog;

		public XmlSAX_QueryKeyAndWebEnv(MetadataDialog dialog) {
			this.dialog = dialog;
		}
		
		public String getQueryKey() {return QueryKey;}
		public String getWebEnv() {return WebEnv;}
		
		public void startDocument() {
			System.out.println("iPapers ===>startDocument");
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) {

			// The first element starts the path; each nested one is appended, so QueryKey under
			// the root gives eSearchResult/QueryKey.
			if (elementpath == null) elementpath = qName;
			else elementpath = elementpath + "/" + qName;
		}

		public void characters(char[] ch, int start, int length) {
			
			// Text is assigned only at these two paths, so whitespace between other elements
			// matches neither.
			if (elementpath.equalsIgnoreCase("eSearchResult/QueryKey")) {
				QueryKey = new String(ch, start, length);
			} else if (elementpath.equalsIgnoreCase("eSearchResult/WebEnv")) {
				WebEnv = new String(ch, start, length);
			}
		}

		public void endElement(String namespaceURI, String localName,
				String qName) {
			// Drops the last path segment, turning eSearchResult/QueryKey back into eSearchResult.
			// Closing the root leaves an empty string rather than null.
			String values[] = elementpath.split("/");
			elementpath = "";
			for(int i = 0; i < values.length - 1; i++) {
				if(elementpath.length() == 0) elementpath = values[i];
				else elementpath = elementpath + "/" + values[i];
			}
		}
		
		public void endDocument() {
			System.out.println("iPapers ===>endDocument");
		}
		
	}

	/**
	 * Builds a table from a PubmedArticle. Keys are the names in properties, which match the
	 * form's tag names, and values are text gathered from fixed element paths compared
	 * case-insensitively.
	 */
	public static class XmlSAX_Result extends DefaultHandler {

		/**
		 * Positions into properties; each constant must equal the index of its name in that array.
		 */
		private final int AUTHOR_INDEX = 0;
		private final int TITLE_INDEX = 1;
		private final int JOURNAL_INDEX = 2;
		private final int YEAR_INDEX = 3;
		private final int VOLUME_INDEX = 4;
		private final int NUMBER_INDEX = 5;
		private final int PAGES_INDEX = 6;
		private final int ABSTRACT_INDEX = 7; 
		private final int IDS_INDEX = 8; 
		private final int URL_INDEX = 9; 
		
		private String[] properties = {"Author", "Title", "Journal", "Year",
							"Volume", "Number", "Pages", "Abstract", "IDs", "URL"};

		String elementpath = null;
		/**
		 * Recreated at each MedlineCitation start, so when several articles arrive the last one
		 * wins.
		 */
		private Hashtable items = null;
		private ArrayList authors = null;
		/**
		 * Name parts of the author currently open, filled under its LastName, ForeName, Initials
		 * and other child elements.
		 */
		private Hashtable author = null;
		/**
		 * IdType attribute of the ArticleId currently open; reset when that element ends.
		 */
		private String idtype = null;
		final MetadataDialog dialog;

		public XmlSAX_Result(MetadataDialog dialog) {
			this.dialog = dialog;
		}

		public Hashtable getItems() {return items;}

		public void startDocument() {
			System.out.println("iPapers ===>startDocument");
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) {

			if (elementpath == null) elementpath = qName;
			else elementpath = elementpath + "/" + qName;

			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation")) {
				// Seeding every key with an empty string lets the appending branches below
				// concatenate without a null check.
				items = new Hashtable();
				for (int i = 0; i < properties.length; i++) {
					items.put(properties[i], new String());
				}
			}
			
			if (elementpath.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList")) {
				authors = new ArrayList();
			}

			if (elementpath.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author")) {
				author = new Hashtable();
			}
			
			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/PubmedData/ArticleIdList/ArticleId")) {
				 idtype = atts.getValue("IdType");
			}
			
		}

		public void characters(char[] ch, int start, int length) {

			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/ArticleTitle")) {
				// A parser may split an element's text across several characters calls, so title,
				// abstract, journal, pages, issue and volume are appended to rather than replaced.
				String value = (String)items.get(properties[TITLE_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[TITLE_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/PMID")) {
				String value = new String(ch, start, length);
				// The URL entry is built from the PMID text as an elink address in prlinks mode.
				String url = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?dbfrom=pubmed&id=" + value + "&retmode=ref&cmd=prlinks";
				items.put(properties[URL_INDEX], url);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/PubmedData/ArticleIdList/ArticleId")) {
				// Only pubmed and doi ids are kept, joined with comma and space, for example
				// pubmed:=123, doi:=abc.
				if(idtype.equalsIgnoreCase("pubmed") || idtype.equalsIgnoreCase("doi")) {
					String cont = (String)items.get(properties[IDS_INDEX]);
					String newValue = idtype + ":=" + new String(ch, start, length);
					if(cont != null && cont.length() > 0) {
						cont = cont + ", " + newValue;
					} else {
						cont = newValue;
					}
					items.put(properties[IDS_INDEX], cont);
				}
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Abstract/AbstractText")) {
				String value = (String)items.get(properties[ABSTRACT_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[ABSTRACT_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/MedlineJournalInfo/MedlineTA")) {
				String value = (String)items.get(properties[JOURNAL_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[JOURNAL_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Pagination/MedlinePgn")) {
				String value = (String)items.get(properties[PAGES_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[PAGES_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Journal/JournalIssue/Issue")) {
				String value = (String)items.get(properties[NUMBER_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[NUMBER_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Journal/JournalIssue/Volume")) {
				String value = (String)items.get(properties[VOLUME_INDEX]);
				value += new String(ch, start, length);
				items.put(properties[VOLUME_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Journal/JournalIssue/PubDate/MedlineDate")) {
				String value = new String(ch, start, length);
				// MedlineDate keeps its first space-separated word, so 1998 Dec-1999 Jan gives
				// 1998.
				String values[] = value.split(" ");
				if(values.length > 0) {
					items.put(properties[YEAR_INDEX], values[0]);
				}
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/Journal/JournalIssue/PubDate/Year")) {
				String value = new String(ch, start, length);
				// A plain Year element replaces whatever year was stored before.
				items.put(properties[YEAR_INDEX], value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/LastName")) {
				String value = new String(ch, start, length);
				// Each name part is stored under its element name; the join at the end of
				// AuthorList reads CollectiveName, LastName and Initials.
				author.put("LastName", value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/FirstName")) {
				String value = new String(ch, start, length);
				author.put("FirstName", value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/MiddleName")) {
				String value = new String(ch, start, length);
				author.put("MiddleName", value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/Initials")) {
				String value = new String(ch, start, length);
				author.put("Initials", value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/ForeName")) {
				String value = new String(ch, start, length);
				author.put("ForeName", value);
			} else if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author/CollectiveName")) {
				String value = new String(ch, start, length);
				author.put("CollectiveName", value);
			}
			
		}

		public void endElement(String namespaceURI, String localName,
				String qName) {
			
			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList/Author")) {
				if(authors != null) {
					if(author != null) {
						// A finished Author is kept only if at least one name part was seen.
						if(!author.isEmpty()) authors.add(author);
					}
					author = null;
				}
			}

			// At the end of the list, each author becomes its CollectiveName when present,
			// otherwise its last name, a space and its initials, so X with initials AB gives X AB.
			// Entries are joined with comma and space, and Author is set only when the result is
			// non-empty.
			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/MedlineCitation/Article/AuthorList")) {
				if(authors != null) {
					String name = "";
					for(int i = 0; i < authors.size(); i++) {
						Hashtable ht = (Hashtable)authors.get(i);
						String CollectiveName = (String)ht.get("CollectiveName");
						String Initials = (String)ht.get("Initials");
						String LastName = (String)ht.get("LastName");
						if(LastName == null) LastName = "";
						if(Initials == null) Initials = "";
						String value = "";
						if(CollectiveName != null) {
							value = CollectiveName; 
						} else {
							if(LastName != null) {
								value = LastName;
								if(Initials != null) value = value + " " + Initials;
							}
						}
						if(value.length() > 0) {
							if(name.length() > 0) name += ", ";
							name += value;
						}
					}
					if(name.length() > 0) items.put(properties[AUTHOR_INDEX], name);
				}
			}
			
			if (elementpath
					.equalsIgnoreCase("PubmedArticleSet/PubmedArticle/PubmedData/ArticleIdList/ArticleId")) {
				// Cleared so that text outside an ArticleId is never tagged with a stale id type.
				idtype = null;
			}
			
			// Pops the closed element off the path, as in the search handler.
			String values[] = elementpath.split("/");
			elementpath = "";
			for(int i = 0; i < values.length - 1; i++) {
				if(elementpath.length() == 0) elementpath = values[i];
				else elementpath = elementpath + "/" + values[i];
			}
		}

		public void endDocument() {
			System.out.println("iPapers ===>endDocument");
		}

	}

}
