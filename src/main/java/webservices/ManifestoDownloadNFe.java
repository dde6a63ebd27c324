/*
 * Runs manifestation and download over a list of notes, loading the certificate once up front;
 * that load also sets the HTTPS client key. For each note, the chosen option text picks an event,
 * which assina signs before it is sent and checked for status 135 or 136. Denial and not-performed
 * events end that note there. Every other note is then requested by key, and each full procNFe
 * returned is unpacked into the download folder and added to the ArquivosBaixados cache. The
 * method returns false when any step for any note fell short, and abortar stops the run between
 * notes.
 */
package webservices;

import interfaceGrafica.ArquivosBaixados;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import bussiness.BussinessController;
import model.ModelCadastro;
import model.ParametrosDownload;

// Envia o evento de manifestacao escolhido para cada nota e transfere o XML das notas liberadas
public class ManifestoDownloadNFe {

	private ModelCadastro cadastro;
	private BussinessController controller = new BussinessController();
	/**
	 * Declared volatile so a call to abortar from another thread is seen. It is tested once per
	 * note, so the current note always finishes first.
	 */
	private volatile boolean abortado = false;

	public ManifestoDownloadNFe(ModelCadastro cadastro, String local) {
		this.cadastro = cadastro;
	}

	public boolean fireDownloadNFe(List<ParametrosDownload> listaNotas, ArquivosBaixados arquivosBaixados) throws IOException, JAXBException {
		// Starts true and is only ever set to false, so one failed note marks the whole run.
		boolean semCriticas = true;
		KeyStore certificado;
		try {
			certificado = ConsultaNFeDestinatario.carregaCertificado(cadastro);
		} catch (Exception e) {
			// Any certificate load failure, such as a wrong password, surfaces as this
			// IOException.
			throw new IOException("Certificado inválido", e);
		}

		String cnpj = cadastro.getCnpjSemMascara();
		String cpf = cadastro.getCpfSemMascara();

		for (ParametrosDownload parametro : listaNotas) {
			if (abortado)
				break;
			String chave = parametro.getNota().getChave();
			// A null option becomes empty, matches no branch, and leaves evento null, so the note
			// goes straight to the download request.
			String opcao = parametro.getOpcaoManifestacao() == null ? "" : parametro.getOpcaoManifestacao();
			String idLote = String.valueOf(System.currentTimeMillis());
			String evento = null;

			if (opcao.equals("Ciência da Operação")) {
				evento = controller.getXmlManifestacaoCienciaDaOperacao(idLote, chave, "91", "1", cnpj, cpf, controller.getDateTemporalType());
			} else if (opcao.equals("Confirmação de Operação")) {
				evento = controller.getXmlManifestacaoConfirmacaoDaOperacao(idLote, chave, "91", "1", cnpj, cpf, controller.getDateTemporalType());
			} else if (opcao.equals("Desconhecimento de Operação")) {
				evento = controller.getXmlManifestacaoDesconhecimentoDaOperacao(idLote, chave, "91", "1", cnpj, cpf, controller.getDateTemporalType());
			} else if (opcao.equals("Operação não Realizada")) {
				// The dialog blocks this loop until answered; Cancel returns null, which is passed
				// on as the justification.
				String justificativa = JOptionPane.showInputDialog(null, "Justificativa da operação não realizada da nota " + chave + ":",
						"Operação não Realizada", JOptionPane.QUESTION_MESSAGE);
				evento = controller.getXmlManifestacaoOperacaoNaoRealizada(idLote, chave, "91", "1", cnpj, cpf, controller.getDateTemporalType(),
						justificativa);
			}

			if (evento != null) {
				Document retorno = controller.getXmlReturnToDoc(controller.buildManifestacaoNFe(assina(evento, certificado), cadastro.getUF()));
				// 135/136: evento registrado
				String cStat = controller.getNodeValueFromDocument(retorno, "//retEvento/infEvento/cStat");
				// A rejected event marks the run but does not by itself stop the download attempt
				// below.
				if (!cStat.equals("135") && !cStat.equals("136"))
					semCriticas = false;
				// Desconhecimento e operacao nao realizada nao liberam o download
				if (evento.contains("<tpEvento>210220") || evento.contains("<tpEvento>210240"))
					continue;
			}

			String envio = controller.getXmlEnvioDownloadPorChave("1", cnpj, cpf, chave, cadastro.getUF(), false);
			Document retorno = controller.getXmlReturnToDoc(controller.getDownloadNfe(envio, cadastro.getUF()));
			NodeList docs = retorno.getElementsByTagName("docZip");
			// Any status other than 138 counts as a failure, and the loop moves on to the next
			// note.
			if (!controller.getNodeValueFromDocument(retorno, "//cStat").equals("138")) {
				semCriticas = false;
				continue;
			}
			for (int i = 0; i < docs.getLength(); i++) {
				Element docZip = (Element) docs.item(i);
				// Sem manifestacao a SEFAZ devolve apenas o resumo (resNFe)
				if (docZip.getAttribute("schema").startsWith("procNFe")) {
					// The path is plain concatenation, so getDownload() has to end with a
					// separator. The file is named after the key, which is how ArquivosBaixados
					// later recognizes it.
					controller.CreateNFeXmlArchive(ConsultaNFeDestinatario.descompacta(docZip.getTextContent()), cadastro.getDownload() + chave + ".xml");
					arquivosBaixados.adicionaChave(chave);
				} else {
					// Any other schema marks the run.
					semCriticas = false;
				}
			}
		}
		return semCriticas;
	}

