/*
 * Builds distDFeInt requests with BussinessController and checks each one by turning the parsed
 * XML into one line: root namespace, the versao attribute, then every child as name=value in
 * document order. It covers the NSU request by CNPJ and by CPF, the request by access key and the
 * CT-e variant.
 */
package bussiness;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

// Pedidos distDFeInt montados pelo BussinessController (NF-e por CNPJ/CPF e CT-e)
public class DistribuicaoXmlTest {

	private BussinessController controller = new BussinessController();

	// namespace, versao e os filhos na ordem do leiaute, como "nome=valor"
	private String leiaute(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element raiz = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		StringBuilder texto = new StringBuilder(raiz.getNamespaceURI() + " " + raiz.getAttribute("versao"));
		for (Node no = raiz.getFirstChild(); no != null; no = no.getNextSibling()) {
			// Every child must share the root's namespace, so a child written without it fails
			// here even if its name and value match.
			assertEquals(raiz.getNamespaceURI(), no.getNamespaceURI());
			// A child that wraps an element, such as distNSU or consChNFe, is written as
			// parent/child=inner text; a leaf is written with its own text.
			Node filho = no.getFirstChild() instanceof Element ? no.getFirstChild() : no;
			texto.append(" ").append(no.getLocalName()).append(filho != no ? "/" + filho.getLocalName() : "").append("=").append(filho.getTextContent());
		}
		return texto.toString();
	}

	@Test
	public void pedidoPorNSUComCnpjOuCpf() throws Exception {
		// The NSU is left-padded with zeros to 15 digits: 1234 becomes 000000000001234 and 0
		// becomes fifteen zeros. With an empty CNPJ the CPF element takes its place.
		assertEquals("http://www.portalfiscal.inf.br/nfe 1.00 tpAmb=1 cUFAutor=35 CNPJ=12345678000195 distNSU/ultNSU=000000000001234",
				leiaute(controller.getXmlEnvioConsultaDestFactory("1", "12345678000195", "", "1234", "35", false)));
		assertEquals("http://www.portalfiscal.inf.br/nfe 1.00 tpAmb=1 cUFAutor=43 CPF=12345678901 distNSU/ultNSU=000000000000000",
				leiaute(controller.getXmlEnvioConsultaDestFactory("1", "", "12345678901", "0", "43", false)));
	}

	@Test
	public void pedidoPorChave() throws Exception {
		assertEquals("http://www.portalfiscal.inf.br/nfe 1.01 tpAmb=1 cUFAutor=35 CNPJ=12345678000195 consChNFe/chNFe=35261211222333000181550010000012341482135765",
				leiaute(controller.getXmlEnvioDownloadPorChave("1", "12345678000195", "", "35261211222333000181550010000012341482135765", "35", false)));
	}

	@Test
	public void pedidoCTe() throws Exception {
		// The last argument set to true moves the request to the cte namespace and keeps the NSU
		// layout.
		assertEquals("http://www.portalfiscal.inf.br/cte 1.00 tpAmb=1 cUFAutor=35 CNPJ=12345678000195 distNSU/ultNSU=000000000000042",
				leiaute(controller.getXmlEnvioConsultaDestFactory("1", "12345678000195", "", "42", "35", true)));
	}
}
