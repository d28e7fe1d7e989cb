/*
 * Keeps the in-memory list of saved smart searches and mirrors each add, removal or update into
 * the SmartQuery store, saving the file after each change. Registered SmartSearchListeners are
 * told of every change. The singleton loads every stored search when the class initializes and
 * starts its timer.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.ipapers.view.SmartSearchListener;

import org.eclipse.core.runtime.ListenerList;

public class SmartSearchList {
	
	private final List smartList = new ArrayList();

	private final ListenerList listenerList = new ListenerList();
	
	/**
	 * Must stay above singleton: static fields initialize in textual order, and the constructor
	 * reads smartQuery.
	 */
	private static final SmartQuery smartQuery = new SmartQuery();
	private static final SmartSearchList singleton = new SmartSearchList();


	public static SmartSearchList getInstance() {
		return singleton;
	}
	
	public List getSmartSearchList() {
		return smartList;
	}
	
	public SmartSearchList() {
		ArrayList lists = smartQuery.getAllSmartQuery();
		// No listener can be registered yet while the singleton is being built, so loading
		// notifies no one.
		for(int i=0; i<lists.size(); i++){
			((SmartSearch)lists.get(i)).setTimer();
			initSmartSearch((SmartSearch)lists.get(i));
		}
	}

	
	/**
	 * Unlike addSmartSearch, this adds and notifies but writes nothing to the store, so it suits
	 * searches that are already saved.
	 */
	public void initSmartSearch(SmartSearch item) {
		smartList.add(item);
		
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener)listeners[i];
			listener.smartAdded(item);
		}		
	}
	
	
	public void addSmartSearch(SmartSearch item) {
		smartList.add(item);
		
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener)listeners[i];
			listener.smartAdded(item);
		}
		
		smartQuery.addQuery(item);
		smartQuery.saveFile();
	}

	public void removeSmartSearch(SmartSearch item) {
		// Cancelling first stops any further scheduled searches for this item before it leaves the
		// list.
		item.cancelTimer();
		smartList.remove(item);
		
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener)listeners[i];
			listener.smartRemove(item);
		}
		
		smartQuery.removeQuery(item);
		smartQuery.saveFile();
	}
	
	
	public void addSmartSearchListener(SmartSearchListener listener) {
		listenerList.add(listener);
	}

	public void removeSmartSearchListener(SmartSearchListener listener) {
		listenerList.remove(listener);
	}
	
	public void updateSmartSearch(SmartSearch item) {
		// Called from SmartSearch.search, which often runs on a timer thread, so listeners are
		// notified on that thread.
		smartQuery.updateQuery(item);
		smartQuery.saveFile();
		
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			SmartSearchListener listener = (SmartSearchListener)listeners[i];
			listener.smartUpdate(item);
		}		
		
	}
	
}
