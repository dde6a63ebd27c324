/*
 * Pairs a listed note with the manifestation option chosen for it; ManifestoDownloadNFe treats a
 * null option as no event and goes straight to download.
 */
package model;

public class ParametrosDownload {

	private RetornoConsultaDestinatario nota;
	private String opcaoManifestacao;

	public ParametrosDownload(RetornoConsultaDestinatario nota, String opcaoManifestacao) {
		this.nota = nota;
		this.opcaoManifestacao = opcaoManifestacao;
	}

	public RetornoConsultaDestinatario getNota() {
		return nota;
	}

	public String getOpcaoManifestacao() {
		return opcaoManifestacao;
	}
}
