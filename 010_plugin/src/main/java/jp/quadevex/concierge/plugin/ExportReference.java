/*
 * Provides an Eclipse view with three tabs: BibTeX, Refer/BibIX and a customizable reference
 * format. Each tab pairs a table of collected reference entries with a text pane that shows their
 * generated output. Entries arrive when data documents or files are dropped onto a table or its
 * pane. ItemTableDropListener wraps each dropped document in the tab's data class, generates its
 * content and rebuilds the pane. Toolbar and context-menu actions branch on the selected tab
 * index, and database listeners on the "data" collection drop or regenerate entries when their
 * documents change. Column widths, column order and sash layout are saved to the memento in
 * saveState and read back while the tabs are built.
 */
package jp.quadevex.concierge.plugin;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.CCGUpdateType;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.BibTeX.BibTeXData;
import jp.quadevex.concierge.plugin.ReferBibIX.ReferBibIXData;
import jp.quadevex.concierge.plugin.customize.CustomizeData;
import jp.quadevex.concierge.plugin.customize.ReferenceDataFormatDomImpl;
import jp.quadevex.concierge.util.DataDomTransfer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each tab's TableViewer holds an ArrayList of that tab's data type as input. The actions, the
 * drop listener and the database listeners change that list directly and then refresh the viewer.
 * The StyledText beside the table is rebuilt from the list or from the selection, not patched
 * entry by entry.
 */
public class ExportReference extends ConciergeViewPart
{
	/**
	 * Shell of the parent composite, set in createPartControl and used as the owner of the export
	 * FileDialog.
	 */
	private Shell shell = null;

	/**
	 * Memento handed to init, read only while the tabs are built so the previous session's widths,
	 * column order and sash layout come back. It may be null, in which case defaults apply:
	 * 150-pixel columns and 40/60 sash weights.
	 */
	private IMemento memento = null;

	/**
	 * Column headers of the BibTeX table: index 0 shows the citation key and index 1 the generated
	 * content. The strings also serve as memento key suffixes and as the sort keys in
	 * BibTeXNameSorter, so renaming one orphans the widths and orders already saved under it.
	 */
	private final String[] BibTeX_TableHead = new String[] { "CitationKey", "Content" };

	/**
	 * Single column header shared by the Refer/BibIX and customize tables and used as the key in
	 * NameSorter.
	 */
	private final String[] tableHead = new String[] { "Content" };

	/**
	 * Memento key prefixes; a full key appends a column header, e.g. this prefix plus CitationKey
	 * holds the first BibTeX column's width. Width keys store pixels and order keys store a
	 * column's visual position.
	 */
	private final String BIBTEX_TABLE_COLUMN_WIDTH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_BIBTEX_EXPORTITEM_TABLE_COLUMN_WIDTH_";

	private final String BIBTEX_TABLE_COLUMN_ORDER_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_BIBTEX_EXPORTITEM_TABLE_COLUMN_ORDER_";

	private final String REFERBIBIX_TABLE_COLUMN_WIDTH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_REFERBIBIX_EXPORTITEM_TABLE_COLUMN_WIDTH_";

	private final String REFERBIBIX_TABLE_COLUMN_ORDER_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_REFERBIBIX_EXPORTITEM_TABLE_COLUMN_ORDER_";

	private final String CUSTOMIZE_TABLE_COLUMN_WIDTH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_CUSTOMIZE_EXPORTITEM_TABLE_COLUMN_WIDTH_";

	private final String CUSTOMIZE_TABLE_COLUMN_ORDER_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_CUSTOMIZE_EXPORTITEM_TABLE_COLUMN_ORDER_";

	/**
	 * Sash key prefixes; saveState appends ORIENTATION, WEIGHTS_0 and WEIGHTS_1, and the create
	 * methods read back exactly those suffixes.
	 */
	private final String BIBTEX_SASH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_BIBTEX_SASH_";

	private final String REFERBIBIX_SASH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_REFERBIBIX_SASH_";

	private final String CUSTOMIZE_SASH_ = "JP_SOURCEFORGE_CONCIERGE_PLUGIN_EXPORTREFERENCE_CUSTOMIZE_SASH_";

	/**
	 * Text panes showing the generated reference text of each tab; export writes whatever text the
	 * visible pane currently holds.
	 */
	private StyledText bibtexStyledText = null;
	private StyledText referbibixStyledText = null;

	private StyledText customizeReferenceFormatStyledText = null;

	private CTabFolder tabFolder = null;

	/**
	 * Item tables, one per tab. Their input is an ArrayList created in the matching create method
	 * and never replaced, and every cast of getInput() to ArrayList depends on that.
	 */
	private TableViewer bibtexItemTableView = null;
	private TableViewer referbibixItemTableView = null;

	private TableViewer customizeItemTableView = null;

	private SashForm bibtexSashForm = null;

	private SashForm referbibixSashForm = null;

	private SashForm customizeSashForm = null;

	/**
	 * Actions built once in makeActions and shared by all three tabs; the tab-specific ones decide
	 * what to act on from tabFolder's selected index when they run.
	 */
	private Action exportFileAction;
	private Action makeStringAction;
	private Action deleteDataDocAction;
	private Action selectAllDataDocAction;
	private Action cutEditorAction;
	private Action copyEditorAction;
	private Action selectAllEditorAction;
	private Action openPreferenceAction;
	private Action horizontalLayoutAction;
	private Action verticalLayoutAction;

	/**
	 * Font registry passed to ReferenceDataFormatDomImpl.addStyledText whenever customize entries
	 * are rendered into their pane.
	 */
	private FontRegistry fontReg = new FontRegistry();

