package jp.quadevex.concierge.plugin.ipapers.view;

import java.io.File;

import jp.quadevex.concierge.plugin.ipapers.download.PDFDownloadException;
import jp.quadevex.concierge.plugin.ipapers.download.downloadPDF;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Fetches a PDF into a file, reporting to a progress monitor (the download job's, or its own
 * dialog's when opened).
 */
public class PDFProgressDialog extends ProgressMonitorDialog {
	private final String filelocation;

	public PDFProgressDialog(Shell shell, String filelocation) {
		super(shell);
		this.filelocation = filelocation;
	}

	/** Saves the PDF at uri to the file; throws when no PDF was written. */
	public void run(String uri, IProgressMonitor monitor) throws PDFDownloadException {
		monitor.beginTask("Downloading " + uri, IProgressMonitor.UNKNOWN);
		try {
			File file = new File(filelocation);
			file.delete();
			new downloadPDF(uri).fetchPDF(uri, filelocation);
			if (!file.exists()) throw new PDFDownloadException("no PDF at " + uri);
		} finally {
			monitor.done();
		}
	}
}
