/*
 * Lets the user keep, for each document type, a list of named BibTeX export datasets, each with an
 * entry type, a citation key and a table of field mappings. The controls are built first and
 * initialize() is called afterwards: it wires the listeners and loads one BibTeXMappingDataList
 * per type document from the "exportmappingdata" store through XPath queries. Edits go straight
 * into the selected BibTeXMappingData objects through the controls' listeners. DoSave replaces
 * every stored bibtexmappingdata document with freshly built ones, one per type row, and then
 * registers each type's current dataset.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.BibTeX;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingData;
import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.BibTeX.BibTeXMappingDataList;
import jp.quadevex.concierge.plugin.MappingField;
import jp.quadevex.concierge.plugin.exportreference.preferences.MappingTablePreferencePage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Node;

public class BibTeXPreferencePage extends MappingTablePreferencePage {

	/**
	 * Its data slot holds the BibTeXMappingData being edited, or null; the modify listener writes
	 * the text back only while a dataset is attached there.
	 */
	private Text citationKeyText = null;


	/**
	 * Column 0 shows the BibTeX name (getDst) and column 1 the Concierge name (getSrc), matching
	 * the header order passed to createMappingTableViewer.
	 */
	class MappingViewLabelProvider
	extends LabelProvider
	implements ITableLabelProvider
	{
		public String getColumnText(Object obj, int index) {
			if (obj instanceof MappingField) {
				MappingField  field = (MappingField)obj;
				if (index == 0) return field.getDst();
				if (index == 1) return field.getSrc();
			}
			// Rows that are not MappingField objects, and any column index other than 0 or 1, fall
			// back to toString().
			return obj.toString();
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}

	@Override
	protected Control createContents(org.eclipse.swt.widgets.Composite parent) {
		noDefaultAndApplyButton();
		shell = parent.getShell();
		// The widgets must exist before initialize(), because initialize() attaches listeners to
		// them and fills them.
		Control control = createSettingControl(parent);
		initialize();
		return control;
	}


	@Override
	protected Control createSettingControl(org.eclipse.swt.widgets.Composite parent) {

		// The left pane holds the type table and the right pane the editing controls; setWeights
		// later splits them 25 to 75.
		SashForm sf = new SashForm(parent, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());
		createTypeTableViewer(sf);
		Composite composite = new Composite(sf, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		createDatasetControls(composite);

		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite upperComposite = new Composite(group, SWT.NONE);
		upperComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upperComposite.setLayout(new GridLayout(2, false));

		createDataNameControls(upperComposite);
		createDstTypeNameControls(upperComposite, "Entry Type:");

		Label separator = new Label(upperComposite, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		separator.setLayoutData(gd);

		// The label and the text take the two columns of the upper grid, so the citation key sits
		// on its own row below the separator.
		Label citationKeyLabel = new Label(upperComposite, SWT.RIGHT);
		citationKeyLabel.setText("Citation Key:");
		citationKeyText = new Text(upperComposite, SWT.BORDER);
		citationKeyText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createMappingTableViewer(group, "BibTeX", "Concierge");

		sf.setWeights(new int[]{25, 75});
		return sf;
	}



	/**
	 * Returns null when nothing is selected or the first selected element is not a
	 * BibTeXMappingDataList.
	 */
	private BibTeXMappingDataList getSelectionTypeTableView()
	{
		ISelection selection = typeTableView.getSelection();
		if (selection != null) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if ((obj != null) && (obj instanceof BibTeXMappingDataList)) {
				return (BibTeXMappingDataList)obj;
			}
		}
		return null;
	}


	/**
	 * Fills the inherited controls first, then the citation key; passing null clears the key and
	 * detaches any dataset.
	 */
	protected void setMappingDataToControls(BibTeXMappingData data)
	{
		super.setMappingDataToControls(data);

		if (data != null) {
			// detach the data first so the modify listener does not write back while the text is set
			citationKeyText.setData(null);
			citationKeyText.setText(data.getCitationKey());
			citationKeyText.setData(data);
		} else {
			citationKeyText.setText("");
			citationKeyText.setData(null);
		}
	}



	@Override
	protected void initialize() {

		// When the user picks a type, the cell editor's choices, the dataset combo and the stored
		// current index are all reloaded from that type's list.
		typeTableView.addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection)event.getSelection();
						if (selection != null) {
							Object obj = selection.getFirstElement();
							if ((obj != null) && (obj instanceof BibTeXMappingDataList)) {
								BibTeXMappingDataList mappingDataList = (BibTeXMappingDataList)obj;
								comboBoxCellEditor.setItems(mappingDataList.getSrcElementNamesPlusSpace());
								ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();
								datasetListCombo.setInput(mappingDataAL);
								datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
								BibTeXMappingData mappingData = null;
								// A current index of -1 leaves no dataset to show, so the controls
								// are cleared through the null path.
								if (mappingDataList.getCurrentIndex() >= 0) {
									mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
								}
								setMappingDataToControls(mappingData);
								return;
							}
						}
						// With no usable selection, the choices and the dataset combo are emptied.
						comboBoxCellEditor.setItems(null);
						datasetListCombo.setInput(null);
					}
				}
					);


		datasetListCombo.addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection selection = (IStructuredSelection)event.getSelection();
						if (selection != null) {
							Object obj = selection.getFirstElement();
							if ((obj != null) && (obj instanceof BibTeXMappingData)) {
								BibTeXMappingData  data = (BibTeXMappingData)obj;
								BibTeXMappingDataList mappingDataList = getSelectionTypeTableView();
								// The chosen dataset is stored as the current one of the selected
								// type, so it is the one reselected and saved later.
								mappingDataList.setCurrentIndex(data);

								setMappingDataToControls(data);
								return;
							}
						}
						mappingTableViewer.setInput(null);
					}
				}
					);

		// The dialog receives the live list; its result is merged back so that surviving entries
		// keep their object identity and order.
		datasetEditButton.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				Button button = (Button)e.getSource();

				BibTeXMappingDataList mappingDataList = getSelectionTypeTableView();
				if (mappingDataList == null) {
					return;
				}
				ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();

				EditBibTeXDatasetListDialog  dlg = new EditBibTeXDatasetListDialog(button.getShell(), mappingDataList.getSrcDoc(), mappingDataAL);
				if (dlg.open() == Dialog.OK) {
					ArrayList<BibTeXMappingData> al = dlg.getMappingDataList();
					int currentIndex = mappingDataList.getCurrentIndex();
					// The current entry is remembered so that it can be reselected if it survives
					// the edit.
					Object currentObj = (currentIndex >= 0 && currentIndex < mappingDataAL.size()) ? mappingDataAL.get(currentIndex) : null;

					// drop entries missing from the dialog result; what remains in al is new
					for (int  i = mappingDataAL.size() - 1; i >= 0; i--) {
						Object  srcObj = mappingDataAL.get(i);
						if (! al.remove(srcObj)) {
							mappingDataAL.remove(i);
						}
					}
					// When the dialog added entries, the last added entry is selected; with 3
					// kept and 2 new, the current index becomes 4.
					if (al.size() > 0) {
						mappingDataAL.addAll(al);
						mappingDataList.setCurrentIndex(mappingDataAL.size() - 1);
						datasetListCombo.refresh();
						datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
						setMappingDataToControls(mappingDataAL.get(mappingDataList.getCurrentIndex()));
						return;
					}
					// If the user deleted every dataset, one empty dataset is added so that the
					// list never ends empty and index 0 stays valid.
					if (mappingDataAL.size() == 0) {
						mappingDataAL.add(new BibTeXMappingData(mappingDataList.getSrcDoc()));
					}
					// For example, with [A, B, C] and C current, removing A moves C to index 1; if
					// C itself was removed, indexOf gives -1 and the first entry becomes current.
					int keptIndex = mappingDataAL.indexOf(currentObj);
					mappingDataList.setCurrentIndex(keptIndex >= 0 ? keptIndex : 0);
					datasetListCombo.refresh();
					datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
					setMappingDataToControls(mappingDataAL.get(mappingDataList.getCurrentIndex()));
				}
			}
		}
				);

		citationKeyText.addModifyListener(
				new ModifyListener() {
					// Changes made while no dataset is attached, such as during
					// setMappingDataToControls, are ignored.
					public void modifyText(ModifyEvent e) {
						Text text = (Text)e.getSource();
						BibTeXMappingData  data = (BibTeXMappingData)text.getData();
						if (data != null) {
							data.setCitationKey(new String(text.getText()));
						}
					}
				}
				);

		mappingTableViewer.setLabelProvider(new MappingViewLabelProvider());


		// One list is built per type document, in the order the type manager returns them, and
		// that order becomes the row order of the type table.
		ArrayList<org.w3c.dom.Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);
		for (int i = 0; i < typedocs.size(); i++) {

			BibTeXMappingDataList mappingDataList = new BibTeXMappingDataList(typedocs.get(i));
			typeTableView.add(mappingDataList);

			// Stored datasets are loaded before the empty check, so only a type with nothing
			// stored gets a default dataset.
			readDoc(mappingDataList);
			ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();

			// The default dataset is made current at index 0, so a new type has something to edit
			// right away.
			if (mappingDataAL.size() == 0) {
				BibTeXMappingData mappingData = new BibTeXMappingData(typedocs.get(i));
				mappingDataAL.add(mappingData);
				mappingDataList.setCurrentIndex(0);
			}

		}

		// Selecting on the underlying table does not notify the viewer's listener, so the filling
		// steps of the type listener are repeated here for the first row.
		if (typeTableView.getTable().getItemCount() > 0) {
			typeTableView.getTable().select(0);
			BibTeXMappingDataList mappingDataList = (BibTeXMappingDataList)typeTableView.getElementAt(0);
			comboBoxCellEditor.setItems(mappingDataList.getSrcElementNamesPlusSpace());
			ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();
			datasetListCombo.setInput(mappingDataAL);
			datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
			BibTeXMappingData mappingData = null;
			if (mappingDataList.getCurrentIndex() >= 0) {
				mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
			}
			setMappingDataToControls(mappingData);
		}

	}


	@Override
	protected void DoSave() {
		citationKeyText.setFocus();

		// Every stored bibtexmappingdata document is deleted first and one fresh document per type
		// is then written, so the store holds exactly the current lists.
		deleteMappingDataFromDB();
		saveMappingDataToDB();

		// After the store is rewritten, each type whose current index points inside its list
		// registers that dataset as current under its source type name.
		for (int i = 0; i < typeTableView.getTable().getItemCount(); i++) {
			BibTeXMappingDataList mappingDataList = (BibTeXMappingDataList)typeTableView.getElementAt(i);
			ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();
			// A list whose current index is outside its entries (readDoc sets -1 when the select
			// attribute is empty) has no current entry to set.
			if (mappingDataList.getCurrentIndex() < 0 || mappingDataList.getCurrentIndex() >= mappingDataAL.size()) {
				continue;
			}
			BibTeXMappingData mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
			BibTeXMappingDataDomImpl.setCurrentMappingData(mappingDataList.getSrcTypeName(), mappingData);
		}
	}




	/**
	 * Queries every bibtexmappingdata document in the "exportmappingdata" store and removes them
	 * all with a single delete request; when the query finds nothing, no request is sent.
	 */
	private void deleteMappingDataFromDB()
	{
		String xpath = new String();
		xpath += "/bibtexmappingdata";
		System.out.println("xpath = " + xpath);
    	Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
    	ArrayList<org.w3c.dom.Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());

		if (docs.size() > 0) {
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_DELDOCUMENT, docs, "exportmappingdata"));
            FrameworkPlugin.updateDocuments(reqs, true, "jp.quadevex.concierge.plugin.bibtexexporter.preferences.BibTeX.BibTeXPreferencePage");
            reqs = null;
		}
		docs = null;
	}







	/**
	 * Builds one document per row of the type table and sends them all in a single add request; a
	 * row whose document could not be built is skipped, and with no documents nothing is sent.
	 */
	private void saveMappingDataToDB()
	{
		ArrayList<org.w3c.dom.Document> docs = new ArrayList<org.w3c.dom.Document>();
        for (int i = 0; i < typeTableView.getTable().getItemCount(); i++) {
			BibTeXMappingDataList mappingDataList = (BibTeXMappingDataList)typeTableView.getElementAt(i);

        	org.w3c.dom.Document  doc = newDoc(mappingDataList);
			if (doc != null) {
				docs.add(doc);
			}
        }
        if (docs.size() > 0) {
        	ArrayList<Request> reqs = new ArrayList<Request>();
        	reqs.add(new Request(Request.CMD_ADDDOCUMENT, docs, "exportmappingdata"));
            FrameworkPlugin.updateDocuments(reqs, true, "jp.quadevex.concierge.plugin.bibtexexporter.preferences.BibTeX.BibTeXPreferencePage");
            reqs = null;
        }
        docs = null;
	}


	/**
	 * Layout written: a bibtexmappingdata root carrying typeid and select (the current index in
	 * decimal, possibly -1), one data element per dataset with dataname, bibtexentrytype and
	 * citationkey, and inside each data element one field element per mapping with bibtex set to
	 * the destination name and ccg set to the source name.
	 */
	private org.w3c.dom.Document  newDoc(BibTeXMappingDataList mappingDataList)
	{
		org.w3c.dom.Document  doc = null;
		try {
			doc = jp.quadevex.concierge.mdocument.DomImpl.createDocument("bibtexmappingdata");
			org.w3c.dom.Element rootElem = doc.getDocumentElement();
			rootElem.setAttribute("typeid", mappingDataList.getSrcID());
			rootElem.setAttribute("select", "" + mappingDataList.getCurrentIndex());

			ArrayList<BibTeXMappingData> mappingDataAL = mappingDataList.getList();
			for (int j = 0; j < mappingDataAL.size(); j++) {
				BibTeXMappingData  mappingData = mappingDataAL.get(j);
				org.w3c.dom.Element dataElem = doc.createElement("data");
				rootElem.appendChild(dataElem);
				dataElem.setAttribute("dataname", mappingData.getDataName());
				dataElem.setAttribute("bibtexentrytype", mappingData.getDstTypeName());
				dataElem.setAttribute("citationkey", mappingData.getCitationKey());

				ArrayList<MappingField> fields = mappingData.getFields();
				for  (int k = 0; k < fields.size(); k++) {
					MappingField field = fields.get(k);
					org.w3c.dom.Element fieldElem = doc.createElement("field");
					dataElem.appendChild(fieldElem);
					fieldElem.setAttribute("bibtex", field.getDst());
					fieldElem.setAttribute("ccg", field.getSrc());
				}
			}
		} catch (Exception e) {
			doc = null;
		}
		return doc;
	}

	/**
	 * Appends the stored datasets of one type to its list and sets its current index from the
	 * select attribute; when no document matches, the list and its index are left as they were.
	 */
	private void readDoc(BibTeXMappingDataList mappingDataList)
	{
		String xpath = new String();
		xpath += "/bibtexmappingdata";
		// For a source ID of t1 the query is /bibtexmappingdata[@typeid='t1']; only the first
		// matching document is read.
		xpath += "[" + "@typeid=" + "'" + mappingDataList.getSrcID() + "'" + "]";
		System.out.println("xpath = " + xpath);
    	Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
    	ArrayList<org.w3c.dom.Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		if (docs.size() > 0) {
			org.w3c.dom.Document  doc = docs.get(0);
			org.w3c.dom.Element rootElem = doc.getDocumentElement();


			String selectString = rootElem.getAttribute("select");
			if ((selectString != null) && selectString.length() > 0) {
				// A select value that is not a decimal integer makes Integer.valueOf throw
				// NumberFormatException.
				mappingDataList.setCurrentIndex(Integer.valueOf(selectString).intValue());
			} else {
				mappingDataList.setCurrentIndex(-1);
			}


			// Every element child of the root counts as a dataset, whatever its tag name, and text
			// or whitespace nodes are skipped; field elements are read the same way.
			for (Node  dataNode = rootElem.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {
				if (dataNode.getNodeType() == Node.ELEMENT_NODE) {

					ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
					for (Node  fieldNode = dataNode.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
						if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
							String bibtexValue = ((org.w3c.dom.Element)fieldNode).getAttribute("bibtex");
							String ccgValue = ((org.w3c.dom.Element)fieldNode).getAttribute("ccg");
							fieldsAL.add(new MappingField(bibtexValue, ccgValue));
						}
					}

					// A missing attribute reads as the empty string under DOM getAttribute, so
					// absent values become empty names, keys or types.
					String dataName = ((org.w3c.dom.Element)dataNode).getAttribute("dataname");
					String bibtexEntryType = ((org.w3c.dom.Element)dataNode).getAttribute("bibtexentrytype");
					String citationkey = ((org.w3c.dom.Element)dataNode).getAttribute("citationkey");

					BibTeXMappingData  mappingData = new BibTeXMappingData(dataName, bibtexEntryType, citationkey, fieldsAL);
					// Datasets are appended in document order, so the stored select index keeps
					// referring to the same position it was saved with.
					mappingDataList.addMappingData(mappingData);
				}
			}

		}
	}




}