	/**
	 * ItemTable用のProviderクラスです
	 */
	class ViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
		}

		public void dispose()
		{
		}

		/**
		 * Treats the viewer input as the ArrayList set by the create methods and returns its
		 * elements as an array; an input of any other type would fail the cast.
		 */
		@SuppressWarnings("unchecked")
		public Object[] getElements(Object parent)
		{
			return ((ArrayList) parent).toArray();
		}
	}

	/**
	 * ItemTable用のLabelProviderクラスです
	 */
	class ItemTableViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		/**
		 * Picks the cell text from the element's runtime type. A Document shows its full text in
		 * column 0, and BibTeXData shows key then content. ReferBibIXData and CustomizeData show
		 * their content in column 0.
		 */
		public String getColumnText(Object obj, int index)
		{
			if(obj instanceof Document)
			{
				Document doc = (Document) obj;
				if(index == 0)
					return DomImpl.getAllText(doc);
			}
			else
			if(obj instanceof BibTeXData)
			{
				BibTeXData bibtexData = (BibTeXData) obj;
				if(index == 0)
					return bibtexData.getCitationkey();
				else
				if(index == 1)
					return bibtexData.getContent();
			}
			else
			if(obj instanceof ReferBibIXData)
			{
				ReferBibIXData data = (ReferBibIXData) obj;
				if(index == 0)
					return data.getContent();
			}
			else
			if(obj instanceof CustomizeData)
			{
				CustomizeData data = (CustomizeData) obj;
				if(index == 0)
					return data.getContent();
			}

			// Any other type or column index falls through to LabelProvider.getText, which yields
			// the element's toString().
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index)
		{
			return null;
		}
	}

	/**
	 * Sorter for the Refer/BibIX and customize tables, created anew on each header click with the
	 * clicked column index and SWT.UP or SWT.DOWN.
	 */
	class NameSorter extends ViewerSorter
	{
		private int sortKey_ = 0;

		private int sortDirection_ = SWT.UP;

		public NameSorter()
		{
		}

		public int getSortDirection()
		{
			return sortDirection_;
		}

		public void setSortDirection(int sortDirection)
		{
			sortDirection_ = sortDirection;
		}

		public void setColumnIndex(int sortKey)
		{
			sortKey_ = sortKey;
		}

		/**
		 * Resolves the clicked column's header name and extracts one comparable string per
		 * element. Both strings start empty, so elements of mixed or unhandled types compare as
		 * equal and keep their relative order.
		 */
		public int compare(Viewer viewer, Object o1, Object o2)
		{
			String key = tableHead[sortKey_];

			String s1 = "";
			String s2 = "";

			// For data documents the header name is looked up as an element inside the data of the
			// document's default type. The parser registered for that element renders it as one
			// string, and a missing element or parser leaves the empty string.
			if(o1 instanceof Document && o2 instanceof Document)
			{
				Document d1 = (Document) o1;
				String t1 = DataDomImpl.getDefaultType(d1);
				Element e1 = DataDomImpl.getDataOfType(d1, t1);
				Element element1 = DataDomImpl.getElement(e1, key);
				if(element1 != null)
				{
					String parsername = DataDomImpl.getParserName(element1);
					ITypeParser tp = FrameworkPlugin.getParser(parsername);
					if(tp != null)
						s1 = tp.getSingleText(element1);
				}
				Document d2 = (Document) o2;
				String t2 = DataDomImpl.getDefaultType(d2);
				Element e2 = DataDomImpl.getDataOfType(d2, t2);
				Element element2 = DataDomImpl.getElement(e2, key);
				if(element2 != null)
				{
					String parsername = DataDomImpl.getParserName(element2);
					ITypeParser tp = FrameworkPlugin.getParser(parsername);
					if(tp != null)
						s2 = tp.getSingleText(element2);
				}
			}
			else
			if(o1 instanceof ReferenceData && o2 instanceof ReferenceData)
			{
				// Entries of the reference data family compare by content when the key is the
				// Content header.
				ReferenceData data1 = (ReferenceData) o1;
				ReferenceData data2 = (ReferenceData) o2;
				if(key.equals(tableHead[0]))
				{
					s1 = data1.getContent();
					s2 = data2.getContent();
				}
			}

			// Any direction other than SWT.UP sorts descending by swapping the operands: contents
			// "A" and "B" give a negative result ascending and a positive one descending.
			if(sortDirection_ == SWT.UP)
			{
				return s1.compareTo(s2);
			}
			else
			{
				return s2.compareTo(s1);
			}
		}
	}

	/**
	 * Same scheme as NameSorter, keyed by BibTeX_TableHead so the BibTeX table can sort by
	 * citation key (column 0) or by content (column 1).
	 */
	class BibTeXNameSorter extends ViewerSorter
	{
		private int sortKey_ = 0;

		private int sortDirection_ = SWT.UP;

		public BibTeXNameSorter()
		{
		}

		public int getSortDirection()
		{
			return sortDirection_;
		}

		public void setSortDirection(int sortDirection)
		{
			sortDirection_ = sortDirection;
		}

		public void setColumnIndex(int sortKey)
		{
			sortKey_ = sortKey;
		}

		public int compare(Viewer viewer, Object o1, Object o2)
		{
			String key = BibTeX_TableHead[sortKey_];

			String s1 = "";
			String s2 = "";

			if(o1 instanceof Document && o2 instanceof Document)
			{
				Document d1 = (Document) o1;
				String t1 = DataDomImpl.getDefaultType(d1);
				Element e1 = DataDomImpl.getDataOfType(d1, t1);
				Element element1 = DataDomImpl.getElement(e1, key);
				if(element1 != null)
				{
					String parsername = DataDomImpl.getParserName(element1);
					ITypeParser tp = FrameworkPlugin.getParser(parsername);
					if(tp != null)
						s1 = tp.getSingleText(element1);
				}
				Document d2 = (Document) o2;
				String t2 = DataDomImpl.getDefaultType(d2);
				Element e2 = DataDomImpl.getDataOfType(d2, t2);
				Element element2 = DataDomImpl.getElement(e2, key);
				if(element2 != null)
				{
					String parsername = DataDomImpl.getParserName(element2);
					ITypeParser tp = FrameworkPlugin.getParser(parsername);
					if(tp != null)
						s2 = tp.getSingleText(element2);
				}
			}
			else
			if(o1 instanceof BibTeXData && o2 instanceof BibTeXData)
			{
				BibTeXData bibtexData1 = (BibTeXData) o1;
				BibTeXData bibtexData2 = (BibTeXData) o2;
				// The header name chooses the field: CitationKey compares citation keys, Content
				// compares generated content; other keys leave both strings empty.
				if(key.equals(BibTeX_TableHead[0]))
				{
					s1 = bibtexData1.getCitationkey();
					s2 = bibtexData2.getCitationkey();
				}
				else
				if(key.equals(BibTeX_TableHead[1]))
				{
					s1 = bibtexData1.getContent();
					s2 = bibtexData2.getContent();
				}
			}

			if(sortDirection_ == SWT.UP)
			{
				return s1.compareTo(s2);
			}
			else
			{
				return s2.compareTo(s1);
			}
		}
	}


	/**
	 * Keeps the memento so the create methods, which the workbench runs later through
	 * createPartControl, can restore the saved layout.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException
	{
		super.init(site, memento);
		this.memento = memento;
	}

	/**
	 * Saves the layout of all three tabs from the widgets built in createPartControl; with a null
	 * memento it stops right after the superclass call.
	 */
	public void saveState(IMemento memento)
	{
		super.saveState(memento);
		if(memento == null)
			return;

		// データ項目表示テーブルカラム位置幅保存
		TableColumn[] columns = bibtexItemTableView.getTable().getColumns();
		for(int i = 0; i < columns.length; i++)
			memento.putInteger(BIBTEX_TABLE_COLUMN_WIDTH_ + BibTeX_TableHead[i], columns[i].getWidth());
		// getColumnOrder lists creation indices in visual order, so each header is stored with its
		// visual position. After the two BibTeX columns are swapped the order is {1, 0}, which
		// stores CitationKey as 1 and Content as 0.
		int[] order = bibtexItemTableView.getTable().getColumnOrder();
		for(int i = 0; i < order.length; i++)
			memento.putInteger(BIBTEX_TABLE_COLUMN_ORDER_ + BibTeX_TableHead[order[i]], i);

		// ウィンドウ分割レイアウト保存
		memento.putInteger(BIBTEX_SASH_ + "ORIENTATION", bibtexSashForm.getOrientation());
		// One weight per sash child is stored under its index: WEIGHTS_0 for the table and
		// WEIGHTS_1 for the text pane, matching the two children made in each create method.
		int[] weights = bibtexSashForm.getWeights();
		for(int i = 0; i < weights.length; i++)
			memento.putInteger(BIBTEX_SASH_ + "WEIGHTS_" + i, weights[i]);

		// データ項目表示テーブルカラム位置幅保存
		TableColumn[] columns1 = referbibixItemTableView.getTable().getColumns();
		for(int i = 0; i < columns1.length; i++)
			memento.putInteger(REFERBIBIX_TABLE_COLUMN_WIDTH_ + tableHead[i], columns1[i].getWidth());
		int[] order1 = referbibixItemTableView.getTable().getColumnOrder();
		for(int i = 0; i < order1.length; i++)
			memento.putInteger(REFERBIBIX_TABLE_COLUMN_ORDER_ + tableHead[order1[i]], i);

		// ウィンドウ分割レイアウト保存
		memento.putInteger(REFERBIBIX_SASH_ + "ORIENTATION", referbibixSashForm.getOrientation());
		int[] weights1 = referbibixSashForm.getWeights();
		for(int i = 0; i < weights1.length; i++)
			memento.putInteger(REFERBIBIX_SASH_ + "WEIGHTS_" + i, weights1[i]);

		// データ項目表示テーブルカラム位置幅保存
		TableColumn[] columns2 = customizeItemTableView.getTable().getColumns();
		for(int i = 0; i < columns2.length; i++)
			memento.putInteger(CUSTOMIZE_TABLE_COLUMN_WIDTH_ + tableHead[i], columns2[i].getWidth());
		int[] order2 = customizeItemTableView.getTable().getColumnOrder();
		for(int i = 0; i < order2.length; i++)
			memento.putInteger(CUSTOMIZE_TABLE_COLUMN_ORDER_ + tableHead[order2[i]], i);

		// ウィンドウ分割レイアウト保存
		memento.putInteger(CUSTOMIZE_SASH_ + "ORIENTATION", customizeSashForm.getOrientation());
		int[] weights2 = customizeSashForm.getWeights();
		for(int i = 0; i < weights2.length; i++)
			memento.putInteger(CUSTOMIZE_SASH_ + "WEIGHTS_" + i, weights2[i]);
	}

	/**
	 * Builds the three tabs first because makeActions, hookContextMenu and the database listeners
	 * all reach the tables and text panes those calls create.
	 */
	public void createPartControl(Composite parent)
	{
		shell = parent.getShell();

		// SWTコントロールの作成
		tabFolder = new CTabFolder(parent, SWT.TOP);
		tabFolder.setLayout(new FillLayout(SWT.VERTICAL));

		// The creation order fixes the tab indices the actions and listeners compare against: 0
		// for BibTeX, 1 for Refer/BibIX and 2 for the customize tab.
		createBibTexControl(tabFolder);
		createReferBibIXControl(tabFolder);
		createCustomizeRefernceFormatControl(tabFolder);

		tabFolder.setSelection(0);

		// The actions must exist before the menu and toolbar are filled, since both add the action
		// fields themselves.
		makeActions();
		hookContextMenu();
		contributeToActionBars();

		// DataDocument更新条件の結果入力イベント
		FrameworkPlugin.addDatabaseListener("data", new CCGUpdateThread(bibtexItemTableView.getControl(), new ICCGUpdateListener()
		{
			// Reacts to changes in the data collection only while the BibTeX tab is selected. A
			// delete removes the matching entry, and an update calls createContent so the entry
			// reflects the changed document. Either case clears the table selection and the pane.
			public void updated(CCGUpdateEvent ev)
			{
				if(!ev.collection.equals("data"))
					return;
				if(tabFolder.getSelectionIndex() == 0)
				{
					ArrayList<BibTeXData> al = (ArrayList<BibTeXData>) bibtexItemTableView.getInput();
					if(al != null && al.size() > 0)
					{
						if(ev.type == CCGUpdateType.DEL_DOCUMENT)
						{
							// For each changed document the inner loop stops at the first entry
							// holding it, so at most one entry per document is removed or
							// regenerated. Removing inside the loop is fine because the break
							// follows immediately.
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.remove(j);
										bibtexItemTableView.getTable().deselectAll();
										bibtexStyledText.setText("");
										bibtexItemTableView.refresh();
										break;
									}
								}
							}
						}
						else
						if(ev.type == CCGUpdateType.UPD_DOCUMENT)
						{
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.get(j).createContent();
										bibtexItemTableView.getTable().deselectAll();
										bibtexStyledText.setText("");
										bibtexItemTableView.refresh();
										break;
									}
								}
							}
						}
					}
				}
			}
		}));
		// DataDocument更新条件の結果入力イベント
		FrameworkPlugin.addDatabaseListener("data", new CCGUpdateThread(referbibixItemTableView.getControl(), new ICCGUpdateListener()
		{
			// Same handling as the BibTeX listener, applied to the Refer/BibIX list and only while
			// tab 1 is selected.
			public void updated(CCGUpdateEvent ev)
			{
				if(!ev.collection.equals("data"))
					return;
				if(tabFolder.getSelectionIndex() == 1)
				{
					ArrayList<ReferBibIXData> al = (ArrayList<ReferBibIXData>) referbibixItemTableView.getInput();
					if(al != null && al.size() > 0)
					{
						if(ev.type == CCGUpdateType.DEL_DOCUMENT)
						{
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.remove(j);
										referbibixItemTableView.getTable().deselectAll();
										referbibixStyledText.setText("");
										referbibixItemTableView.refresh();
										break;
									}
								}
							}
						}
						else
						if(ev.type == CCGUpdateType.UPD_DOCUMENT)
						{
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.get(j).createContent();
										referbibixItemTableView.getTable().deselectAll();
										referbibixStyledText.setText("");
										referbibixItemTableView.refresh();
										break;
									}
								}
							}
						}
					}
				}
			}
		}));
		// DataDocument更新条件の結果入力イベント
		FrameworkPlugin.addDatabaseListener("data", new CCGUpdateThread(customizeItemTableView.getControl(), new ICCGUpdateListener()
		{
			// Same handling applied to the customize list, only while tab 2 is selected.
			public void updated(CCGUpdateEvent ev)
			{
				if(!ev.collection.equals("data"))
					return;
				if(tabFolder.getSelectionIndex() == 2)
				{
					ArrayList<CustomizeData> al = (ArrayList<CustomizeData>) customizeItemTableView.getInput();
					if(al != null && al.size() > 0)
					{
						if(ev.type == CCGUpdateType.DEL_DOCUMENT)
						{
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.remove(j);
										customizeItemTableView.getTable().deselectAll();
										customizeReferenceFormatStyledText.setText("");
										customizeItemTableView.refresh();
										break;
									}
								}
							}
						}
						else
						if(ev.type == CCGUpdateType.UPD_DOCUMENT)
						{
							for(int i = 0; i < ev.documents.size(); i++)
							{
								for(int j = 0; j < al.size(); j++)
								{
									if(al.get(j).getDataDoc().equals(ev.documents.get(i)))
									{
										al.get(j).createContent();
										customizeItemTableView.getTable().deselectAll();
										customizeReferenceFormatStyledText.setText("");
										customizeItemTableView.refresh();
										break;
									}
								}
							}
						}
					}
				}
			}
		}));
	}

	/**
	 * One MenuManager serves all three tables, and each table gets its own Menu widget built from
	 * it. Registering each viewer with the site lets other plug-ins contribute to that viewer's
	 * menu.
	 */
	private void hookContextMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Removing all items whenever the menu opens makes fillContextMenu rebuild its contents on
		// each showing.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(bibtexItemTableView.getControl());
		bibtexItemTableView.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, bibtexItemTableView);

		Menu menu1 = menuMgr.createContextMenu(referbibixItemTableView.getControl());
		referbibixItemTableView.getControl().setMenu(menu1);
		getSite().registerContextMenu(menuMgr, referbibixItemTableView);

		Menu menu2 = menuMgr.createContextMenu(customizeItemTableView.getControl());
		customizeItemTableView.getControl().setMenu(menu2);
		getSite().registerContextMenu(menuMgr, customizeItemTableView);
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager)
	{
		manager.add(new Separator());
	}

	/**
	 * The context menu offers generate, export and delete, and each acts on whichever tab is
	 * selected when it runs.
	 */
	private void fillContextMenu(IMenuManager manager)
	{
		manager.add(makeStringAction);
		manager.add(exportFileAction);
		manager.add(new Separator());
		manager.add(deleteDataDocAction);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}

	/**
	 * The toolbar carries the context-menu actions plus the two layout actions and the preference
	 * action.
	 */
	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(makeStringAction);
		manager.add(exportFileAction);
		manager.add(new Separator());
		manager.add(deleteDataDocAction);
		manager.add(new Separator());
		manager.add(horizontalLayoutAction);
		manager.add(verticalLayoutAction);
		manager.add(new Separator());
		manager.add(openPreferenceAction);
	}

	/**
	 * Creates every action. Each tab-specific run method branches on the selected tab index and
	 * does nothing when the index is outside 0 to 2.
	 */
	private void makeActions()
	{
		// Exports the visible tab's pane text to a file chosen in a save dialog.
		exportFileAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
				{
					String str = bibtexStyledText.getText();
					// An empty pane is first filled by running makeStringAction, so exporting with
					// nothing generated writes the selected entries, or every entry if none is
					// selected. If the pane is still empty afterwards, no dialog opens.
					if(str.length() == 0)
					{
						makeStringAction.run();
						str = bibtexStyledText.getText();
					}
					if(str.length() > 0)
					{
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						dialog.setFilterNames(new String[] {
								"BibTeX Files", "All Files (*.*)"});
						dialog.setFilterExtensions(new String[] {"*.bib", "*.*"});
						Date dNow = new Date();
						// The suggested name is the current local time as fourteen digits (year,
						// month, day, hour, minute, second) followed by .bib.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						dialog.setFileName(dateFormat.format(dNow) + ".bib");
						dialog.setText("Export BibTeX File");
						String resultPath = dialog.open();
						// dialog.open returns null when the user cancels, in which case nothing is
						// written.
						if(resultPath != null && resultPath.length() > 0)
						{
							FileWriter fw = null;
							try
							{
								// FileWriter uses the platform default encoding and replaces an
								// existing file. An IOException is only printed to standard error,
								// and the writer is still closed in the finally block.
								fw = new FileWriter(resultPath);
								fw.write(str);
							}
							catch(IOException excp)
							{
								System.err.println(excp.getMessage());
							}
							finally
							{
								try
								{
									if(fw != null)
										fw.close();
								}
								catch(IOException excp)
								{
									System.err.println(excp.getMessage());
								}
							}
						}
					}
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					// Refer/BibIX export follows the same steps with a .txt filter and its own
					// dialog title.
					String str = referbibixStyledText.getText();
					if(str.length() == 0)
					{
						makeStringAction.run();
						str = referbibixStyledText.getText();
					}
					if(str.length() > 0)
					{
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						dialog.setFilterNames(new String[] {
								"Refer/BibIX Files", "All Files (*.*)"});
						dialog.setFilterExtensions(new String[] {"*.txt", "*.*"});
						Date dNow = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						dialog.setFileName(dateFormat.format(dNow) + ".bib");
						dialog.setText("Export Refer/BibIX File");
						String resultPath = dialog.open();
						if(resultPath != null && resultPath.length() > 0)
						{
							FileWriter fw = null;
							try
							{
								fw = new FileWriter(resultPath);
								fw.write(str);
							}
							catch(IOException excp)
							{
								System.err.println(excp.getMessage());
							}
							finally
							{
								try
								{
									if(fw != null)
										fw.close();
								}
								catch(IOException excp)
								{
									System.err.println(excp.getMessage());
								}
							}
						}
					}
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					// The customize export writes the pane's plain text; getText() returns
					// characters only, without the styles applied by addStyledText.
					String str = customizeReferenceFormatStyledText.getText();
					if(str.length() == 0)
					{
						makeStringAction.run();
						str = customizeReferenceFormatStyledText.getText();
					}
					if(str.length() > 0)
					{
						FileDialog dialog = new FileDialog(shell, SWT.SAVE);
						dialog.setFilterNames(new String[] {
								"Refer/BibIX Files", "All Files (*.*)"});
						dialog.setFilterExtensions(new String[] {"*.txt", "*.*"});
						Date dNow = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						dialog.setFileName(dateFormat.format(dNow) + ".bib");
						dialog.setText("Export Customize Reference File");
						String resultPath = dialog.open();
						if(resultPath != null && resultPath.length() > 0)
						{
							FileWriter fw = null;
							try
							{
								fw = new FileWriter(resultPath);
								fw.write(str);
							}
							catch(IOException excp)
							{
								System.err.println(excp.getMessage());
							}
							finally
							{
								try
								{
									if(fw != null)
										fw.close();
								}
								catch(IOException excp)
								{
									System.err.println(excp.getMessage());
								}
							}
						}
					}
				}
			}
		};
		exportFileAction.setText("Export File");
		exportFileAction.setToolTipText("Export File");
		exportFileAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));

		// Regenerates the visible tab's pane. With no table selection it renders every entry in
		// list order; otherwise it renders only the selected entries, in selection order.
		makeStringAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
				{
					// Clearing first means the pane holds exactly the newly generated output
					// rather than text added to an earlier result.
					bibtexStyledText.setText("");
					IStructuredSelection selection = (IStructuredSelection) bibtexItemTableView.getSelection();
					if(selection != null)
					{
						if(selection.isEmpty())
						{
							@SuppressWarnings("unchecked")
							ArrayList<BibTeXData> al = (ArrayList<BibTeXData>) bibtexItemTableView.getInput();
							for(int i = 0; i < al.size(); i++)
							{
								BibTeXData bibtexData = al.get(i);
								// createContent runs before content is read, so changes to the
								// underlying document since the entry was added are picked up.
								bibtexData.createContent();
								bibtexStyledText.append(bibtexData.getContent());
							}
						}
						else
						{
							// BibTeX contents are appended back to back with no separator added
							// between entries.
							for(Iterator it = selection.iterator(); it.hasNext();)
							{
								BibTeXData bibtexData = (BibTeXData) it.next();
								bibtexData.createContent();
								bibtexStyledText.append(bibtexData.getContent());
							}
						}
					}
					bibtexItemTableView.refresh();
					bibtexStyledText.redraw();
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					referbibixStyledText.setText("");
					IStructuredSelection selection = (IStructuredSelection) referbibixItemTableView.getSelection();
					if(selection != null)
					{
						if(selection.isEmpty())
						{
							@SuppressWarnings("unchecked")
							ArrayList<ReferBibIXData> al = (ArrayList<ReferBibIXData>) referbibixItemTableView.getInput();
							for(int i = 0; i < al.size(); i++)
							{
								ReferBibIXData referbibixData = al.get(i);
								referbibixData.createContent();
								referbibixStyledText.append(referbibixData.getContent());
							}
						}
						else
						{
							for(Iterator it = selection.iterator(); it.hasNext();)
							{
								ReferBibIXData referbibixData = (ReferBibIXData) it.next();
								referbibixData.createContent();
								referbibixStyledText.append(referbibixData.getContent());
							}
						}
					}
					referbibixStyledText.redraw();
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					customizeReferenceFormatStyledText.setText("");
					IStructuredSelection selection = (IStructuredSelection) customizeItemTableView.getSelection();
					if(selection != null)
					{
						if(selection.isEmpty())
						{
							@SuppressWarnings("unchecked")
							ArrayList<CustomizeData> al = (ArrayList<CustomizeData>) customizeItemTableView.getInput();
							for(int i = 0; i < al.size(); i++)
							{
								CustomizeData data = al.get(i);
								// Customize entries are rendered from their data documents with
								// styles and followed by one newline each.
								ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
								customizeReferenceFormatStyledText.append("\n");
							}
						}
						else
						{
							for(Iterator it = selection.iterator(); it.hasNext();)
							{
								CustomizeData data = (CustomizeData) it.next();
								ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
								customizeReferenceFormatStyledText.append("\n");
							}
						}
					}
					customizeReferenceFormatStyledText.redraw();
				}
			}
		};
		makeStringAction.setText("Make String");
		makeStringAction.setToolTipText("Make String");
		makeStringAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO));

		// Removes the selected entries from the visible tab's list only; the underlying data
		// documents stay as they are.
		deleteDataDocAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
				{
					IStructuredSelection selection = (IStructuredSelection) bibtexItemTableView.getSelection();
					if(selection != null)
					{
						@SuppressWarnings("unchecked")
						ArrayList<BibTeXData> al = (ArrayList<BibTeXData>) bibtexItemTableView.getInput();
						for(Iterator it = selection.iterator(); it.hasNext();)
						{
							BibTeXData bibtexData = (BibTeXData) it.next();
							// ArrayList.remove(Object) drops the first element equal to the
							// selected entry.
							al.remove(bibtexData);
						}
						bibtexItemTableView.getTable().deselectAll();
						bibtexStyledText.setText("");
						bibtexItemTableView.refresh();
					}
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					IStructuredSelection selection = (IStructuredSelection) referbibixItemTableView.getSelection();
					if(selection != null)
					{
						@SuppressWarnings("unchecked")
						ArrayList<ReferBibIXData> al = (ArrayList<ReferBibIXData>) referbibixItemTableView.getInput();
						for(Iterator it = selection.iterator(); it.hasNext();)
						{
							ReferBibIXData data = (ReferBibIXData) it.next();
							al.remove(data);
						}
						referbibixItemTableView.getTable().deselectAll();
						referbibixStyledText.setText("");
						referbibixItemTableView.refresh();
					}
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					IStructuredSelection selection = (IStructuredSelection) customizeItemTableView.getSelection();
					if(selection != null)
					{
						@SuppressWarnings("unchecked")
						ArrayList<CustomizeData> al = (ArrayList<CustomizeData>) customizeItemTableView.getInput();
						for(Iterator it = selection.iterator(); it.hasNext();)
						{
							CustomizeData data = (CustomizeData) it.next();
							al.remove(data);
						}
						customizeItemTableView.refresh();
					}
				}
			}
		};
		deleteDataDocAction.setText("Delete Item");
		deleteDataDocAction.setToolTipText("Delete Item");
		deleteDataDocAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		// Starts disabled; the tables' selection listeners turn it on while their selection is
		// non-empty and off again when it empties.
		deleteDataDocAction.setEnabled(false);

		// Selects every row of the visible tab's table.
		selectAllDataDocAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
				{
					bibtexItemTableView.getTable().selectAll();
					// Table.selectAll sends no selection event by itself, so one is sent here.
					// Selection listeners on the table, including the viewer's path that fills the
					// pane and enables delete, then see the new selection.
					bibtexItemTableView.getTable().notifyListeners(SWT.Selection, null);
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					referbibixItemTableView.getTable().selectAll();
					referbibixItemTableView.getTable().notifyListeners(SWT.Selection, null);
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					customizeItemTableView.getTable().selectAll();
					customizeItemTableView.getTable().notifyListeners(SWT.Selection, null);
				}
			}
		};
		selectAllDataDocAction.setText("Select All");
		selectAllDataDocAction.setToolTipText("Select All");

		// Cut and copy act on the visible tab's text pane; the pane's selection listener enables
		// them only while text is selected.
		cutEditorAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
					bibtexStyledText.cut();
				else
				if(tabFolder.getSelectionIndex() == 1)
					referbibixStyledText.cut();
				else
				if(tabFolder.getSelectionIndex() == 2)
					customizeReferenceFormatStyledText.cut();
			}
		};
		cutEditorAction.setText("Cut");
		cutEditorAction.setToolTipText("Cut");
		// Enabled only once the pane reports a text selection.
		cutEditorAction.setEnabled(false);

		copyEditorAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
					bibtexStyledText.copy();
				else
				if(tabFolder.getSelectionIndex() == 1)
					referbibixStyledText.copy();
				else
				if(tabFolder.getSelectionIndex() == 2)
					customizeReferenceFormatStyledText.copy();
			}
		};
		copyEditorAction.setText("Copy");
		copyEditorAction.setToolTipText("Copy");
		copyEditorAction.setEnabled(false);

		// Selects all pane text of the visible tab.
		selectAllEditorAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
				{
					bibtexStyledText.selectAll();
					// A Selection event is sent by hand after selectAll so the pane's listener
					// enables cut and copy.
					bibtexStyledText.notifyListeners(SWT.Selection, null);
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					referbibixStyledText.selectAll();
					referbibixStyledText.notifyListeners(SWT.Selection, null);
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					customizeReferenceFormatStyledText.selectAll();
					customizeReferenceFormatStyledText.notifyListeners(SWT.Selection, null);
				}
			}
		};
		selectAllEditorAction.setText("Select All");
		selectAllEditorAction.setToolTipText("Select All");

		// Opens the workbench preference dialog with the page registered under the given id.
		openPreferenceAction = new Action()
		{
			public void run()
			{
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "jp.quadevex.concierge.plugin.exportreference.preferences.ExportReferencePreferencePage", null, null);
				dialog.open();
			}
		};
		openPreferenceAction.setText("Preference");
		openPreferenceAction.setToolTipText("Open Preference");
		openPreferenceAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));

		// Layout actions change only the sash orientation of the visible tab; saveState then
		// stores each tab's orientation separately.
		horizontalLayoutAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
					bibtexSashForm.setOrientation(SWT.HORIZONTAL);
				else
				if(tabFolder.getSelectionIndex() == 1)
					referbibixSashForm.setOrientation(SWT.HORIZONTAL);
				else
				if(tabFolder.getSelectionIndex() == 2)
					customizeSashForm.setOrientation(SWT.HORIZONTAL);
			}
		};
		horizontalLayoutAction.setText("Horizontal Layout");
		horizontalLayoutAction.setToolTipText("Horizontal Layout");
		horizontalLayoutAction.setImageDescriptor(ExportReferencePlugin.getImageDescriptor("icons/th_horizontal.gif"));

		verticalLayoutAction = new Action()
		{
			public void run()
			{
				if(tabFolder.getSelectionIndex() == 0)
					bibtexSashForm.setOrientation(SWT.VERTICAL);
				else
				if(tabFolder.getSelectionIndex() == 1)
					referbibixSashForm.setOrientation(SWT.VERTICAL);
				else
				if(tabFolder.getSelectionIndex() == 2)
					customizeSashForm.setOrientation(SWT.VERTICAL);
			}
		};
		verticalLayoutAction.setText("Vertical Layout");
		verticalLayoutAction.setToolTipText("Vertical Layout");
		verticalLayoutAction.setImageDescriptor(ExportReferencePlugin.getImageDescriptor("icons/th_vertical.gif"));
	}

	/**
	 * Gives focus to the table of the visible tab, so its focus listener installs the Delete and
	 * Select All handlers.
	 */
	public void setFocus()
	{
		if(tabFolder.getSelectionIndex() == 0)
			bibtexItemTableView.getControl().setFocus();
		else
		if(tabFolder.getSelectionIndex() == 1)
			referbibixItemTableView.getControl().setFocus();
		else
		if(tabFolder.getSelectionIndex() == 2)
			customizeItemTableView.getControl().setFocus();
	}

	/**
	 * Drag source for the customize table. The selection is captured when the drag starts and
	 * released when it finishes, so dragSetData reads the rows that were actually dragged.
	 */
	private class CustomizeDragTableAdapter extends DragSourceAdapter
	{
		IStructuredSelection selection = null;
		public void dragStart(DragSourceEvent event)
		{
			selection = (IStructuredSelection) customizeItemTableView.getSelection();
			event.doit = true;
		}
		public void dragFinished(DragSourceEvent event)
		{
			selection = null;
		}
		public void dragSetData(DragSourceEvent event)
		{
			// Plain-text requests receive each entry's content and RTF requests its RTF content,
			// each followed by a newline. Entries with null or empty strings are skipped, and if
			// nothing remains event.data is left unset.
			if(TextTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				for(Iterator it = selection.iterator(); it.hasNext();)
				{
					CustomizeData data = (CustomizeData) it.next();
					String str = data.getContent();
					if(str != null && str.length() > 0)
					{
						sb.append(str).append("\n");
					}
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
			else
			if(RTFTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				for(Iterator it = selection.iterator(); it.hasNext();)
				{
					CustomizeData data = (CustomizeData) it.next();
					String str = data.getRTFContent();
					if(str != null && str.length() > 0)
					{
						sb.append(str).append("\n");
					}
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
		}
	}

	/**
	 * Drag source for the Refer/BibIX table; text and RTF requests both receive the plain content
	 * of the selected entries, one per line.
	 */
	private class ReferBibIXDragTableAdapter extends DragSourceAdapter
	{
		IStructuredSelection selection = null;
		public void dragStart(DragSourceEvent event)
		{
			selection = (IStructuredSelection) referbibixItemTableView.getSelection();
			event.doit = true;
		}
		public void dragFinished(DragSourceEvent event)
		{
			selection = null;
		}
		public void dragSetData(DragSourceEvent event)
		{
			if(TextTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				for(Iterator it = selection.iterator(); it.hasNext();)
				{
					ReferBibIXData data = (ReferBibIXData) it.next();
					String str = data.getContent();
					if(str != null && str.length() > 0)
					{
						sb.append(str).append("\n");
					}
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
			else
			if(RTFTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				for(Iterator it = selection.iterator(); it.hasNext();)
				{
					ReferBibIXData data = (ReferBibIXData) it.next();
					String str = data.getContent();
					if(str != null && str.length() > 0)
					{
						sb.append(str).append("\n");
					}
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
		}
	}

	/**
	 * Drag source for the BibTeX table whose payload depends on the column under the pointer when
	 * the drag starts.
	 */
	private class BibTeXDragTableAdapter extends DragSourceAdapter
	{
		IStructuredSelection selection = null;
		/**
		 * Index of the cell hit at drag start. It begins at -1 and keeps its last value when the
		 * start point lies over no cell.
		 */
		private int column = -1;
		public void dragStart(DragSourceEvent event)
		{
			selection = (IStructuredSelection) bibtexItemTableView.getSelection();
			// The drag start point is tested against the bounds of each cell in the row under it
			// to find the column.
			Point pt = new Point(event.x, event.y);
			TableItem item = bibtexItemTableView.getTable().getItem(pt);
			if(item != null)
			{
				for(int i = 0; i < BibTeX_TableHead.length; i++)
				{
					Rectangle rect = item.getBounds(i);
					if(rect.contains(pt))
					{
						column = i;
						break;
					}
				}
			}
			event.doit = true;
		}
		public void dragFinished(DragSourceEvent event)
		{
			selection = null;
		}
		public void dragSetData(DragSourceEvent event)
		{
			if(TextTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				// Dragging from the Content column (index 1) yields the BibTeX entries of all
				// selected rows, one per line. Any other column yields a citation command for the
				// first selected row only: key abc gives \cite{abc}.
				if(column == 1)
				{
					for(Iterator it = selection.iterator(); it.hasNext();)
					{
						BibTeXData bibtexData = (BibTeXData) it.next();
						String str = bibtexData.getContent();
						if(str != null && str.length() > 0)
						{
							sb.append(str).append("\n");
						}
					}
				}
				else
				{
					BibTeXData bibtexData = (BibTeXData) selection.getFirstElement();
					sb.append("\\cite{");
					sb.append(bibtexData.getCitationkey());
					sb.append("}");
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
			else
			if(RTFTransfer.getInstance().isSupportedType(event.dataType))
			{
				StringBuffer sb = new StringBuffer();
				if(column == 1)
				{
					for(Iterator it = selection.iterator(); it.hasNext();)
					{
						BibTeXData bibtexData = (BibTeXData) it.next();
						String str = bibtexData.getContent();
						if(str != null && str.length() > 0)
						{
							sb.append(str).append("\n");
						}
					}
				}
				else
				{
					BibTeXData bibtexData = (BibTeXData) selection.getFirstElement();
					sb.append("\\cite{");
					sb.append(bibtexData.getCitationkey());
					sb.append("}");
				}
				if(sb.length() > 0)
					event.data = sb.toString();
			}
		}
	}

	/**
	 * Drop listener shared by all three tables and their text panes; it accepts data documents and
	 * files and feeds them into the selected tab's list.
	 */
	private class ItemTableDropListener extends DropTargetAdapter
	{
		/**
		 * Only the data document transfer forces a copy operation; a file drag keeps the operation
		 * the platform proposed.
		 */
		public void dragEnter(DropTargetEvent e)
		{
			if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType))
			{
				e.detail = DND.DROP_COPY;
			}
		}

		public void drop(DropTargetEvent e)
		{
			if(DataDomTransfer.getInstance().isSupportedType(e.currentDataType))
			{
				// The transferred array holds the type document at index 0 and the data documents
				// from index 1 on. The type name read from index 0 is passed to createContent so
				// content is generated for that type; it stays null if index 0 is null.
				Document docs[] = (Document[]) e.data;
				String typename = null;
				// ページが指定されていれば
				if(docs[0] != null)
					typename = TypeDomImpl.getTypeName(docs[0]);
				if(tabFolder.getSelectionIndex() == 0)
				{
					@SuppressWarnings("unchecked")
					ArrayList<BibTeXData> al = (ArrayList<BibTeXData>) bibtexItemTableView.getInput();
					BibTeXData bibtexData;
					StringBuffer sb = new StringBuffer();
					bibtexStyledText.setText("");
					bibtexItemTableView.getTable().deselectAll();
					// Walking the list backwards lets entries be removed without skipping any, and
					// inserting each kept entry's content at the front rebuilds their text in
					// original order. Entries matching a dropped document are removed so they
					// re-enter at the end: list [A, B, C] with drop [type, B, D] becomes [A, C, B,
					// D].
					for(int j = al.size() - 1; j >= 0; j--)
					{
						bibtexData = null;
						for(int i = 1; i < docs.length; i++)
						{
							if(al.get(j).getDataDoc().equals(docs[i]))
							{
								bibtexData = al.get(j);
								break;
							}
						}
						if(bibtexData != null)
							al.remove(bibtexData);
						else
							sb.insert(0, al.get(j).getContent());
					}
					// Each dropped document becomes a new entry appended to the list and to the
					// text, with content generated for the dropped type.
					for(int i = 1; i < docs.length; i++)
					{
						bibtexData = new BibTeXData(docs[i]);
						al.add(bibtexData);
						bibtexData.createContent(typename);
						sb.append(bibtexData.getContent());
					}
					bibtexStyledText.setText(sb.toString());
					bibtexItemTableView.refresh();
				}
				else
				if(tabFolder.getSelectionIndex() == 1)
				{
					@SuppressWarnings("unchecked")
					ArrayList<ReferBibIXData> al = (ArrayList<ReferBibIXData>) referbibixItemTableView.getInput();
					ReferBibIXData referbibixxData;
					StringBuffer sb = new StringBuffer();
					referbibixStyledText.setText("");
					referbibixItemTableView.getTable().deselectAll();
					for(int j = al.size() - 1; j >= 0; j--)
					{
						referbibixxData = null;
						for(int i = 1; i < docs.length; i++)
						{
							if(al.get(j).getDataDoc().equals(docs[i]))
							{
								referbibixxData = al.get(j);
								break;
							}
						}
						if(referbibixxData != null)
						{
							al.remove(referbibixxData);
						}
						else
						{
							// Refer/BibIX keeps a newline after every entry, so each kept entry is
							// inserted as its content followed by a newline.
							sb.insert(0, "\n");
							sb.insert(0, al.get(j).getContent());
						}
					}
					for(int i = 1; i < docs.length; i++)
					{
						referbibixxData = new ReferBibIXData(docs[i]);
						al.add(referbibixxData);
						referbibixxData.createContent(typename);
						sb.append(referbibixxData.getContent());
						sb.append("\n");
					}
					referbibixStyledText.setText(sb.toString());
					referbibixItemTableView.refresh();
				}
				else
				if(tabFolder.getSelectionIndex() == 2)
				{
					@SuppressWarnings("unchecked")
					ArrayList<CustomizeData> al = (ArrayList<CustomizeData>) customizeItemTableView.getInput();
					CustomizeData data;
					customizeReferenceFormatStyledText.setText("");
					customizeItemTableView.getTable().deselectAll();
					// Only removal happens in this backwards pass. The customize pane is written
					// directly through addStyledText, so kept entries are rendered afterwards in a
					// separate forward pass.
					for(int j = al.size() - 1; j >= 0; j--)
					{
						for(int i = 1; i < docs.length; i++)
						{
							if(al.get(j).getDataDoc().equals(docs[i]))
							{
								data = al.get(j);
								if(data != null)
									al.remove(data);
								break;
							}
						}
					}
					for(int i = 0; i < al.size(); i++)
					{
						data = al.get(i);
						ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
						customizeReferenceFormatStyledText.append("\n");
					}
					for(int i = 1; i < docs.length; i++)
					{
						data = new CustomizeData(docs[i]);
						al.add(data);
						data.createContent(typename);
						// Both plain and RTF content are generated so a later drag from this table
						// can supply either format.
						data.createRTFContent(typename);
						ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
						customizeReferenceFormatStyledText.append("\n");
					}
					customizeItemTableView.refresh();
				}
			}
			else if(FileTransfer.getInstance().isSupportedType(e.currentDataType))
			{
				// File drops resolve each path to the data document stored with that file path in
				// the data collection; paths without a match are ignored.
				String filepath[] = (String[]) e.data;
				if(filepath != null)
				{
					if(tabFolder.getSelectionIndex() == 0)
					{
						@SuppressWarnings("unchecked")
						ArrayList<BibTeXData> al = (ArrayList<BibTeXData>) bibtexItemTableView.getInput();
						BibTeXData bibtexData;
						Document datadoc;
						StringBuffer sb = new StringBuffer();
						bibtexStyledText.setText("");
						bibtexItemTableView.getTable().deselectAll();
						for(int j = al.size() - 1; j >= 0; j--)
						{
							bibtexData = null;
							for(int i = 0; i < filepath.length; i++)
							{
								// The lookup runs one query for each pair of list entry and path:
								// 10 entries and 3 files make 30 queries here, plus 3 more in the
								// adding loop.
								datadoc = getDataDocument(filepath[i]);
								if(datadoc != null)
								{
									if(al.get(j).getDataDoc().equals(datadoc))
									{
										bibtexData = al.get(j);
										break;
									}
								}
							}
							if(bibtexData != null)
							{
								al.remove(bibtexData);
							}
							else
							{
								sb.insert(0, al.get(j).getContent());
							}
						}
						// Entries from dropped files get content from createContent() without a
						// type name, unlike entries from dropped documents.
						for(int i = 0; i < filepath.length; i++)
						{
							datadoc = getDataDocument(filepath[i]);
							if(datadoc != null)
							{
								bibtexData = new BibTeXData(datadoc);
								al.add(bibtexData);
								bibtexData.createContent();
								sb.append(bibtexData.getContent());
							}
						}
						bibtexStyledText.setText(sb.toString());
						bibtexItemTableView.refresh();
					}
					else
					if(tabFolder.getSelectionIndex() == 1)
					{
						@SuppressWarnings("unchecked")
						ArrayList<ReferBibIXData> al = (ArrayList<ReferBibIXData>) referbibixItemTableView.getInput();
						ReferBibIXData referbibixxData;
						Document datadoc;
						StringBuffer sb = new StringBuffer();
						referbibixStyledText.setText("");
						referbibixItemTableView.getTable().deselectAll();
						for(int j = al.size() - 1; j >= 0; j--)
						{
							referbibixxData = null;
							for(int i = 0; i < filepath.length; i++)
							{
								datadoc = getDataDocument(filepath[i]);
								if(datadoc != null)
								{
									if(al.get(j).getDataDoc().equals(datadoc))
									{
										referbibixxData = al.get(j);
										break;
									}
								}
							}
							if(referbibixxData != null)
							{
								al.remove(referbibixxData);
							}
							else
							{
								sb.insert(0, "\n");
								sb.insert(0, al.get(j).getContent());
							}
						}
						for(int i = 0; i < filepath.length; i++)
						{
							datadoc = getDataDocument(filepath[i]);
							if(datadoc != null)
							{
								referbibixxData = new ReferBibIXData(datadoc);
								al.add(referbibixxData);
								referbibixxData.createContent();
								sb.append(referbibixxData.getContent());
								sb.append("\n");
							}
						}
						referbibixStyledText.setText(sb.toString());
						referbibixItemTableView.refresh();
					}
					else
					if(tabFolder.getSelectionIndex() == 2)
					{
						@SuppressWarnings("unchecked")
						ArrayList<CustomizeData> al = (ArrayList<CustomizeData>) customizeItemTableView.getInput();
						CustomizeData data;
						Document datadoc;
						customizeReferenceFormatStyledText.setText("");
						customizeItemTableView.getTable().deselectAll();
						for(int j = al.size() - 1; j >= 0; j--)
						{
							for(int i = 0; i < filepath.length; i++)
							{
								datadoc = getDataDocument(filepath[i]);
								if(datadoc != null)
								{
									if(al.get(j).getDataDoc().equals(datadoc))
									{
										data = al.get(j);
										if(data != null)
											al.remove(data);
										break;
									}
								}
							}
						}
						for(int i = 0; i < al.size(); i++)
						{
							data = al.get(i);
							ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
							customizeReferenceFormatStyledText.append("\n");
						}
						for(int i = 0; i < filepath.length; i++)
						{
							datadoc = getDataDocument(filepath[i]);
							if(datadoc != null)
							{
								data = new CustomizeData(datadoc);
								al.add(data);
								data.createContent();
								data.createRTFContent();
								ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
								customizeReferenceFormatStyledText.append("\n");
							}
						}
						customizeItemTableView.refresh();
					}
				}
			}
		}
	}

	/**
	 * Returns the first document in the data collection whose mdata root carries the given
	 * filepath attribute, or null when the query returns null or no documents.
	 */
	private Document getDataDocument(String filepath)
	{
		// The path goes through toXPathLiteral so quote characters in it cannot end the literal
		// early.
		Request req = new Request(Request.CMD_XPATHQUERY, "/mdata[@filepath=" + toXPathLiteral(filepath) + "]", "data");
		ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
		if(docs != null && docs.size() > 0)
		{
			return docs.get(0);
		}
		return null;
	}

	// クエリに埋め込む文字列リテラルを引用符を考慮して作成する
	private static String toXPathLiteral(String value)
	{
		// Without an apostrophe the value is wrapped in apostrophes: /tmp/a.xml becomes
		// '/tmp/a.xml'. A null value concatenates as the text null.
		if(value == null || value.indexOf('\'') < 0)
			return "'" + value + "'";
		// A value with apostrophes but no double quotes is wrapped in double quotes: it's becomes
		// "it's".
		if(value.indexOf('"') < 0)
			return "\"" + value + "\"";
		// A value holding both quote kinds is split at each apostrophe and rejoined with concat
		// around a double-quoted apostrophe: a'b"c becomes concat('a', "'", 'b"c').
		StringBuffer sb = new StringBuffer("concat('");
		sb.append(value.replace("'", "', \"'\", '"));
		sb.append("')");
		return sb.toString();
	}

	/**
	 * Builds the BibTeX tab: a sash holding the two-column item table and the text pane, wired for
	 * sorting, drag and drop, focus-dependent global actions and the layout saved in the memento.
	 */
	private void createBibTexControl(CTabFolder parent)
	{
		// set TabItem
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("BibTeX");

		// SashForm作成
		// create a SashForm
		bibtexSashForm = new SashForm(parent, SWT.VERTICAL);
		bibtexSashForm.setLayout(new FillLayout());

		// テーブル作成
		bibtexItemTableView = new TableViewer(bibtexSashForm, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		bibtexItemTableView.setContentProvider(new ViewContentProvider());
		bibtexItemTableView.setLabelProvider(new ItemTableViewLabelProvider());
		bibtexItemTableView.getTable().setLinesVisible(true);
		bibtexItemTableView.getTable().setHeaderVisible(true);

		// テーブルカラム作成
		TableColumn tc;
		// orders collects each column's saved visual position. One missing value clears isOrders,
		// so a partial order is never applied.
		int orders[] = new int[BibTeX_TableHead.length];
		boolean isOrders = true;
		for(int i = 0; i < BibTeX_TableHead.length; i++)
		{
			tc = new TableColumn(bibtexItemTableView.getTable(), SWT.LEFT, i);
			Integer widthInt = null;
			if(memento != null)
				widthInt = memento.getInteger(BIBTEX_TABLE_COLUMN_WIDTH_ + BibTeX_TableHead[i]);
			// A missing saved width falls back to 150 pixels.
			if(widthInt == null)
				tc.setWidth(150);
			else
				tc.setWidth(widthInt.intValue());
			Integer orderInt = null;
			if(memento != null)
				orderInt = memento.getInteger(BIBTEX_TABLE_COLUMN_ORDER_ + BibTeX_TableHead[i]);
			if(orderInt == null)
				isOrders = false;
			else
				orders[i] = orderInt.intValue();
			tc.setText(BibTeX_TableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			tc.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					TableColumn column = (TableColumn) e.getSource();
					int colNum = bibtexItemTableView.getTable().indexOf(column);
					// A header click flips the table's current sort direction; a table not sorted
					// yet reports SWT.NONE, which becomes SWT.UP.
					int direction = bibtexItemTableView.getTable().getSortDirection();
					if(direction == SWT.UP)
					{
						direction = SWT.DOWN;
					}
					else
					{
						direction = SWT.UP;
					}
					BibTeXNameSorter newSorter = new BibTeXNameSorter();
					BibTeXNameSorter nowSorter = (BibTeXNameSorter) bibtexItemTableView.getSorter();
					// The new sorter starts at SWT.UP, so the flipped direction is applied only
					// when a sorter already exists. The first click therefore sorts ascending and
					// later clicks alternate.
					if(nowSorter != null)
					{
						newSorter.setSortDirection(direction);
					}
					newSorter.setColumnIndex(colNum);
					bibtexItemTableView.setSorter(newSorter);
					bibtexItemTableView.getTable().setSortColumn(column);
					bibtexItemTableView.getTable().setSortDirection(direction);
				}
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
		}
		// Saved order is applied only when every column had a stored position.
		if(isOrders)
			bibtexItemTableView.getTable().setColumnOrder(orders);

		// 選択が変化したらデータ項目のテキストを表示する
		bibtexItemTableView.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if(selection == null)
					return;
				// Delete is enabled only while rows are selected; an empty selection leaves the
				// pane text unchanged.
				deleteDataDocAction.setEnabled(!selection.isEmpty());
				if(!selection.isEmpty())
				{
					bibtexStyledText.setText("");
					for(Iterator it = selection.iterator(); it.hasNext();)
					{
						BibTeXData bibtexData = (BibTeXData) it.next();
						bibtexStyledText.append(bibtexData.getContent());
					}
				}
			}
		});
		// ドロップ関連付け
		bibtexItemTableView.addDropSupport(DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()}, new ItemTableDropListener());
		// ドラッグ関連付け
		bibtexItemTableView.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {RTFTransfer.getInstance(), TextTransfer.getInstance()}, new BibTeXDragTableAdapter());

		// The list set here is the same instance every action and listener casts getInput() back
		// to.
		ArrayList<BibTeXData> al = new ArrayList<BibTeXData>();
		bibtexItemTableView.setInput(al);

		bibtexItemTableView.getControl().addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn col[] = table.getColumns();
				// Keeps the Content column filling the rest of the client area: a width of 600
				// with CitationKey at 150 sets Content to 450.
				if(col.length == 2)
					col[1].setWidth(r.width - col[0].getWidth());
			}
		});

		// テーブルフォーカスイベント追加
		bibtexItemTableView.getTable().addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				// While the table has focus, the workbench Delete and Select All commands run the
				// item actions. Losing focus clears all global handlers again.
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteDataDocAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllDataDocAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});

		// BibTeXテキスト表示エリア作成
		bibtexStyledText = new StyledText(bibtexSashForm, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		// Dropping onto the text pane uses the same transfers and listener as dropping onto the
		// table.
		DropTarget dropTarget = new DropTarget(bibtexStyledText, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()});
		// エディタドロップリスナー登録
		dropTarget.addDropListener(new ItemTableDropListener());

		bibtexStyledText.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				StyledText st = (StyledText) e.getSource();
				// Cut and copy follow whether any text is selected in the pane.
				cutEditorAction.setEnabled(st.getSelectionCount() > 0);
				copyEditorAction.setEnabled(st.getSelectionCount() > 0);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		// テキストフォーカスイベント追加
		bibtexStyledText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				// While the pane has focus, Cut, Copy and Select All run the editor actions rather
				// than the item actions.
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutEditorAction);
				bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyEditorAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllEditorAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});

		// get Sash orientation
		Integer orientationInt = null;
		// A saved orientation replaces the SWT.VERTICAL the sash was created with.
		if(memento != null)
			orientationInt = memento.getInteger(BIBTEX_SASH_ + "ORIENTATION");
		if(orientationInt != null)
			bibtexSashForm.setOrientation(orientationInt.intValue());

		// get Sash weights
		int weights0 = 40;
		// The default weights give the table 40 and the pane 60 parts of the sash; each saved
		// weight replaces its default separately.
		int weights1 = 60;
		if(memento != null)
		{
			Integer weightInt = null;
			weightInt = memento.getInteger(BIBTEX_SASH_ + "WEIGHTS_0");
			if(weightInt != null)
				weights0 = weightInt.intValue();
			weightInt = memento.getInteger(BIBTEX_SASH_ + "WEIGHTS_1");
			if(weightInt != null)
				weights1 = weightInt.intValue();
		}

		bibtexSashForm.setWeights(new int[] {weights0, weights1});
		// The sash becomes the tab's content only after both of its children exist.
		tabItem.setControl(bibtexSashForm);
	}

	/**
	 * Builds the Refer/BibIX tab the same way as the BibTeX one, but with the single Content
	 * column, NameSorter and the Refer/BibIX drag adapter.
	 */
	private void createReferBibIXControl(CTabFolder parent)
	{
		// set TabItem
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("Refer/BibIX");

		// SashForm作成
		// create a SashForm
		referbibixSashForm = new SashForm(parent, SWT.VERTICAL);
		referbibixSashForm.setLayout(new FillLayout());

		// テーブル作成
		referbibixItemTableView = new TableViewer(referbibixSashForm, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		referbibixItemTableView.setContentProvider(new ViewContentProvider());
		referbibixItemTableView.setLabelProvider(new ItemTableViewLabelProvider());
		referbibixItemTableView.getTable().setLinesVisible(true);
		referbibixItemTableView.getTable().setHeaderVisible(true);

		// テーブルカラム作成
		TableColumn tc;
		int orders[] = new int[tableHead.length];
		boolean isOrders = true;
		for(int i = 0; i < tableHead.length; i++)
		{
			tc = new TableColumn(referbibixItemTableView.getTable(), SWT.LEFT, i);
			Integer widthInt = null;
			if(memento != null)
				widthInt = memento.getInteger(REFERBIBIX_TABLE_COLUMN_WIDTH_ + tableHead[i]);
			if(widthInt == null)
				tc.setWidth(150);
			else
				tc.setWidth(widthInt.intValue());
			Integer orderInt = null;
			if(memento != null)
				orderInt = memento.getInteger(REFERBIBIX_TABLE_COLUMN_ORDER_ + tableHead[i]);
			if(orderInt == null)
				isOrders = false;
			else
				orders[i] = orderInt.intValue();
			tc.setText(tableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			tc.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					TableColumn column = (TableColumn) e.getSource();
					int colNum = referbibixItemTableView.getTable().indexOf(column);
					int direction = referbibixItemTableView.getTable().getSortDirection();
					if(direction == SWT.UP)
					{
						direction = SWT.DOWN;
					}
					else
					{
						direction = SWT.UP;
					}
					NameSorter newSorter = new NameSorter();
					NameSorter nowSorter = (NameSorter) referbibixItemTableView.getSorter();
					if(nowSorter != null)
					{
						newSorter.setSortDirection(direction);
					}
					newSorter.setColumnIndex(colNum);
					referbibixItemTableView.setSorter(newSorter);
					referbibixItemTableView.getTable().setSortColumn(column);
					referbibixItemTableView.getTable().setSortDirection(direction);
				}
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
		}
		if(isOrders)
			referbibixItemTableView.getTable().setColumnOrder(orders);

		// 選択が変化したらデータ項目のテキストを表示する
		referbibixItemTableView.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if(selection == null)
					return;
				deleteDataDocAction.setEnabled(!selection.isEmpty());
				if(!selection.isEmpty())
				{
					referbibixStyledText.setText("");
					for(Iterator it = selection.iterator(); it.hasNext();)
					{
						ReferBibIXData data = (ReferBibIXData) it.next();
						referbibixStyledText.append(data.getContent());
						// Unlike the BibTeX pane, each selected entry here is followed by a
						// newline.
						referbibixStyledText.append("\n");
					}
				}
			}
		});
		// ドロップ関連付け
		referbibixItemTableView.addDropSupport(DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()}, new ItemTableDropListener());
		// The drag adapter serves the plain content of the selected entries for both text and RTF
		// requests.
		referbibixItemTableView.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {RTFTransfer.getInstance(), TextTransfer.getInstance()}, new ReferBibIXDragTableAdapter());

		ArrayList<ReferBibIXData> al = new ArrayList<ReferBibIXData>();
		referbibixItemTableView.setInput(al);

		referbibixItemTableView.getControl().addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn col[] = table.getColumns();
				// The single column is stretched to the full client width on every resize.
				if(col.length == 1)
					col[0].setWidth(r.width);
			}
		});

		// テーブルフォーカスイベント追加
		referbibixItemTableView.getTable().addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteDataDocAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllDataDocAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});

		// Refer/BibIXテキスト表示エリア作成
		referbibixStyledText = new StyledText(referbibixSashForm, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		DropTarget dropTarget = new DropTarget(referbibixStyledText, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()});
		// エディタドロップリスナー登録
		dropTarget.addDropListener(new ItemTableDropListener());

		referbibixStyledText.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				StyledText st = (StyledText) e.getSource();
				cutEditorAction.setEnabled(st.getSelectionCount() > 0);
				copyEditorAction.setEnabled(st.getSelectionCount() > 0);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		// テキストフォーカスイベント追加
		referbibixStyledText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutEditorAction);
				bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyEditorAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllEditorAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});

		// get Sash orientation
		Integer orientationInt = null;
		if(memento != null)
			orientationInt = memento.getInteger(REFERBIBIX_SASH_ + "ORIENTATION");
		if(orientationInt != null)
			referbibixSashForm.setOrientation(orientationInt.intValue());

		// get Sash weights
		int weights0 = 40;
		int weights1 = 60;
		if(memento != null)
		{
			Integer weightInt = null;
			weightInt = memento.getInteger(REFERBIBIX_SASH_ + "WEIGHTS_0");
			if(weightInt != null)
				weights0 = weightInt.intValue();
			weightInt = memento.getInteger(REFERBIBIX_SASH_ + "WEIGHTS_1");
			if(weightInt != null)
				weights1 = weightInt.intValue();
		}

		referbibixSashForm.setWeights(new int[] {weights0, weights1});
		tabItem.setControl(referbibixSashForm);
	}

	/**
	 * Builds the customize tab. Its pane is filled through
	 * ReferenceDataFormatDomImpl.addStyledText, and its drag adapter also offers RTF content.
	 */
	private void createCustomizeRefernceFormatControl(CTabFolder parent)
	{
		// set TabItem
		CTabItem tabItem = new CTabItem(parent, SWT.NONE);
		tabItem.setText("Customize Refernce Format");

		// SashForm作成
		// create a SashForm
		customizeSashForm = new SashForm(parent, SWT.VERTICAL);
		customizeSashForm.setLayout(new FillLayout());

		// テーブル作成
		customizeItemTableView = new TableViewer(customizeSashForm, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		customizeItemTableView.setContentProvider(new ViewContentProvider());
		customizeItemTableView.setLabelProvider(new ItemTableViewLabelProvider());
		customizeItemTableView.getTable().setLinesVisible(true);
		customizeItemTableView.getTable().setHeaderVisible(true);

		// テーブルカラム作成
		TableColumn tc;
		int orders[] = new int[tableHead.length];
		boolean isOrders = true;
		for(int i = 0; i < tableHead.length; i++)
		{
			tc = new TableColumn(customizeItemTableView.getTable(), SWT.LEFT, i);
			Integer widthInt = null;
			if(memento != null)
				widthInt = memento.getInteger(CUSTOMIZE_TABLE_COLUMN_WIDTH_ + tableHead[i]);
			if(widthInt == null)
				tc.setWidth(150);
			else
				tc.setWidth(widthInt.intValue());
			Integer orderInt = null;
			if(memento != null)
				orderInt = memento.getInteger(CUSTOMIZE_TABLE_COLUMN_ORDER_ + tableHead[i]);
			if(orderInt == null)
				isOrders = false;
			else
				orders[i] = orderInt.intValue();
			tc.setText(tableHead[i]);
			tc.setMoveable(true);
			tc.setResizable(true);
			tc.addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					TableColumn column = (TableColumn) e.getSource();
					int colNum = customizeItemTableView.getTable().indexOf(column);
					int direction = customizeItemTableView.getTable().getSortDirection();
					if(direction == SWT.UP)
					{
						direction = SWT.DOWN;
					}
					else
					{
						direction = SWT.UP;
					}
					// Header clicks install NameSorter here too, since this table shares the
					// single-column header set.
					NameSorter newSorter = new NameSorter();
					NameSorter nowSorter = (NameSorter) customizeItemTableView.getSorter();
					if(nowSorter != null)
					{
						newSorter.setSortDirection(direction);
					}
					newSorter.setColumnIndex(colNum);
					customizeItemTableView.setSorter(newSorter);
					customizeItemTableView.getTable().setSortColumn(column);
					customizeItemTableView.getTable().setSortDirection(direction);
				}
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
		}
		if(isOrders)
			customizeItemTableView.getTable().setColumnOrder(orders);

		// 選択が変化したらデータ項目のテキストを表示する
		customizeItemTableView.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if(selection == null)
					return;
				deleteDataDocAction.setEnabled(!selection.isEmpty());
				if(!selection.isEmpty())
				{
					customizeReferenceFormatStyledText.setText("");
					for(Iterator it = selection.iterator(); it.hasNext();)
					{
						CustomizeData data = (CustomizeData) it.next();
						// Each selected entry is rendered from its data document with styles and
						// then a newline.
						ReferenceDataFormatDomImpl.addStyledText(data.getDataDoc(), null, customizeReferenceFormatStyledText, fontReg);
						customizeReferenceFormatStyledText.append("\n");
					}
				}
			}
		});
		// ドロップ関連付け
		customizeItemTableView.addDropSupport(DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()},
				new ItemTableDropListener());
		// The drag adapter serves plain content for text requests and RTF content for RTF
		// requests.
		customizeItemTableView.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {RTFTransfer.getInstance(), TextTransfer.getInstance()},
				new CustomizeDragTableAdapter());

		ArrayList<CustomizeData> al = new ArrayList<CustomizeData>();
		customizeItemTableView.setInput(al);

		customizeItemTableView.getControl().addControlListener(new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				Table table = (Table) e.getSource();
				Rectangle r = table.getClientArea();
				TableColumn col[] = table.getColumns();
				if(col.length == 1)
					col[0].setWidth(r.width);
			}
		});

		// テーブルフォーカスイベント追加
		customizeItemTableView.getTable().addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteDataDocAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllDataDocAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});

		// カスタマイズ参考文献テキスト表示エリア作成
		customizeReferenceFormatStyledText = new StyledText(customizeSashForm, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		DropTarget dropTarget = new DropTarget(customizeReferenceFormatStyledText, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {FileTransfer.getInstance(), DataDomTransfer.getInstance()});
		// エディタドロップリスナー登録
		dropTarget.addDropListener(new ItemTableDropListener());

		customizeReferenceFormatStyledText.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				StyledText st = (StyledText) e.getSource();
				cutEditorAction.setEnabled(st.getSelectionCount() > 0);
				copyEditorAction.setEnabled(st.getSelectionCount() > 0);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		// テキストフォーカスイベント追加
		customizeReferenceFormatStyledText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutEditorAction);
				bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyEditorAction);
				bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllEditorAction);
				bars.updateActionBars();
			}

			public void focusLost(FocusEvent e)
			{
				IActionBars bars = getViewSite().getActionBars();
				bars.clearGlobalActionHandlers();
				bars.updateActionBars();
			}
		});
		// Orientation is restored only when a memento exists; the weights below use the same 40/60
		// defaults as the other tabs.
		if(memento != null)
		{
			// get Sash orientation
			Integer orientationInt = memento.getInteger(CUSTOMIZE_SASH_ + "ORIENTATION");
			if(orientationInt != null)
				customizeSashForm.setOrientation(orientationInt.intValue());
		}

		// get Sash weights
		int weights0 = 40;
		int weights1 = 60;
		if(memento != null)
		{
			Integer weightInt = null;
			weightInt = memento.getInteger(CUSTOMIZE_SASH_ + "WEIGHTS_0");
			if(weightInt != null)
				weights0 = weightInt.intValue();
			weightInt = memento.getInteger(CUSTOMIZE_SASH_ + "WEIGHTS_1");
			if(weightInt != null)
				weights1 = weightInt.intValue();
		}

		customizeSashForm.setWeights(new int[] {weights0, weights1});
		tabItem.setControl(customizeSashForm);
	}

}
