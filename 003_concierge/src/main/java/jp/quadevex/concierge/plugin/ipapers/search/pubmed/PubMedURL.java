/*
 * Maps a PubMed record id, under the PubMed id type, to an NCBI E-utilities elink address that
 * requests the publisher's full-text link for that record.
 */
package jp.quadevex.concierge.plugin.ipapers.search.pubmed;

import jp.quadevex.concierge.plugin.ipapers.URLInfoGetter;

public class PubMedURL extends URLInfoGetter {
    public PubMedURL() {
        super(PubMedCore.IDTYPE);
    }

    @Override
    public String getURL(String id) {
        return "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?dbfrom=pubmed&id=" + id + "&retmode=ref&cmd=prlinks";
    }
}
