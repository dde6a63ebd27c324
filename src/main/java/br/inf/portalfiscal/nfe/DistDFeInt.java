/*
 * JAXB maps this request to XML by field access. Elements come out in propOrder and take their
 * namespace from the package settings. Null fields are left out, so the XML carries only what the
 * setters filled, such as just one of distNSU or consChNFe.
 */
package br.inf.portalfiscal.nfe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// Pedido de distribuicao de DF-e (distDFeInt): por ultimo NSU ou por chave de acesso
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tpAmb", "cUFAutor", "cnpj", "cpf", "distNSU", "consChNFe" })
@XmlRootElement(name = "distDFeInt")
public class DistDFeInt {

	private String tpAmb;
	private String cUFAutor;
	// The Java fields are lower case, but the elements are written as CNPJ and CPF; whichever of
	// the two is null is omitted.
	@XmlElement(name = "CNPJ")
	private String cnpj;
	@XmlElement(name = "CPF")
	private String cpf;
	private DistNSU distNSU;
	private ConsChNFe consChNFe;
	// Unlike the other fields, versao is written as an attribute of distDFeInt and is marked
	// required.
	@XmlAttribute(name = "versao", required = true)
	private String versao;

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public void setCUFAutor(String cUFAutor) {
		this.cUFAutor = cUFAutor;
	}

	public void setCNPJ(String cnpj) {
		this.cnpj = cnpj;
	}

	public void setCPF(String cpf) {
		this.cpf = cpf;
	}

	public void setDistNSU(DistNSU distNSU) {
		this.distNSU = distNSU;
	}

	public void setConsChNFe(ConsChNFe consChNFe) {
		this.consChNFe = consChNFe;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DistNSU {
		/**
		 * ultNSU is written exactly as given, with no zero padding at this level.
		 */
		private String ultNSU;

		public void setUltNSU(String ultNSU) {
			this.ultNSU = ultNSU;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ConsChNFe {
		private String chNFe;

		public void setChNFe(String chNFe) {
			this.chNFe = chNFe;
		}
	}
}
