/*
 * Kinds of document change an update event reports: add, delete and update.
 */
package jp.quadevex.concierge.event;

public enum CCGUpdateType {
	ADD_DOCUMENT,
	DEL_DOCUMENT,
	UPD_DOCUMENT

};
