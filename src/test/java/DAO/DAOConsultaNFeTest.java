package DAO;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;

import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

public class DAOConsultaNFeTest {

	// A CPF registration: the note stored with its emitter's CNPJ is read back from the host's
	// -consulta file with that CNPJ, the value with "R$ " and the status as a number
	@Test
	public void consultaDeCadastroCPFLeEmitente() throws Exception {
		String run = new File("").getAbsolutePath();
		ModelCadastro cadastro = new ModelCadastro("PESSOA", "123.456.789-09", "", "12345678909", "", "35", run + "/download/",
				false, "302", 1, 1, run + "/radar");
		DAOConsultaNFe dao = new DAOConsultaNFe(run + "/radar\\dados", cadastro);
		RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
		nota.setChave("35240655666777000199550010000000011000000017");
		nota.setNome("EMITENTE CPF");
		nota.setCNPJ("55.666.777/0001-99");
		nota.setValor("R$ 10.00");
		nota.setDataEmissao("01/02/2024");
		nota.setSituacaoManifesto(3);
		dao.gravaResumoXML(nota, "000000000000005");

		List<RetornoConsultaDestinatario> lista = dao.getListaNFe(cadastro, "0000000011", null, null);
		assertEquals(1, lista.size());
		RetornoConsultaDestinatario lida = lista.get(0);
		assertEquals(nota.getChave() + nota.getNome() + "55.666.777/0001-99R$ 10.0001/02/20243", lida.getChave() + lida.getNome()
				+ lida.getCNPJ() + lida.getValor() + lida.getDataEmissao() + lida.getSituacaoManifesto());
	}
}
