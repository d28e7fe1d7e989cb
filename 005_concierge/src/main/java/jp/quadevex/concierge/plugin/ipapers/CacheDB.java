/*
 * Keeps article records in a file-based HSQLDB database in an ipapers folder under the framework's
 * local database directory. The constructor opens one connection and creates the cache table if it
 * is absent; each other method prepares a statement on that connection, runs it and commits. Rows
 * are looked up by the pair of id and idtype, and the searchTime column ties together the rows
 * stored for one search. Outside the constructor and shutdown, SQL failures are logged and
 * swallowed, so callers get defaults such as 0 or an empty list.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.osgi.framework.BundleContext;

/**
 * TODO
 * このクラスはもはやCacheではなく
 * DBとなっている。
 */
public class CacheDB {
	/**
	 * The one connection shared by all methods; it is opened in the constructor and closed by
	 * shutdown.
	 */
	private Connection con;
	
	public CacheDB() throws ClassNotFoundException, SQLException {
		String dbdir = FrameworkPlugin.getLocalDatabaseDirectory()+System.getProperty("file.separator")+"ipapers";
		File db = new File(dbdir);
		if(!db.exists()){
			// mkdir creates only the last folder, and its result is not checked.
			db.mkdir();
		}
		
		try {
			// Loading the driver class registers it with DriverManager so the jdbc:hsqldb URL
			// below resolves; a file URL makes HSQLDB keep the data in files in that folder.
			Class.forName( "org.hsqldb.jdbcDriver" );
			con = DriverManager.getConnection( "jdbc:hsqldb:file:"+dbdir+System.getProperty("file.separator")+"SearchCache.db", "sa", "");
			
		}catch(ClassNotFoundException e){
			IPapersPlugin.log.fatal("ERROR: failed to load HSQLDB JDBC driver.");
			throw e;
		}catch(SQLException e){
			IPapersPlugin.log.fatal("ERROR: failed to get connection to db, "+e.getMessage()+","+e.getSQLState());
			throw e;
		}
		try {
			// The table has no key or unique constraint, so inserting the same id and idtype twice
			// yields two rows, and the lookups below read only the first row returned.
			PreparedStatement ps = con.prepareStatement("create table cache (id int, idtype varchar(64), author varchar, title varchar, journal varchar(256), volume varchar(32), issue varchar(32), pages varchar(32), year char(4), abstract varchar, searchCount int, searchTime timestamp, flag int)");
			ps.execute();
			ps.close();
			con.commit();
		} catch (SQLException e) {
			// S0001: the table already exists
			if(!e.getSQLState().equals("S0001")){
				IPapersPlugin.log.warn("failed to create table cache, "+e.getMessage()+","+e.getSQLState() );
				throw e;
			}
		}
	}

