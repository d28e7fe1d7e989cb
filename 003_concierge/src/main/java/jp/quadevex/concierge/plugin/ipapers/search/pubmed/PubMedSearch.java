/*
 * Runs a PubMed search through one PubMedCore and turns each returned string into a Paper tagged
 * "PubMed". One form fills a caller's PaperList while reporting progress to an Eclipse monitor;
 * the other returns a plain list for batch use. In the monitored form, every failure cancels the
 * core before the exception is rethrown.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

import java.net.ConnectException;
import java.util.ArrayList;

import jp.quadevex.concierge.plugin.ipapers.Paper;
import jp.quadevex.concierge.plugin.ipapers.PaperList;
import jp.quadevex.concierge.plugin.ipapers.search.NoSearchResultsFoundException;
import jp.quadevex.concierge.plugin.ipapers.search.PaperSearchMethod;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class to invoke PubMed search.
 * This class aces as a wrapper class  of PubMedCore.
 */

public class PubMedSearch extends PaperSearchMethod {

	private PubMedCore pubMedCore;

	/**
	 * コンストラクタ
	 */
	public PubMedSearch(){
		super("PubMed");
		pubMedCore = new PubMedCore();
	}

	/**
	 * PubMedで論文を検索する.
	 * 
	 * @param query 検索クエリ
	 */
	public void search(PaperList papers, String query, IProgressMonitor monitor)
	    throws Exception {

		monitor.beginTask("Searching...", 100);
		// A cancellation already requested only calls pubMedCore.cancel(); the search below still
		// runs.
		if (monitor.isCanceled()) {
			pubMedCore.cancel();
		}

		try{
			monitor.subTask(query);
			monitor.worked(1);
		
			ArrayList results = pubMedCore.search(query);
			monitor.worked(10);
			// The list is cleared only after the core search returns, so a failed search leaves
			// the caller's earlier papers in place.
			papers.clear();
			
			// 検索結果の取得
			Paper paper;
			for(int i=0; i<results.size(); i++){
				paper = new Paper((String)results.get(i), "PubMed");
				papers.addPaper(paper);
				monitor.subTask((i+1) + "/" + results.size() + ":" + paper.getPaperInfo().getTitle());
				// Integer division spreads 90 units over the results, so 7 results give 12 each
				// and 84 in all; an empty result never enters the loop, so the divisor is never
				// zero.
				monitor.worked(90/results.size());

			}
		}
		catch(NoSearchResultsFoundException e){
			pubMedCore.cancel();
			throw(e);
		}
		catch(ConnectException e){
			pubMedCore.cancel();
			throw(e);
		}
		catch(CoreException e){
			pubMedCore.cancel();
			throw(e);
		}
		catch(Exception e){
//			Driver Cancel 処理
			pubMedCore.cancel();
			throw(e);
		}
		// Reached only on success; an exception leaves the monitor without done().
		monitor.done();
	}
	
	/**
	 * バッチ処理などで使用する場合の利便性向上
	 * 
	 * @param query
	 * @return 検索結果のPaperInfo
	 */
	public ArrayList search(String query){
		ArrayList papers = new ArrayList();
		
		try {
			ArrayList results = pubMedCore.search(query);
			// 検索結果の取得
			Paper paper;
			for(int i=0; i<results.size(); i++){
				paper = new Paper((String)results.get(i), "PubMed");
				papers.add(paper);
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller gets whatever Papers were built
			// before the failure, possibly none.
			e.printStackTrace();
		}
	
		return(papers);
	}

	

}
