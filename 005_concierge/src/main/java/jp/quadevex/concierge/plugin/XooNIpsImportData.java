/*
 * Pairs an import DOM document with an item ID and at most one attachment path and file ID. IDs
 * that are not passed in come from two static counters shared by all instances, so the first
 * auto-assigned item ID and file ID are both 1. Calling addAttachment again replaces the earlier
 * attachment.
 */
package jp.quadevex.concierge.plugin;

import org.w3c.dom.Document;

public class XooNIpsImportData {

	private org.w3c.dom.Document importdoc = null;
	private int item_id = -1;

	private String attachment_filepath = null;
	/**
	 * Stays -1, with a null path, until addAttachment is called.
	 */
	private int attachment_id = -1;

	/** The last item and file IDs handed out; IDs stay unique within a run, so within one ZIP. */
	private static int last_item_id = 0;
	private static int last_file_id = 0;

	public XooNIpsImportData(org.w3c.dom.Document importdoc) {
		this(importdoc, nextID(true));
	}

	/**
	 * Synchronized so concurrent callers never draw the same number. Item and file counters
	 * advance on their own: two items and one file give items 1 and 2 and file 1.
	 */
	private static synchronized int nextID(boolean item) {
		return item ? ++last_item_id : ++last_file_id;
	}

	public XooNIpsImportData(org.w3c.dom.Document importdoc, int item_id) {
		super();
		this.importdoc = importdoc;
		this.item_id = item_id;
		this.attachment_filepath = null;
		this.attachment_id = -1;
	}

	public int getItemID() {
		return this.item_id;
	}

	public Document getImportDoc() {
		return this.importdoc;
	}

	public void addAttachment(String attachment_filepath, int attachment_id) {
		this.attachment_filepath = attachment_filepath;
		this.attachment_id = attachment_id;
	}

	public void addAttachment(String attachment_filepath) {
		addAttachment(attachment_filepath, nextID(false));
	}

	/**
	 * getFilePath and getFileID simply return the attachment values.
	 */
	public String getFilePath() {
		return getAttachmentFilePath();
	}

	public int getFileID() {
		return getAttachmentID();
	}

	public String getAttachmentFilePath() {
		return this.attachment_filepath;
	}

	public int getAttachmentID() {
		return this.attachment_id;
	}
}
