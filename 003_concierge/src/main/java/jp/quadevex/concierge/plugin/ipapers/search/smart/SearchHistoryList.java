/*
 * Manages search history as an in-memory list mirrored by a table in an HSQLDB file database under
 * the local database directory. One shared instance is created when the class loads; its
 * constructor opens the connection and creates the history table. addHistory and removeHistory
 * change the list, tell listeners, then write the change to the database. setHistory replaces the
 * list with the stored rows for one query, clear empties only the list, and shutdown commits and
 * closes the connection; it should be the last call on an instance.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.view.SearchHistoryListener;

import org.eclipse.core.runtime.ListenerList;

/**
 * 検索履歴の管理
 */
public class SearchHistoryList
{
    /**
     * getSearchHistoryList returns this same list object rather than a copy, so callers see every
     * later change.
     */
    private final List historyList = new ArrayList();
    private final ListenerList listenerList = new ListenerList();
    /**
     * Stays null if the driver cannot be loaded or the connection cannot be opened; every database
     * method uses it.
     */
    private Connection con = null;

    /**
     * Built eagerly, so the database opens the first time the class is used.
     */
    private static final SearchHistoryList singleton = new SearchHistoryList();
  
    public static SearchHistoryList getInstance() {
	return singleton;
    }
	
    /**
     * 全検索履歴の取得
     * 
     * @return 検索履歴のList
     */
    public List getSearchHistoryList()
    {
        return historyList;
    }

    /**
     * 全検索履歴とリスナーのList生成
     */
    public SearchHistoryList()
    {
	// mkdir creates only the final "ipapers" directory; the local database directory above it must
	// already exist.
	String dbdir = FrameworkPlugin.getLocalDatabaseDirectory()
	    + System.getProperty("file.separator") + "ipapers";
	File db = new File(dbdir);
	if (!db.exists()) {
	    db.mkdir();
	}
	try {
	    Class.forName("org.hsqldb.jdbcDriver");
	    con = DriverManager.getConnection("jdbc:hsqldb:file:" + dbdir +
					      System.getProperty("file.separator") +
					      "SearchHistory.db", "sa", "");

	    // create table
	    PreparedStatement ps = con.prepareStatement("create table history (query varchar(256), " +
							"searchTime timestamp, " +
							"type varchar(32));");
	    // Runs on every construction; once the table exists the create fails and lands in the
	    // SQLException handler, which only logs, so the open connection stays usable.
	    ps.execute();
	    ps.close();
	    con.commit();
	} catch (ClassNotFoundException e) {
	    IPapersPlugin.log.error("ERROR: failed to load HSQLDB JDBC driver.");
	} catch (SQLException e) {
	    if (!e.getSQLState().equals("S0001"))
		IPapersPlugin.log.warn("ERROR: failed to create table cache, " + e.getMessage() + "," +
				       e.getSQLState());
	    else
		IPapersPlugin.log.error("ERROR: failed to get connection to db, " + e.getMessage() + "," +
					e.getSQLState());
	}
    }
    
    /**
     * 入力文字に対応した検索履歴のリスト
     */
    public void setHistory(String name)
    {
	// Clearing first sends one historyCleared; then each matching row sends its own historyAdded.
	// For example, three stored rows for "cancer" produce one clear followed by three adds. Rows
	// read here are not written back, and an SQL failure leaves the list empty.
	clear();
	try {
	    PreparedStatement selectps = con.prepareStatement("SELECT query,searchTime,type FROM history where query=?");
	    try {
	    selectps.setString(1, name);
	    ResultSet rs = selectps.executeQuery();
	    while ( rs.next() ) {
		SearchHistory history = new SearchHistory(rs.getString("query"), rs.getTimestamp("searchTime"), rs.getString("type"));
		
		historyList.add(history);
		
		// リスナに変更を通知する
		Object[] listeners = listenerList.getListeners();
		for (int i = 0; i < listeners.length; i++) {
		    SearchHistoryListener listener = (SearchHistoryListener) listeners[i];
		    listener.historyAdded(history);
		}
	    }
	    rs.close();
	    } finally {
		// The finally block closes the statement even when the query or a listener throws.
		selectps.close();
	    }
	}
	catch (SQLException e) {
	    IPapersPlugin.log.error("ERROR: failed to select, " + e.getMessage() + "," +
				    e.getSQLState());
	}	
    }

