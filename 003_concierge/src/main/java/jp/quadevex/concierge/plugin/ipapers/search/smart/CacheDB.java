/*
 * Keeps a cache of paper records in an embedded HSQLDB file database under the framework's local
 * database directory. Each row holds bibliographic fields, a search count, the search time it was
 * stored under, and a flag. One instance is created when the class loads and is shared through
 * getInstance; every method uses its single connection, commits after its statement, and logs SQL
 * errors instead of throwing. Papers are written with storeInfoToCache, read back as a group by
 * search time through getPapers, and updated per id and id type by setFlag and incrementCount.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.CannotGetPaperInfoException;
import jp.quadevex.concierge.plugin.ipapers.NullPaperInfo;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;
import jp.quadevex.concierge.plugin.ipapers.search.ArticleInfo;

import org.osgi.framework.BundleContext;

/**
 *  論文のキャッシュを管理するクラスです。．
 */
public class CacheDB {

	/**
	 * データベースコネクション変数
	 */
	private Connection con;

	/**
	 * Assigned in the static block at the end of the class, so the database is opened and table
	 * creation is tried the first time CacheDB is loaded.
	 */
	private static final CacheDB singleton;

	/**
	 * インスタンスを取得します。
	 */
	public static CacheDB getInstance() {
		return singleton;
	}

	/**
	 * コンストラクタ.
	 */
	public CacheDB() {
		// mkdir creates only the last directory level, so the base directory must already exist.
		String dbdir = FrameworkPlugin.getLocalDatabaseDirectory() + System.getProperty("file.separator") + "ipapers";
		File db = new File(dbdir);
		if (!db.exists()) {
			db.mkdir();
		}
		try {
			// setup the driver
			Class.forName("org.hsqldb.jdbcDriver");
			String dburl = "jdbc:hsqldb:file:" + dbdir + System.getProperty("file.separator") + "SearchCache.db";
			con = DriverManager.getConnection(dburl, "sa", "");
			
			// The create statement runs on every construction; when the table already exists it
			// fails, and the handler below lets the constructor finish.
			PreparedStatement ps = con.prepareStatement(
				"create table cache (id int, idtype varchar(64), author varchar, title varchar, journal varchar(256), volume varchar(32), issue varchar(32), pages varchar(32), year char(4), abstract varchar, searchCount int, searchTime timestamp, flag int)");
			ps.execute();
			ps.close();
			con.commit();
		} catch (ClassNotFoundException e) {
			IPapersPlugin.log.fatal("ERROR: failed to load HSQLDB JDBC driver.");
		} catch (SQLException e) {
			// State S0001 is logged as fatal and any other state as a warning; neither stops
			// construction, and if getConnection itself failed, con stays null.
			if (e.getSQLState().equals("S0001")) {
				IPapersPlugin.log.fatal("ERROR: failed to get connection to db, " + e.getMessage() + "," + e.getSQLState());
			} else {
				IPapersPlugin.log.warn("failed to create table cache, " + e.getMessage() + "," + e.getSQLState());
			}
		}
	}

