// Stand-in for the generated E-utilities SOAP client (called members only); see EUtilsServiceSoapStub.
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.rmi.RemoteException;

import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.efetch.EFetchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

public interface EUtilsServiceSoap {
	ESearchResult run_eSearch(ESearchRequest parameters) throws RemoteException;

	EFetchResult run_eFetch(EFetchRequest parameters) throws RemoteException;

	ESummaryResult run_eSummary(ESummaryRequest parameters) throws RemoteException;
}
