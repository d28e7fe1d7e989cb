/*
 * Holds a saved PubMed search made of five target/keyword/parameter rows and turns it into a query
 * limited by entry date to the span since the last search. search() builds that string on the
 * caller's thread, then runs it in an Eclipse Job that fetches each hit, records history and moves
 * searchTime forward. On success, the shared smart-search list saves and announces this object.
 * setTimer() repeats search() at the interval from getSearchPeriod(), first firing one interval
 * after searchTime, and cancelTimer() stops it.
 */
package jp.quadevex.concierge.plugin.ipapers;

import java.net.ConnectException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class SmartSearch {
	/**
	 * Start of the [edat] window in pubmedQuery(). It is set to the creation time, then replaced
	 * after each search by the time PubMedCore reports, and setTimer() uses it to place the first
	 * run.
	 */
	Timestamp searchTime;
	private String type;
	String name;
	private String period;

	/**
	 * One criterion row: target picks the PubMed field tag, keyword is the term, and parameter is
	 * a mode such as Exclude or a Year comparison. pubmedQuery() skips the row if any of the three
	 * is null, empty or the text null.
	 */
	public static class SmartQueryItem {
		public String target;
		public String keyword;
		public String parameter;

		public void setTarget(String t) {
			target = t;
		}

		public void setKeyword(String k) {
			keyword = k;
		}

		public void setParameter(String p) {
			parameter = p;
		}

		public String getTarget() {
			return target;
		}

		public String getKeyword() {
			return keyword;
		}

		public String getParameter() {
			return parameter;
		}
	}

	private ArrayList queries = null;
	private Timer timer = null;
	private SearchTask task = null;

	public SmartSearch() {
		// Always starts with five blank rows, which pubmedQuery() skips until they are filled in.
		queries = new ArrayList();
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		queries.add(new SmartQueryItem());
		searchTime = new Timestamp(Calendar.getInstance().getTimeInMillis());
	}

	public int numberOfQuery() {
		return queries.size();
	}

	public SmartQueryItem get(int i) {
		return (SmartQueryItem) queries.get(i);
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

	public String toString() {
		StringBuffer s = new StringBuffer(name + "," + period + "," + searchTime
				+ ",");
		for (int i = 0; i < queries.size(); i++) {
			s.append(((SmartQueryItem) queries.get(i)).target);
			s.append(",");
			s.append(((SmartQueryItem) queries.get(i)).keyword);
			s.append(",");
			s.append(((SmartQueryItem) queries.get(i)).parameter);
			if (i < queries.size() - 1) {
				s.append(",");
			}
		}
		return s.toString();
	}

	public String pubmedQuery() {
		StringBuffer s = new StringBuffer();

		Date now = new Date();
		Date time = new Date(searchTime.getTime());
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");

		// Each filled row becomes one parenthesised term plus a space, with no operator between
		// rows. For example, Author, Smith J, Exclude gives (NOT Smith J[au]) .
		for (int i = 0; i < queries.size(); i++) {
			SmartQueryItem item = (SmartQueryItem) queries.get(i);

			if (item.target == null || item.keyword == null
					|| item.parameter == null
					|| item.target.equalsIgnoreCase("null")
					|| item.keyword.equalsIgnoreCase("null")
					|| item.parameter.equalsIgnoreCase("null")
					|| item.target.equals("") || item.keyword.equals("")
					|| item.parameter.equals("")) {
			} else {

				s.append("(");

				if (item.target.equals("Author")) {
					if (item.parameter.equals("Exclude")) {
						s.append("NOT ");
					}
					s.append(item.keyword);
					s.append("[au]");
				} else if (item.target.equals("Title")) {
					if (item.parameter.equals("Exclude")) {
						s.append("NOT ");
					}
					s.append(item.keyword);
					s.append("[ti]");
				} else if (item.target.equals("Journal")) {
					if (item.parameter.equals("Exclude")) {
						s.append("NOT ");
					}
					s.append(item.keyword);
					s.append("[ta]");
				} else if (item.target.equals("Keyword")) {
					if (item.parameter.equals("Exclude")) {
						s.append("NOT ");
					}
					s.append(item.keyword);
					s.append("[tw]");
				} else if (item.target.equals("Year")) {
					// "Larger than" gives the keyword up to today, "Smaller than" gives
					// 1700:keyword, and anything else gives the keyword up to today.
					if (item.parameter.equals("Larger than")) {
						s.append(item.keyword + ":" + df.format(now));
					} else if (item.parameter.equals("Smaller than")) {
						s.append("1700:" + item.keyword);
					} else {
						s.append(item.keyword + ":" + df.format(now));
					}
					s.append("[dp]");
				} else if (item.target.equals("Publication Type")) {
					if (item.parameter.equals("Exclude")) {
						s.append("NOT ");
					}
					s.append(item.keyword);
					s.append("[pt]");
				}

				s.append(")");
				s.append(" ");

			}

		}

		// The entry-date limit runs from searchTime to today, both as yyyy/MM/dd, so a repeated
		// search returns only records entered since the previous one.
		s.append(" AND ");

		s.append(df.format(time));
		s.append(":");
		s.append(df.format(now));
		s.append("[edat]");

		if (IPapersPlugin.log.isDebugEnabled()) {
			IPapersPlugin.log.debug(s.toString());
		}

		return s.toString();
	}

	public void search() {

		final SmartSearch current = this;

		// The query is built once, before scheduling, so later edits to the rows don't change a
		// job already queued.
		final String query = pubmedQuery();

		Job job = new Job("PubMed Search ") {
			PubMedCore pubmedSearch = new PubMedCore();

			protected IStatus run(IProgressMonitor monitor) {

				// Progress totals 1 unit before the request, 10 after it, and 90/count per article
				// by integer division. For example, 7 hits give 12 each, 95 in all.
				monitor.beginTask("Searching...", 100);

				try {

					monitor.subTask(query);

					if (monitor.isCanceled()) {
						pubmedSearch.cancel();
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);

					ArrayList results = pubmedSearch.search(query);
					// Kept aside until fetching completes; the outer field then starts the next
					// query's [edat] range from this search.
					Timestamp newSearchTime = pubmedSearch.getSearchTime();
					monitor.worked(10);

					if (results != null) {
						int count = results.size();
						int countFromPubMed = count;
						monitor.subTask("Feching " + count
								+ " articles from PubMed");

						for (int i = 0; i < count; i++) {

							ArticleInfo info = new pubmedInfo((String) results
									.get(i));

							// A fetchInfo result of 0 counts as a failed fetch. History is written
							// only when at least one article was fetched.
							if (pubmedSearch
									.fetchInfo((pubmedInfo) info) == 0) {
								countFromPubMed--;
							}
							monitor.subTask((i + 1) + "/" + count + ":"
									+ info.getTitle());

							monitor.worked(90 / count);
						}

						if (countFromPubMed > 0) {
							SearchHistory h = new SearchHistory(name,
									newSearchTime, "SmartSearch");

							IPapersPlugin.searchHistory().addHistory(h);
						}
					}

					// Set even when results is null, so the next window starts at this search. On
					// an exception the old time stays.
					searchTime = newSearchTime;

					monitor.done();

					return Status.OK_STATUS;
				} catch (ConnectException e) {
					if (IPapersPlugin.log.isInfoEnabled()) {
						IPapersPlugin.log.info("search canceled");
					}
					return Status.CANCEL_STATUS;
				} catch (CoreException e) {
					IPapersPlugin.log.error(e.getMessage());
					return e.getStatus();
				} catch (Exception e) {
					IPapersPlugin.log.error(e.getMessage());
					return Status.CANCEL_STATUS;
				}
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// Only an OK result saves the search, with its new searchTime, through
				// updateSmartSearch.
				if (event.getResult().isOK()) {

					if (IPapersPlugin.log.isDebugEnabled()) {
						IPapersPlugin.log.debug("search done");
					}

					IPapersPlugin.smartSearch().updateSmartSearch(current);

				} else {

					if (IPapersPlugin.log.isDebugEnabled()) {
						IPapersPlugin.log.debug(event.getResult());
					}
				}

			}
		});

		job.schedule();
	}

	// Interval between automatic searches, derived from the period setting
	public long getSearchPeriod() {

		long searchPeriod = 0;

		// Comparisons ignore case. 'ones a day'/'Daily' give 86400000 ms (one day), and 'ones a
		// week'/'Weekly' give 604800000 ms (seven days). Every other value gives 2592000000 ms
		// (thirty days), because the inner condition holds for any string.
		if (period.compareToIgnoreCase("ones a day") != 0
				&& period.compareToIgnoreCase("Daily") != 0) {
			if (period.compareToIgnoreCase("ones a week") != 0
					&& period.compareToIgnoreCase("Weekly") != 0) {
				if (period.compareToIgnoreCase("ones a month") != 0
						|| period.compareToIgnoreCase("Monthly") != 0) {
					searchPeriod = 2592000000L;
				}
			} else {
				searchPeriod = 604800000L;
			}
		} else {
			searchPeriod = 86400000L;
		}

		return searchPeriod;
	}

	public void setTimer() {

		// A manual period never starts a timer. task and timer are each created once, so a second
		// call leaves the running schedule as it is.
		if (period.compareToIgnoreCase("manual") != 0) {

			if (task == null) {
				task = new SearchTask(this);
			}

			if (timer == null) {
				timer = new Timer(true);

				long lastSearch = searchTime.getTime();
				long searchPeriod = getSearchPeriod();

				// For example, a daily period puts the first run one day after the last search. If
				// that moment has passed, Timer runs the task at once and then every searchPeriod
				// ms.
				Date nextSearch = new Date((lastSearch + searchPeriod));

				timer.schedule(task, nextSearch, searchPeriod);

				if (IPapersPlugin.log.isInfoEnabled()) {
					IPapersPlugin.log.info("start timer " + name + ": next search is " + nextSearch.toString());
				}
			}
		}
	}

	/**
	 * Stops the timer, so a removed search runs no more.
	 */
	public void cancelTimer() {

		if (timer != null) {
			// The timer field stays set after cancel, so a later setTimer() on this object starts
			// nothing.
			timer.cancel();
		}
	}

	/**
	 * Runs on the daemon Timer thread. search() only schedules a Job, so each tick returns
	 * quickly.
	 */
	private static class SearchTask extends TimerTask {

		private SmartSearch query = null;

		public SearchTask(SmartSearch q) {
			query = q;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			query.search();
		}
	}
}
