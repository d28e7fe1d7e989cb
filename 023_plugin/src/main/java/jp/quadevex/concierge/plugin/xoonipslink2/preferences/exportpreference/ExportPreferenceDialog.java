/*
 * Edits and stores export mappings. For each Concierge type document it keeps an
 * ExportMappingDataList of datasets. Each dataset pairs a XooNIps item type with fields, and each
 * field's XooNIps destination is fed by one or more Concierge source names. initialize builds one
 * list per type, fills it from its stored exportmappingdata document through readDoc, and wires
 * the type table, dataset combo, edit button and mapping table, so choosing a type shows its
 * datasets and choosing a dataset shows its fields. Each list's current index is the shared state
 * that the combo, the controls and the saved select attribute all follow. DoSave turns every list
 * into a document with newDoc, replaces all stored documents in the xoonipslink collection, then
 * has the connection reread its current export mapping list.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.XooNIpsConnection;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingTableDialog;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExportPreferenceDialog extends MappingTableDialog {

    public ExportPreferenceDialog(Shell parentShell,
            XooNIpsConnection xoonipsConnection) {
        super(parentShell, xoonipsConnection);
    }

    /**
     * Labels mapping table rows: column 0 shows the XooNIps destination and column 1 the Concierge
     * sources joined with ", ", so sources [name, author] show as "name, author".
     */
    class MappingViewLabelProvider extends LabelProvider implements
            ITableLabelProvider {
        public String getColumnText(Object obj, int index) {
            if (obj instanceof MappingField) {
                MappingField field = (MappingField) obj;
                if (index == 0) {
                    return field.getDst();
                }
                if (index == 1) {
                    // Column 1 stays empty when no type row is selected, even if the field has
                    // sources; a null source list also gives an empty cell.
                    ExportMappingDataList mappingDataList = getSelectionTypeTableView();
                    StringBuffer strBuf = new StringBuffer();
                    if (mappingDataList != null) {
                        ArrayList<String> al = field.getSrc();
                        if (al != null) {
                            for (int i = 0; i < al.size(); i++) {
                                if (i > 0) {
                                    strBuf.append(", ");
                                }
                                String src = al.get(i);
                                strBuf.append(src);
                            }
                        }
                    }
                    return strBuf.toString();
                }
            }
            // Other column indexes, and rows that are not MappingField, fall back to toString.
            return obj.toString();
        }

        public Image getColumnImage(Object obj, int index) {
            return null;
        }
    }

    /**
     * Builds a horizontal sash with the type table on the left. The right side holds the dataset
     * controls above a group containing the data name, the XooNIps type and the mapping table.
     * SashForm places its children left to right, so the creation order here decides which pane
     * each weight applies to.
     */
    @Override
    protected Control createSettingControl(final Composite parent) {
        // create sash form
        final SashForm sf = new SashForm(parent, SWT.HORIZONTAL);
        sf.setLayoutData(new GridData(GridData.FILL_BOTH));
        sf.setLayout(new FillLayout());

        // type
        createTypeTableViewer(sf);

        // mapping setting
        Composite composite = new Composite(sf, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        // dataset
        createDatasetControls(composite);

        Group group = new Group(composite, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        // upper composite
        Composite upperComposite = new Composite(group, SWT.NONE);
        upperComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        upperComposite.setLayout(new GridLayout(2, false));
        // data name
        createDataNameControls(upperComposite);

        // type name
        String typeLabel = "XooNIps Type:";
        createDstTypeNameControls(upperComposite, typeLabel);

        Label separator = new Label(upperComposite, SWT.HORIZONTAL
                | SWT.SEPARATOR);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        separator.setLayoutData(gd);

        // input field control
        createMappingTableViewer(group, "XooNIps", "Concierge");

        // There is one weight per sash child: the type table gets a quarter of the width and the
        // mapping side three quarters.
        sf.setWeights(new int[] { 25, 75 });
        return sf;
    }

    /**
     * Returns the first selected type row when it is an ExportMappingDataList, and null otherwise.
     * The listeners and the label provider use it to find which type they act on.
     */
    private ExportMappingDataList getSelectionTypeTableView() {
        ISelection selection = typeTableView.getSelection();
        if (selection != null) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj != null && obj instanceof ExportMappingDataList) {
                return (ExportMappingDataList) obj;
            }
        }
        return null;
    }

    /**
     * Registers the listeners, then builds one dataset list per type document and shows the first
     * type. It uses typeTableView, datasetListCombo, datasetEditButton and mappingTableViewer
     * directly, so those controls must already exist.
     */
    @Override
    protected void initialize() {
        // type table view
        typeTableView.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = ((IStructuredSelection) event
                        .getSelection());
                if (selection != null) {
                    Object obj = selection.getFirstElement();
                    if (obj != null && obj instanceof ExportMappingDataList) {
                        ExportMappingDataList mappingDataList = ((ExportMappingDataList) obj);
                        ArrayList<ExportMappingData> mappingDataAL = mappingDataList
                                .getList();
                        datasetListCombo.setInput(mappingDataAL);
                        datasetListCombo.getCombo().select(
                                mappingDataList.getCurrentIndex());
                        ExportMappingData mappingData = null;
                        // A current index of -1 means no dataset is chosen, so the controls are
                        // cleared instead of reading from the list.
                        if (mappingDataList.getCurrentIndex() >= 0) {
                            mappingData = mappingDataAL.get(mappingDataList
                                    .getCurrentIndex());
                        }
                        setMappingDataToControls(mappingData);
                        return;
                    }
                }
                // Any other selection, including an empty one, clears both the controls and the
                // combo.
                setMappingDataToControls(null);
                datasetListCombo.setInput(null);
            }
        });

        // dataset combo view
        datasetListCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = ((IStructuredSelection) event
                        .getSelection());
                if (selection != null) {
                    Object obj = selection.getFirstElement();
                    if (obj != null && obj instanceof ExportMappingData) {
                        ExportMappingData mappingData = ((ExportMappingData) obj);
                        ExportMappingDataList mappingDataList = getSelectionTypeTableView();
                        // Records the chosen dataset as the type's current one, so it is restored
                        // when the type is selected again and is written as the select attribute
                        // on save.
                        mappingDataList.setCurrentIndex(mappingData);
                        setMappingDataToControls(mappingData);
                        return;
                    }
                }
                // An empty combo selection only clears the mapping table; the type's current index
                // is left as it was.
                mappingTableViewer.setInput(null);
            }
        });

        // dataset edit button
        datasetEditButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Button button = (Button) e.getSource();

                ExportMappingDataList mappingDataList = getSelectionTypeTableView();
                if (mappingDataList == null) {
                    return;
                }
                ArrayList<ExportMappingData> mappingDataAL = mappingDataList
                        .getList();

                // Fetching the item types or running the dialog can throw. Any exception is shown
                // in an error box, and one raised before the dialog returns leaves the dataset
                // list as it was.
                try {
                    XooNIpsItemType[] xnpItemTypes = xoonipsConnection
                            .getXooNIpsSession().getItemTypeList();

                    // open Edit dataset list
                    EditExportDatasetListDialog dlg = new EditExportDatasetListDialog(
                            button.getShell(), mappingDataAL, mappingDataList
                                    .getSrc(), xnpItemTypes);

                    if (dlg.open() == Window.OK) {
                        ArrayList<ExportMappingData> al = dlg.getMappingDataList();
                        int currentIndex = mappingDataList.getCurrentIndex();
                        // The current dataset is taken before the list changes, so its new
                        // position can be found after deletions.
                        ExportMappingData current = (currentIndex >= 0 && currentIndex < mappingDataAL.size())
                                ? mappingDataAL.get(currentIndex) : null;
                        // Walking backwards means removing by index skips no unvisited element.
                        // Each kept dataset is struck from al, and one the dialog no longer holds
                        // is dropped from the list. As a result, al ends up holding only new
                        // datasets and the survivors keep their old order. For [A,B,C] and a
                        // dialog result of [A,C,D], B is removed and al becomes [D].
                        for (int i = mappingDataAL.size() - 1; i >= 0; i--) {
                            Object srcObj = mappingDataAL.get(i);
                            if (al.remove(srcObj) == false) {
                                mappingDataAL.remove(i);
                            }
                        }
                        // The selection moves to the last dataset when at least one was added.
                        // With [A,C] + [D] the list is [A,C,D] and the current index becomes 2.
                        // Otherwise the current dataset is kept, or the last one becomes current
                        // when it was deleted.
                        if (al.size() > 0) {
                            mappingDataAL.addAll(al);
                            mappingDataList.setCurrentIndex(mappingDataAL.size() - 1);
                            datasetListCombo.refresh();
                            datasetListCombo.getCombo().select(
                                    mappingDataList.getCurrentIndex());
                            setMappingDataToControls(mappingDataAL
                                    .get(mappingDataList.getCurrentIndex()));
                        } else {
                            // For [A,B,C] with B current and a dialog result of [A,C], indexOf(B)
                            // is -1, so C at index 1 becomes current; had C been current, it stays
                            // current at index 1. An emptied list gives -1, and the controls are
                            // cleared.
                            int index = mappingDataAL.indexOf(current);
                            mappingDataList.setCurrentIndex(index >= 0 ? index : mappingDataAL.size() - 1);
                            datasetListCombo.refresh();
                            datasetListCombo.getCombo().select(
                                    mappingDataList.getCurrentIndex());
                            setMappingDataToControls(mappingDataList.getCurrentIndex() >= 0
                                    ? mappingDataAL.get(mappingDataList.getCurrentIndex()) : null);
                        }
                    }
                } catch (Exception e1) {
                    MessageDialog.openError(button.getShell(), "Error",
                            "Failed to edit the dataset list: " + e1);
                }
            }
        });

        // mapping table view
        mappingTableViewer.setLabelProvider(new MappingViewLabelProvider());
        // Double-clicking a field opens the source editor with the selected type's source and that
        // field. On OK, update with no property names relabels only that row.
        mappingTableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event
                        .getSelection();
                if (selection == null)
                    return;
                Object obj = selection.getFirstElement();
                if (obj != null) {
                    // The cast relies on the mapping table holding only MappingField rows.
                    MappingField mappingField = (MappingField) obj;
                    ExportMappingDataList mappingDataList = getSelectionTypeTableView();
                    EditSrcMappingFieldDialog dlg = new EditSrcMappingFieldDialog(
                            mappingTableViewer.getControl().getShell(),
                            mappingDataList.getSrc(), mappingField);
                    if (dlg.open() == Window.OK) {
                        mappingTableViewer.update(obj, null);
                    }
                }
            }
        });

        // Adds one list per type document to the table, in the order TypeManager returns them, and
        // readDoc fills each one from storage.
        ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true,
                true, true);
        for (int i = 0; i < typedocs.size(); i++) {
            ExportMappingDataList mappingDataList = new ExportMappingDataList(
                    typedocs.get(i));
            typeTableView.add(mappingDataList);

            readDoc(mappingDataList);

            // empty table
            ArrayList<ExportMappingData> mappingDataAL = mappingDataList
                    .getList();
            // A type with no stored datasets gets one dataset for the first XooNIps item type, and
            // that dataset becomes current. If fetching the item types fails, or index 0 throws on
            // an empty array, the type keeps an empty list.
            if (mappingDataAL.size() == 0) {
                // append dataset
                try {
                    XooNIpsItemType[] xnpItemTypes = xoonipsConnection
                            .getXooNIpsSession().getItemTypeList();
                    ExportMappingData mappingData = new ExportMappingData(
                            xnpItemTypes[0], typedocs.get(i));
                    mappingDataAL.add(mappingData);
                    mappingDataList.setCurrentIndex(0);
                } catch (Exception e1) {
                }
            }
        }
        // Selecting row 0 on the table widget directly does not notify the viewer's selection
        // listeners. The combo and controls are therefore filled here the same way the type
        // listener fills them.
        if (typeTableView.getTable().getItemCount() > 0) {
            typeTableView.getTable().select(0);
            ExportMappingDataList mappingDataList = (ExportMappingDataList) typeTableView
                    .getElementAt(0);
            ArrayList<ExportMappingData> mappingDataAL = mappingDataList
                    .getList();
            datasetListCombo.setInput(mappingDataAL);
            datasetListCombo.getCombo().select(
                    mappingDataList.getCurrentIndex());
            ExportMappingData mappingData = null;
            if (mappingDataList.getCurrentIndex() >= 0) {
                mappingData = mappingDataAL.get(mappingDataList
                        .getCurrentIndex());
            }
            setMappingDataToControls(mappingData);
        }
    }

    /**
     * Saves and then rereads. A failure is printed and shown in an error box, and the reread is
     * skipped when saving throws.
     */
    @Override
    protected void DoSave() {
        // focus
        typeTableView.getTable().setFocus();
        try {
            saveMappingDataToDB();
            xoonipsConnection.getCurrentExportMappingDataList().readCurrentMappingDataList();
        } catch (Exception excp) {
            excp.printStackTrace();
            MessageDialog.openError(typeTableView.getTable().getShell(), "Error",
                    "Failed to save the export mappings: " + excp);
        }
    }

    /**
     * Fetches every export mapping document of the xoonipslink collection and deletes them in
     * a single request. Nothing is sent when the query returns none.
     */
    private void deleteMappingDataFromDB() {
        // prepare delete all
        String xpath = "/exportmappingdata";
        System.out.println("xpath = " + xpath);
        // The path matches every exportmappingdata root, whatever its conciergeitemtype.
        Request req = new Request(4, xpath, "xoonipslink");
        ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
        System.out.println("Result size = " + docs.size());

        // do delete all
        if (docs.size() > 0) {
            ArrayList<Request> reqs = new ArrayList<Request>();
            // The fetched documents themselves make up the delete request, so exactly what the
            // query found is removed.
            reqs.add(new Request(2, docs, "xoonipslink"));
            FrameworkPlugin.updateDocuments(reqs, true,
                    "jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference");
            reqs = null;
        }
        docs = null;
    }

    /**
     * Builds one document per type row, in table order, then deletes the stored ones and sends the
     * new ones in one request. Rows whose document is null are skipped, and nothing is sent when
     * none remain. When building throws, nothing stored is deleted.
     */
    private void saveMappingDataToDB() {
        // do save all
        ArrayList<Document> docs = new ArrayList<Document>();
        // Table order decides document order; each row is an ExportMappingDataList added by
        // initialize.
        for (int i = 0; i < typeTableView.getTable().getItemCount(); i++) {
            ExportMappingDataList mappingDataList = (ExportMappingDataList) typeTableView
                    .getElementAt(i);
            Document doc = newDoc(mappingDataList);
            if (doc != null) {
                docs.add(doc);
            }
        }
        deleteMappingDataFromDB();
        if (docs.size() > 0) {
            ArrayList<Request> reqs = new ArrayList<Request>();
            reqs.add(new Request(1, docs, "xoonipslink"));
            FrameworkPlugin.updateDocuments(reqs, true,
                    "jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference");
            reqs = null;
        }
        docs = null;
    }

    /**
     * Serialises one type's datasets. The root carries the type's source id and the current index
     * as select, which is "-1" when no dataset is chosen. Each dataset becomes a data element with
     * dataname and typename. Each field becomes a field element with one dst marked xoonips and
     * one src marked concierge per source, in list order. A field with destination title and
     * sources [name, year] yields a dst holding title and two src elements holding name and year.
     */
    private Document newDoc(ExportMappingDataList mappingDataList) {
        Document doc = DomImpl.createDocument("exportmappingdata");
        Element rootElem = doc.getDocumentElement();

        // ExportMappingDataList
        rootElem.setAttribute("conciergeitemtype", mappingDataList.getSrcID());
        // One data element is written per dataset in list order, so this index equals the position
        // of the data element that readDoc compares select against.
        rootElem.setAttribute("select", String.valueOf(mappingDataList
                .getCurrentIndex()));

        // ExportMappingData
        ArrayList<ExportMappingData> mappingDataAL = mappingDataList.getList();
        for (int j = 0; j < mappingDataAL.size(); j++) {
            ExportMappingData mappingData = mappingDataAL.get(j);
            Element dataElem = doc.createElement("data");
            rootElem.appendChild(dataElem);
            dataElem.setAttribute("dataname", mappingData.getDataName());
            dataElem.setAttribute("typename", mappingData
                    .getDstXooNIpsItemType().getTypeName());

            // MappingField
            ArrayList<MappingField> fields = mappingData.getFields();
            for (int k = 0; k < fields.size(); k++) {
                MappingField field = fields.get(k);
                Element fieldElem = doc.createElement("field");
                dataElem.appendChild(fieldElem);
                Element dstElem = doc.createElement("dst");
                fieldElem.appendChild(dstElem);
                dstElem.setAttribute("type", "xoonips");
                dstElem.appendChild(doc.createTextNode(field.getDst()));
                for (String src : field.getSrc()) {
                    Element srcElem = doc.createElement("src");
                    fieldElem.appendChild(srcElem);
                    srcElem.setAttribute("type", "concierge");
                    srcElem.appendChild(doc.createTextNode(src));
                }
            }
        }
        return doc;
    }

    /**
     * Fills the list from the first stored document whose conciergeitemtype equals the type's
     * source id. When none is stored, the list and its current index are left untouched.
     */
    private void readDoc(ExportMappingDataList mappingDataList) {
        String xpath = "/exportmappingdata[@conciergeitemtype='" + mappingDataList.getSrcID() + "']";
        ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(new Request(4, xpath, "xoonipslink"));
        if (docs.size() == 0) {
            return;
        }
        // Each data element becomes a dataset of its XooNIps item type; select names the current one.
        Element rootElem = docs.get(0).getDocumentElement();
        try {
            XooNIpsItemType[] xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();
            String select = rootElem.getAttribute("select");
            int current = -1;
            // getElementsByTagName searches all descendants, so data, field and src elements are
            // found at any depth, in document order.
            NodeList dataNodes = rootElem.getElementsByTagName("data");
            for (int i = 0; i < dataNodes.getLength(); i++) {
                Element dataElem = (Element) dataNodes.item(i);
                ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
                NodeList fieldNodes = dataElem.getElementsByTagName("field");
                for (int k = 0; k < fieldNodes.getLength(); k++) {
                    Element fieldElem = (Element) fieldNodes.item(k);
                    // Only the first dst element counts. A field lacking one makes item(0) null,
                    // and the resulting exception ends reading in the error box.
                    MappingField field = new MappingField(fieldElem.getElementsByTagName("dst").item(0).getTextContent());
                    NodeList srcNodes = fieldElem.getElementsByTagName("src");
                    for (int l = 0; l < srcNodes.getLength(); l++) {
                        field.addSrc(srcNodes.item(l).getTextContent());
                    }
                    fieldsAL.add(field);
                }
                // A data element whose typename matches no XooNIps item type is dropped. One
                // matching several types is added once per match, and those datasets share the
                // same fieldsAL list.
                for (int j = 0; j < xnpItemTypes.length; j++) {
                    if (xnpItemTypes[j].getTypeName().equals(dataElem.getAttribute("typename"))) {
                        // select names a data element by its document position, but current is the
                        // dataset's position in the list, which is smaller when earlier elements
                        // were dropped. With select 2 and element 1 dropped, current becomes 1.
                        // The current < 0 check keeps only the first dataset added for the
                        // selected element.
                        if (String.valueOf(i).equals(select) && current < 0) {
                            current = mappingDataList.getList().size();
                        }
                        mappingDataList.addMappingData(new ExportMappingData(dataElem.getAttribute("dataname"), xnpItemTypes[j], fieldsAL));
                    }
                }
            }
            // current stays -1 when select names no kept element, so the combo shows no dataset
            // chosen for this type.
            mappingDataList.setCurrentIndex(current);
        } catch (Exception e1) {
            // On failure, the datasets added so far stay in the list, but setCurrentIndex is never
            // reached.
            MessageDialog.openError(typeTableView.getTable().getShell(), "Error",
                    "Failed to read the export mappings: " + e1);
        }
    }
}
