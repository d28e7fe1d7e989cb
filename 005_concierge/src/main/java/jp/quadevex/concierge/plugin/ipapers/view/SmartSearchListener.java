/*
 * Callback interface told when a SmartSearch is updated, removed or added, each call passing that
 * search.
 */
package jp.quadevex.concierge.plugin.ipapers.view;

import jp.quadevex.concierge.plugin.ipapers.search.smart.SmartSearch;

public interface SmartSearchListener {
	public void smartUpdate( SmartSearch list );
	public void smartRemove( SmartSearch list );
	public void smartAdded( SmartSearch list );
}