	public void abortar() {
		abortado = true;
	}

	// Assinatura XMLDSig de cada infEvento (envelopada, C14N, RSA-SHA1), inserida no evento
	String assina(String xml, KeyStore keyStore) throws IOException {
		try {
			PrivateKey chavePrivada = null;
			X509Certificate certificado = null;
			Enumeration<String> aliases = keyStore.aliases();
			// Every key entry is visited, and the last one enumerated wins; its key is read with
			// the keystore password.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					chavePrivada = (PrivateKey) keyStore.getKey(alias, cadastro.getSenha().toCharArray());
					certificado = (X509Certificate) keyStore.getCertificate(alias);
				}
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS lookups and for the
			// signature to see the event namespace.
			factory.setNamespaceAware(true);
			Document documento = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

			XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transformacoes = Arrays.asList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					fabrica.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
			KeyInfoFactory keyInfo = fabrica.getKeyInfoFactory();

			// Each evento gets its own signature, which DOMSignContext appends as the last child
			// of that evento.
			NodeList eventos = documento.getElementsByTagNameNS("*", "evento");
			for (int i = 0; i < eventos.getLength(); i++) {
				Element evento = (Element) eventos.item(i);
				Element infEvento = (Element) evento.getElementsByTagNameNS("*", "infEvento").item(0);
				// Declaring Id as an ID attribute lets the "#Id" reference resolve; without it,
				// the reference cannot be dereferenced and signing fails.
				infEvento.setIdAttribute("Id", true);

				// The reference digests infEvento with SHA-1 after the enveloped transform and
				// inclusive C14N.
				Reference referencia = fabrica.newReference("#" + infEvento.getAttribute("Id"), fabrica.newDigestMethod(DigestMethod.SHA1, null),
						transformacoes, null, null);
				SignedInfo signedInfo = fabrica.newSignedInfo(
						fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
						fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(referencia));
				// KeyInfo carries the X509 certificate, so the receiver can verify the signature
				// with its public key.
				fabrica.newXMLSignature(signedInfo,
						keyInfo.newKeyInfo(Collections.singletonList(keyInfo.newX509Data(Collections.singletonList(certificado)))))
						.sign(new DOMSignContext(chavePrivada, evento));
			}

			StringWriter assinado = new StringWriter();
			// The whole document, signatures included, is written back as text, and the default
			// transformer keeps the XML declaration.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(assinado));
			return assinado.toString();
		} catch (Exception e) {
			// Any parsing, key or signing failure is reported as one IOException.
			throw new IOException("Falha ao assinar o evento", e);
		}
	}
}
