package jp.quadevex.concierge.plugin.ipapers.download;

/** Thrown when a PDF could not be fetched, e.g. the answer is not a PDF. */
public class PDFDownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFDownloadException(String message) {
		super(message);
	}
}