	/**
	 * 論文の検索回数を取得します。
	 * @param info 論文情報
	 * @return 検索回数
	 */
	public int searchCount(ArticleInfo info) {
		int searchCount = 0;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT searchCount FROM cache WHERE id=? and idtype=?");
			ps.setString(1, info.getID());
			ps.setString(2, info.getIDType());
			ResultSet rs = ps.executeQuery();
			// A paper with no cached row keeps the count 0.
			if (rs.next()) {
				searchCount = rs.getInt("searchCount");
				rs.close();
			}
			ps.close();
			con.commit();
		} catch (SQLException e) {
			IPapersPlugin.log.error("could not fetch" + e.getMessage());
		}
		return searchCount;
	}

	/**
	 * 指定したIDの論文情報を取得します。
	 * @param id
	 * @param idtype
	 * @return
	 */
	private PaperInfo fetchInfo(String id, String idtype) {
		ArticleInfo paperInfo;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT id,idtype,author,title,journal," +
				"volume,issue,pages,year,abstract,searchCount,flag FROM cache WHERE id=? and idtype=?");
			ps.setString(1, id);
			ps.setString(2, idtype);
			ResultSet rs = ps.executeQuery();
			// With no matching row this returns an empty ArticleInfo, while an SQL error returns a
			// NullPaperInfo.
			paperInfo = new ArticleInfo();
			if (rs.next()) {
				paperInfo.setIDType(rs.getString("idtype"));
				paperInfo.setID(rs.getString("id"));
				paperInfo.setAuthor(rs.getString("author"));
				paperInfo.setTitle(rs.getString("title"));
				paperInfo.setJournal(rs.getString("journal"));
				paperInfo.setAbstract(rs.getString("abstract"));
				paperInfo.setVolume(rs.getString("volume"));
				paperInfo.setYear(rs.getString("year"));
				paperInfo.setIssue(rs.getString("issue"));
				paperInfo.setPages(rs.getString("pages"));
				paperInfo.setCount(rs.getInt("searchCount"));
				paperInfo.setFlag(rs.getInt("flag"));
				rs.close();
			}
			ps.close();
			con.commit();
		} catch (SQLException e) {
			IPapersPlugin.log.error("could not fetch, " + e.getMessage() + "," + e.getSQLState());
			e.printStackTrace();
			return new NullPaperInfo();
		}
		return paperInfo;
	}

	/**
	 * 論文の情報をデータベースに格納します。
	 * @param paper
	 * @param searchTime
	 */
	public void storeInfoToCache(Paper paper, Timestamp searchTime) {
		try {
			// Each call inserts a new row without checking for an existing id, so storing the same
			// paper twice leaves two rows, and the single-row reads take whichever row the result
			// set returns first.
			PreparedStatement ps = con.prepareStatement("insert into " +
					"cache (id, idtype, author, title, journal, volume, issue, pages, year, abstract, searchCount, searchTime, flag) " +
					"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			ps.setString(1, paper.getId());
			ps.setString(2, paper.getIdType());
			ps.setString(3, paper.getPaperInfo().getAuthor());
			ps.setString(4, paper.getPaperInfo().getTitle());
			ps.setString(5, paper.getPaperInfo().getJournal());
			ps.setString(6, paper.getPaperInfo().getVolume());
			ps.setString(7, paper.getPaperInfo().getIssue());
			ps.setString(8, paper.getPaperInfo().getPages());
			ps.setString(9, paper.getPaperInfo().getYear());
			ps.setString(10, paper.getPaperInfo().getAbstract());
			ps.setInt(11, paper.getPaperInfo().getCount());
			ps.setTimestamp(12, searchTime);
			ps.setInt(13, paper.getPaperInfo().getFlag());
			ps.execute();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			// Failures are only logged, so the paper is missing from the cache and the caller is
			// not told.
			IPapersPlugin.log.error("could not store");
		} catch (CannotGetPaperInfoException e) {
			IPapersPlugin.log.error("could not store because PaperInfo has not been able to get");
		}
	}
	
	/**
	 * データベースへの書き込みをします．
	 */
	public void shutdown() throws Exception {
		// Commits, issues HSQLDB's SHUTDOWN, then closes the connection; the singleton never
		// reopens it, so later calls only log errors.
		con.commit();
		Statement st = con.createStatement();
		st.execute("SHUTDOWN;");
		con.close();
	}
	
	/**
	 * 動作を停止します．
	 */	
	public void cancel() {
		try {
			shutdown();
		} catch (Exception e) {
			// Any failure, such as shutting down an already closed connection, is logged at debug
			// level and ignored.
			IPapersPlugin.log.debug("could not stop search plugin");
		}		
	}
	
	/**
	 * 動作を停止します．
	 */	
	public void stop(BundleContext context) throws Exception {
		// The bundle context is not used.
		shutdown();
	}	
	/**
	 * キャッシュから，同じ検索時間に検索された論文を取得します。
	 * @param time　検索時間
	 * @return 論文の配列 
	 */
	public ArrayList getPapers(Timestamp time) {
		ArrayList papers = new ArrayList();
		try {
			// Rows match only when searchTime equals the timestamp given to storeInfoToCache
			// exactly; each row then runs a second query through fetchInfo on the same connection.
			PreparedStatement ps = con.prepareStatement("SELECT id,idtype FROM cache WHERE searchTime=?");
			ps.setTimestamp(1, time);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				PaperInfo info = fetchInfo(rs.getString("id"), rs.getString("idtype"));
				Paper paper = new Paper(rs.getString("id"), rs.getString("idtype"), info);
				papers.add(paper);
			}
			rs.close();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			IPapersPlugin.log.error(e.getMessage() +  ":" + e.getSQLState());
		}
		return papers;
	}
	
	/**
	 * 現在のフラグをデータベースにセットします．
	 * @param info
	 */
	public void setFlag(ArticleInfo info) {
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE cache SET flag=? WHERE id=? AND idtype=?");
			ps.setInt(1, info.getFlag());
			ps.setString(2, info.getID());
			ps.setString(3, info.getIDType());
			ps.execute();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			IPapersPlugin.log.error(e.getMessage() +  ":" + e.getSQLState());
		}		
	}
	
	/**
	 * 指定した論文IDの検索回数を記録（1追加）します．
	 * 検索回数は，次検索の際の関連度の計算に利用されます．
	 * @param info 論文情報．ここでは論文IDと論文IDタイプのみ必要です．
	 */
	public int incrementCount(ArticleInfo info) {
		int count = 0;
		try {
			PreparedStatement psSelect = con.prepareStatement("SELECT searchCount FROM cache WHERE id=? and idtype=?");
			psSelect.setString(1, info.getID());
			psSelect.setString(2, info.getIDType());
			ResultSet rs = psSelect.executeQuery();
			// Example: a stored count of 3 becomes 4 and 4 is returned; with no row, 0 becomes 1,
			// the update changes nothing, and 1 is returned.
			if (rs.next()) {
				count = rs.getInt("searchCount");
				rs.close();
			}
			psSelect.close();			
			
			count++;
			PreparedStatement ps = con.prepareStatement("UPDATE cache SET searchCount=? WHERE id=? AND idtype=?");
			ps.setInt(1, count);
			ps.setString(2, info.getID());
			ps.setString(3, info.getIDType());
			ps.execute();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			// On error the value returned is 0 if the select failed, or the incremented count if
			// only the update failed.
			IPapersPlugin.log.error(e.getMessage() +  ":" + e.getSQLState());
		}		
		return count;
	}

	static {
		singleton = new CacheDB();
	}
}
