package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

// Resultado de nfeDistDFeInteresse: o XML do retDistDFeInt
public class NfeDistDFeInteresseResponseNfeDistDFeInteresseResult {

	private String retorno;

	NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(String retorno) {
		this.retorno = retorno;
	}

	public String getRetorno() {
		return retorno;
	}
}
