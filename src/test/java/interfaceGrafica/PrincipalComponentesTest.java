/*
 * Drives the window that Principal.main opens from a parameter file: the date fields, the header
 * checkbox that checks every row, a query to the local SEFAZ server followed by manifestation and
 * download of two rows, the error shown when chromedriver.exe is missing, and the row button that
 * opens a key in Chromium. Shared state is static: one window, the server and the dialog answering
 * started once in abre, and Dialogos.mensagens, which tests clear just before the step they check.
 * Fields of Principal are reached by reflection through campo.
 */
package interfaceGrafica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import apoio.Dialogos;
import apoio.ServidorSefaz;
import bussiness.JCalendar;
import bussiness.WebDriverNFe;

public class PrincipalComponentesTest {

	static final String CHAVE = "35261211222333000181550010000012341482135765", CHAVE2 = "35261245789012000185550020000567891703159428";
	/**
	 * Absolute path with a trailing slash; it is written into the parameter file as the download
	 * folder, and the download test reads the XMLs from it.
	 */
	static final String DOWN = new File("download").getAbsolutePath() + "/";
	static Principal tela;

	@BeforeClass
	public static void abre() throws Exception {
		// The server and the dialog answering must run before main, because the window may show
		// dialogs and query the server as soon as it opens.
		ServidorSefaz.inicia();
		Dialogos.inicia();
		String run = new File("").getAbsolutePath();
		// Files left by an earlier run are deleted first, so the query starts without them and the
		// downloaded XMLs checked later must be freshly written.
		for (String arquivo : new String[] { "host/notas_NFe_40_12345678000195.txt", "host/nsu_NFe_40_12345678000195.txt", DOWN + CHAVE + ".xml", DOWN + CHAVE2 + ".xml" })
			new File(arquivo).delete();
		try (PrintWriter p = new PrintWriter("parametros-componentes.txt")) {
			// Nine lines read by Principal.main; the local data folder keeps the backslash, and 40
			// and the CNPJ match the host file names deleted above.
			p.print("EMPRESA TESTE LTDA\n12.345.678/0001-95\n35\n" + DOWN + "\n" + run + "/radar\\dados\nfalse\n40\n1\n1\n");
		}
		// Windows that already exist are recorded so that only the Principal window opened by this
		// main call is taken, not one left by another test class in the same JVM.
		List<Window> antes = Arrays.asList(Window.getWindows());
		Principal.main(new String[] { "parametros-componentes.txt" });
		for (Window janela : Window.getWindows())
			if (janela instanceof Principal && !antes.contains(janela))
				tela = (Principal) janela;
	}

	/**
	 * Reads a private field of the open window; the unchecked cast takes the type of the variable
	 * it is assigned to, so a wrong type fails there with ClassCastException.
	 */
	static <T> T campo(String nome) throws Exception {
		Field campo = Principal.class.getDeclaredField(nome);
		campo.setAccessible(true);
		return (T) campo.get(tela);
	}

	/**
	 * Replaces every row on the event thread with one unchecked row per key and fixed supplier
	 * data, so tests do not depend on what earlier tests left in the table.
	 */
	static void linhas(String... chaves) throws Exception {
		DefaultTableModel modelo = campo("modelo");
		SwingUtilities.invokeAndWait(() -> {
			modelo.setRowCount(0);
			for (String chave : chaves)
				modelo.addRow(new Object[] { false, chave, "FORNECEDOR", "11.222.333/0001-81", "R$ 1,00", "01/12/2026", "", "Pendente de manifestação", "" });
		});
	}

	// Data inicial digitada e deixada: a final recebe o ultimo dia do mes; data incompleta limpa a inicial
	@Test
	public void dataInicialPreencheFinal() throws Exception {
		JCalendar inicio = campo("calendarioInicio"), fim = campo("calendarioFim");
		JFormattedTextField texto = inicio.getInstancia();
		// The focus listeners are called directly instead of moving focus, so the check works
		// without a focused window. Eight digits typed without slashes come back formatted, and
		// the end date becomes the last day of that month, the 29th for this leap-year February.
		SwingUtilities.invokeAndWait(() -> {
			texto.setText("15022024");
			for (FocusListener ouvinte : texto.getFocusListeners())
				ouvinte.focusLost(new FocusEvent(texto, FocusEvent.FOCUS_LOST));
		});
		assertEquals("15/02/2024", inicio.getText());
		assertEquals("29/02/2024", fim.getText());
		SwingUtilities.invokeAndWait(() -> {
			// Four digits make an incomplete date: the start is cleared while the end keeps the
			// value set before.
			texto.setText("0303");
			for (FocusListener ouvinte : texto.getFocusListeners())
				ouvinte.focusLost(new FocusEvent(texto, FocusEvent.FOCUS_LOST));
		});
		assertEquals("", inicio.getText());
		assertEquals("29/02/2024", fim.getText());
	}

