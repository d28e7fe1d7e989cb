/*
 * Keeps the in-memory set of smart searches and mirrors adds, removals and updates into the static
 * SmartQuery store, saving its file each time. Registered SmartSearchListeners hear of each
 * change.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.ipapers.view.SmartSearchListener;

import org.eclipse.core.runtime.ListenerList;

public class SmartSearchList {

	private final List smartList = new ArrayList();

	private final ListenerList listenerList = new ListenerList();

	private final static SmartQuery smartQuery = new SmartQuery();

	public List getSmartSearchList() {

		return smartList;
	}

	public SmartSearchList() {

		// Loads every saved search and starts its timer. The listener list is still empty here, so
		// these initial adds notify no one.
		ArrayList lists = smartQuery.getAllSmartQuery();

		for (int i = 0; i < lists.size(); i++) {

			((SmartSearch) lists.get(i)).setTimer();
			initSmartSearch((SmartSearch) lists.get(i));
		}
	}

	/**
	 * @param item
	 */
	public void initSmartSearch(SmartSearch item) {
		// Adds and notifies without writing to the store, for searches already saved;
		// addSmartSearch also saves.
		smartList.add(item);
		Object[] listeners = listenerList.getListeners();

		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener) listeners[i];

			listener.smartAdded(item);
		}

	}

	public void addSmartSearch(SmartSearch item) {
		smartList.add(item);

		Object[] listeners = listenerList.getListeners();

		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener) listeners[i];

			listener.smartAdded(item);
		}

		smartQuery.addQuery(item);
		smartQuery.saveFile();
	}

	/**
	 * @param item
	 */
	public void removeSmartSearch(SmartSearch item) {

		// The timer is cancelled first so a pending tick does not run a removed search again.
		item.cancelTimer();
		smartList.remove(item);
		Object[] listeners = listenerList.getListeners();

		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener) listeners[i];

			listener.smartRemove(item);
		}

		smartQuery.removeQuery(item);
		smartQuery.saveFile();
	}

	/**
	 * @param listener
	 */
	public void addSmartSearchListener(SmartSearchListener listener) {

		listenerList.add(listener);

	}

	/**
	 * @param listener
	 */
	public void removeSmartSearchListener(SmartSearchListener listener) {

		listenerList.remove(listener);

	}

	public String query(SmartSearch smartSearchItem) {

		return smartSearchItem.pubmedQuery();
	}

	/**
	 * @param item
	 */
	public void updateSmartSearch(SmartSearch item) {

		// Saved before listeners hear of the update, so they see the stored state. search()
		// reaches this after a successful job.
		smartQuery.updateQuery(item);
		smartQuery.saveFile();

		Object[] listeners = listenerList.getListeners();

		for (int i = 0; i < listeners.length; i++) {

			SmartSearchListener listener = (SmartSearchListener) listeners[i];

			listener.smartUpdate(item);
		}

	}
}
