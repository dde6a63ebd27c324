/*
 * Drives the download screen's key entry through Swing. The constructor builds the screen from a
 * registration record and walks its component tree to find the formatted text field, the table and
 * the "Adicionar" button. Tests put text into the field on the event thread, click the button, and
 * then read the table rows and the messages that Dialogos captures. One test checks that a valid
 * key is added once and that invalid or repeated keys are refused. The other checks where Rotinas
 * places the cursor in the masked text.
 */
package interfaceGrafica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import model.ModelCadastro;

import org.junit.Test;

import apoio.Dialogos;

public class TelaDownloadNfeTest {

	/**
	 * 44 digits, the key that the first test expects to be accepted.
	 */
	static final String CHAVE = "35261211222333000181550010000012341482135765";

	private TelaDownloadNfe tela = new TelaDownloadNfe();
	private JFormattedTextField campo;
	private JTable tabela;
	private JButton adicionar;

	public TelaDownloadNfeTest() {
		tela.inicializaTela(new ModelCadastro("EMPRESA", "", "12.345.678/0001-95", "", "12345678000195", "35", "download/",
				false, "40", 1, 1, "."));
		procura(tela);
	}

	/**
	 * Each component is matched by the first branch that fits. A matched field, table or button is
	 * therefore not searched further, and a later match of the same type replaces an earlier one.
	 */
	private void procura(Component c) {
		if (c instanceof JFormattedTextField)
			campo = (JFormattedTextField) c;
		else if (c instanceof JTable)
			tabela = (JTable) c;
		else if (c instanceof JButton && ((JButton) c).getText().equals("Adicionar"))
			adicionar = (JButton) c;
		else if (c instanceof Container)
			for (Component filho : ((Container) c).getComponents())
				procura(filho);
	}

	private void adiciona(final String chave) throws Exception {
		SwingUtilities.invokeAndWait(() -> campo.setText(chave));
		// The click is queued without waiting, so a message dialog it opens does not block the
		// test thread; the test waits for the message itself instead.
		SwingUtilities.invokeLater(adicionar::doClick);
	}

	@Test
	public void adicionaRecusaInvalidaERepetida() throws Exception {
		Dialogos.inicia();
		adiciona(CHAVE);
		// The empty task runs after the queued click, so the row exists before the table is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, tabela.getRowCount());
		assertEquals(CHAVE, tabela.getValueAt(0, 0));
		adiciona(CHAVE);
		assertTrue(Dialogos.espera("já incluída", 5000));
		// Same length, but the last digit goes from 5 to 4.
		adiciona(CHAVE.substring(0, 43) + "4");
		assertTrue(Dialogos.espera("inválida", 5000));
		// The earlier "inválida" message is dropped, so the next wait can only pass on the message
		// for the 40-digit key.
		Dialogos.mensagens.clear();
		adiciona(CHAVE.substring(0, 40));
		assertTrue(Dialogos.espera("inválida", 5000));
		assertEquals(1, tabela.getRowCount());
	}

	// O cursor vai logo apos o ultimo digito digitado na mascara; um clique antes dele fica onde foi
	@Test
	public void posicaoDoCursor() throws Exception {
		for (int n = 0; n <= 44; n++) {
			final String digitos = CHAVE.substring(0, n);
			SwingUtilities.invokeAndWait(() -> campo.setText(digitos));
			String texto = campo.getText();
			// Index just past the n-th digit in the masked text, or 0 when n is 0; for a text "35
			// 26" and n=3 the digits sit at 0, 1 and 3, giving 4.
			int esperado = 0;
			for (int i = 0, d = 0; d < n; i++)
				if (Character.isDigit(texto.charAt(i)) && ++d == n)
					esperado = i + 1;
			assertEquals(texto, esperado, Rotinas.getPosicaoChaveSemMascara(texto, 99));
		}
		// With all 44 digits typed, position 5 lies before the last digit, so it is kept as is.
		assertEquals(5, Rotinas.getPosicaoChaveSemMascara(campo.getText(), 5));
	}
}
