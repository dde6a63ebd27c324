/*
 * Gives a client for the distribution operation as an anonymous class that keeps no state of its
 * own. Each call serializes the request element into a SOAP 1.2 body and posts it through
 * XmlUtil.enviaSoap to the fixed endpoint with the operation's action. It then parses the reply
 * and hands back only the retDistDFeInt element, as XML text.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import util.XmlUtil;

// Cliente SOAP 1.2 do servico NFeDistribuicaoDFe do Ambiente Nacional
public class NFeDistribuicaoDFeLocator {

	private static final String ENDERECO = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
	private static final String NS_WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";

	public NFeDistribuicaoDFeSoap getNFeDistribuicaoDFeSoap() throws ServiceException {
		return new NFeDistribuicaoDFeSoap() {
			public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult nfeDistDFeInteresse(NfeDistDFeInteresseNfeDadosMsg nfeDadosMsg) throws RemoteException {
				try {
					// texto drops the XML declaration, which could not legally appear inside the
					// envelope body.
					String envelope = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
							+ "<nfeDistDFeInteresse xmlns=\"" + NS_WSDL + "\"><nfeDadosMsg>" + texto(nfeDadosMsg.getConteudo())
							+ "</nfeDadosMsg></nfeDistDFeInteresse></soap12:Body></soap12:Envelope>";

					String resposta = XmlUtil.enviaSoap(ENDERECO, NS_WSDL + "/nfeDistDFeInteresse", envelope);

					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					// The '*' wildcard finds retDistDFeInt in whatever namespace the reply uses;
					// item(0) is null when no such element exists.
					Node retorno = factory.newDocumentBuilder().parse(new InputSource(new StringReader(resposta)))
							.getElementsByTagNameNS("*", "retDistDFeInt").item(0);
					if (retorno == null)
						throw new RemoteException("Resposta sem retDistDFeInt: " + resposta);
					return new NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(texto(retorno));
				} catch (RemoteException e) {
					throw e;
				} catch (Exception e) {
					throw new RemoteException("Falha na chamada de " + ENDERECO, e);
				}
			}
		};
	}

	private static String texto(Node no) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter xml = new StringWriter();
		transformer.transform(new DOMSource(no), new StreamResult(xml));
		return xml.toString();
	}
}
