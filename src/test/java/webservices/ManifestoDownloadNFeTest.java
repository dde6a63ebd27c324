/*
 * Exercises manifestation events and downloads against the local SEFAZ server, with Dialogos
 * capturing messages; both are started once for the class. The cadastro helper gives each test its
 * own download folder and certificate. The baixa helper wraps one key and one option into a single
 * ParametrosDownload and returns what fireDownloadNFe returns. The first test runs a download
 * without manifestation, then a refusal event, then the same event again. The second test checks
 * how BussinessController handles input that is not XML and a tag that is missing. The third test
 * signs an event and verifies the signature with the certificate's public key, then checks that
 * changing the signed content breaks it.
 */
package webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import apoio.Dialogos;
import apoio.ServidorSefaz;
import bussiness.BussinessController;
import interfaceGrafica.ArquivosBaixados;
import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;

// Manifestacao do destinatario: assinatura do evento, recusa, resumo e evento repetido (a ciencia com
// download roda pela tela em PrincipalComponentesTest)
public class ManifestoDownloadNFeTest {

	/**
	 * Same key as the one used in TelaDownloadNfeTest.
	 */
	static final String CHAVE = "35261211222333000181550010000012341482135765";
	// nota destinada a outro CNPJ, que nenhum outro teste manifesta
	static final String CHAVE_OUTRA = "35261245789012000185550020000568011260491735";

	@BeforeClass
	public static void inicia() throws Exception {
		ServidorSefaz.inicia();
		Dialogos.inicia();
	}

	static ModelCadastro cadastro(String cnpj, String pasta) {
		// The formatted CNPJ is derived from the plain digits with getCNPJFormated; the company
		// code is fixed at "52".
		ModelCadastro cadastro = new ModelCadastro("EMPRESA TESTE LTDA", "", BussinessController.getCNPJFormated(cnpj), "", cnpj, "35",
				new File("download-" + pasta).getAbsolutePath() + File.separator, false, "52", 1, 1, new File("radar").getAbsolutePath());
		// The folder is created up front, because the first test checks for a file inside it.
		new File(cadastro.getDownload()).mkdirs();
		cadastro.setCertificado("certs/empresa.p12");
		cadastro.setSenha("123456");
		return cadastro;
	}

	/**
	 * Only the key is set on the note, and an empty opcao means no manifestation is sent.
	 */
	static boolean baixa(ModelCadastro cadastro, ArquivosBaixados baixados, String chave, String opcao) throws Exception {
		RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
		nota.setChave(chave);
		return new ManifestoDownloadNFe(cadastro, "").fireDownloadNFe(Arrays.asList(new ParametrosDownload(nota, opcao)), baixados);
	}

	@Test
	public void recusaNaoBaixaEResumoOuEventoRepetidoEhCritica() throws Exception {
		ModelCadastro cadastro = cadastro("98765432000198", "resumo");
		ArquivosBaixados baixados = new ArquivosBaixados(cadastro.getDownload());

		// sem manifestacao a SEFAZ devolve apenas o resNFe
		assertFalse(baixa(cadastro, baixados, CHAVE_OUTRA, ""));
		// operacao nao realizada: evento aceito, sem tentativa de download
		assertTrue(baixa(cadastro, baixados, CHAVE_OUTRA, "Operação não Realizada"));
		// Waits up to 1000 for a captured message containing "Justificativa".
		assertTrue(Dialogos.espera("Justificativa", 1000));
		assertFalse(new File(cadastro.getDownload() + CHAVE_OUTRA + ".xml").exists());
		// The refused note must not be recorded in the download list either.
		assertFalse(baixados.verificaChave(CHAVE_OUTRA));
		// o mesmo evento outra vez: 573 (duplicidade)
		assertFalse(baixa(cadastro, baixados, CHAVE_OUTRA, "Operação não Realizada"));
	}

	// uma falha do servico chega como IOException e uma tag ausente como valor vazio, sem NullPointerException
	@Test
	public void falhaDoServicoEhIOExceptionETagAusenteEhVazia() throws Exception {
		BussinessController controller = new BussinessController();
		// Both calls get text that is not XML and must throw IOException. If a call returns,
		// fail() raises an AssertionError, which the IOException catch does not swallow, so the
		// test fails. Any other exception also escapes and fails the test.
		for (Callable<String> chamada : Arrays.<Callable<String>>asList(() -> controller.getDownloadNfe("nao e xml", "35"),
				() -> controller.buildManifestacaoNFe("nao e xml", "35"))) {
			try {
				chamada.call();
				fail();
			} catch (IOException e) {
			}
		}
		// The document has no cStat element, so the lookup gives an empty string rather than null.
		assertEquals("", controller.getNodeValueFromDocument(controller.getXmlReturnToDoc("<retDistDFeInt><xMotivo>x</xMotivo></retDistDFeInt>"), "//cStat"));
	}

	@Test
	public void assinaturaDoEventoConfere() throws Exception {
		ModelCadastro cadastro = cadastro("12345678000195", "manifesto");
		KeyStore certificado = ConsultaNFeDestinatario.carregaCertificado(cadastro);
		BussinessController controller = new BussinessController();
		// The expected reference below ("#ID210200" + key + "01") shows the event type 210200 and
		// sequence 01 that this call builds into the Id.
		String evento = controller.getXmlManifestacaoConfirmacaoDaOperacao("1", CHAVE, "91", "1", "12345678000195", "", controller.getDateTemporalType());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS finds nothing and getLocalName
		// returns null.
		factory.setNamespaceAware(true);
		Document assinado = factory.newDocumentBuilder().parse(new InputSource(new StringReader(new ManifestoDownloadNFe(cadastro, "").assina(evento, certificado))));
		Element infEvento = (Element) assinado.getElementsByTagNameNS("*", "infEvento").item(0);
		// A parser without a schema does not know that Id is an ID. Marking it lets the "#ID..."
		// reference resolve to this element.
		infEvento.setIdAttribute("Id", true);
		// Expects the signature to be the element that directly follows infEvento, with no text
		// node between them.
		Element assinatura = (Element) infEvento.getNextSibling();
		assertEquals("Signature", assinatura.getLocalName());

		// The public key comes from the certificate stored under the alias "empresa".
		DOMValidateContext contexto = new DOMValidateContext(certificado.getCertificate("empresa").getPublicKey(), assinatura);
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignature assinaturaXml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		assertTrue(assinaturaXml.validate(contexto));
		assertEquals("#ID210200" + CHAVE + "01", assinaturaXml.getSignedInfo().getReferences().get(0).getURI());

		// alterar o conteudo assinado invalida a assinatura
		infEvento.getElementsByTagNameNS("*", "tpAmb").item(0).setTextContent("2");
		// A freshly unmarshalled signature is validated, because the first XMLSignature object
		// keeps its earlier result.
		assertFalse(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
	}
}
