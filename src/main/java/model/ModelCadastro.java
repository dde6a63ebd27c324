/*
 * Holds one registration record: filial, CPF and CNPJ in raw and masked form, UF, certificate path
 * and password, download, empresa, usuario, secao and diretorioRadar, with plain getters and
 * setters. The constructor leaves certificate and password empty and ID at 0 for later setters,
 * and isCTe is fixed at construction with no setter. The SemMascara getters strip punctuation from
 * the stored CNPJ or CPF on each call.
 */
package model;

public class ModelCadastro {

	private int ID;
	private String filial;
	private String cpf;
	private String cnpj;
	private String cpf_mascara;
	private String cnpj_mascara;
	private String UF;
	private String certificado;
	private String senha;
	private String download;
	private String empresa;
	private String diretorioRadar;
	private boolean isCTe;
	private int usuario;
	private int secao;

	/**
	 * Argument order is masked CPF, masked CNPJ, then CPF, CNPJ, UF, download, isCTe, empresa,
	 * usuario, secao, diretorioRadar; swapping same-typed strings still compiles.
	 */
	public ModelCadastro(String filial, String cpfmascara, String cnpjmascara, String cpf, String cnpj, String UF, String download, boolean isCTe, String empresa, int usuario, int secao, String diretorioRadar) {

		this.setFilial(filial);
		this.setCnpj(cnpj);
		this.setCpf(cpf);
		this.setCnpjMascara(cnpjmascara);
		this.setCpfMascara(cpfmascara);
		this.setUF(UF);
		this.setCertificado("");
		this.setSenha("");
		this.setDownload(download);
		this.setEmpresa(empresa);
		this.setSecao(secao);
		this.setUsuario(usuario);
		this.setDiretorioRadar(diretorioRadar);
		this.isCTe = isCTe;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public boolean isCTe() {
		return isCTe;
	}

	public String getFilial() {
		return filial;
	}

	public void setFilial(String filial) {
		this.filial = filial;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getCpfMascara() {
		return cpf_mascara;
	}

	public String getCnpjMascara() {
		return cnpj_mascara;
	}

	public String getCnpjSemMascara() {
		// Removes dots, hyphens and slashes, so "1.2/3-4" becomes "1234"; other characters stay,
		// and a null CNPJ throws NullPointerException.
		String cnpjSemMascara = cnpj;
		cnpjSemMascara = cnpjSemMascara.replace(".", "");
		cnpjSemMascara = cnpjSemMascara.replace("-", "");
		cnpjSemMascara = cnpjSemMascara.replace("/", "");
		return cnpjSemMascara;
	}

	public String getCpf() {
		return cpf;
	}

	public String getCpfSemMascara() {
		// Removes only dots and hyphens, unlike the CNPJ variant, and also throws on a null CPF.
		String cpfSemMascara = cpf;
		cpfSemMascara = cpfSemMascara.replace(".", "");
		cpfSemMascara = cpfSemMascara.replace("-", "");
		return cpfSemMascara;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setCnpjMascara(String cnpj) {
		this.cnpj_mascara = cnpj;
	}

	public void setCpfMascara(String cpf) {
		this.cpf_mascara = cpf;
	}

	public String getUF() {
		return UF;
	}

	public void setUF(String uF) {
		UF = uF;
	}

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public int getUsuario() {
		return usuario;
	}

	public void setUsuario(int usuario) {
		this.usuario = usuario;
	}

	public int getSecao() {
		return secao;
	}

	public void setSecao(int secao) {
		this.secao = secao;
	}

	public String getDiretorioRadar() {
		return diretorioRadar;
	}

	public void setDiretorioRadar(String diretorioRadar) {
		this.diretorioRadar = diretorioRadar;
	}

}
