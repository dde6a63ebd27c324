/*
 * Runs ConsultaNFeDestinatario against the local SEFAZ server, which is started once for the
 * class. Each test first deletes the notes and NSU files that an earlier run stored under host/,
 * so the query starts from NSU 0. Each test then checks the returned list and the last NSU read
 * back through DAOConsultaNFe.
 */
package webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import DAO.DAOConsultaNFe;
import apoio.ServidorSefaz;
import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

// Consulta de CT-e na SEFAZ por NSU e seu cancelamento (a de NF-e roda pela tela em PrincipalComponentesTest)
public class ConsultaNFeDestinatarioTest {

	@BeforeClass
	public static void inicia() throws Exception {
		ServidorSefaz.inicia();
	}

	// cadastro sem notas nem NSU gravados no MTEFAuto (run/host)
	static ModelCadastro cadastro(String empresa, boolean cte) {
		// For consultaCTe this is "CTe_51_12345678000195.txt": the kind, the company code, then
		// the unformatted CNPJ.
		String base = (cte ? "CTe_" : "NFe_") + empresa + "_12345678000195.txt";
		new File("host/notas_" + base).delete();
		new File("host/nsu_" + base).delete();
		// The cte flag and company code passed here must match those used for base, or the files
		// deleted above would not be the ones this record reads.
		ModelCadastro cadastro = new ModelCadastro("EMPRESA TESTE LTDA", "", "12.345.678/0001-95", "", "12345678000195", "35",
				new File("download").getAbsolutePath() + File.separator, cte, empresa, 1, 1, new File("radar").getAbsolutePath());
		cadastro.setCertificado("certs/empresa.p12");
		cadastro.setSenha("123456");
		return cadastro;
	}

	static String linha(RetornoConsultaDestinatario nota) {
		// getSituacaoManifesto is turned into text with "" + so it can join the other string
		// fields.
		return String.join(";", nota.getChave(), nota.getNome(), nota.getCNPJ(), nota.getValor(), nota.getDataEmissao(), "" + nota.getSituacaoManifesto());
	}

	@Test
	public void consultaCTe() throws Exception {
		ModelCadastro cadastro = cadastro("51", true);
		// The backslash is part of the literal, whatever the platform separator is.
		String local = cadastro.getDiretorioRadar() + "\\dados";

		List<RetornoConsultaDestinatario> lista = new ConsultaNFeDestinatario(cadastro, local).getConsulta();
		// Two CT-e are expected for this CNPJ. The first one's value shows as "R$ 85.00" and its
		// date as day 02 of ServidorSefaz.MES.
		assertEquals(2, lista.size());
		assertEquals("35261233444555000181570010000088011395710240;TRANSPORTES GAMA LTDA;33.444.555/0001-81;R$ 85.00;02/" + ServidorSefaz.MES + ";0",
				linha(lista.get(0)));
		// The NSU comes back as 15 digits, zero-padded: 6 becomes "000000000000006".
		assertEquals("000000000000006", new DAOConsultaNFe(local, cadastro).getUltimoNSU());

		// nada novo apos o ultimo NSU: cStat 137
		assertTrue(new ConsultaNFeDestinatario(cadastro, local).getConsulta().isEmpty());
		// An empty answer leaves the stored NSU unchanged.
		assertEquals("000000000000006", new DAOConsultaNFe(local, cadastro).getUltimoNSU());
	}

	@Test
	public void cancelarInterrompeConsulta() throws Exception {
		ModelCadastro cadastro = cadastro("53", false);
		String local = cadastro.getDiretorioRadar() + "\\dados";

		ConsultaNFeDestinatario consulta = new ConsultaNFeDestinatario(cadastro, local);
		// Aborting before getConsulta gives an empty list, and no NSU is stored, so "0" is read
		// back.
		consulta.abortar();
		assertTrue(consulta.getConsulta().isEmpty());
		assertEquals("0", new DAOConsultaNFe(local, cadastro).getUltimoNSU());
	}
}
