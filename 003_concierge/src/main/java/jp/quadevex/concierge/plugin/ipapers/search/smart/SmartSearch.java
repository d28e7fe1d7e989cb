/*
 * Holds one saved search, made of five target/keyword/parameter items plus a name, period, type
 * and last search time, and can run it on a schedule. search() builds a PubMed query from this
 * object and runs it through the search factory. It records history and caches any results, then
 * hands itself to SmartSearchList to be saved and announced. setTimer() schedules a daemon Timer
 * whose task calls search() once each period, starting one period after searchTime; cancelTimer()
 * stops it.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.quadevex.concierge.plugin.IPapersPlugin;
import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.search.NoSearchResultsFoundException;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchFactory;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchMethod;
import jp.quadevex.concierge.plugin.ipapers.search.SearchQueryMaker;
import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedQuery;

/**
 * constract a query of system
 *
 */
public class SmartSearch {
	
	/**
	 * contains target, keyword and parameter of one query
	 *
	 */
	public static class SmartQueryItem {		
		public String target;
		public String keyword;
		public String parameter;
		public void setTarget(String t){
			target = t;
		}
		public void setKeyword(String k){
			keyword = k;
		}
		public void setParameter(String p){
			parameter = p;
		}
		
		public String getTarget(){
			return target;
		}
		public String getKeyword(){
			return keyword;
		}
		public String getParameter(){
			return parameter;
		}
	}

	// list of query, five target
	private ArrayList queries = null;
	
	// name of query
	private String name;
	// search period is daily, monthly or weekly
	private String period;
	// when saerch querys?
	private Timestamp searchTime;
	// pubmed? PCT?
	private String type;
	
	// search task timer
	private Timer timer = null;
	private SearchTask task = null;
	
	/**
	 * Always starts with exactly five empty items, so get(0) through get(4) are valid; searchTime
	 * starts at the current time.
	 */
	public SmartSearch() {
		queries = new ArrayList();
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		
		searchTime = new Timestamp(Calendar.getInstance().getTimeInMillis());
		
	}
	
	public int numberOfQuery(){
		return queries.size();
	}
	
	public SmartQueryItem get(int i){
		return (SmartQueryItem)queries.get(i);
	}
	
	public ArrayList getQuery() {
		return queries;
	}

	public Timestamp getSearchTime() {
		return searchTime;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPeriod() {
		return period;
	}
	
	public void setSearchTime(Timestamp time) {
		searchTime = time;
	}
	
	public void setType(String t) {
		type = t;
	}
	
	public void setName(String n) {
		name = n;
	}
	
	public void setPeriod(String p) {
		period = p;		
	}
	
	/**
	 * @return serialized query
	 */
	public String toString(){
		// Writes name, period and searchTime, then target, keyword and parameter for each item,
		// all joined by commas with no escaping, so five items give 3 + 15 = 18 fields; a null
		// field is written as "null".
		StringBuffer s = new StringBuffer(name + "," + period + "," + searchTime + ",");
		
		for(int i = 0 ; i<queries.size(); i++){
			s.append(((SmartQueryItem)queries.get(i)).target);
			s.append(",");
			s.append(((SmartQueryItem)queries.get(i)).keyword);
			s.append(",");
			s.append(((SmartQueryItem)queries.get(i)).parameter);
			if(i < queries.size() - 1)
				s.append(",");
		}
		return s.toString();
	}
	
	/**
	 * search system
	 */
	public void search(){
		PaperSearchFactory paperSearchFactory = PaperSearchFactory.getInstance();
		SearchQueryMaker query = new PubMedQuery();
		query.makeQuery(this);

		ArrayList results;
		Date date = new Date();
		// searchTime is stamped before the query runs, so it moves forward even when the search
		// then fails or finds nothing.
		searchTime = new Timestamp(date.getTime());
		
		try{
			PaperSearchMethod search = paperSearchFactory.paperSearch(query.getType());
			results = search.search(query.getQuery());
			
			// History and cache entries are written only when there are results, but any run that
			// reaches here without an exception saves the query with its new searchTime.
			if(results.size()>0){
				SearchHistory h = new SearchHistory(this.name, searchTime, "SmartSearch");
				SearchHistoryList.getInstance().addHistory(h);				
				for(int i=0; i<results.size(); i++){
					((Paper)results.get(i)).getPaperInfo();
					CacheDB.getInstance().storeInfoToCache((Paper)results.get(i),searchTime);
				}
			}
			SmartSearchList.getInstance().updateSmartSearch(this);
		}catch (NoSearchResultsFoundException e){
			if(IPapersPlugin.log.isInfoEnabled())
				IPapersPlugin.log.error(e.getMessage());						
		}catch (Exception e){
			if(IPapersPlugin.log.isInfoEnabled())
				IPapersPlugin.log.error(e.getMessage());			
		}		
	}

	/**
	 * get interval time,
	 * 
	 * @return time
	 */
	public long getSearchPeriod(){
		long searchPeriod = 0;
		// Case is ignored: "ones a day" or "Daily" gives 86,400,000 ms, "ones a week" or "Weekly"
		// gives 604,800,000 ms, and any other text gives 30 days, 2,592,000,000 ms; period must
		// not be null.
		if(period.compareToIgnoreCase("ones a day") != 0 && period.compareToIgnoreCase("Daily") != 0){
			if(period.compareToIgnoreCase("ones a week") != 0 && period.compareToIgnoreCase("Weekly") != 0) {
				if(period.compareToIgnoreCase("ones a month") != 0 || period.compareToIgnoreCase("Monthly") != 0){
					searchPeriod = 1000L * 60 * 60 * 24 * 30;
				}
			} else {
				searchPeriod = 1000L * 60 * 60 * 24 * 7;
			}
		} else {
			searchPeriod = 1000L * 60 * 60 * 24;
		}
		return searchPeriod;		
	}
	
	/**
	 * start timer
	 */
	public void setTimer(){
		// A "manual" or "Manually" period, in any letter case, never gets a timer. period must be set before
		// this call.
		if(!period.toLowerCase().startsWith("manual")){
			if(task == null)
				task = new SearchTask(this);
			if(timer == null){
				// A daemon timer does not keep the JVM alive, and once timer is set, later calls
				// to setTimer() schedule nothing.
				timer = new Timer(true);
				long lastSearch = searchTime.getTime();
				long period = 0;
				
				// get interval time
				period = getSearchPeriod();
				// The first run comes one period after the last search, e.g. a weekly search last
				// run at noon on a Monday runs next at noon the following Monday; if that date is
				// already past, Timer runs the task at once.
				Date nextSearch = new Date(lastSearch + period);
				// schedule
				timer.schedule(task, nextSearch, period);
				// log
				if(IPapersPlugin.log.isInfoEnabled())
					IPapersPlugin.log.info("start timer " + name + ": next search is " + nextSearch.toString());
			}
		}
	}

	/**
	 * stop timer
	 */
	public void cancelTimer(){
		// A cancelled Timer cannot take new tasks, and this field stays non-null, so a later
		// setTimer() on this object will not restart it.
		if(timer != null)
			timer.cancel();
	}

	// timer task
	private static class SearchTask extends TimerTask{

		private SmartSearch query;
		public SearchTask(SmartSearch q){
			query = q;
		}
		
		/**
		 * Runs on the timer's background thread, so search() and the list update it triggers
		 * happen off the thread that set the timer.
		 */
		public void run() {
			query.search();
		}		
	}

	
}