	@Test
	public void cabecalhoMarcaTodasEDownloadAcompanha() throws Exception {
		JTable tabela = campo("table");
		JButton download = campo("btnDownload");
		linhas(CHAVE, "1", "2");
		JTableHeader cabecalho = tabela.getTableHeader();
		// The click is aimed at the centre of the header of column 0, the checkbox column.
		Rectangle r = cabecalho.getHeaderRect(0);
		// The first click must check all three rows and enable Download, the second must uncheck
		// them and disable it; this order holds only because linhas leaves every row unchecked.
		for (boolean marcado : new boolean[] { true, false }) {
			SwingUtilities.invokeAndWait(() -> cabecalho.dispatchEvent(new MouseEvent(cabecalho, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1)));
			for (int i = 0; i < 3; i++)
				assertEquals(marcado, tabela.getValueAt(i, 0));
			assertEquals(marcado, download.isEnabled());
		}
	}

	/**
	 * Runs a command and returns its standard output as trimmed lines, read until the stream ends.
	 */
	static List<String> ps(String... args) throws Exception {
		Process p = new ProcessBuilder(args).start();
		List<String> linhas = new ArrayList<String>();
		BufferedReader saida = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String linha; (linha = saida.readLine()) != null;)
			linhas.add(linha.trim());
		return linhas;
	}

	// Navegador aberto pelo stand-in: /usr/lib/chromium/chromium com as regras de host da SEFAZ
	static List<String> navegadores() throws Exception {
		List<String> lista = new ArrayList<String>();
		// Lines with --type= are Chromium's helper processes, so what remains is one main browser
		// process per window, with its pid first.
		for (String linha : ps("ps", "-eo", "pid=,args="))
			if (linha.contains("chromium/chromium ") && linha.contains("fazenda.gov.br") && !linha.contains("--type="))
				lista.add(linha);
		return lista;
	}

	// presses the button, waits for the worker that the certificate dialog (filled by Dialogos) lets it start
	static JTable clicaComCertificado(String botao) throws Exception {
		// The worker thread held before the click is kept so the new one can be told apart.
		Thread anterior = campo("thread");
		JButton b = campo(botao);
		// invokeLater leaves the event thread free to show the modal certificate dialog, which
		// Dialogos fills and confirms.
		SwingUtilities.invokeLater(b::doClick);
		// Waits up to 10 s (100 x 100 ms) for a new worker, then up to 60 s for it to end; if none
		// appears, the join falls on the old thread.
		for (int i = 0; i < 100 && campo("thread") == anterior; i++)
			Thread.sleep(100);
		((Thread) campo("thread")).join(60000);
		// An empty task on the event thread runs after the table updates the worker queued, so the
		// table is read only once they are applied.
		SwingUtilities.invokeAndWait(() -> {});
		return campo("table");
	}

	// The Sefaz query, then the manifestation of two checked rows with their download
	@Test
	public void consultaSefazManifestaEBaixa() throws Exception {
		JComboBox<?> local = campo("cbLocalPesquisa");
		SwingUtilities.invokeAndWait(() -> local.setSelectedItem("Sefaz"));
		JTable tabela = clicaComCertificado("btnConsultar");
		// Three documents with at most two per distribution call mean the query had to call again,
		// ending at NSU 3; the emission date lands on day 01 of MES.
		assertEquals(3, tabela.getRowCount());
		String linha = "";
		for (int coluna = 1; coluna <= 7; coluna++)
			linha += tabela.getValueAt(0, coluna) + ";";
		assertEquals(CHAVE + ";DISTRIBUIDORA ALFA LTDA;11.222.333/0001-81;R$ 1500.00;01/" + ServidorSefaz.MES + ";;Pendente de manifestação;", linha);
		assertEquals("35261211222333000181550010000013011159326842", tabela.getValueAt(2, 1));
		assertEquals("000000000000003", ((JTextField) campo("tfUltimoNsu")).getText());
		// the certificate is remembered, the password is not kept in clear text
		assertTrue(Preferences.userRoot().get("12345678000195 - Caminho", "").endsWith("certs/empresa.p12"));
		assertEquals("", Preferences.userRoot().get("12345678000195 - Senha", ""));

		// Rows 0 and 1 are checked and row 1 gets a manifestation in column 6; row 2 stays
		// unchecked.
		SwingUtilities.invokeAndWait(() -> {
			tabela.setValueAt(true, 0, 0);
			tabela.setValueAt(true, 1, 0);
			tabela.setValueAt("Ciência da Operação", 1, 6);
		});
		Dialogos.mensagens.clear();
		clicaComCertificado("btnDownload");
		// The answered dialogs in order: the question Dialogos answers with the first option, then
		// the success message.
		assertEquals(Arrays.asList("Existem 2 documentos sem manifestação do destinatário, deseja fazer o procedimento para estes documentos?",
				"Download realizado com sucesso"), Dialogos.mensagens);
		for (String chave : new String[] { CHAVE, CHAVE2 })
			assertTrue(new String(Files.readAllBytes(Paths.get(DOWN + chave + ".xml"))).contains("<nfeProc"));
		// Only the two checked rows change status; the unchecked row 2 keeps its pending status.
		assertEquals("Download realizado", tabela.getValueAt(0, 7));
		assertEquals("Download realizado", tabela.getValueAt(1, 7));
		assertEquals("Pendente de manifestação", tabela.getValueAt(2, 7));
		// Going back to Offline keeps a later test in this class from querying the server.
		SwingUtilities.invokeAndWait(() -> local.setSelectedItem("Offline"));
	}

	// sem o executavel do driver o erro aparece e a consulta para, sem NullPointerException
	@Test
	public void semDriverMostraErroEPara() throws Exception {
		File driver = new File("chromedriver.exe"), guardado = new File("chromedriver.guardado");
		// renameTo returns false when the file is missing, so the driver must be present at the
		// start; the finally block puts it back even if an assertion fails.
		assertTrue(driver.renameTo(guardado));
		try {
			Dialogos.mensagens.clear();
			new WebDriverNFe(CHAVE);
			WebDriverNFe.consultaNfeWeb(false);
			// Exactly one dialog must be shown, the error, and the query must return without
			// throwing.
			assertEquals(1, Dialogos.mensagens.size());
		} finally {
			guardado.renameTo(driver);
		}
	}

	@Test
	public void botaoDaLinhaAbreChaveNoPortal() throws Exception {
		JTable tabela = campo("table");
		linhas(CHAVE);
		// Browsers already running are listed first, so the one this click opens is the line that
		// was not there before.
		List<String> antes = navegadores();
		Dialogos.mensagens.clear();
		SwingUtilities.invokeAndWait(() -> {
			// Column 8 holds a button editor; the cell is put into edit mode so its button can be
			// clicked.
			tabela.editCellAt(0, 8);
			((JButton) tabela.getEditorComponent()).doClick();
		});
		String navegador = null;
		// The runtime name has the form pid@host, so its first part is this JVM's process id, used
		// to list its child processes.
		String jvm = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		// espera o navegador e o fim do chromedriver (taskkill) depois da chave digitada
		for (int i = 0; i < 600 && (navegador == null || ps("ps", "-o", "args=", "--ppid", jvm).toString().contains("chromedriver")); i++) {
			Thread.sleep(100);
			for (String linha : navegadores())
				if (!antes.contains(linha))
					navegador = linha;
		}
		assertTrue("chromium nao abriu", navegador != null);
		String pid = navegador.split(" ")[0];
		// The profile folder is taken from --user-data-dir and must contain no spaces, since \S+
		// stops at the first one.
		String perfil = navegador.replaceAll(".*--user-data-dir=(\\S+).*", "$1");
		try {
			// Chromium writes its debugging port on the first line of DevToolsActivePort; with
			// debuggerAddress the driver attaches to that running browser instead of starting
			// another.
			String porta = Files.readAllLines(Paths.get(perfil, "DevToolsActivePort")).get(0);
			ChromeOptions opcoes = new ChromeOptions();
			opcoes.setExperimentalOption("debuggerAddress", "127.0.0.1:" + porta);
			WebDriver driver = new ChromeDriver(opcoes);
			try {
				assertTrue(driver.getCurrentUrl().startsWith("https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx"));
				assertEquals(CHAVE, driver.findElement(By.name("ctl00$ContentPlaceHolder1$txtChaveAcessoResumo")).getAttribute("value"));
			} finally {
				driver.quit();
			}
			assertTrue(Dialogos.mensagens.toString(), Dialogos.mensagens.isEmpty());
		} finally {
			// The browser is killed and given a second to exit before its profile folder is
			// removed.
			new ProcessBuilder("kill", pid).start().waitFor();
			Thread.sleep(1000);
			new ProcessBuilder("rm", "-rf", perfil).start().waitFor();
		}
	}
}