	/**
	 * Returns 0 when no row matches or the query fails.
	 */
	public int searchCount(pubmedInfo info){
		int searchCount = 0;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT searchCount FROM cache WHERE id=? and idtype=?");
			ps.setString(1, info.getID());
			ps.setString(2, info.getIDType());
			ResultSet rs = ps.executeQuery();
			if(rs.next() ){
				searchCount = rs.getInt("searchCount");
				rs.close();
			}
			ps.close();
			con.commit();
		} catch(SQLException e) {		
			IPapersPlugin.log.error("could not fetch"+e.getMessage() );
		}
		return searchCount;
	}
	
	/**
	 * Overwrites info's fields with the stored row when one matches and leaves info unchanged
	 * otherwise; filepath, URL and the ids table are not stored, so they are not restored. The
	 * setFlag call writes back to this database through IPapersPlugin.cache() whenever the stored
	 * flag differs from the current one.
	 */
	public void fetchInfoFromCache(ArticleInfo info){
		try {
			PreparedStatement ps = con.prepareStatement("SELECT id,idtype,author,title,journal,volume,issue,pages,year,abstract,searchCount,flag FROM cache WHERE id=? and idtype=?");
			ps.setString(1, info.getID());
			ps.setString(2, info.getIDType());
			ResultSet rs = ps.executeQuery();
			if(rs.next() ){
				info.setID( rs.getString("id") );
				info.setIDType( rs.getString("idtype") );
				info.setAuthor( rs.getString("author") );
				info.setTitle( rs.getString("title") );
				info.setJournal( rs.getString("journal") );
				info.setAbstract( rs.getString("abstract") );
				info.setVolume( rs.getString("volume") );
				info.setYear( rs.getString("year") );
				info.setIssue( rs.getString("issue") );
				info.setPages( rs.getString("pages") );
				info.setCount( rs.getInt("searchCount") );
				info.setFlag( rs.getInt("flag") );
				rs.close();
			}
			ps.close();
			con.commit();
		} catch(SQLException e) {
			IPapersPlugin.log.error("could not fetch, "+e.getMessage()+","+e.getSQLState() );
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Always inserts a new row, so storing an article that is already cached adds another row;
	 * searchTime marks the search the row came from and is what getArticles matches on.
	 */
	public void storeInfoToCache(ArticleInfo info, Timestamp searchTime){
		try {
			PreparedStatement ps = con.prepareStatement("insert into cache (id, idtype, author, title, journal, volume, issue, pages, year, abstract, searchCount, searchTime, flag) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			ps.setString(1, info.getID());
			ps.setString(2, info.getIDType());
			ps.setString(3, info.getAuthor());
			ps.setString(4, info.getTitle());
			ps.setString(5, info.getJournal());
			ps.setString(6, info.getVolume());
			ps.setString(7, info.getIssue());
			ps.setString(8, info.getPages());
			ps.setString(9, info.getYear());
			ps.setString(10, info.getAbstract());
			ps.setInt(11, info.getCount());
			ps.setTimestamp(12, searchTime);
			ps.setInt(13, info.getFlag());
			
			ps.execute();
			ps.close();
			con.commit();
		} catch(SQLException e) {
			IPapersPlugin.log.error("could not store");
		}
	}
	
	/**
	 * Commits first; SHUTDOWN then makes HSQLDB close the database and write its files, and the
	 * connection is closed last. After this the other methods fail and only log.
	 */
	public void shutdown() throws Exception {
		con.commit();
		con.createStatement().execute("SHUTDOWN;");
		con.close();
	}

	/**
	 * Same as shutdown, except that a failure is only logged at debug level.
	 */
	public void cancel(){
		try{
			shutdown();
		}catch(Exception e){
			IPapersPlugin.log.debug("could not stop search plugin");
		}
	}
	
	public void stop(BundleContext context) throws Exception {
		shutdown();
	}
	
	/**
	 * Returns the id strings of rows whose searchTime equals the history's timestamp exactly; an
	 * empty list means no match or a failed query.
	 */
	public ArrayList getArticles(SearchHistory history) {
		IPapersPlugin.log.debug("fetch from history Cache");
		ArrayList ids = new ArrayList();
		
		try{
			PreparedStatement ps = con.prepareStatement("SELECT id FROM cache WHERE searchTime=?");
			ps.setTimestamp(1, history.getSearchTime());
			ResultSet rs = ps.executeQuery();
			while(rs.next() ){
				ids.add( rs.getString("id"));
			}
			rs.close();
			ps.close();
			con.commit();
		} catch(SQLException e) {
			IPapersPlugin.log.error(e.getMessage()+":"+e.getSQLState());
		}
		
		return ids;
	}

	/**
	 * Updates every row with this id and idtype; when none exists nothing changes and no error is
	 * raised.
	 */
	public void setFlag(ArticleInfo info){
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE cache SET flag=? WHERE id=? AND idtype=?");
			ps.setInt(1, info.getFlag());
			ps.setString(2, info.getID());
			ps.setString(3, info.getIDType());
			ps.execute();
			ps.close();
			con.commit();
		} catch(SQLException ese) {
			IPapersPlugin.log.error(ese.getMessage()+":"+ese.getSQLState());
		}
	}
	
	/**
	 * Reads the stored count, adds one and writes it back in two statements: with a stored 3 it
	 * writes and returns 4. With no row the UPDATE changes nothing, but 1 is still returned; on
	 * failure the value reached so far is returned.
	 */
	public int incrementCount(ArticleInfo info){
		int count = 0;
		try {
			PreparedStatement psSelect = con.prepareStatement("SELECT searchCount FROM cache WHERE id=? and idtype=?");
			psSelect.setString(1, info.getID());
			psSelect.setString(2, info.getIDType());
			ResultSet rs = psSelect.executeQuery();
			if(rs.next() ){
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
		} catch(SQLException ese) {
			IPapersPlugin.log.error(ese.getMessage()+":"+ese.getSQLState());
		}
		return count;
	}
}
