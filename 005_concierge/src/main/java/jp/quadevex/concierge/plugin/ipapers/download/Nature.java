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
		if( ((proxyHost != null) && (proxyHost.length() != 0)) ) {
			// A proxy port setting that is not numeric makes Integer.valueOf throw
			// NumberFormatException out of the constructor.
			int proxyPort = Integer.valueOf(FrameworkPlugin.getDefault().GetHttpProxyPort()).intValue();
			client.getHostConfiguration().setProxy(proxyHost,proxyPort);
		}
	}
	public String PDFlinkOfFile(InputStream is) {
		String link = null;
		BufferedReader br = null;
		try{
			InputStreamReader in = new InputStreamReader(is, "ISO-8859-1");
			br = new BufferedReader(in);
			String line = null;
			Pattern pattern = Pattern.compile("/\\w+/journal/v\\d+/n\\d+/pdf/\\S+\\.pdf");
			Pattern framelink = Pattern.compile("/\\w+/journal/v\\d+/n\\d+/abs/\\S+_l\\.html");
			// On a line holding both forms the direct PDF path wins, because it is tested first.
			while ((line = br.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				Matcher matcherFramelink = framelink.matcher(line);
				if(matcher.find(0)) {
					link = new StringBuffer("http://").append(hostname).append(line.substring(matcher.start(),matcher.end())).toString();
				    break;
				} else if (matcherFramelink.find(0)) { // abstract page shown in a frame: resolve the PDF from the framed page
					String frameLinkURL = new StringBuffer("http://").append(hostname).append(line.substring(matcherFramelink.start(),matcherFramelink.end())).toString();
					System.err.println(frameLinkURL);
					downloadPDF dl = new downloadPDF(frameLinkURL);  //PDF URL interpretation
			        GetMethod method = new GetMethod( frameLinkURL );

		            try {
		            	// Only the result code of this request is logged and its body is not read;
		            	// the returned link comes from dl.PDFLocation, which fetches the frame URL
		            	// again with its own client.
		            	int iGetResultCode = client.executeMethod( method );
		            	if(IPapersPlugin.log.isDebugEnabled())
		            		IPapersPlugin.log.debug(new StringBuffer("result code:").append(iGetResultCode).toString());
		            } finally {
		            	method.releaseConnection();
		            }
		            link = dl.PDFLocation();
				    break;
				}
			} 
			// Skipped when an IOException is thrown above; the method then returns link as it
			// stood.
			br.close();
			in.close();
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return link;
	}
}
