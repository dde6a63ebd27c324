/*
 * Holds one document found by the consultation, with fields already formatted for display. It
 * renders the document either as a fixed-width report row or as a semicolon-separated export line.
 */
package model;

public class RetornoConsultaDestinatario {

	private String chave;
	private String nome;
	private String CNPJ;
	private String dataEmissao;
	private String valor;
	private int situacaoManifesto;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(String cNPJ) {
		CNPJ = cNPJ;
	}

	public String getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public int getSituacaoManifesto() {
		return situacaoManifesto;
	}

	public void setSituacaoManifesto(int situacaoManifesto) {
		this.situacaoManifesto = situacaoManifesto;
	}

	// Linha do relatorio, nas mesmas larguras do cabecalho de Principal.geraRelatorio
	@Override
	public String toString() {
		// Each column is padded and cut to its width, so a 44-digit key fills 44 of 45 places; a
		// null field prints as null.
		return String.format("\n%-45.45s %-20.20s %-50.50s %-15.15s %-15.15s", chave, CNPJ, nome, valor, dataEmissao);
	}

	// Linha lida pelo MTEFAuto: chave;nome;cnpj;valor;data;situacao
	public String toStringExport() {
		// situacaoManifesto is written as its number, and each line ends with a newline, so lines
		// can simply be concatenated.
		return chave + ";" + nome + ";" + CNPJ + ";" + valor + ";" + dataEmissao + ";" + situacaoManifesto + "\n";
	}
}
