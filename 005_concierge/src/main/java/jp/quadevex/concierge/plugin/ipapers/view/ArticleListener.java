/*
 * Contract for being told when one article is added, when one is removed, or when all are cleared.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.ArticleInfo;

public interface ArticleListener {
    public void articleAdded(ArticleInfo article);
    public void articleRemoved(ArticleInfo article);
    public void articleCleared();
}
