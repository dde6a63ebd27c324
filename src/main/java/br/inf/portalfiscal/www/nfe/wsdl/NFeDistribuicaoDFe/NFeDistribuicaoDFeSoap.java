/*
 * One-operation contract, implemented by the anonymous client that NFeDistribuicaoDFeLocator
 * returns.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.rmi.RemoteException;

public interface NFeDistribuicaoDFeSoap {

	NfeDistDFeInteresseResponseNfeDistDFeInteresseResult nfeDistDFeInteresse(NfeDistDFeInteresseNfeDadosMsg nfeDadosMsg) throws RemoteException;
}
