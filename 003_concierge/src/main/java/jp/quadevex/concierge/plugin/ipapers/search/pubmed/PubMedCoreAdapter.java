/*
 * Adapts PubMedCore to PaperInfoGetter under the ID type "PubMed". fetchInfo builds a pubmedInfo
 * for the ID, lets PubMedCore fill it, and turns a CoreException into CannotGetPaperInfoException.
 * Because PubMedCore only logs failures that come after the article is read, a returned record may
 * be only partly filled.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

import jp.quadevex.concierge.plugin.ipapers.CannotGetPaperInfoException;
import jp.quadevex.concierge.plugin.ipapers.PaperInfo;
import jp.quadevex.concierge.plugin.ipapers.PaperInfoGetter;

import org.eclipse.core.runtime.CoreException;

/** 
 * PubMed からPapersInfo を作成するクラス. 
 * @see jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedCore PubMedCore 
 * @see jp.quadevex.concierge.plugin.ipapers.PaperInfoGetter PaperInfoGetter 
 */ 
public class PubMedCoreAdapter extends PaperInfoGetter{

	private PubMedCore pubMedCore;

	public PubMedCoreAdapter() {
		super("PubMed");
		this.pubMedCore = new PubMedCore();
	}
	/**
	 * 実際にPubMed に情報を取得しにいく。pubMedCoreを使う。
	 */
	public PaperInfo fetchInfo(String id) throws CannotGetPaperInfoException {
		try {
			pubmedInfo info = new pubmedInfo(id);
			pubMedCore.fetchInfo(info);
			return info;
		} catch (CoreException e) {
			e.printStackTrace();
			throw new CannotGetPaperInfoException(id, this.getIdType());
		}
	}
}
