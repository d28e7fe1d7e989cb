/*
 * Resolves the URL of an article's PDF on a journal host by scanning an HTML page. PDFlinkOfFile
 * reads the page line by line and stops at the first line that holds either a direct PDF path or
 * an abstract frame-page path. A PDF path becomes an absolute http URL on hostname. A frame page
 * is first requested through the HttpClient built in the constructor, with any proxy from the
 * framework preferences, and is then resolved by a downloadPDF built for it.
 */
package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

public class Nature extends JournalSite implements JournalPDFSite {
	private HttpClient client;

	public Nature(String host) {
		hostname = host;
		client = new HttpClient(new MultiThreadedHttpConnectionManager());

		String proxyHost = FrameworkPlugin.getDefault().GetHttpProxyHost();
		if (proxyHost != null && proxyHost.length() != 0) {
			// The port preference is parsed only when a proxy host is set; a non-numeric port
			// throws NumberFormatException out of the constructor.
			int proxyPort = Integer.valueOf(FrameworkPlugin.getDefault()
					.GetHttpProxyPort()).intValue();
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
		}
	}

	public String PDFlinkOfFile(InputStream inputStream) {
		String link = null;
		BufferedReader br = null;
		try {
			InputStreamReader in = new InputStreamReader(inputStream, "ISO-8859-1");
			br = new BufferedReader(in);
			String line = null;
			Pattern pattern = Pattern.compile("/\\w+/journal/v\\d+/n\\d+/pdf/\\S+\\.pdf");
			Pattern framelink = Pattern.compile("/\\w+/journal/v\\d+/n\\d+/abs/\\S+_l\\.html");
			while ((line = br.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				Matcher matcherFramelink = framelink.matcher(line);
				if (matcher.find(0)) {
					link = new StringBuffer("http://").append(hostname).append(line.substring(matcher.start(), matcher.end())).toString();
					break;
				}
				else if(matcherFramelink.find(0)){
					String frameLinkURL = new StringBuffer("http://").append(hostname).append(line.substring(matcherFramelink.start(), matcherFramelink.end())).toString();
					downloadPDF dl = new downloadPDF(frameLinkURL);
					GetMethod method = new GetMethod(frameLinkURL);
					try {
						int iGetResultCode = client.executeMethod(method);
						if (IPapersPlugin.log.isDebugEnabled()) {
							IPapersPlugin.log.debug(new StringBuffer("result code:").append(iGetResultCode).toString());
						}
					} finally {
						method.releaseConnection();
					}
					// The result is whatever dl.PDFLocation returns. If the GET throws, the
					// IOException is caught below and null is returned, since link is assigned
					// only after the request.
					link = dl.PDFLocation();
					break;
				}
			}
			br.close();
			in.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return link;
	}
}
