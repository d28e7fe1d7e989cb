/*
 * Edits how XooNIps item types map onto Concierge types for import. The left table holds one
 * ImportMappingDataList per item type from the connection's session, and each list remembers its
 * own datasets and a current index. The right side shows the selected type's datasets in a combo,
 * with the chosen dataset's fields in a mapping table, and selection listeners keep these in step
 * with that current index. On save, every type's document is built first, then stored documents
 * with xoonipsversion 3.4 are cleared, the new ones are sent in one request, and the connection's
 * current import mapping list is read again. newDoc writes the same layout that readDoc parses.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingTableDialog;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsItemType;

//
// XooNIpsアイテムタイプからConciergeタイプへのインポートマッピング設定ダイアログ
//
public class ImportPreferenceDialog extends MappingTableDialog {
	//
	// テーブルラベルプロバイダー内部クラス
	//
	class MappingViewLabelProvider extends org.eclipse.jface.viewers.LabelProvider implements
			org.eclipse.jface.viewers.ITableLabelProvider {
		public MappingViewLabelProvider() {
		}

		// 列のテキスト
		public String getColumnText(Object obj, int index) {
			// Column 0 shows the Concierge destination field. Column 1 joins the XooNIps source
			// fields through getSrcDisplayName with ", ", so sources a and b show as display(a) +
			// ", " + display(b).
			if (obj instanceof MappingField) {
				MappingField field = (MappingField) obj;
				if (index == 0) {
					return field.getDst();
				} else if (index == 1) {
					// Display names come from the type selected in the left table, not from the
					// field, so with no type selected this column is an empty string.
					ImportMappingDataList mappingDataList = getSelectionTypeTableView();
					StringBuffer strBuf = new StringBuffer();
					if (mappingDataList != null) {
						ArrayList<String> al = field.getSrc();
						if (al != null) {
							for (int i = 0; i < al.size(); i++) {
								if (i > 0) {
									strBuf.append(", ");
								}
								String src = al.get(i);
								strBuf.append(mappingDataList.getSrcDisplayName(src));
							}
						}
					}
					return strBuf.toString();
				}
			}
			// Any other column index, or any row that is not a MappingField, falls back to
			// toString.
			return obj.toString();
		}

		public org.eclipse.swt.graphics.Image getColumnImage(Object obj, int index) {
			// The table shows no images.
			return null;
		}
	}

	public ImportPreferenceDialog(org.eclipse.swt.widgets.Shell parentShell,
			jp.quadevex.concierge.plugin.XooNIpsConnection xoonipsConnection) {
		super(parentShell, xoonipsConnection);
	}

	// 設定コントロール作成
	@Override
	protected org.eclipse.swt.widgets.Control createSettingControl(org.eclipse.swt.widgets.Composite parent) {
		// SashForm
		org.eclipse.swt.custom.SashForm sf = new org.eclipse.swt.custom.SashForm(parent, org.eclipse.swt.SWT.HORIZONTAL);
		sf.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
		sf.setLayout(new org.eclipse.swt.layout.FillLayout());

		// アイテムタイプテーブルコントロール作成
		createTypeTableViewer(sf);

		// 右側コンポジット
		org.eclipse.swt.widgets.Composite composite = new org.eclipse.swt.widgets.Composite(sf,
				org.eclipse.swt.SWT.NONE);
		composite.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

		// データセットコントロール作成
		createDatasetControls(composite);
		org.eclipse.swt.widgets.Group group = new org.eclipse.swt.widgets.Group(composite, org.eclipse.swt.SWT.NONE);
		group.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
		group.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
		org.eclipse.swt.widgets.Composite upperComposite = new org.eclipse.swt.widgets.Composite(group,
				org.eclipse.swt.SWT.NONE);
		upperComposite.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_HORIZONTAL));
		upperComposite.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));

		// データ名コントロール作成
		createDataNameControls(upperComposite);

		// タイプ名コントロール作成
		createDstTypeNameControls(upperComposite, "Concierge Type:");

		// Label
		org.eclipse.swt.widgets.Label label = new org.eclipse.swt.widgets.Label(upperComposite,
				org.eclipse.swt.SWT.SEPARATOR | org.eclipse.swt.SWT.HORIZONTAL);
		org.eclipse.swt.layout.GridData gd = new org.eclipse.swt.layout.GridData(
				org.eclipse.swt.layout.GridData.FILL_HORIZONTAL);
		// Spanning both grid columns stretches the separator across the two-column upper area.
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		// マッピングテーブルコントロール作成
		createMappingTableViewer(group, "Concierge", "XooNIps");

		// SashForm weights are relative, so the type table gets a quarter of the width and the
		// settings side three quarters.
		sf.setWeights(new int[] { 25, 75 });

		// コントロール戻り値設定
		return sf;
	}

	// 選択アイテムタイプ情報取得
	private ImportMappingDataList getSelectionTypeTableView() {
		// Returns the first selected element only when it is an ImportMappingDataList, and null
		// otherwise. The cast assumes the viewer gives a structured selection.
		org.eclipse.jface.viewers.ISelection selection = typeTableView.getSelection();
		if (selection != null) {
			Object obj = ((org.eclipse.jface.viewers.IStructuredSelection) selection).getFirstElement();
			if (obj != null && obj instanceof ImportMappingDataList) {
				return (ImportMappingDataList) obj;
			}
		}
		return null;
	}

	// 初期化
	@Override
	protected void initialize() {
		// TableViewerの選択リスナ設定
		typeTableView.addSelectionChangedListener(new org.eclipse.jface.viewers.ISelectionChangedListener() {
			// Each type keeps its own current index, so reselecting a type restores the dataset
			// last chosen for it. An empty or foreign selection clears the controls and empties
			// the combo.
			public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
				org.eclipse.jface.viewers.IStructuredSelection selection = (org.eclipse.jface.viewers.IStructuredSelection) event
						.getSelection();
				if (selection != null) {
					Object obj = selection.getFirstElement();
					if (obj != null && obj instanceof ImportMappingDataList) {
						ImportMappingDataList mappingDataList = (ImportMappingDataList) obj;
						ArrayList<ImportMappingData> mappingDataAL = mappingDataList.getList();
						datasetListCombo.setInput(mappingDataAL);
						// SWT Combo.select ignores out-of-range indices, so a current index of -1
						// leaves the combo with no selection.
						datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
						ImportMappingData mappingData = null;
						// A current index of -1 means no dataset, and null passed on clears the
						// controls.
						if (mappingDataList.getCurrentIndex() >= 0) {
							mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
						}
						setMappingDataToControls(mappingData);
						return;
					}
				}
				setMappingDataToControls(null);
				datasetListCombo.setInput(null);
			}
		});

		// ComboViewerの選択リスナ設定
		datasetListCombo.addSelectionChangedListener(new org.eclipse.jface.viewers.ISelectionChangedListener() {
			// Records the chosen dataset as the selected type's current index, then shows it. This
			// relies on a type being selected, since the combo is only filled from the selected
			// type.
			public void selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent event) {
				org.eclipse.jface.viewers.IStructuredSelection selection = (org.eclipse.jface.viewers.IStructuredSelection) event
						.getSelection();
				if (selection != null) {
					Object obj = selection.getFirstElement();
					if (obj != null && obj instanceof ImportMappingData) {
						ImportMappingData mappingData = (ImportMappingData) obj;
						ImportMappingDataList mappingDataList = getSelectionTypeTableView();
						mappingDataList.setCurrentIndex(mappingData);
						setMappingDataToControls(mappingData);
						return;
					}
				}
				// An empty combo selection clears only the mapping table, not the other controls.
				mappingTableViewer.setInput(null);
			}
		});

		// [編集]ボタン押下リスナ設定
		datasetEditButton.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			// Opens the dataset list editor for the selected type and, on OK, merges its result
			// back into the same list object that the combo already uses as input.
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				org.eclipse.swt.widgets.Button button = (org.eclipse.swt.widgets.Button) e.getSource();
				ImportMappingDataList mappingDataList = getSelectionTypeTableView();
				if (mappingDataList == null) {
					return;
				}
				ArrayList<ImportMappingData> mappingDataAL = mappingDataList.getList();
				EditImportDatasetListDialog dlg = new EditImportDatasetListDialog(button.getShell(), mappingDataAL,
						mappingDataList.getSrc());
				if (dlg.open() == org.eclipse.jface.window.Window.OK) {
					ArrayList<ImportMappingData> al = dlg.getMappingDataList();
					int currentIndex = mappingDataList.getCurrentIndex();
					// The current dataset is captured before removals, because removals shift
					// indices. It is found again by identity or equality afterwards.
					ImportMappingData current = (currentIndex >= 0 && currentIndex < mappingDataAL.size()) ? mappingDataAL
							.get(currentIndex) : null;
					// Walking backwards keeps unvisited indices stable while entries are removed.
					// Each kept entry is removed from al, so al ends up holding only new datasets.
					// Example: list [A,B,C], dialog result [A,C,D]; C and A are taken out of al, B
					// is dropped from the list, leaving list [A,C] and al [D].
					for (int i = (mappingDataAL.size() - 1); i >= 0; i--) {
						Object srcObj = (Object) mappingDataAL.get(i);
						// List.remove uses equals and takes out one occurrence, so a duplicate
						// entry in the list needs a matching duplicate in the dialog result to
						// survive.
						if (!al.remove(srcObj)) {
							mappingDataAL.remove(i);
						}
					}
					// New datasets change the selection. The last one appended becomes
					// current, so adding two datasets selects the second. Otherwise the current
					// dataset is kept, or the last one becomes current when it was deleted.
					if (al.size() > 0) {
						// Continuing the example, D is appended and the current index becomes 2.
						mappingDataAL.addAll(al);
						mappingDataList.setCurrentIndex(mappingDataAL.size() - 1);
					} else {
						// Example: current was B at index 1, B was deleted, and the list is now
						// [A,C]; indexOf gives -1, so C at index 1 becomes current. If every
						// dataset was deleted, size minus one gives -1, meaning no current
						// dataset.
						int index = mappingDataAL.indexOf(current);
						mappingDataList.setCurrentIndex(index >= 0 ? index : mappingDataAL.size() - 1);
					}
					// The list was changed in place, so the combo only needs a refresh, not new
					// input.
					datasetListCombo.refresh();
					datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
					ImportMappingData mappingData = null;
					if (mappingDataList.getCurrentIndex() >= 0) {
						mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
					}
					setMappingDataToControls(mappingData);
				}
			}
		});

		// ラベルプロバイダの設定
		mappingTableViewer.setLabelProvider(new MappingViewLabelProvider());

		// ダブルクリックリスナの登録
		mappingTableViewer.addDoubleClickListener(new org.eclipse.jface.viewers.IDoubleClickListener() {
			// Opens the source-field editor for the clicked row against the selected type's
			// XooNIps item type, and on OK redraws just that row so that changes to the field
			// show.
			public void doubleClick(org.eclipse.jface.viewers.DoubleClickEvent event) {
				org.eclipse.jface.viewers.IStructuredSelection selection = (org.eclipse.jface.viewers.IStructuredSelection) event
						.getSelection();
				if (selection == null) {
					return;
				}
				Object obj = selection.getFirstElement();
				if (obj != null) {
					// The cast assumes the mapping table holds only MappingField rows.
					MappingField mappingField = (MappingField) obj;
					ImportMappingDataList mappingDataList = getSelectionTypeTableView();
					XooNIpsItemType xnpItemType = mappingDataList.getSrc();
					EditSrcMappingFieldDialog dlg = new EditSrcMappingFieldDialog(mappingTableViewer.getControl()
							.getShell(), xnpItemType, mappingField);
					if (dlg.open() == org.eclipse.jface.window.Window.OK) {
						mappingTableViewer.update(obj, null);
					}
				}
			}
		});

		// アイテムタイプ選択フィールド情報設定
		try {
			// Any failure here is only printed. A type whose stored mapping cannot be read is
			// still listed.
			XooNIpsItemType[] xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();
			// Each type is added to the table before its stored mapping is read, so a read failure
			// still leaves the type listed, with whatever readDoc added before it failed.
			for (int i = 0; i < xnpItemTypes.length; i++) {
				ImportMappingDataList mappingDataList = new ImportMappingDataList(xnpItemTypes[i]);
				typeTableView.add(mappingDataList);
				try {
					readDoc(mappingDataList);
				} catch (Exception excp) {
					System.err.println(excp.getMessage());
				}
				ArrayList<ImportMappingData> mappingDataAL = mappingDataList.getList();
				// A type with no stored datasets gets one default dataset built from its item
				// type, made current at index 0, so its combo never starts empty.
				if (mappingDataAL.size() == 0) {
					ImportMappingData mappingData = new ImportMappingData(xnpItemTypes[i]);
					mappingDataAL.add(mappingData);
					mappingDataList.setCurrentIndex(0);
				}
			}
			// Table.select on the SWT widget sends no selection event, so the listener's work of
			// filling the combo and controls for the first row is repeated here.
			if (typeTableView.getTable().getItemCount() > 0) {
				typeTableView.getTable().select(0);
				ImportMappingDataList mappingDataList = (ImportMappingDataList) typeTableView.getElementAt(0);
				ArrayList<ImportMappingData> mappingDataAL = mappingDataList.getList();
				datasetListCombo.setInput(mappingDataAL);
				datasetListCombo.getCombo().select(mappingDataList.getCurrentIndex());
				ImportMappingData mappingData = null;
				if (mappingDataList.getCurrentIndex() >= 0) {
					mappingData = mappingDataAL.get(mappingDataList.getCurrentIndex());
				}
				setMappingDataToControls(mappingData);
			}
		} catch (XooNIpsException excp) {
			System.err.println(excp.getMessage());
		} catch (Exception excp) {
			System.err.println(excp.getMessage());
		}
	}

	// 保存
	@Override
	protected void DoSave() {
		typeTableView.getTable().setFocus();
		try {
			// Every type must build its document before anything stored is deleted.
			for (int i = 0; i < typeTableView.getTable().getItemCount(); i++) {
				// newDoc runs once here as a check and again in saveMappingDataToDB. A null return
				// aborts before any stored document is touched.
				if (newDoc((ImportMappingDataList) typeTableView.getElementAt(i)) == null) {
					org.eclipse.jface.dialogs.MessageDialog.openError(getShell(), "Error",
							"Mapping data could not be built; nothing was saved.");
					return;
				}
			}
			// DBのDOM情報クリア
			deleteMappingDataFromDB();
			// DBのDOMに保存
			saveMappingDataToDB();
			// マッピング情報再読み込み
			xoonipsConnection.getCurrentImportMappingDataList().readCurrentMappingDataList();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	}

	// DBのDOM情報クリア
	private void deleteMappingDataFromDB() {
		// バージョン3.4のデータ削除
		String xpath = "/importmappingdata[@xoonipsversion='3.4']";
		// The xpath ignores the item type, so every stored 3.4 import mapping document matches,
		// since saveMappingDataToDB writes a document for every listed type.
		System.out.println("xpath = " + xpath);
		jp.quadevex.concierge.framework.Request req = new jp.quadevex.concierge.framework.Request(
				4, xpath, "xoonipslink");
		ArrayList<org.w3c.dom.Document> docs = jp.quadevex.concierge.framework.FrameworkPlugin
				.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		// updateDocuments is called only when the lookup found documents, and the found documents
		// are passed to it unchanged.
		if (docs.size() > 0) {
			ArrayList<jp.quadevex.concierge.framework.Request> reqs = new ArrayList<jp.quadevex.concierge.framework.Request>();
			reqs
					.add(new jp.quadevex.concierge.framework.Request(
							2, docs, "xoonipslink"));
			jp.quadevex.concierge.framework.FrameworkPlugin
					.updateDocuments(
							reqs, true,
							"jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference");
			reqs = null;
		}
		docs = null;
	}

	// DBのDOMに保存
	private void saveMappingDataToDB() {
		// Gathers one document per listed type and sends them together in a single request.
		ArrayList<org.w3c.dom.Document> docs = new ArrayList<org.w3c.dom.Document>();
		for (int i = 0; i < typeTableView.getTable().getItemCount(); i++) {
			ImportMappingDataList mappingDataList = (ImportMappingDataList) typeTableView.getElementAt(i);
			org.w3c.dom.Document doc = newDoc(mappingDataList);
			// newDoc returns null when building fails. DoSave checks this before deleting, so
			// no type is left out here.
			if (doc != null) {
				docs.add(doc);
			}
		}
		if (docs.size() > 0) {
			ArrayList<jp.quadevex.concierge.framework.Request> reqs = new ArrayList<jp.quadevex.concierge.framework.Request>();
			reqs.add(new jp.quadevex.concierge.framework.Request(
					1, docs, "xoonipslink"));
			jp.quadevex.concierge.framework.FrameworkPlugin
					.updateDocuments(
							reqs, true,
							"jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference");
			reqs = null;
		}
		docs = null;
	}

	// マッピング情報DOM新規作成
	private org.w3c.dom.Document newDoc(ImportMappingDataList mappingDataList) {
		// Builds an importmappingdata root carrying the item type id, version 3.4 and the current
		// index. Under it are one data element per dataset, and under each data element one field
		// element per mapping, holding a dst element and src elements.
		org.w3c.dom.Document doc = null;
		try {
			doc = jp.quadevex.concierge.mdocument.DomImpl.createDocument("importmappingdata");
			org.w3c.dom.Element rootElem = doc.getDocumentElement();
			rootElem.setAttribute("xoonipsitemtype", mappingDataList.getSrcID());
			rootElem.setAttribute("xoonipsversion", "3.4");
			// The current index is stored as decimal text, -1 when there is none, and readDoc
			// parses it back.
			rootElem.setAttribute("select", String.valueOf(mappingDataList.getCurrentIndex()));
			ArrayList<ImportMappingData> mappingDataAL = mappingDataList.getList();
			for (int j = 0; j < mappingDataAL.size(); j++) {
				ImportMappingData mappingData = mappingDataAL.get(j);
				org.w3c.dom.Element dataElem = doc.createElement("data");
				rootElem.appendChild(dataElem);
				dataElem.setAttribute("dataname", mappingData.getDataName());
				org.w3c.dom.Document typedoc = mappingData.getDstTypeDoc();
				// pluginid and typename identify the destination Concierge type, so readDoc can
				// look up its type document with TypeManager.getTypeDocument.
				dataElem.setAttribute("pluginid", jp.quadevex.concierge.mdocument.TypeDomImpl.getPluginID(typedoc));
				dataElem.setAttribute("typename", jp.quadevex.concierge.mdocument.TypeDomImpl.getTypeName(typedoc));
				ArrayList<MappingField> fields = mappingData.getFields();
				for (int k = 0; k < fields.size(); k++) {
					MappingField field = fields.get(k);
					org.w3c.dom.Element fieldElem = doc.createElement("field");
					dataElem.appendChild(fieldElem);
					org.w3c.dom.Element dstElem = doc.createElement("dst");
					fieldElem.appendChild(dstElem);
					dstElem.setAttribute("type", "concierge");
					dstElem.appendChild(doc.createTextNode(field.getDst()));
					ArrayList<String> srcs = field.getSrc();
					for (int l = 0; l < srcs.size(); l++) {
						org.w3c.dom.Element srcElem = doc.createElement("src");
						fieldElem.appendChild(srcElem);
						srcElem.setAttribute("type", "xoonips");
						srcElem.appendChild(doc.createTextNode(srcs.get(l)));
					}
				}
			}
		} catch (Exception e) {
			// Any exception discards the partial document and yields null, which DoSave treats as
			// the reason to save nothing.
			doc = null;
		}
		return doc;
	}

	/**
	 * Looks up the stored document for this item type id and version 3.4, uses only the first
	 * match, and appends each stored dataset to the list through addMappingData.
	 */
	private void readDoc(ImportMappingDataList mappingDataList) {
		String xpath = "/importmappingdata[@xoonipsitemtype='" + mappingDataList.getSrcID() + "' and "
				+ "@xoonipsversion='3.4']";
		System.out.println("xpath = " + xpath);
		jp.quadevex.concierge.framework.Request req = new jp.quadevex.concierge.framework.Request(
				4, xpath, "xoonipslink");
		ArrayList<org.w3c.dom.Document> docs = jp.quadevex.concierge.framework.FrameworkPlugin
				.getDocumentsOfQuery(req);
		System.out.println("Result size = " + docs.size());
		if (docs.size() > 0) {
			org.w3c.dom.Document doc = docs.get(0);
			org.w3c.dom.Element rootElem = doc.getDocumentElement();
			String selectString = rootElem.getAttribute("select");
			if (selectString != null && selectString.length() > 0) {
				// A non-numeric select value throws NumberFormatException. initialize catches it
				// for this type alone, so later item types are still listed.
				mappingDataList.setCurrentIndex(Integer.valueOf(selectString).intValue());
			} else {
				// DOM getAttribute returns an empty string for an absent attribute, so a missing
				// select means no current dataset.
				mappingDataList.setCurrentIndex(-1);
			}
			// Every element child of the root is read as a dataset, and every element child of
			// that as a field, whatever its tag name.
			for (org.w3c.dom.Node dataNode = rootElem.getFirstChild(); dataNode != null; dataNode = dataNode
					.getNextSibling()) {
				if (dataNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
					for (org.w3c.dom.Node fieldNode = dataNode.getFirstChild(); fieldNode != null; fieldNode = fieldNode
							.getNextSibling()) {
						if (fieldNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							String dstValue = "";
							org.w3c.dom.Element fieldElement = (org.w3c.dom.Element) fieldNode;
							// getElementsByTagName searches all descendants, and only the first
							// dst is used. Its text nodes are concatenated, so text split across
							// nodes is joined. A field with no dst gets an empty destination.
							org.w3c.dom.NodeList dstNodeList = fieldElement.getElementsByTagName("dst");
							if (dstNodeList.getLength() > 0) {
								org.w3c.dom.Element dstElem = (org.w3c.dom.Element) dstNodeList.item(0);
								org.w3c.dom.NodeList nl = dstElem.getChildNodes();
								for (int k = 0; k < nl.getLength(); k++) {
									org.w3c.dom.Node n = nl.item(k);
									if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
										dstValue += n.getNodeValue();
									}
								}
							}
							MappingField mappingField = new MappingField(dstValue);
							// Every src descendant is added in document order, which keeps the
							// order that newDoc wrote.
							org.w3c.dom.NodeList srcNodeList = fieldElement.getElementsByTagName("src");
							for (int i = 0; i < srcNodeList.getLength(); i++) {
								org.w3c.dom.Element srcElem = (org.w3c.dom.Element) srcNodeList.item(i);
								String srcValue = "";
								org.w3c.dom.NodeList nl = srcElem.getChildNodes();
								for (int k = 0; k < nl.getLength(); k++) {
									org.w3c.dom.Node n = nl.item(k);
									if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
										srcValue += n.getNodeValue();
									}
								}
								mappingField.addSrc(srcValue);
							}
							fieldsAL.add(mappingField);
						}
					}
					String dataName = ((org.w3c.dom.Element) dataNode).getAttribute("dataname");
					String pluginid = ((org.w3c.dom.Element) dataNode).getAttribute("pluginid");
					String typename = ((org.w3c.dom.Element) dataNode).getAttribute("typename");
					// The destination type document is looked up again from the stored plugin id
					// and type name.
					ImportMappingData mappingData = new ImportMappingData(dataName, jp.quadevex.concierge.mdocument.TypeManager
							.getTypeDocument(pluginid, typename), fieldsAL);
					mappingDataList.addMappingData(mappingData);
				}
			}
		}
	}

	//
	// XooNIpsタイプのフィールドが使用可能か判定
	//
	public static boolean canUseXooNIpsTypeField(String fieldName, String fieldType) {
		// 基本タイプが、文字列や日付以外はNG
		if (!"STRING".equals(fieldType) && !"DATE".equals(fieldType)) {
			return false;
		}
		// item_id、itemtype、indexes、related_toフィールドはNG
		if (fieldName.equals("item_id") || fieldName.equals("itemtype") || fieldName.equals("indexes")
				|| fieldName.equals("related_to")) {
			return false;
		}
		// detail_field.〜_idは全てNG
		if (fieldName.equals("detail_field.book_id") || fieldName.equals("detail_field.conference_id")
				|| fieldName.equals("detail_field.data_id") || fieldName.equals("detail_field.files_id")
				|| fieldName.equals("detail_field.memo_id") || fieldName.equals("detail_field.model_id")
				|| fieldName.equals("detail_field.paper_id") || fieldName.equals("detail_field.presentation_id")
				|| fieldName.equals("detail_field.simulator_id") || fieldName.equals("detail_field.stimulus_id")
				|| fieldName.equals("detail_field.tool_id") || fieldName.equals("detail_field.url_id")) {
			return false;
		}
		// detail_field.use_cc,detail_field.cc_commercial_use,detail_field.cc_modificationはNG
		if (fieldName.equals("detail_field.use_cc") || fieldName.equals("detail_field.cc_commercial_use")
				|| fieldName.equals("detail_field.cc_modification")) {
			return false;
		}
		// detail_field.attachment_dl_limit,detail_field.attachment_dl_notifyはNG
		if (fieldName.equals("detail_field.attachment_dl_limit") || fieldName.equals("detail_field.attachment_dl_notify")) {
			return false;
		}
		// Example: a STRING field named title passes every check and returns true, while a DATE
		// field named detail_field.paper_id returns false. Any type other than STRING or DATE
		// returns false before the name is looked at, so fieldType may be null, but fieldName must
		// not be null once the type check passes.
		return true;
	}

}
