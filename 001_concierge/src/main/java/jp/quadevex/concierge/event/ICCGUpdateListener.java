/*
 * Callback for each document update event; CCGUpdateThread both implements and wraps it.
 */
package jp.quadevex.concierge.event;

public interface ICCGUpdateListener {
	void updated(CCGUpdateEvent event);
}
