/*
 * Callback handed one CategoryChangedEvent per category change.
 */
package jp.quadevex.concierge.plugin.labnote;

public abstract class CategoryChangedListener {
	public abstract void categoryChanged(CategoryChangedEvent evt);
}
