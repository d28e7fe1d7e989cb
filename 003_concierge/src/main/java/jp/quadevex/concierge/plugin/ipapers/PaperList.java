package jp.quadevex.concierge.plugin.ipapers;

import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.plugin.ipapers.view.PaperListener;

import org.eclipse.core.runtime.ListenerList;

/**
 * A singleton holding Papers in insertion order. Duplicates are kept, because adding never checks
 * the contents.
 */
public class PaperList {
	// Set the class as a Singleton object
	private static final PaperList singleton = new PaperList();
	public static PaperList getInstance() {
		return singleton;
	}
	
	private final List paperList = new ArrayList();
	private final ListenerList listenerList = new ListenerList();	
	
	/**
	 * Returns the list of {@link Paper Paper}s.
	 * 
	 * @return paper list
	 */
	public List getArticleList() { return paperList; }
	
	/**
	 * Adds the specified {@link Paper Paper} 
	 * to the end of paper list. 
	 * After that all of listeners of the {@link PaperList PaperList} 
	 * is notified. 
	 * 
	 * @param paper
	 */
	public void addPaper(Paper paper) {
		// Listeners are notified after the paper is stored, so they can already see it through
		// getArticleList.
		this.paperList.add(paper);
		
        Object[] listeners = this.listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i) {
            PaperListener listener = (PaperListener) listeners[i];
            listener.paperAdded(paper);
        }

	}
	
	/**
	 * Adds the specified {@link Paper Paper}s
	 * to the end of paper list.
	 * After that all of listeners of the {@link PaperList PaperList} 
	 * is notified. 
	 * 
	 * @param papers
	 */
	public void addPapers(ArrayList papers) {
		// Each paper triggers its own paperAdded call. A non-Paper element throws
		// ClassCastException after the earlier elements have already been added and announced.
		for (int j = 0; j < papers.size(); j++) {
			// convert the paper object
			Paper paper = (Paper)papers.get(j);
			
			// add the paper.
			this.addPaper(paper);
		}		
	}
	
	/**
	 * Adds a {@link PaperListener PaperListener} object 
	 * to the listener list.
	 *  
	 * @param listener
	 */
	public void addPaperListener(PaperListener listener) { 
		this.listenerList.add(listener);
	}
	
	/**
	 * Removes a {@link PaperListener PaperListener} object 
	 * from the listener list.
	 *  
	 * @param listener
	 */
	public void removePaperListener(PaperListener listener) {
		this.listenerList.remove(listener);
	}
	
	/**
	 * Returns the number of {@link Paper Paper}s 
	 * in the list.
	 * 
	 * @return paper list size
	 */
	public int size() { return this.paperList.size(); }
	
	/**
	 * Removes all {@link Paper Paper}s from the list.
	 * All of listeners of the {@link PaperList PaperList} 
	 * are notified before the list is cleared. 
	 */
	public void clear() {
		// Listeners run before the list is emptied, so they still see the old contents.
		Object[] listeners = this.listenerList.getListeners();
		for (int i = 0; i < listeners.length; ++i) {
			PaperListener listener = (PaperListener) listeners[i];
			listener.paperCleared();
		}
		
		this.paperList.clear();
	}
	
	/**
	 * Removes the specified {@link Paper Paper} from the list.
	 * All of listeners of the {@link PaperList PaperList} 
	 * are notified before the paper is removed. 
	 */
	public void removePaper(Paper article) {
        // Listeners are told even if the paper is not in the list. remove relies on Paper.equals,
        // so it drops the first entry with the same id and idType, not necessarily this instance.
        Object[] listeners = this.listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i) {
            PaperListener listener = (PaperListener) listeners[i];
            listener.paperRemoved(article);
        }
		this.paperList.remove(article);
	}
}
