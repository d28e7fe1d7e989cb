/*
 * Holds the ID of one PubMed article with id type "PubMed" and formats author lists and a
 * per-article link from it; the score is fixed at 0.0 and classifiedTo records nothing.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorListType;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.AuthorType_nlmc;

import jp.quadevex.concierge.plugin.ipapers.search.ArticleInfo;

import org.eclipse.core.runtime.CoreException;

/**
 * PubMedの論文の基本情報を保持する．
 */
public class pubmedInfo extends ArticleInfo {
	
	/**
	 * Final and set to null, so the no-argument getAuthorString always takes its empty-string
	 * branch.
	 */
	private final AuthorListType authors = null;
	
	public pubmedInfo(String _pmid) throws CoreException {

		this.id = _pmid;
		this.idtype = "PubMed";
	}
	
	/*
	 * AuthorListType形式の入力を著者の文字列に変換．
	 */
	public String getAuthorString(AuthorListType authors){
		// Joins "LastName Initials" entries with ", ", so Smith J and Doe A give "Smith J, Doe A";
		// at least one author is required, because an empty array leaves i at 0 and a[0] throws.
		AuthorType_nlmc[] a = authors.getAuthor();
		StringBuffer authorString = new StringBuffer();
		
		int i=0;
		for(i=0; i < a.length-1; i++){
			authorString.append(a[i].getLastName() + " " + a[i].getInitials());
			authorString.append(", ");
		}
		authorString.append(a[i].getLastName() + " " + a[i].getInitials());
		return authorString.toString();
	}
	
	/*
	 * AuthorListTypeデータで格納されている著者リストを文字列に変換．
	 */
	public String getAuthorString(){
		if (authors == null) {
			return "";
		}
		return this.getAuthorString(authors);
	}
	
	/**
	 * 論文ごとのURLを格納.
	 * @return リンク先のURL
	 * 
	 */
	public String getURL() {
		return "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?dbfrom=pubmed&id=" + id + "&retmode=ref&cmd=prlinks";
	}

	/**
	 * 検索スコアの取得．
	 */
	public double getScore() {
		// PubMedは0.0を返す
		return 0.0;
	}

	
	
	/**
	 * 分類されたことを記録する．IDB.classifiedTo の実装
	 * @param category 所属したカテゴリ名
	 */
	public void classifiedTo(String category) {}

}
