/*
 * Parses the request XML once, namespace-aware, in the constructor, so malformed input fails there
 * rather than at send time. Only code in this package reads the parsed root element, through the
 * package-private getter.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Conteudo de nfeDadosMsg: o distDFeInt ja em forma de elemento
public class NfeDistDFeInteresseNfeDadosMsg {

	private Element conteudo;

	public NfeDistDFeInteresseNfeDadosMsg(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		conteudo = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	Element getConteudo() {
		return conteudo;
	}
}
