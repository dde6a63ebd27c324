// Stand-in for SEFAZ: the national NF-e/CT-e distribution service (NFeDistribuicaoDFe), the event
// reception service (NFeRecepcaoEvento4) and the public portal query page (consultaRecaptcha.aspx).
// Serves the nfeProc/cteProc files of a folder (NSU = place in file-name order, each listed for its
// dest CNPJ/CPF) on 127.0.0.1:443 (TLS; the SOAP services need a client certificate) and the portal
// page also on 127.0.0.1:80. Accepted events are appended to the events file.
// Usage: java SefazServer <documentsDir> <eventsFile> <keystore.p12> <password> [maxDocsPerAnswer]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.*;
import javax.xml.crypto.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class SefazServer {

	static final String NFE = "http://www.portalfiscal.inf.br/nfe", CTE = "http://www.portalfiscal.inf.br/cte";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope", VER_APLIC = "STUB_1.00";
	static File pasta, eventos;
	static int maxDocs = 50;

	static class Doc {
		int nsu;
		boolean cte;
		String chave, dest;
		Element raiz;
		byte[] xml;
	}

	public static void main(String[] args) throws Exception {
		pasta = new File(args[0]);
		eventos = new File(args[1]);
		if (args.length > 4)
			maxDocs = Integer.parseInt(args[4]);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			ks.load(in, args[3].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[3].toCharArray());
		// Any client certificate is accepted: the services only need the caller to present one
		TrustManager aceitaTodos = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { aceitaTodos }, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters p) {
				p.setWantClientAuth(true);
			}
		});
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", SefazServer::atende);
			s.start();
		}
		System.out.println("SefazServer: 127.0.0.1:443 e :80, documentos em " + pasta);
	}

	static void atende(HttpExchange ex) throws IOException {
		String rota = ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), tipo = "text/plain; charset=utf-8", resposta;
		int status = 200;
		try {
			if (rota.equals("GET /portal/consultaRecaptcha.aspx")) {
				tipo = "text/html; charset=utf-8";
				resposta = portal(String.valueOf(ex.getRequestHeaders().getFirst("Host")));
			} else if (!rota.equals("POST /NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx") && !rota.equals("POST /NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx")) {
				status = 404;
				resposta = "Not found";
			} else if (!temCertificado(ex)) {
				status = 403;
				resposta = "Certificado digital do cliente nao informado";
			} else {
				Element envelope = le(ex.getRequestBody()).getDocumentElement();
				String versao = envelope.getNamespaceURI();
				String corpo = rota.contains("Distribuicao") ? distribuicao(envelope) : recepcaoEvento(envelope);
				tipo = (SOAP12.equals(versao) ? "application/soap+xml" : "text/xml") + "; charset=utf-8";
				resposta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + versao + "\"><soap:Body>" + corpo + "</soap:Body></soap:Envelope>";
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			resposta = e.toString();
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static boolean temCertificado(HttpExchange ex) {
		try {
			return ex instanceof HttpsExchange && ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	/**
	 * SEFAZ's real page asks for a reCAPTCHA and returns the document's data. This stub only
	 * returns the entry form and ignores any key submitted.
	 */
	static String portal(String host) {
		String nome = host.contains("cte") ? "do CT-e" : "da NF-e";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Portal " + nome + " - Consulta (substituto local)</title></head><body>"
			+ "<h1>Consulta " + nome + " (substituto local do portal)</h1><form method=\"get\"><label>Chave de Acesso: "
			+ "<input type=\"text\" name=\"ctl00$ContentPlaceHolder1$txtChaveAcessoResumo\" maxlength=\"54\"></label> "
			+ "<input type=\"submit\" value=\"Continuar\"></form></body></html>";
	}

	static String distribuicao(Element envelope) throws Exception {
		Element pedido = primeiro(envelope, "distDFeInt"), distNSU = primeiro(pedido, "distNSU");
		boolean cte = CTE.equals(pedido.getNamespaceURI());
		String quem = texto(pedido, "CNPJ") + texto(pedido, "CPF");
		List<Doc> meus = new ArrayList<>();
		for (Doc d : documentos())
			if (d.cte == cte && d.dest.equals(quem))
				meus.add(d);
		int max = meus.isEmpty() ? 0 : meus.get(meus.size() - 1).nsu, enviados = 0;
		long ult = 0;
		StringBuilder lote = new StringBuilder();
		if (distNSU != null) {
			ult = Long.parseLong(texto(distNSU, "ultNSU"));
			for (Doc d : meus)
				if (d.nsu > ult && enviados < maxDocs) {
					enviados++;
					ult = d.nsu;
					// In NSU mode an NF-e is always sent as resNFe here, even after a
					// manifestation, and no event documents are ever sent. SEFAZ also delivers the
					// full procNFe by NSU once the recipient has manifested.
					lote.append(cte ? docZip(d.nsu, "procCTe_v3.00.xsd", d.xml) : docZip(d.nsu, "resNFe_v1.01.xsd", resumo(d)));
				}
		} else {
			String chave = texto(pedido, "chNFe");
			for (Doc d : meus)
				if (d.chave.equals(chave))
					lote.append(manifestada(quem, chave) ? docZip(d.nsu, "procNFe_v4.00.xsd", d.xml) : docZip(d.nsu, "resNFe_v1.01.xsd", resumo(d)));
		}
		// SEFAZ rejects repeated queries made soon after a 137 answer (cStat 656, improper use).
		// This stub answers every call in the same way.
		boolean achou = lote.length() > 0;
		return "<nfeDistDFeInteresseResponse xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe\"><nfeDistDFeInteresseResult>"
			+ "<retDistDFeInt xmlns=\"" + (cte ? CTE : NFE) + "\" versao=\"1.01\">" + tag("tpAmb", texto(pedido, "tpAmb")) + tag("verAplic", VER_APLIC)
			+ tag("cStat", achou ? "138" : "137") + tag("xMotivo", achou ? "Documento localizado" : "Nenhum documento localizado") + tag("dhResp", agora())
			+ tag("ultNSU", String.format("%015d", ult)) + tag("maxNSU", String.format("%015d", max))
			+ (achou ? "<loteDistDFeInt>" + lote + "</loteDistDFeInt>" : "") + "</retDistDFeInt></nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>";
	}

	static List<Doc> documentos() throws Exception {
		File[] arquivos = pasta.listFiles((dir, nome) -> nome.endsWith(".xml"));
		Arrays.sort(arquivos);
		List<Doc> docs = new ArrayList<>();
		for (File f : arquivos) {
			Doc d = new Doc();
			// The NSU counts across every file in the folder, for all recipients and both NF-e and
			// CT-e. SEFAZ instead keeps a separate sequence for each interested party.
			d.nsu = docs.size() + 1;
			d.xml = Files.readAllBytes(f.toPath());
			d.raiz = le(new ByteArrayInputStream(d.xml)).getDocumentElement();
			d.cte = d.raiz.getLocalName().equals("cteProc");
			d.chave = primeiro(d.raiz, d.cte ? "infCte" : "infNFe").getAttribute("Id").substring(3);
			Element dest = primeiro(d.raiz, "dest");
			d.dest = texto(dest, "CNPJ") + texto(dest, "CPF");
			docs.add(d);
		}
		return docs;
	}

	// resNFe: the summary of an NF-e not yet manifested by the recipient
	static byte[] resumo(Doc d) {
		Element emit = primeiro(d.raiz, "emit");
		StringBuilder xml = new StringBuilder("<resNFe xmlns=\"" + NFE + "\" versao=\"1.01\">" + tag("chNFe", d.chave));
		xml.append(texto(emit, "CNPJ").isEmpty() ? tag("CPF", texto(emit, "CPF")) : tag("CNPJ", texto(emit, "CNPJ")));
		xml.append(tag("xNome", texto(emit, "xNome"))).append(tag("IE", texto(emit, "IE")));
		for (String campo : new String[] { "dhEmi", "tpNF", "vNF", "digVal", "dhRecbto", "nProt" })
			xml.append(tag(campo, texto(d.raiz, campo)));
		// cSitNFe is always 1 in this stub, whatever the note's state. SEFAZ reports the note's
		// current situation there.
		return xml.append("<cSitNFe>1</cSitNFe></resNFe>").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String docZip(int nsu, String schema, byte[] xml) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zip)) {
			gz.write(xml);
		}
		return "<docZip NSU=\"" + String.format("%015d", nsu) + "\" schema=\"" + schema + "\">" + Base64.getEncoder().encodeToString(zip.toByteArray()) + "</docZip>";
	}

	// Lines of the events file: requester;key;tpEvento;nProt
	static List<String[]> registrados() throws IOException {
		List<String[]> lista = new ArrayList<>();
		if (eventos.exists())
			for (String linha : Files.readAllLines(eventos.toPath()))
				if (!linha.isEmpty())
					lista.add(linha.split(";"));
		return lista;
	}

	static boolean manifestada(String quem, String chave) throws IOException {
		for (String[] e : registrados())
			if (e[0].equals(quem) && e[1].equals(chave) && (e[2].equals("210200") || e[2].equals("210210")))
				return true;
		return false;
	}

	static String recepcaoEvento(Element envelope) throws Exception {
		// The signatures are checked on envEvento alone, away from the SOAP namespaces
		Document env = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		env.appendChild(env.importNode(primeiro(envelope, "envEvento"), true));
		NodeList infs = env.getElementsByTagNameNS("*", "infEvento");
		List<String[]> registrados = registrados();
		StringBuilder retornos = new StringBuilder();
		String cOrgao = "", tpAmb = "";
		for (int i = 0; i < infs.getLength(); i++) {
			Element inf = (Element) infs.item(i);
			inf.setIdAttributeNS(null, "Id", true);
			String quem = texto(inf, "CNPJ") + texto(inf, "CPF"), chave = texto(inf, "chNFe"), tpEvento = texto(inf, "tpEvento");
			String cStat = "135", xMotivo = "Evento registrado e vinculado a NF-e", nProt = null;
			cOrgao = texto(inf, "cOrgao");
			tpAmb = texto(inf, "tpAmb");
			boolean duplicado = false;
			for (String[] e : registrados)
				duplicado |= e[1].equals(chave) && e[2].equals(tpEvento);
			// SEFAZ also checks the signer's certificate chain and that the certificate belongs to
			// the event's author. This stub only verifies the signature with whatever certificate
			// KeyInfo carries.
			if (!assinado(inf)) {
				cStat = "297";
				xMotivo = "Rejeicao: Assinatura difere do calculado";
			} else if (duplicado) {
				cStat = "573";
				xMotivo = "Duplicidade de evento";
			} else {
				nProt = String.format("891%012d", registrados.size() + 1);
				String[] linha = { quem, chave, tpEvento, nProt };
				registrados.add(linha);
				Files.write(eventos.toPath(), (String.join(";", linha) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			retornos.append("<retEvento versao=\"1.00\"><infEvento>").append(tag("tpAmb", tpAmb)).append(tag("verAplic", VER_APLIC)).append(tag("cOrgao", cOrgao))
				.append(tag("cStat", cStat)).append(tag("xMotivo", xMotivo)).append(tag("chNFe", chave)).append(tag("tpEvento", tpEvento))
				.append(tag("nSeqEvento", texto(inf, "nSeqEvento"))).append(tag("dhRegEvento", agora())).append(nProt == null ? "" : tag("nProt", nProt))
				.append("</infEvento></retEvento>");
		}
		return "<nfeRecepcaoEventoNFResult xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4\"><retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\">"
			+ tag("idLote", texto(env.getDocumentElement(), "idLote")) + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("cOrgao", cOrgao)
			+ tag("cStat", "128") + tag("xMotivo", "Lote de evento processado") + retornos + "</retEnvEvento></nfeRecepcaoEventoNFResult>";
	}

	// The enveloped signature after infEvento, over "#" + its Id, checked with the certificate in KeyInfo
	static boolean assinado(Element inf) {
		Node assinatura = inf.getNextSibling();
		while (assinatura != null && !"Signature".equals(assinatura.getLocalName()))
			assinatura = assinatura.getNextSibling();
		if (assinatura == null)
			return false;
		KeySelector doCertificado = new KeySelector() {
			public KeySelectorResult select(KeyInfo info, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
				for (Object dados : info.getContent())
					if (dados instanceof X509Data)
						for (Object cert : ((X509Data) dados).getContent())
							if (cert instanceof X509Certificate)
								return () -> ((X509Certificate) cert).getPublicKey();
				throw new KeySelectorException("KeyInfo sem X509Certificate");
			}
		};
		try {
			DOMValidateContext ctx = new DOMValidateContext(doCertificado, assinatura);
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			return ((Reference) sig.getSignedInfo().getReferences().get(0)).getURI().equals("#" + inf.getAttribute("Id")) && sig.validate(ctx);
		} catch (Exception e) {
			return false;
		}
	}

	static Document le(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	static Element primeiro(Element e, String nome) {
		return (Element) e.getElementsByTagNameNS("*", nome).item(0);
	}

	static String texto(Element e, String nome) {
		Element filho = primeiro(e, nome);
		return filho == null ? "" : filho.getTextContent().trim();
	}

	static String tag(String nome, String valor) {
		return "<" + nome + ">" + valor.replace("&", "&amp;").replace("<", "&lt;") + "</" + nome + ">";
	}

	static String agora() {
		return OffsetDateTime.now(ZoneOffset.ofHours(-3)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
	}
}
