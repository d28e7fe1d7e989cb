/*
 * Resolves an article page URL to a PDF URL, and downloads PDFs to files over HTTP. PDFLocation
 * fetches the page following redirects and records the requested host in targetHostName. For an
 * NCBI host it lets ncbiLink follow an &url= link, then selectJorunalSite picks a JournalPDFSite
 * parser by host name or address and hands it the response body. fetchPDF separately saves a URI's
 * body to a file through copy, but only when the server reports application/pdf.
 */
package jp.quadevex.concierge.plugin.ipapers.download;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;

public class downloadPDF {

	/**
	 * Page to resolve; set at construction and fetched by PDFLocation.
	 */
	private String url;
	/**
	 * Each instance owns a client with its own multi-threaded connection manager, using the
	 * framework's HTTP proxy when one is set.
	 */
	private HttpClient client;
	/**
	 * Null until PDFLocation runs; set from the Host request header, replaced when ncbiLink
	 * follows a link, and read by selectJorunalSite and targetHost.
	 */
	private String targetHostName;

	public downloadPDF(String u){
		url = u;
		client = new HttpClient(new MultiThreadedHttpConnectionManager());

		String proxyHost = FrameworkPlugin.getDefault().GetHttpProxyHost();
		if( ((proxyHost != null) && (proxyHost.length() != 0)) ) {
			// The proxy port setting must parse as an integer, else the constructor throws
			// NumberFormatException.
			int proxyPort = Integer.valueOf(FrameworkPlugin.getDefault().GetHttpProxyPort()).intValue();
			client.getHostConfiguration().setProxy(proxyHost,proxyPort);
		}
	}

	public String targetHost(){
		return targetHostName;
	}

