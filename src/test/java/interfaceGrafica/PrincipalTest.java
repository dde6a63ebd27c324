package interfaceGrafica;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.*;
import org.junit.runners.MethodSorters;

import apoio.Dialogos;
import bussiness.JCalendar;
import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;
import DAO.DAOConsultaNFe;

// Start, legacy base migration, Offline query, report, Limpar, F1 help and the status update,
// through the window that main opens
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrincipalTest {

	/**
	 * LOCAL keeps a backslash, and the base file names below are built with one too; the same
	 * string goes into the parameter file, so the program and this setup name the same files.
	 */
	static final String RUN = new File("").getAbsolutePath(), LOCAL = RUN + "/radar\\dados", DOWN = RUN + "/download301/";
	/**
	 * L keys are rows of the legacy base, N3 is the stored summary.
	 */
	static final String L1 = chave(1001), L2 = chave(1002), N3 = chave(2003), L4 = chave(1004), L5 = chave(1005);
	static Principal tela;

	static String chave(int n) {
		// 3524 followed by n padded to 40 digits gives a 44-digit key; chave(1001) ends in
		// 0000001001.
		return "3524" + String.format("%040d", n);
	}

	/**
	 * Today moved by the given number of days, as dd/MM/yyyy.
	 */
	static String dia(int dias) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dias);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	@BeforeClass
	public static void inicia() throws Exception {
		Dialogos.inicia();
		new File(DOWN).mkdirs();
		// An XML for L4 already in the download folder is what later makes L4 show as downloaded.
		Files.write(new File(DOWN + L4 + ".xml").toPath(), "<nfeProc/>".getBytes());
		String base = LOCAL + "\\baseNFe22333444000105";
		// Both files are deleted so the migration always starts from the legacy base built below,
		// not from an earlier run.
		new File(base + ".bkp").delete();
		new File(base + ".db").delete();
		// Legacy base, dates stored by setDate as sqlite-jdbc does
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + base + ".db")) {
			c.createStatement().executeUpdate("CREATE TABLE t_config(versao INTEGER)");
			c.createStatement().executeUpdate("INSERT INTO t_config VALUES (0)");
			c.createStatement().executeUpdate("CREATE TABLE t_consulta_nfe_destinatario(chave TEXT, cnpj TEXT, cpf TEXT, nome TEXT, dt_emissao DATE, valor REAL)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO t_consulta_nfe_destinatario VALUES (?, '98765432000110', '', ?, ?, 150.5)");
			// L1 and L5 are five days old; L2 and L4 carry old dates, far past 90 days.
			for (String[] n : new String[][] { { L1, dia(-5) }, { L2, "15/01/2020" }, { L4, "20/02/2020" }, { L5, dia(-5) } }) {
				ps.setString(1, n[0]);
				// The last four digits name the supplier, e.g. FORNECEDOR 1001.
				ps.setString(2, "FORNECEDOR " + n[0].substring(40));
				ps.setDate(3, new java.sql.Date(new SimpleDateFormat("dd/MM/yyyy").parse(n[1]).getTime()));
				ps.executeUpdate();
			}
		}
		// A summary stored as the SEFAZ query stores it, with its NSU
		RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
		nota.setChave(N3);
		nota.setNome("EMITENTE TRES");
		nota.setCNPJ("55.666.777/0001-99");
		nota.setValor("R$ 1234.56");
		nota.setDataEmissao(dia(-5));
		// The NSU 42 stored with the summary is what the start screen must show as the last NSU.
		new DAOConsultaNFe(LOCAL, new ModelCadastro("EMPRESA TRES", "", "22.333.444/0001-05", "", "22333444000105", "35", DOWN,
				false, "301", 1, 1, RUN + "/radar")).gravaResumoXML(nota, "000000000000042");
		String[] linhas = { "EMPRESA TRES", "22.333.444/0001-05", "35", DOWN, LOCAL, "false", "301", "1", "1" };
		Files.write(new File("params301.txt").toPath(), String.join("\n", linhas).getBytes());
		Principal.main(new String[] { "params301.txt" });
		// The showing Principal frame is taken as the window under test.
		for (Frame f : Frame.getFrames())
			if (f instanceof Principal && f.isShowing())
				tela = (Principal) f;
	}

	@AfterClass
	public static void fecha() {
		tela.dispose();
	}

	@SuppressWarnings("unchecked")
	static <T> T campo(String nome) throws Exception {
		Field f = Principal.class.getDeclaredField(nome);
		f.setAccessible(true);
		return (T) f.get(tela);
	}

	static void clica(String botao) throws Exception {
		JButton b = campo(botao);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/**
	 * Sets the search text, clicks Consultar, waits for the worker and then for the event thread,
	 * so the returned model holds the finished result.
	 */
	static TableModel consulta(String chave) throws Exception {
		((JTextField) campo("iconePesquisar")).setText(chave);
		clica("btnConsultar");
		((Thread) campo("thread")).join();
		SwingUtilities.invokeAndWait(() -> {});
		return ((JTable) campo("table")).getModel();
	}

	// column of the row with that key
	static Object v(TableModel m, String chave, int coluna) {
		// Returns null when no row has the key, so a missing row fails the assertEquals that uses
		// it.
		for (int i = 0; i < m.getRowCount(); i++)
			if (chave.equals(m.getValueAt(i, 1)))
				return m.getValueAt(i, coluna);
		return null;
	}

	// the host deletes the batch file once it is stored
	static void espera(String lote) throws InterruptedException {
		File arquivo = new File(System.getProperty("java.io.tmpdir") + "\\" + lote);
		// Waits up to 10 s and then returns even if the file is still there; the assertions that
		// follow then show the failure.
		for (int i = 0; i < 100 && arquivo.exists(); i++)
			Thread.sleep(100);
	}

	@Test
	public void a_inicioMostraCadastroENSU() throws Exception {
		assertEquals("Consultar/Transferir NF-e do SEFAZ", tela.getTitle());
		assertEquals("22333444000105", ((JTextField) campo("tfCNPJ_CPF")).getText());
		assertEquals("EMPRESA TRES", ((JLabel) campo("lblRazaoSocial")).getText());
		assertEquals("000000000000042", ((JTextField) campo("tfUltimoNsu")).getText());
	}

	@Test
	public void b_baseAntigaMigrada() throws Exception {
		String base = LOCAL + "\\baseNFe22333444000105";
		// Migration keeps the old base as .bkp and removes the .db.
		assertTrue(new File(base + ".bkp").exists());
		assertFalse(new File(base + ".db").exists());
		espera("lote.txt");
		TableModel m = consulta("");
		// Five rows: the four legacy notes plus the stored summary.
		assertEquals(5, m.getRowCount());
		assertEquals("Pendente de manifestação", v(m, L1, 7));
		assertEquals("R$ 150.5", v(m, L1, 4));
		// the emitter's CNPJ, not the company's own
		assertEquals("55.666.777/0001-99", v(m, N3, 3));
		assertEquals("R$ 1234.56", v(m, N3, 4));
	}

	@Test
	public void c_consultaPorChaveEDatas() throws Exception {
		JCalendar inicio = campo("calendarioInicio"), fim = campo("calendarioFim");
		// Month and year of five days ago, as MM/yyyy.
		String mes = dia(-5).substring(3);
		SwingUtilities.invokeAndWait(() -> {
			inicio.getInstancia().setText("01/" + mes);
			for (FocusListener l : inicio.getInstancia().getFocusListeners())
				l.focusLost(new FocusEvent(inicio.getInstancia(), FocusEvent.FOCUS_LOST));
		});
		assertTrue(fim.getText().matches("(28|29|30|31)/" + mes));
		// The text 100 is in L1, L2, L4 and L5, but only L1 and L5 are dated inside the month set
		// above, so two rows remain; N3 lacks it.
		TableModel m = consulta("100");
		assertEquals(2, m.getRowCount());
		assertEquals(L1, m.getValueAt(0, 1));
		assertEquals(L5, m.getValueAt(1, 1));
		assertEquals(dia(-5), m.getValueAt(0, 5));
		// Limpar is pressed so the later tests start from an empty screen.
		clica("btnLimpar");
	}

	@Test
	public void d_relatorioAlinhadoAbertoNoEditor() throws Exception {
		TableModel m = consulta("");
		File log = new File("host/MTEditor.log");
		long antes = log.length();
		clica("btnImprimir");
		List<String> linhas = Files.readAllLines(new File(DOWN + "relatorio.txt").toPath());
		// Five lines come before the header, then one line per row, 11 in all.
		String cabecalho = linhas.get(5);
		assertTrue(cabecalho.startsWith("Chave NFe"));
		assertEquals(11, linhas.size());
		for (int i = 0; i < 5; i++) {
			String linha = linhas.get(6 + i);
			assertTrue(linha.startsWith((String) m.getValueAt(i, 1)));
			// Columns are aligned: each CNPJ starts at the header's CNPJ offset and the status
			// runs from the Status offset to the end of the line.
			assertTrue(linha.startsWith((String) m.getValueAt(i, 3), cabecalho.indexOf("CNPJ")));
			assertEquals(m.getValueAt(i, 7), linha.substring(cabecalho.indexOf("Status")));
		}
		// Waits up to 10 s for the editor log to grow, then its last line must be the report path;
		// the editor processes started by this JVM are then ended.
		for (int i = 0; i < 100 && log.length() == antes; i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith(DOWN + "relatorio.txt\n"));
		ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("MTEditor"))
				.forEach(ProcessHandle::destroy);
	}

	// Status update after a download (as ExecutarDownload builds it from the rows), then getStatus's order
	@Test
	public void e_statusAtualizadoNaOrdemDoGetStatus() throws Exception {
		TableModel m = consulta("");
		String[] opcoes = { "Ciência da Operação", "Confirmação de Operação", "Operação não Realizada", "Operação não Realizada",
				"Desconhecimento de Operação" };
		List<ParametrosDownload> lista = new ArrayList<ParametrosDownload>();
		for (int i = 0; i < 5; i++) {
			RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
			nota.setChave((String) m.getValueAt(i, 1));
			nota.setNome((String) m.getValueAt(i, 2));
			nota.setCNPJ((String) m.getValueAt(i, 3));
			nota.setValor((String) m.getValueAt(i, 4));
			nota.setDataEmissao((String) m.getValueAt(i, 5));
			// Each key gets its option by its position in this list, so L1 gets Ciência, L2
			// Confirmação, L4 and L5 Operação não Realizada and N3 Desconhecimento.
			lista.add(new ParametrosDownload(nota, opcoes[Arrays.asList(L1, L2, L4, L5, N3).indexOf(nota.getChave())]));
		}
		((DAOConsultaNFe) campo("bancoDados")).atualizaStatus(lista);
		espera("loteNotas.txt");
		m = consulta("");
		// Expected statuses: L1 recent with Ciência becomes available, L2 is out of time despite
		// Confirmação, L4 is downloaded because its XML exists despite its option, L5 and N3 keep
		// their option.
		assertEquals("Disponível para download", v(m, L1, 7));
		assertEquals("Fora do prazo para download", v(m, L2, 7));
		assertEquals("Download realizado", v(m, L4, 7));
		assertEquals("Operação não Realizada", v(m, L5, 7));
		assertEquals("Desconhecimento de Operação", v(m, N3, 7));
		assertEquals("R$ 150.5", v(m, L1, 4));
	}

	@Test
	public void f_foraDoPrazoDepoisDe90Dias() throws Exception {
		// Exactly 90 days back is still inside the limit, 91 is out, and an empty date is never
		// out of time.
		assertFalse(Rotinas.estaForaPrazo(dia(-90), 90));
		assertTrue(Rotinas.estaForaPrazo(dia(-91), 90));
		assertFalse(Rotinas.estaForaPrazo("", 90));
	}

	@Test
	public void g_consultaVaziaAvisa() throws Exception {
		assertEquals(0, consulta("nada").getRowCount());
		// Dialogos records the warning it answers; espera polls for up to 5 s.
		assertTrue(Dialogos.espera("Nenhum registro foi encontrado", 5000));
	}

	@Test
	public void h_limparEsvaziaATela() throws Exception {
		consulta("100");
		// Limpar empties the table and the search text and disables itself.
		clica("btnLimpar");
		assertEquals(0, ((JTable) campo("table")).getRowCount());
		assertEquals("", ((JTextField) campo("iconePesquisar")).getText());
		assertFalse(((JButton) campo("btnLimpar")).isEnabled());
	}

	@Test
	public void i_f1AbreAjudaDaAba() throws Exception {
		for (int aba = 0; aba < 2; aba++) {
			// Tab 0 must log topic 5000 and tab 1 topic 5002, each followed by 301 from the
			// parameter file.
			String topico = (aba == 0 ? "5000" : "5002") + " 301";
			long antes = ajuda(topico);
			JTabbedPane abas = campo("tabbedPane");
			// A copy of aba, since the lambda needs an effectively final value.
			int i = aba;
			SwingUtilities.invokeAndWait(() -> {
				abas.setSelectedIndex(i);
				abas.dispatchEvent(new KeyEvent(abas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
			});
			// the window does not wait for the help program, which is still starting
			assertEquals(antes, ajuda(topico));
			// Waits up to 10 s for the help program to log one more line for the topic.
			for (int espera = 0; espera < 100 && ajuda(topico) == antes; espera++)
				Thread.sleep(100);
			assertTrue(ajuda(topico) > antes);
		}
	}

	static long ajuda(String topico) throws Exception {
		File log = new File("host/help.log");
		// Counts log lines equal to the topic; 0 while the log does not exist yet.
		return log.exists() ? Files.readAllLines(log.toPath()).stream().filter(topico::equals).count() : 0;
	}
}
