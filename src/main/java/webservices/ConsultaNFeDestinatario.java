/*
 * Fetches the documents addressed to the registration's CNPJ or CPF, resuming from the last NSU
 * kept in the database. getConsulta installs the certificate for HTTPS, then asks again and again,
 * each reply's ultNSU becoming the start of the next request. It stops when the reply status is
 * not 138, when ultNSU reaches maxNSU, or when abortar is called. Each NF-e or CT-e document is
 * unpacked, summarized, saved with its NSU and returned in the list; ManifestoDownloadNFe reuses
 * the certificate and unpacking helpers.
 */
package webservices;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import DAO.DAOConsultaNFe;
import bussiness.BussinessController;
import model.ModelCadastro;
import model.RetornoConsultaDestinatario;
import util.XmlUtil;

// Consulta na SEFAZ os documentos destinados ao CNPJ/CPF a partir do ultimo NSU gravado
public class ConsultaNFeDestinatario {

	private ModelCadastro cadastro;
	private DAOConsultaNFe bancoDados;
	private BussinessController controller = new BussinessController();
	/**
	 * Declared volatile so that abortar, called from another thread, is seen by the running loop.
	 */
	private volatile boolean abortado = false;

	public ConsultaNFeDestinatario(ModelCadastro cadastro, String local) {
		this.cadastro = cadastro;
		this.bancoDados = new DAOConsultaNFe(local, cadastro);
	}

	public List<RetornoConsultaDestinatario> getConsulta() throws Exception {
		List<RetornoConsultaDestinatario> lista = new ArrayList<RetornoConsultaDestinatario>();
		// This must come before the first request, because it sets the default HTTPS socket
		// factory for the whole process, carrying the client certificate.
		carregaCertificado(cadastro);

		String ultNSU = bancoDados.getUltimoNSU();
		// With no stored NSU, the query starts from 0.
		if (ultNSU.isEmpty())
			ultNSU = "0";
		String maxNSU = ultNSU;

		do {
			String envio = controller.getXmlEnvioConsultaDestFactory("1", cadastro.getCnpjSemMascara(), cadastro.getCpfSemMascara(), ultNSU,
					cadastro.getUF(), cadastro.isCTe());
			Document retorno = controller.getXmlReturnToDoc(controller.getDownloadNfe(envio, cadastro.getUF()));

			// 137: nenhum documento localizado; 138: documentos localizados
			if (!controller.getNodeValueFromDocument(retorno, "//cStat").equals("138"))
				break;
			// Example: a stored NSU of 0 and a reply with ultNSU 50 and maxNSU 120 loops again
			// from 50; once ultNSU reaches 120, the loop ends.
			ultNSU = controller.getNodeValueFromDocument(retorno, "//ultNSU");
			maxNSU = controller.getNodeValueFromDocument(retorno, "//maxNSU");

			NodeList docs = retorno.getElementsByTagName("docZip");
			// Abort is checked per document; documents already saved stay saved, and the outer
			// loop then ends too.
			for (int i = 0; i < docs.getLength() && !abortado; i++) {
				Element docZip = (Element) docs.item(i);
				Document documento = controller.getXmlReturnToDoc(descompacta(docZip.getTextContent()));
				RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();

				if (docZip.getAttribute("schema").startsWith("resNFe")) {
					consulta.setChave(controller.getNodeValueFromDocument(documento, "//chNFe"));
					// A summary with no CNPJ element is treated as issued under a CPF.
					if (documento.getElementsByTagName("CNPJ").getLength() > 0)
						consulta.setCNPJ(BussinessController.getCNPJFormated(controller.getNodeValueFromDocument(documento, "//CNPJ")));
					else
						consulta.setCNPJ(BussinessController.getCPFFormatado(controller.getNodeValueFromDocument(documento, "//CPF")));
					consulta.setNome(controller.getNodeValueFromDocument(documento, "//xNome"));
					consulta.setValor("R$ " + controller.getNodeValueFromDocument(documento, "//vNF"));
				} else if (docZip.getAttribute("schema").startsWith("procCTe")) {
					consulta.setChave(controller.getNodeValueFromDocument(documento, "//chCTe"));
					consulta.setCNPJ(BussinessController.getCNPJFormated(controller.getNodeValueFromDocument(documento, "//emit/CNPJ")));
					consulta.setNome(controller.getNodeValueFromDocument(documento, "//emit/xNome"));
					consulta.setValor("R$ " + controller.getNodeValueFromDocument(documento, "//vTPrest"));
				} else {
					// Other schemas are neither saved nor listed.
					continue;
				}
				consulta.setDataEmissao(BussinessController.getDateType("yyyy-MM-dd", "dd/MM/yyyy", controller.getNodeValueFromDocument(documento, "//dhEmi")));
				consulta.setSituacaoManifesto(0);

				// Each summary is stored with its own NSU attribute before it is added to the
				// list.
				bancoDados.gravaResumoXML(consulta, docZip.getAttribute("NSU"));
				lista.add(consulta);
			}
		} while (!abortado && Long.parseLong(ultNSU) < Long.parseLong(maxNSU));

		return lista;
	}

	public void abortar() {
		abortado = true;
	}

	// O certificado A1 do cadastro passa a ser a chave de cliente das conexoes HTTPS
	static KeyStore carregaCertificado(ModelCadastro cadastro) throws Exception {
		KeyStore certificado = KeyStore.getInstance("PKCS12");
		FileInputStream arquivo = new FileInputStream(cadastro.getCertificado());
		certificado.load(arquivo, cadastro.getSenha().toCharArray());
		arquivo.close();

		KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		chaves.init(certificado, cadastro.getSenha().toCharArray());
		TrustManagerFactory confianca = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confianca.init((KeyStore) null);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(chaves.getKeyManagers(), confianca.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
		return certificado;
	}

	// docZip: XML compactado com GZip e codificado em Base64
	static String descompacta(String docZip) throws IOException {
		// The MIME decoder tolerates line breaks in the Base64 text; leTexto then reads the
		// unzipped bytes as UTF-8 and closes the streams.
		return XmlUtil.leTexto(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(docZip))));
	}
}
