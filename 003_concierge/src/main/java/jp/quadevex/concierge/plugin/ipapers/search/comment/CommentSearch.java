/*
 * Fetches the comments for one paper from a remote comment service: the locator supplies a port,
 * which is cast to the binding stub, and the stub's array result is copied in order into a new
 * ArrayList. Service and remote errors reach the caller unchanged.
 */
package jp.quadevex.concierge.plugin.ipapers.search.comment;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.xml.rpc.ServiceException;

import jp.ac.suzuka_ct.www.info.lab.aoyama.articleComment.ArticleComment;
import jp.ac.suzuka_ct.www.info.lab.aoyama.articleComment.CommentManagerBindingStub;
import jp.ac.suzuka_ct.www.info.lab.aoyama.articleComment.CommentManagerLocator;

/**
 * コメントサーバに接続しコメントを取得する
 *
 */
public class CommentSearch {
	/**
	 * 論文のidを渡すとコメントを取得する
	 * @param id 論文のdoi|ncid|icid
	 * @param idtype doi|ncid|icid
	 * @return コメントリスト
	 * @throws ServiceException
	 * @throws RemoteException
	 */
    public ArrayList<ArticleComment> comments(String id,String idtype)throws ServiceException, RemoteException{
    	try{
    		ArrayList<ArticleComment> comments = new ArrayList<ArticleComment>();
    		CommentManagerLocator service = new CommentManagerLocator();
    		// The cast throws ClassCastException if the locator returns any other port class.
    		CommentManagerBindingStub stub = (CommentManagerBindingStub) service.getcommentManagerPort();
    		ArticleComment[] results = stub.getArticleComments(id, idtype);
    		// The list keeps the service's order, and an empty array gives an empty list.
    		for(int i=0;i<results.length;i++){
    			comments.add(results[i]);
    		}
    		return comments;
    	}catch (ServiceException e) {
    		throw e;
    	} catch (RemoteException e) {
    		throw e;
    	}
    }
}
