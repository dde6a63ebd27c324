/*
 * Nothing is laid out until inicializaTela runs, and each call adds its listeners again. A typed
 * key is stripped to digits, checked for length and check digit, and rejected if already listed;
 * otherwise it is added and selected. Selecting a row enables Download, which opens that key in
 * the portal through BotaoColunaConsulta.abrePortal, as NF-e or CT-e according to the
 * registration.
 */
package interfaceGrafica;

import bussiness.BussinessController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import model.ModelCadastro;

// Aba "Download Sem Certificado": lista de chaves digitadas, abertas no portal da SEFAZ
public class TelaDownloadNfe extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The mask holds 44 digit places (2+4+2+3+3+4+2+2+3+3+3+3+1+2+3+3+1), one for each digit of an
	 * access key.
	 */
	private JFormattedTextField tfChave = new JFormattedTextField(
			Rotinas.Mascara("##-####-##.###.###/####-##-##-###-###.###.###-#-##.###.###-#"));
	private JButton btnAdicionar = new JButton("Adicionar");
	private JButton btnDownload = new JButton("Download");
	private DefaultTableModel modelo = new DefaultTableModel(new String[] { "Chave de Acesso" }, 0) {
		private static final long serialVersionUID = 1L;

		// Cells are read-only, so rows change only through the add action.
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable tabela = new JTable(modelo);

	public void inicializaTela(final ModelCadastro cadastro) {
		setLayout(new BorderLayout());
		setBackground(SystemColor.menu);

		JLabel lblChave = new JLabel("Chave:");
		lblChave.setFont(new Font("Tahoma", Font.PLAIN, 10));
		tfChave.setColumns(40);
		btnAdicionar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		btnDownload.setFont(new Font("Tahoma", Font.PLAIN, 11));
		btnDownload.setToolTipText("Abre a chave selecionada no portal da SEFAZ");
		btnDownload.setEnabled(false);
		tabela.setFont(new Font("Tahoma", Font.PLAIN, 9));
		// Single selection makes getSelectedRow the one chosen key.
		tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// O clique poe o cursor logo apos os digitos ja digitados
		tfChave.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				tfChave.setCaretPosition(Rotinas.getPosicaoChaveSemMascara(tfChave.getText(), tfChave.getCaretPosition()));
			}
		});

		ActionListener adicionar = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String chave = Rotinas.somenteNumeros(tfChave.getText());
				// The length test runs first, so substring(43) is safe. The digit computed for the
				// key must then equal its 44th digit; a 10-digit entry is rejected by the length
				// test alone.
				if (chave.length() != 44 || !new BussinessController().getDigitoVerificador(chave).equals(chave.substring(43))) {
					JOptionPane.showMessageDialog(null, "Chave de acesso inválida", "Inconsistência", JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (BussinessController.verificaChaveDuplicada(tabela, chave)) {
					JOptionPane.showMessageDialog(null, "Chave de acesso já incluída", "Inconsistência", JOptionPane.WARNING_MESSAGE);
					return;
				}
				modelo.addRow(new Object[] { chave });
				// Selecting the new row fires the selection listener, which enables Download.
				tabela.setRowSelectionInterval(modelo.getRowCount() - 1, modelo.getRowCount() - 1);
				tfChave.setValue(null);
			}
		};
		btnAdicionar.addActionListener(adicionar);
		// Pressing Enter in the key field runs the same validation and add as the button.
		tfChave.addActionListener(adicionar);

		tabela.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Download is enabled only while a row is selected, so the click handler finds a
				// row index of 0 or more.
				btnDownload.setEnabled(tabela.getSelectedRow() >= 0);
			}
		});
		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// cadastro is read at click time, and its isCTe value picks which portal query
				// runs.
				BotaoColunaConsulta.abrePortal((String) tabela.getValueAt(tabela.getSelectedRow(), 0), cadastro.isCTe());
			}
		});

		JPanel pnlChave = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlChave.setBackground(SystemColor.menu);
		pnlChave.add(lblChave);
		pnlChave.add(tfChave);
		pnlChave.add(btnAdicionar);

		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlBotoes.setBackground(SystemColor.menu);
		pnlBotoes.add(btnDownload);

		add(pnlChave, BorderLayout.NORTH);
		add(new JScrollPane(tabela), BorderLayout.CENTER);
		add(pnlBotoes, BorderLayout.SOUTH);
	}
}