    /**
     * 検索履歴の追加
     * 
     * @param history 追加する検索履歴
     */
    public void addHistory(SearchHistory history)
    {
	// The list and the listeners are updated before the insert, so if the insert fails the entry
	// stays in memory but is not stored.
	historyList.add(history);
	
	// リスナに変更を通知する
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            SearchHistoryListener listener = (SearchHistoryListener) listeners[i];
            listener.historyAdded(history);
        }

	if (IPapersPlugin.log.isDebugEnabled()) {
	    IPapersPlugin.log.debug(history.getQuery() + ":" + history.getSearchTime());
	}

	try {
	    PreparedStatement ps =
		con.prepareStatement("insert into history (query, searchTime, type) values (?, ?, ?);");
	    ps.setString(1, history.getQuery());
	    ps.setTimestamp(2, history.getSearchTime());
	    ps.setString(3, history.getType());
	    ps.execute();
	    
	    ps.close();
	    con.commit();
	} catch (SQLException e) {
	    IPapersPlugin.log.error("ERROR: failed to insert history data" +
				    e.getMessage() + e.getSQLState());
	}
    }

    /**
     * 検索履歴リスナの追加
     * 
     * @param listener 追加するリスナ
     */
    public void addHistoryListener(SearchHistoryListener listener)
    {
        listenerList.add(listener);
    }

    /**
     * 検索履歴リスナの削除
     * 
     * @param listener 削除するリスナ
     */
    public void removeHistoryListener(SearchHistoryListener listener)
    {
        listenerList.remove(listener);
    }

    /**
     * 特定の1つの検索履歴の削除
     * 
     * @param history 削除する検索履歴
     */
    public void removeHistory(SearchHistory history)
    {
        // Only the first equal entry leaves the list, but the delete removes every row with the
        // same query and searchTime; for two identical rows, both are deleted from the table while
        // one remains in the list.
        historyList.remove(history);

	// リスナに変更を通知する
	Object[] listeners = listenerList.getListeners();
	for (int i = 0; i < listeners.length; i++) {
	    SearchHistoryListener listener = (SearchHistoryListener)listeners[i];
	    listener.historyRemove(history);
	}

	if (IPapersPlugin.log.isDebugEnabled()) {
	    IPapersPlugin.log.debug(history.getQuery() + ":" + history.getSearchTime());
	}

	try {
	    PreparedStatement ps =
		con.prepareStatement("delete from history where query=? and searchTime=?;");
	    ps.setString(1, history.getQuery());
	    ps.setTimestamp(2, history.getSearchTime());
	    ps.execute();
	    
	    ps.close();
	    con.commit();
	} catch (SQLException e) {
	    IPapersPlugin.log.error("ERROR: failed to remove data" +
				    e.getMessage() + e.getSQLState());
	}
    }
    
    /**
     * 全検索履歴の削除
     */
    public void clear()
    {
	// リスナに変更を通知する
	Object[] listeners = listenerList.getListeners();
	// Listeners are told before the list is emptied, so during the callback they still see the old
	// entries; the database is not touched.
	for (int i = 0; i < listeners.length; i++) {
	    SearchHistoryListener listener = (SearchHistoryListener) listeners[i];
	    listener.historyCleared();
	}
        historyList.clear();
    }

    /**
     * Commits and shuts the history database down, so its file keeps every write.
     */
    public void shutdown() throws Exception
    {
	// The commit and the SHUTDOWN statement run before close so that every write is kept in the
	// file; after this the connection is closed and later database calls fail.
	con.commit();
	con.createStatement().execute("SHUTDOWN;");
	con.close();
    }
}
