/*
 * Sends an event to the NFeRecepcaoEvento4 service at the address given to the constructor.
 * nfeRecepcaoEvento writes the header values and the event element's text into a SOAP 1.2 envelope
 * and posts it through XmlUtil.enviaSoap. It then walks the parsed reply for the retEnvEvento
 * element and returns that element wrapped in NfeRecepcaoEventoResult. The nested holders carry
 * the header values and the event element between caller and stub.
 */
package br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

import util.XmlUtil;

// Cliente SOAP 1.2 do servico NFeRecepcaoEvento4
public class RecepcaoEventoStub {

	private static final String NS_WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4";
	private String endereco;

	public RecepcaoEventoStub(String endereco) throws RemoteException {
		this.endereco = endereco;
	}

	public NfeRecepcaoEventoResult nfeRecepcaoEvento(NfeDadosMsg dadosMsg, NfeCabecMsgE cabecalho) throws RemoteException {
		// Both cabecalho and its nfeCabecMsg must be set, and dadosMsg must hold an element, or
		// building the envelope fails with a NullPointerException.
		NfeCabecMsg cabec = cabecalho.nfeCabecMsg;
		String envelope = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Header>"
				+ "<nfeCabecMsg xmlns=\"" + NS_WSDL + "\"><cUF>" + cabec.cUF + "</cUF><versaoDados>" + cabec.versaoDados
				+ "</versaoDados></nfeCabecMsg></soap12:Header><soap12:Body><nfeDadosMsg xmlns=\"" + NS_WSDL + "\">"
				+ dadosMsg.extraElement.toString() + "</nfeDadosMsg></soap12:Body></soap12:Envelope>";
		try {
			String resposta = XmlUtil.enviaSoap(endereco, NS_WSDL + "/nfeRecepcaoEventoNF", envelope);
			// getDescendants(false) leaves out the Envelope root and yields nodes in document
			// order, so the first retEnvEvento found is the one returned.
			Iterator<?> nos = AXIOMUtil.stringToOM(resposta).getDescendants(false);
			while (nos.hasNext()) {
				Object no = nos.next();
				if (no instanceof OMElement && ((OMElement) no).getLocalName().equals("retEnvEvento")) {
					NfeRecepcaoEventoResult resultado = new NfeRecepcaoEventoResult();
					resultado.extraElement = (OMElement) no;
					return resultado;
				}
			}
			// Reaching this point means no element had that local name; the whole reply goes into
			// the exception message.
			throw new RemoteException("Resposta sem retEnvEvento: " + resposta);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Falha na chamada de " + endereco, e);
		}
	}

	public static class NfeDadosMsg {
		private OMElement extraElement;

		public void setExtraElement(OMElement elemento) {
			extraElement = elemento;
		}
	}

	public static class NfeRecepcaoEventoResult {
		private OMElement extraElement;

		public OMElement getExtraElement() {
			return extraElement;
		}
	}

	public static class NfeCabecMsg {
		private String cUF;
		private String versaoDados;

		public void setCUF(String cUF) {
			this.cUF = cUF;
		}

		public void setVersaoDados(String versaoDados) {
			this.versaoDados = versaoDados;
		}
	}

	public static class NfeCabecMsgE {
		private NfeCabecMsg nfeCabecMsg;

		public void setNfeCabecMsg(NfeCabecMsg nfeCabecMsg) {
			this.nfeCabecMsg = nfeCabecMsg;
		}
	}
}
