/*
 * View that lists the data documents of one chosen document type. A read-only combo holds every
 * type found by the "/type" query, and choosing a type builds an ItemListView that is loaded with
 * that type's documents. A database listener turns change events into Requests for Update. Update
 * either rebuilds the type list, reselecting the current type with isupdating set so the combo
 * listener refreshes the list, or adds and removes documents of the shown type in place.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.event.CCGUpdateEvent;
import jp.quadevex.concierge.event.CCGUpdateThread;
import jp.quadevex.concierge.event.ICCGUpdateListener;
import jp.quadevex.concierge.framework.ConciergeViewPart;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.indexer.ItemListView;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.w3c.dom.Document;

public class Indexer extends ConciergeViewPart {
	private Combo typecombo;
	private Composite topcomposite;

	private ItemListView itemlistview = null;

	/**
	 * Maps each type name to its type document. Entries are added by initialize and Update but
	 * never removed, so types that were deleted stay in the map.
	 */
	private Hashtable typedocs = new Hashtable();

	/**
	 * Set by Update just before it reselects a type, so that the combo listener also calls
	 * itemlistview.Update; the listener clears it after every change.
	 */
	private boolean isupdating = false;

	/**
	 * Hands the database's type and data events to this view; removed again when the view is
	 * disposed.
	 */
	private CCGUpdateThread updatelistener;

	public Indexer() {
	}

	/**
	 * Keeps the current view if it already shows doctype. Otherwise it replaces the view and loads
	 * every data document of that type. If there is no plugin or the query returns null, the new
	 * view is left without documents.
	 */
	private void createItemListView(String doctype) {
		if (itemlistview != null) {
			if (itemlistview.typename.compareTo(doctype) == 0)
				return;
			itemlistview.dispose();
		}
		//
		// set ItemlistView
		//
		Document typedoc = (Document) typedocs.get(doctype);
		this.itemlistview = new ItemListView(topcomposite, typedoc);
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return;
		// For example, type "book" gives /mdata/data[@name='book'].
		String query = DataDomImpl.getStringOfTypeQuery(doctype);
		Request req = new Request(Request.CMD_XPATHQUERY, query, "data");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		if (list == null)
			return;
		this.itemlistview.setDocuments(list);
	}

	/**
	 * Fills the combo and the type map from all type documents and selects the first type, if
	 * there is one.
	 */
	private void initialize() {
		typecombo.removeAll();
		FrameworkPlugin plugin = FrameworkPlugin.getDefault();
		if (plugin == null)
			return;
		Request req = new Request(Request.CMD_XPATHQUERY, "/type", "type");
		ArrayList list = plugin.getDocumentsOfQuery(req);
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			Document doc = (Document) list.get(i);
			String doctype = TypeDomImpl.getTypeName(doc);
			this.typecombo.add(doctype);
			this.typedocs.put(doctype, doc);
		}
		if (this.typecombo.getItemCount() > 0) {
			this.typecombo.select(0);
			// Making the visible count equal to the number of types shows every type in the
			// drop-down without scrolling.
			this.typecombo.setVisibleItemCount(this.typecombo.getItemCount());
		}

	}

	public void createPartControl(Composite parent) {
		//
		// 以下のレイアウトを生成する．
		//
		// [type]
		// [          ]
		//
		GridLayout grid = new GridLayout(2, true);
		parent.setLayout(grid);

		this.typecombo = new Combo(parent, SWT.READ_ONLY);
		this.typecombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.topcomposite = new Composite(parent, SWT.NONE);
		GridData topgd = new GridData(GridData.FILL_BOTH);
		topgd.horizontalSpan = 2;
		this.topcomposite.setLayoutData(topgd);

		this.typecombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				String type = ((Combo) event.widget).getText();
				if (type.length() > 0) {
					createItemListView(type);
					if (itemlistview != null) {
						// Column sizes use the parent's client area minus the combo height and a
						// 5-pixel gap; for example, 400 - 25 - 5 = 370.
						Rectangle r = topcomposite.getParent().getClientArea();
						itemlistview.resizeColumn(r.width, r.height
								- typecombo.getSize().y - 5);
					}
					if (itemlistview != null && isupdating)
						itemlistview.Update();
				}
				isupdating = false;
			}
		});
		makeActions();
		hookContextMenu();
		contributeToActionBars();
		initialize();
		// The framework tells its views of changes through database listeners, so each changed
		// document goes to Update as a request (event ADD, DEL, UPD give commands 1, 2, 3). A data
		// document of a type not listed yet brings a type request, as iPapers and iBooks write
		// their types with no event; one this view does not hold yet counts as added, as iPapers
		// stores a new paper as an update.
		ICCGUpdateListener listener = new ICCGUpdateListener() {
			public void updated(CCGUpdateEvent event) {
				ArrayList requests = new ArrayList();
				for (int i = 0; i < event.documents.size(); i++) {
					Document doc = event.documents.get(i);
					int command = event.type.ordinal() + 1;
					if (event.collection.equals("data")) {
						String type = DataDomImpl.getDefaultType(doc);
						if (!typedocs.containsKey(type))
							requests.add(new Request(Request.CMD_ADDDOCUMENT, FrameworkPlugin.getTypeDocument(type), "type"));
						if (command == Request.CMD_UPDDOCUMENT && itemlistview != null && !itemlistview.getDocuments().contains(doc))
							command = Request.CMD_ADDDOCUMENT;
					}
					requests.add(new Request(command, doc, event.collection));
				}
				Update(requests, event.sender);
			}
		};
		// One listener object is registered for both collections, so dispose can remove that same
		// object from each.
		FrameworkPlugin.addDatabaseListener("type", updatelistener = new CCGUpdateThread(typecombo, listener));
		FrameworkPlugin.addDatabaseListener("data", updatelistener);
	}

	private void hookContextMenu() {
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	private void fillLocalToolBar(IToolBarManager manager) {
	}

	private void makeActions() {
	}

	/**
	 * Focusing the view also refits the columns to the current size, using the same arithmetic as
	 * the combo listener.
	 */
	public void setFocus() {
		this.typecombo.setFocus();
		if (itemlistview != null) {
			Rectangle r = topcomposite.getParent().getClientArea();
			itemlistview.resizeColumn(r.width, r.height
					- typecombo.getSize().y - 5);
		}
	}

	/**
	 * The listener is removed before the view is disposed, so later database events no longer
	 * reach this view.
	 */
	public void dispose() {
		FrameworkPlugin.removeDatabaseListener("type", updatelistener);
		FrameworkPlugin.removeDatabaseListener("data", updatelistener);
		super.dispose();
	}

	/**
	 * Requests sent by this view itself are ignored. The loop sets typeupd for type add or delete
	 * requests (or ones carrying option bits). It collects data adds and deletes only for the type
	 * currently shown; data updates are not collected.
	 */
	public void Update(ArrayList requests, Object sender) {
		if (sender.equals(this))
			return;
		boolean typeupd = false;
		ArrayList datadocsadd = new ArrayList();
		ArrayList datadocsdel = new ArrayList();

		for (int i = 0; i < requests.size(); i++) {
			Request req = (Request) requests.get(i);
			if (!typeupd
					&& (req.command == Request.CMD_ADDDOCUMENT
							|| req.command == Request.CMD_DELDOCUMENT || (req.options & 7) != 0)
					&& req.collection.compareTo("type") == 0) {
				typeupd = true;
			} else if (itemlistview != null
					&& req.collection.compareTo("data") == 0) {
				Document ddoc = (Document) req.data;
				String type = DataDomImpl.getDefaultType(ddoc);
				if (this.itemlistview.typename.compareTo(type) == 0) {
					if (req.command == Request.CMD_ADDDOCUMENT)
						datadocsadd.add(req.data);
					else if (req.command == Request.CMD_DELDOCUMENT)
						datadocsdel.add(req.data);
				}
			}
		}
		// 型定義の変更
		if (typeupd) {
			// The current type is read before the combo is cleared, so it can be selected again
			// after the refill.
			String curtype = this.typecombo.getText();
			this.typecombo.removeAll();
			FrameworkPlugin plugin = FrameworkPlugin.getDefault();
			if (plugin == null)
				return;
			Request req = new Request(Request.CMD_XPATHQUERY, "/type", "type");
			ArrayList list = plugin.getDocumentsOfQuery(req);
			// If no type documents remain, the item list is removed entirely.
			if (list == null || list.size() <= 0) {
				if (itemlistview != null)
					itemlistview.dispose();
				itemlistview = null;
				topcomposite.layout();
				return;
			}
			for (int i = 0; i < list.size(); i++) {
				Document doc = (Document) list.get(i);
				String doctype = TypeDomImpl.getTypeName(doc);
				this.typecombo.add(doctype);
				this.typedocs.put(doctype, doc);
			}
			// Set before selecting, so the combo listener rebuilds and refreshes the list for the
			// chosen type.
			this.isupdating = true;
			if (curtype != null && curtype.length() > 0) {
				for (int i = 0; i < this.typecombo.getItemCount(); i++) {
					if (this.typecombo.getItem(i).compareTo(curtype) == 0) {
						this.typecombo.select(i);
						// Returning here means the data adds and deletes collected above are not
						// applied in this call.
						return;
					}
				}
			}
			this.typecombo.select(0);
			topcomposite.layout();
		}
		// データの削除・更新
		if (datadocsadd.size() > 0 || datadocsdel.size() > 0) {
			// 追加・削除を行う
			ArrayList list = this.itemlistview.getDocuments();
			list.addAll(datadocsadd);
			list.removeAll(datadocsdel);
			this.itemlistview.setDocuments(list);
			this.itemlistview.Update();
		}
	}
}