	/**
	 * Reads the current response body for an &url= link and, if one is found, reuses the same
	 * method to request it, so the caller later reads the new response. Request errors are only
	 * printed and leave the logged code at 0.
	 */
	private void ncbiLink(GetMethod method){
        String t = searchJournalSiteLink(method);
        if(t != null){
    		// Frees the first response's connection before the method is executed again.
    		method.releaseConnection();

            int iGetResultCode = 0;
			try {
				// The true flag marks the link as already escaped, so it is used exactly as found
				// in the page.
				method.setURI( new URI( t, true ) );
				iGetResultCode = client.executeMethod( method );
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            if(IPapersPlugin.log.isDebugEnabled())
            	IPapersPlugin.log.debug(new StringBuffer("result code:").append(iGetResultCode).toString());
            targetHostName = getRequestHeader( method, "Host" );
        }
        if(IPapersPlugin.log.isDebugEnabled())
        	IPapersPlugin.log.debug((new StringBuffer("new host:").append(targetHostName)).toString());

	}
	/**
	 * Tests substrings of targetHostName, not the argument; the sole caller passes the same value.
	 * The first match in this order wins, and a host matching none falls through to the address
	 * check.
	 */
	private JournalPDFSite selectJorunalSite(String hostname){
		InetAddress host = null;
		try {
			// A failed lookup is only printed; the address stays null and the Highwire test is
			// skipped.
			host = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// The Highwire test passes when byte 0 is 171 and byte 1 masked with ~3 is 64, covering
		// 171.64.x.x through 171.67.x.x.
		byte[] IPv4address = (host != null) ? host.getAddress() : null;

		if(targetHostName.indexOf("sciencedirect.com")>= 0){
			return new ScienceDirect(hostname);
		} else if(targetHostName.indexOf("journalofvision.org")>= 0){
			return new JournalOfVision(hostname);
		} else if(targetHostName.indexOf("www.pubmedcentral.gov")>=0){
			return new PubMedCentral(hostname);
		} else if(targetHostName.indexOf("www.springerlink.com")>= 0){
			return new Springer(hostname);
		} else if(targetHostName.indexOf("interscience.wiley.com")>= 0){
			return new Interscience(hostname);
		} else if(targetHostName.indexOf("nature.com")>= 0){
			return new Nature(hostname);
		} else if(targetHostName.indexOf("sciencemag.org")>= 0){
			return new Science(hostname);
		} else if(targetHostName.indexOf("oxfordjournals.org")>= 0){
			return new Oxford(hostname); //Oxford Univ Press
		} else if(targetHostName.indexOf("biomedcentral.com")>= 0){
			return new BioMedCentral(hostname);
		} else if(targetHostName.indexOf("mitpressjournals.org")>= 0){
			return new MitPressJournals(hostname);
		} else if(targetHostName.indexOf("blackwell-synergy.com")>= 0) {
			return new BlackwellSynergy(hostname); //Blackwell-synergy.com 
		} else if( (IPv4address != null) && ((IPv4address[0]&255) == 171) && ((IPv4address[1]&~3) == 64) ){
			// sites hosted by Highwire are recognized by their address range
			return new Highwire(hostname);
		} else {
			// The null return makes PDFLocation give null.
			IPapersPlugin.log.error("this site is not impremented yet");
		}
		return null;
	}

    /**
     * Returns the PDF URL for url, or null when no parser matches the host, the parser finds
     * nothing, or an IOException occurs.
     */
    public String PDFLocation() {
        GetMethod method = new GetMethod(url);
        method.setFollowRedirects(true);
        String pdfUri = null;
        try {
            client.executeMethod(method);
            // The Host header of the request just sent names the site to match.
            targetHostName = getRequestHeader( method, "Host" );
            // For NCBI hosts, ncbiLink may replace both the response and targetHostName before a
            // parser is chosen.
            if(targetHostName.indexOf("ncbi.nlm.nih.gov")>0)
            	ncbiLink(method);

            JournalPDFSite js = selectJorunalSite(targetHostName);
            if(js != null) {
                // The body must be parsed here, before the finally block releases the connection.
                InputStream is = method.getResponseBodyAsStream();
                pdfUri = js.PDFlinkOfFile(is);
            } 
        } catch (IOException e) {
        	IPapersPlugin.log.error( e.getMessage() ); 
        } finally {
            method.releaseConnection();
        }
        return pdfUri;
    }

    /**
     * Returns the header's value, or null when the response lacks it.
     */
    public String getResponseHeader( GetMethod method, String key ) {
        Header header = method.getResponseHeader( key );
        if( header == null ) return null;
        return header.getValue();
    }
    /**
     * Same as getResponseHeader, but for a header of the sent request.
     */
    public String getRequestHeader( GetMethod method, String key ) {
        Header header = method.getRequestHeader( key );
        if( header == null ) return null;
        return header.getValue();
    }

    public void fetchPDF(String uri, String PDFfilepath) throws PDFDownloadException{
        GetMethod method = new GetMethod( uri );
        method.setFollowRedirects(true);
        try {
        	int iGetResultCode = client.executeMethod( method );
        	if(IPapersPlugin.log.isDebugEnabled())
        		IPapersPlugin.log.debug(new StringBuffer("result code:").append(iGetResultCode).toString());
        	String contentType;
        	  contentType = getResponseHeader( method, "Content-Type" );

        	// The match is whole-string apart from case, so a value such as application/pdf;
        	// charset=x counts as not PDF.
        	if(contentType != null && contentType.compareToIgnoreCase("application/pdf")==0){
                InputStream is = method.getResponseBodyAsStream();
                FileOutputStream fos = new FileOutputStream(PDFfilepath);
                copy( is, fos );
        	} else {
        		if(IPapersPlugin.log.isDebugEnabled())
        			IPapersPlugin.log.debug((new StringBuffer("content-Type:")).append(contentType).toString());
            	throw(new PDFDownloadException(new StringBuffer("Content-Type is not pdf").append(contentType).toString()));
        	}
        } catch (PDFDownloadException ex) {
			// Only this failure reaches the caller; any other exception is printed and the method
			// returns normally.
			throw ex;
        } catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            method.releaseConnection();
        }
    }

    /**
     * Copies byte by byte until read returns -1, then closes out before in whether or not copying
     * failed. A close failure is thrown after both closes, the input's if both fail, replacing any
     * exception from the loop.
     */
    public void copy( InputStream in, OutputStream out ) throws IOException {
        try {
            int buf;
            while((buf=in.read()) != -1) {
                out.write(buf);
            }
        } finally {
            /* TODO how do error from close ? */
            IOException ioe = null;
            if( out != null ) {
                try {
                    out.close();
                } catch( IOException e ) {
                    ioe = e;
                }
            }
            if( in != null ) {
                try {
                    in.close();
                } catch( IOException e ) {
                    ioe = e;
                }
            }
            if( ioe != null ) {
                throw ioe;
            }
        }
    }

    public String searchJournalSiteLink(GetMethod method){
		Pattern pattern = Pattern.compile("&url=http://\\S+"); 
		String targetUrl = null;

		try{
			InputStream is = method.getResponseBodyAsStream();
			InputStreamReader in = new InputStreamReader(is, "ISO-8859-1");
			BufferedReader br = new BufferedReader(in);
			String line = null;
			while ((line = br.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				if(matcher.find(0)){
					// +5 skips the five characters of &url=, and -1 drops the match's final
					// character.
					targetUrl = line.substring(matcher.start()+5,matcher.end()-1);
					break;
				}
			} 
			br.close();
			in.close();
		}catch (IOException e) {
            e.printStackTrace();
        }
        return targetUrl;
	}
}
