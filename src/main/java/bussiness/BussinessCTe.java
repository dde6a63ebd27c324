/*
 * Builds by hand the CT-e distribution request text, in the CT-e namespace, asking for documents
 * after a given NSU.
 */
package bussiness;

public class BussinessCTe {

	static final String ZEROS = "000000000000000";

	//MONTA XML ENVIO PARA CONSULTA DE CT-e NO WS (ultimo NSU com 15 digitos)
	public static String getXmlEnvioConsultaDestFactory(String tpAmbiente, String CNPJ, String ultNSU, String ufAutor) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<distDFeInt versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<cUFAutor>").append(ufAutor).append("</cUFAutor>");
		xml.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
		xml.append("<distNSU>");
		// ultNSU is left-padded to 15 digits. For example, "123" drops 3 of the 15 zeros, giving
		// 12 zeros followed by 123. A value longer than 15 characters makes substring throw.
		xml.append("<ultNSU>").append(ZEROS.substring(ultNSU.length())).append(ultNSU).append("</ultNSU>");
		xml.append("</distNSU>");
		xml.append("</distDFeInt>");
		return xml.toString();
	}
}
