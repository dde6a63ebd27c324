/*
 * Shared XML and HTTP helpers: JAXB marshalling to a string, a SOAP 1.2 POST that returns the
 * reply text, and a whole-stream UTF-8 reader used both for replies and for decompressed
 * documents.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XmlUtil {

	// Converte um objeto JAXB no texto XML correspondente
	public static String objectToXml(Object objeto) throws JAXBException {
		// A JAXBContext is built for the object's own class on every call.
		Marshaller marshaller = JAXBContext.newInstance(objeto.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter xml = new StringWriter();
		marshaller.marshal(objeto, xml);
		return xml.toString();
	}

	// Envia o envelope SOAP 1.2 por POST e devolve o texto da resposta
	public static String enviaSoap(String endereco, String acao, String envelope) throws IOException {
		HttpsURLConnection conexao = (HttpsURLConnection) new URL(endereco).openConnection();
		conexao.setRequestMethod("POST");
		conexao.setDoOutput(true);
		// SOAP 1.2 carries the action as a Content-Type parameter rather than as a SOAPAction
		// header.
		conexao.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + acao + "\"");
		OutputStream saida = conexao.getOutputStream();
		saida.write(envelope.getBytes("UTF-8"));
		saida.close();

		// For an HTTP error status, getInputStream throws an IOException instead of returning the
		// fault body.
		return leTexto(conexao.getInputStream());
	}

	// Le todo o conteudo UTF-8 da entrada e a fecha
	public static String leTexto(InputStream entrada) throws IOException {
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int lidos; (lidos = entrada.read(buffer)) > 0;)
			texto.write(buffer, 0, lidos);
		entrada.close();
		// Bytes are decoded only after everything is read, so a multi-byte character split across
		// two 8192-byte reads stays intact.
		return texto.toString("UTF-8");
	}
}
