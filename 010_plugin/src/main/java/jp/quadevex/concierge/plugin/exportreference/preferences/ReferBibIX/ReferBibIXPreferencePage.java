/*
 * A preference page where the user keeps, for each Concierge type, a list of named mapping
 * patterns that pair Refer/BibIX tags with the type's fields. The left sash holds a table of
 * types, each row a ReferBibIXMappingDataList built from a type document. The right side holds a
 * dataset combo, reference-type controls and the mapping table. Choosing a type fills the combo
 * and the cell editor, and choosing a pattern makes it that type's current one. initialize loads
 * every type's patterns from the "exportmappingdata" store by XPath query, and DoSave first
 * deletes all stored pattern documents, then writes them back and records each type's current
 * pattern.
 */
package jp.quadevex.concierge.plugin.exportreference.preferences.ReferBibIX;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.MappingField;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingData;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingDataDomImpl;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXMappingDataList;
import jp.quadevex.concierge.plugin.exportreference.preferences.MappingTablePreferencePage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferBibIXPreferencePage extends MappingTablePreferencePage
{
	/**
	 * Column 0 looks up a caption using the reference type shown in dstTypeNameLabel and the first
	 * two characters of the destination tag, so a tag "ABC" is looked up as "AB". A tag needs at
	 * least two characters here. When no caption exists, the tag itself is shown. Column 1 shows
	 * the source field.
	 */
	class MappingViewLabelProvider extends LabelProvider implements
	ITableLabelProvider {
		@Override
		public String getColumnText(Object obj, int index) {
			if (obj instanceof MappingField)
			{
				MappingField mappingField = (MappingField) obj;
				if (index == 0)
				{
					String selectedType = dstTypeNameLabel.getText();
					String tag = mappingField.getDst();
					String caption = ReferBibIXMappingData.getCaption(selectedType, tag.substring(0, 2));
					if (caption != null)
						return caption;
					else
						return tag;
				}
				else if (index == 1)
					return mappingField.getSrc();
			}
			// Objects that are not MappingFields, and column indexes other than 0 and 1, fall back
			// to toString.
			return obj.toString();
		}
		@Override
		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}
	
	
	@Override
	protected Control createSettingControl(Composite parent) 
	{
		// The type table and the settings composite are the sash's only two children, which the
		// two-entry weights array below relies on. It splits the width 25 to 75.
		SashForm sf = new SashForm(parent, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());
		createTypeTableViewer(sf);  // Create table
		Composite composite = new Composite(sf, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		//
		// Create controls for selecting mapping data
		//
		createDatasetControls(composite);
		
		//
		// Create a group for choosing reference type and for showing mapping table
		//
		
		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create a composite for choosing reference type
		Composite upperComposite = new Composite(group, SWT.NONE);
		upperComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upperComposite.setLayout(new GridLayout(2, false));
		createDataNameControls(upperComposite);
		createDstTypeNameControls(upperComposite, "Reference Type:");
		
		// The separator spans both columns of the two-column grid, so it runs under both the
		// data-name and reference-type controls.
		Label separator = new Label(upperComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		separator.setLayoutData(gd);
		// Create mapping table
		createMappingTableViewer(group, "Refer/BibIX", "Concierge");
		sf.setWeights(new int[] { 25, 75});
		
		return sf;
	}
	
	/**
	 * Returns the first selected element of the type table when it is a ReferBibIXMappingDataList,
	 * otherwise null. The cast assumes the viewer hands back a structured selection.
	 */
	private ReferBibIXMappingDataList getSelectionTypeTableView()
	{
		ISelection select = typeTableView.getSelection();
		if (select != null)
		{
			Object obj = ((IStructuredSelection) select).getFirstElement();
			if ((obj != null) && (obj instanceof ReferBibIXMappingDataList))
				return (ReferBibIXMappingDataList)obj;
		}
		return null;
	}
	
	
	//
	//  Initialize
	//
	@Override
	protected void initialize() 
	{
		//
		//  Initializing for type table
		//
		typeTableView.addSelectionChangedListener
		(
			new ISelectionChangedListener()
			{
				// Loads the chosen type into the right side. The cell editor offers that type's
				// source element names plus a blank entry, and the combo's input becomes the
				// type's own pattern list. The combo then selects the stored current index, and
				// the controls show that pattern, or nothing when the index is negative.
				public void selectionChanged(SelectionChangedEvent event)
				{
					IStructuredSelection ss = (IStructuredSelection) event.getSelection();
					if (ss != null)
					{
						Object obj = ss.getFirstElement();
						if ((obj != null) && (obj instanceof ReferBibIXMappingDataList))
						{
							ReferBibIXMappingDataList mappingDataList = (ReferBibIXMappingDataList) obj;
							comboBoxCellEditor.setItems(mappingDataList.getSrcElementNamesPlusSpace());
							ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();
							datasetListCombo.setInput(mappingDataAL);
							datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
							
							ReferBibIXMappingData mappingData = null;
							if (mappingDataList.getCurrentIndex() >= 0)
								mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
							setMappingDataToControls(mappingData);
							return;
						}
					}
					
					// With no usable type selected, the cell editor items and the combo are
					// emptied.
					comboBoxCellEditor.setItems(null);
					datasetListCombo.setInput(null);
				}
			}
		);
		
		
		//
		//  Initializing for Dataset List Combo
		//
		datasetListCombo.addSelectionChangedListener
		(
			new ISelectionChangedListener()
			{
				// The combo is only filled after a type is chosen, so a type is expected to be
				// selected here. The chosen pattern is written back as that type's current index,
				// so it survives switching types and is saved by DoSave.
				public void selectionChanged(SelectionChangedEvent event)
				{
					IStructuredSelection ss = (IStructuredSelection) event.getSelection();
					if (ss != null)
					{
						Object obj = ss.getFirstElement();
						if ((obj != null) && (obj instanceof ReferBibIXMappingData))
						{
							ReferBibIXMappingData mappingData = (ReferBibIXMappingData)obj;
							ReferBibIXMappingDataList mappingDataList = getSelectionTypeTableView();
							mappingDataList.setCurrentIndex(mappingData); 
							setMappingDataToControls(mappingData);
							return;
						}
					}
					// With no pattern chosen, the mapping table is emptied.
					mappingTableViewer.setInput(null);
				}
			}
		);
		
		// The dialog's result is merged into the existing list in place, because that same list
		// object is the combo's input. Walking backwards keeps removal from shifting indexes still
		// to be visited. Each kept entry is also removed from al, so afterwards al holds only new
		// entries. Example: old [A,B,C] and dialog [A,C,D]; C is found, leaving al=[A,D]; B is not
		// found and is dropped; A is found, leaving al=[D]. The list becomes [A,C], then [A,C,D]
		// with current index 2.
		datasetEditButton.addSelectionListener(new SelectionAdapter() { public void widgetSelected(SelectionEvent e) {
			Button button = (Button)e.getSource();
			ReferBibIXMappingDataList mappingDataList = getSelectionTypeTableView();
			if (mappingDataList == null)
				return;

			ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();
			EditReferBibIXDatasetListDialog dlg = new EditReferBibIXDatasetListDialog(button.getShell(), mappingDataList.getSrcDoc(), mappingDataAL);
			if (dlg.open() == org.eclipse.jface.window.Window.OK)
			{
				ArrayList<ReferBibIXMappingData> al = dlg.getMappingDataList();
				int oldIndex = mappingDataList.getCurrentIndex();
				// The current pattern is captured before removals, because its index may shift or
				// it may be deleted.
				ReferBibIXMappingData currentData = (oldIndex >= 0 && oldIndex < mappingDataAL.size()) ? mappingDataAL.get(oldIndex) : null;
				for (int i = mappingDataAL.size()-1; i >= 0;i--)
				{
					Object srcObj = mappingDataAL.get(i);
					if (al.remove(srcObj) == false) 
					{
						mappingDataAL.remove(i);
					}
				}
				// When nothing was added, the current pattern stays selected if it was kept, and
				// the combo and the controls are refreshed.
				if (al.size() > 0)
				{
					mappingDataAL.addAll(al);
					// When patterns were added, the last one added becomes current.
					mappingDataList.setCurrentIndex(mappingDataAL.size()-1);
					datasetListCombo.refresh(); // modify datasetListCombo's entries
					datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());

					setMappingDataToControls(mappingDataAL.get(mappingDataList.getCurrentIndex()));
				}
				else
				{
					// Finds where the previously current pattern now sits. If it was deleted, the
					// first pattern is chosen. If the list is empty, the index stays -1 and the
					// controls are cleared.
					int index = mappingDataAL.indexOf(currentData);
					if (index < 0 && mappingDataAL.size() > 0)
						index = 0;
					mappingDataList.setCurrentIndex(index);
					datasetListCombo.refresh();
					datasetListCombo.getCombo().select(index);
					setMappingDataToControls(index >= 0 ? mappingDataAL.get(index) : null);
				}
			}
		}});
		
				
		mappingTableViewer.setLabelProvider(new MappingViewLabelProvider());
		// Read all types and save them to typeTableView 
		ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);
		for (int i = 0; i < typedocs.size(); i++)
		{
			ReferBibIXMappingDataList mappingDataList = new ReferBibIXMappingDataList(typedocs.get(i));
			typeTableView.add(mappingDataList);
			readDoc(mappingDataList); // read mappingpatterns from db and set them to mappingDataList
			ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();
			if (mappingDataAL.size() == 0)
			{
				// make a new item for mapping pattern because mapping patterns are empty.
				ReferBibIXMappingData mappingData = new ReferBibIXMappingData(typedocs.get(i));		
				mappingDataAL.add(mappingData);
				mappingDataList.setCurrentIndex(0);
			}
				
		}
		// Selecting the first row through the table widget sends no selection event to the viewer
		// listener. So the steps of the type listener are repeated here by hand.
		if (typeTableView.getTable().getItemCount() > 0)
		{
			typeTableView.getTable().select(0); // select the first item 
			ReferBibIXMappingDataList mappingDataList = (ReferBibIXMappingDataList)typeTableView.getElementAt(0);
			comboBoxCellEditor.setItems(mappingDataList.getSrcElementNamesPlusSpace());
			ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();
			datasetListCombo.setInput(mappingDataAL);
			datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
			
			ReferBibIXMappingData mappingData = null;
			if (mappingDataList.getCurrentIndex() >= 0)
				mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
			setMappingDataToControls(mappingData);
		}
	}
	
	
	@Override
	protected void DoSave()
	{
		typeTableView.getTable().setFocus();
		//
		//  Delete all Refer/BibIX mapping patterns from database
		//
		deleteMappingDataFromDB();

		
		//
		//  Save mapping patterns in the type table to database
		//
		saveMappingDataToDB();
		
		//
		//  Save current mapping data
		//
		for (int i = 0; i < typeTableView.getTable().getItemCount(); i++)
		{
			// Rows are read in table order, matching the documents written by saveMappingDataToDB.
			ReferBibIXMappingDataList mappingDataList = (ReferBibIXMappingDataList)typeTableView.getElementAt(i);
			ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();
			// A type whose current index is outside its list (readDoc sets -1 when the "select"
			// attribute is empty) has no current pattern to save.
			int index = mappingDataList.getCurrentIndex();
			if (index < 0 || index >= mappingDataAL.size())
				continue;
			ReferBibIXMappingData mappingData = mappingDataAL.get(index);
			// Records the current pattern under the type's source name, separately from the
			// "select" attribute stored in the document.
			ReferBibIXMappingDataDomImpl.setCurrentMappingData(mappingDataList.getSrcTypeName(), mappingData);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Method for Delete
	///////////////////////////////////////////////////////////////////////////////////
	private void deleteMappingDataFromDB()
	{
		// The query matches every referbibixmappingdata document whatever its typeid. Deleting
		// them all and then re-adding makes a save a full replacement of the stored patterns.
		String xpath = new String();
		xpath += "/referbibixmappingdata";
		System.out.println("xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		// The delete request is only sent when something was found.
		if (docs.size() > 0)
		{
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_DELDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true, "jp.quadevex.concierge.plugin.bibtexexporter.preferences.ReferBibIX.ReferBibIXPreferencePage");
			reqs = null;
		}
		docs = null;
	}
	///////////////////////////////////////////////////////////////////////////////////
	///  Method for Delete
	///////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////
	// Method for Save
	///////////////////////////////////////////////////////////////////////////////////
	private void saveMappingDataToDB()
	{
		ArrayList<Document> docs = new ArrayList<Document>();
		// Rows whose document could not be built are left out. Because everything was deleted
		// first, their patterns are no longer stored after the save.
		for (int i = 0; i < typeTableView.getTable().getItemCount(); i++)
		{
			ReferBibIXMappingDataList mappingDataList = (ReferBibIXMappingDataList)typeTableView.getElementAt(i);
			Document doc = newDoc(mappingDataList);
			if (doc != null) docs.add(doc);
		}
		
		if (docs.size() > 0)
		{
			ArrayList<Request> reqs = new ArrayList<Request>();
			reqs.add(new Request(Request.CMD_ADDDOCUMENT, docs, "exportmappingdata"));
			FrameworkPlugin.updateDocuments(reqs, true, "jp.quadevex.concierge.plugin.bibtexexporter.preferences.ReferBibIX.ReferBibIXPreferencePage");
			reqs = null;
		}
		docs = null;
	}
	
	/**
	 * Builds one document per type: a root carrying typeid and the current index as "select", one
	 * "data" element per pattern with dataname and referencetype, and one "field" child per
	 * mapping, with the destination tag in "referbibix" and the source in "ccg". Any exception
	 * yields null instead of a partial document.
	 */
	private Document newDoc(ReferBibIXMappingDataList mappingDataList)
	{
		Document doc = null;

		try 
		{
			doc = DomImpl.createDocument("referbibixmappingdata");
			Element rootElem = doc.getDocumentElement(); 
			rootElem.setAttribute("typeid", mappingDataList.getSrcID()); 			
			// The index is stored as a decimal string, including -1 when no pattern is current.
			// readDoc parses it back.
			rootElem.setAttribute("select", String.valueOf(mappingDataList.getCurrentIndex()));
			ArrayList<ReferBibIXMappingData> mappingDataAL = mappingDataList.getList();

			for (int j = 0; j < mappingDataAL.size(); j++)
			{
				ReferBibIXMappingData mappingData = mappingDataAL.get(j);
				Element dataElem = doc.createElement("data");
				rootElem.appendChild(dataElem);
				dataElem.setAttribute("dataname", mappingData.getDataName());
				dataElem.setAttribute("referencetype", mappingData.getDstTypeName());

				ArrayList<MappingField> fields = mappingData.getFields();
				for (int k = 0; k < fields.size(); k++)
				{ 
					MappingField field = fields.get(k);
					Element fieldElem = doc.createElement("field");
					dataElem.appendChild(fieldElem);
					fieldElem.setAttribute("referbibix", field.getDst());
					fieldElem.setAttribute("ccg", field.getSrc());
				}
			}
		}
		catch(Exception e)
		{
			doc = null;
		}
		return doc;		
	}
	///////////////////////////////////////////////////////////////////////////////////
	///  Method for Save
	///////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////
	// Method for Read
	///////////////////////////////////////////////////////////////////////////////////
	private void readDoc(ReferBibIXMappingDataList mappingDataList)
	{
		// Matches the stored document for this type's id, and only the first result is read.
		String xpath = "/referbibixmappingdata[@typeid=" + "'" + mappingDataList.getSrcID() + "'" + "]";
		System.out.println("xpath = " + xpath);
		Request req = new Request(Request.CMD_XPATHQUERY, xpath, "exportmappingdata");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		
		if (docs.size() > 0)
		{
			Document doc = docs.get(0);	
			Element rootElem = doc.getDocumentElement();
			
			// An empty "select" gives -1, so no pattern is current. A non-numeric value makes
			// Integer.valueOf throw NumberFormatException.
			String selectString = rootElem.getAttribute("select"); 
			if ((selectString != null) && (selectString.length() > 0))
				mappingDataList.setCurrentIndex(Integer.valueOf(selectString).intValue());
			else
				mappingDataList.setCurrentIndex(-1);
			
			// Only element children are read, so whitespace text nodes between "data" and "field"
			// elements are skipped.
			for (Node dataNode = rootElem.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling())
			{
				if(dataNode.getNodeType()==Node.ELEMENT_NODE)
				{
					ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
					for(Node fieldNode = dataNode.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
						if(fieldNode.getNodeType()==Node.ELEMENT_NODE) { 
							String referbibixValue = ((Element)fieldNode).getAttribute("referbibix");
							String ccgValue = ((Element)fieldNode).getAttribute("ccg");
							fieldsAL.add(new MappingField(referbibixValue, ccgValue));
						}
					}
					String dataName = ((Element)dataNode).getAttribute("dataname");
					String referenceType = ((Element)dataNode).getAttribute("referencetype"); 
					// Patterns are appended in document order, which is the order newDoc wrote
					// them in. The stored "select" index therefore points at the same pattern
					// after reloading.
					ReferBibIXMappingData mappingData = new ReferBibIXMappingData(dataName, referenceType, fieldsAL);
					mappingDataList.addMappingData(mappingData);
				}
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	///  Method for Read
	///////////////////////////////////////////////////////////////////////////////////
}
