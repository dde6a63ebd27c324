/*
 * Runs the desktop window that queries and downloads NF-e or CT-e records. It starts from the path
 * of a parameter file whose nine lines fill the static ModelCadastro, the DAO and the set of
 * already-downloaded keys before the frame is built. The Consulta and Download buttons each start
 * a new thread (ExecutarConsulta or ExecutarDownload). That thread disables the controls, fills or
 * refreshes the table from listaConsulta through getStatus, and then re-enables the controls
 * according to the Offline/Sefaz choice. MyTableModel and the header checkbox keep the Download
 * button in step with the checked rows, and Cancel aborts whichever web-service object is held in
 * consulta or download. A global key dispatcher opens help for the selected tab on F1.
 */
package interfaceGrafica;

import DAO.DAOConsultaNFe;

import bussiness.CabecalhoJTableCheckBox;
import bussiness.JCalendar;
import bussiness.JSearchTextField;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.bind.JAXBException;

import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;

import webservices.ConsultaNFeDestinatario;
import webservices.ManifestoDownloadNFe;

public class Principal extends JFrame {
	/**
	 * Registry key paths and value name the constructor reads to find the help folder; the first
	 * key is tried, and the second only when the first yields no value.
	 */
	private final String sKey = "SOFTWARE\\WOW6432Node\\WK Sistemas";
	private final String sKeyOld = "SOFTWARE\\WK Sistemas";
	private final String sValueName = "Ajuda";
	private final String sHelpFile = "MTFiscal.chm";
	/**
	 * Help command strings built in the constructor from the registry path plus a topic inside the
	 * help file.
	 */
	private String sHelpConsultaDownload;
	private String sHelpDownloadSemCertificado;

	private JPanel contentPane;
	private JTable table;
	private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	/**
	 * Created as a field initializer, so its constructor reads the static cadastro; main must fill
	 * cadastro before new Principal() runs.
	 */
	private MyTableModel modelo = new MyTableModel();
	private JTextField tfCNPJ_CPF;
	private JTextField tfUltimoNsu;
	private JSearchTextField iconePesquisar = new JSearchTextField();
	private JButton btnLimpar = new JButton("Limpar");
	private JButton btnImprimir = new JButton("Imprimir");
	private JButton btnCancelar = new JButton("Cancelar");
	private JButton btnDownload = new JButton("Download");
	private JButton btnConsultar = new JButton("Consulta");
	private JCalendar calendarioInicio = new JCalendar();
	private JCalendar calendarioFim = new JCalendar();
	private JComboBox<?> cbLocalPesquisa;
	private JLabel lblUltimoNsu = new JLabel("Último NSU:");
	private JLabel lblRazaoSocial = new JLabel((String) null);
	private JLabel lblData = new JLabel("Data emissão:");
	private JLabel lblPesquisaPorChave = new JLabel("Chave:");
	private JLabel labelLetraA = new JLabel("à");
	private JProgressBar progressBar = new JProgressBar();
	/**
	 * Static state set once by main from the parameter file and shared by the frame and every
	 * inner class.
	 */
	private static DAOConsultaNFe bancoDados;
	private static ModelCadastro cadastro;
	/**
	 * Path from entry 4 of the parameter file; its folder part becomes the radar directory, and
	 * the full path goes to the DAO and the web-service classes.
	 */
	private static String local = "";
	private static ArquivosBaixados arquivosBaixados;
	/**
	 * Worker thread most recently started by Consulta or Download; each start overwrites it.
	 */
	private Thread thread;
	/**
	 * Kept so Cancel can call abortar on the work in progress; null until the first Sefaz query.
	 */
	private ConsultaNFeDestinatario consulta;
	/**
	 * Rows currently shown: the Sefaz path appends to this list, the Offline path replaces it, and
	 * the report and the post-download refresh read it.
	 */
	private List<RetornoConsultaDestinatario> listaConsulta = new ArrayList<RetornoConsultaDestinatario>();
	private ManifestoDownloadNFe download;
	private TelaParametrosDownload parametrosDownload;

	public static void main(String[] args) {
		// The single required argument is the path of the parameter file.
		if (args.length == 0) {
			JOptionPane.showMessageDialog(null, "Parametro incorreto!");
			return;
		} else {
			try {
				InputStream is = new FileInputStream(args[0]);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				// Reads up to nine lines into arg[0..8]; the loop stops after the ninth or at end
				// of file, so a shorter file leaves the remaining entries null.
				String s = br.readLine();
				String[] arg = new String[9];
				int nContArg = 0;
				arg[nContArg++] = s;
				while (s != null && nContArg < 9) {
					s = br.readLine();
					arg[nContArg++] = s;
				}

				is.close();
				isr.close();
				br.close();
				
				System.out.println("Não Apagou arquivo de parametros!");

				if (arg[8] == null) {
					JOptionPane.showMessageDialog(null, "Parametros incorretos!");
					return;
				}

				local = arg[4];
				// Cuts the path at its last backslash, so C:\Dados\base.mdb gives C:\Dados; the
				// path must contain a backslash, or substring(0, -1) throws.
				String diretorioRadar = local.substring(0, local.lastIndexOf("\\"));

				// CNPJ/CPF
				String cpf_cnpj = arg[1];
				// Strips dots, dashes and slashes so the digit count alone tells the kind of ID.
				cpf_cnpj = cpf_cnpj.replaceAll("[-./]", "");

				// The raw arg[1] fills the first of its two slots when it is exactly 14 characters
				// long, and the second otherwise. The stripped value fills the first stripped slot
				// at 11 digits, and the second otherwise. So 123.456.789-01 (14 raw, 11 stripped)
				// lands in both first slots, and 12.345.678/0001-90 (18 raw, 14 stripped) lands in
				// both second slots. Entries 7 and 8 must be integers, since a
				// NumberFormatException is not an IOException.
				cadastro = new ModelCadastro(arg[0], (arg[1].length() == 14) ? arg[1] : "",
						(arg[1].length() != 14) ? arg[1] : "", (cpf_cnpj.length() == 11) ? cpf_cnpj : "",
						(cpf_cnpj.length() == 11) ? "" : cpf_cnpj, arg[2], arg[3], Boolean.parseBoolean(arg[5]),
						arg[6], Integer.parseInt(arg[7]), Integer.parseInt(arg[8]), diretorioRadar);

				// Tracks the keys already saved in the download directory; getStatus checks it for
				// every row.
				arquivosBaixados = new ArquivosBaixados(cadastro.getDownload());
			} catch (IOException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, "Parametros incorretos!");
				return;
			}

			// Built only after cadastro and local are set; the constructor then relies on it for
			// the last NSU.
			bancoDados = new DAOConsultaNFe(local, cadastro);
			bancoDados.atualizaVersao();

			try {
				JFrame tela = new Principal();
				tela.setBackground(Color.WHITE);
				tela.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Principal() {
		progressBar.setStringPainted(false);
		progressBar.setForeground(SystemColor.textHighlight);
		setBackground(Color.WHITE);
		// The CT-e flag from the parameter file picks the title; it also keeps the Download button
		// disabled later.
		if (cadastro.isCTe())
			setTitle("Consultar/Transferir CT-e do SEFAZ");
		else
			setTitle("Consultar/Transferir NF-e do SEFAZ");
		setIconImage(Toolkit.getDefaultToolkit().getImage(Principal.class.getResource("/resource/logo.gif")));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 1262, 585);

		JScrollPane scrollPane = new JScrollPane();

		table = new JTable(modelo);
		table.setFont(new Font("Tahoma", Font.PLAIN, 9));
		// Auto-resize is off so the fixed preferred widths below hold and the scroll pane scrolls
		// sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane.setViewportView(table);

		btnConsultar.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnConsultar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a Sefaz query needs certificate data; Offline goes straight to the local
				// database. The list and rows are cleared first so the Sefaz branch, which
				// appends, starts from empty.
				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz") && !VerificaParametros())
					return;

				listaConsulta.clear();
				((DefaultTableModel) table.getModel()).setNumRows(0);
				table.updateUI();
				LimparTabela();

				// Runs off the event thread so the progress bar and Cancel keep responding during
				// the query.
				thread = new Thread(new ExecutarConsulta());
				thread.start();
			}
		});

		TableColumnModel modeloColuna = table.getColumnModel();
		// The checkbox in the column 0 header toggles every row through MyItemListener.
		modeloColuna.getColumn(0).setHeaderRenderer(new CabecalhoJTableCheckBox(new MyItemListener()));

		DefaultTableCellRenderer esquerda = new DefaultTableCellRenderer();
		DefaultTableCellRenderer centralizado = new DefaultTableCellRenderer();
		DefaultTableCellRenderer direita = new DefaultTableCellRenderer();
		esquerda.setHorizontalAlignment(SwingConstants.LEFT);
		centralizado.setHorizontalAlignment(SwingConstants.CENTER);
		direita.setHorizontalAlignment(SwingConstants.RIGHT);

		TableColumn column = null;
		// Columns 0 to 8 match the nine headers of MyTableModel; each gets a fixed, non-resizable
		// width, and the text columns also get an alignment.
		for (int i = 0; i <= 8; i++) {
			column = table.getColumnModel().getColumn(i);
			if (i == 0) {
				column.setPreferredWidth(55);
				column.setResizable(false);
			}
			if (i == 1) {
				column.setPreferredWidth(235);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(esquerda);
			}
			if (i == 2) {
				column.setPreferredWidth(300);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(esquerda);
			}
			if (i == 3) {
				column.setPreferredWidth(100);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(direita);
			}
			if (i == 4) {
				column.setPreferredWidth(90);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(direita);
			}
			if (i == 5) {
				column.setPreferredWidth(85);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(centralizado);
			}
			if (i == 6) {
				column.setPreferredWidth(190);
				column.setResizable(false);
				// Column 6 is edited with a combo of manifestation choices;
				// MyTableModel.setValueAt copies a choice to every checked row, and
				// ExecutarDownload passes it on in ParametrosDownload.
				String[] opcoes = { "", "Ciência da Operação", "Operação não Realizada", "Confirmação de Operação",
						"Desconhecimento de Operação" };
				table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(new JComboBox(opcoes)));
				table.getColumnModel().getColumn(i).setCellRenderer(centralizado);
			}
			if (i == 7) {
				column.setPreferredWidth(130);
				column.setResizable(false);
				table.getColumnModel().getColumn(i).setCellRenderer(centralizado);
			}
			if (i == 8) {
				column.setPreferredWidth(35);
				column.setResizable(false);
			}
		}

		// Column 8 is handed to BotaoColunaConsulta together with the table and the CT-e flag.
		new BotaoColunaConsulta(table, 8, cadastro.isCTe());

		JLabel labelCNPJ_CPF = new JLabel((cadastro.getCnpj().isEmpty()) ? "CPF:" : "CNPJ:");
		JLabel lblConsulta = new JLabel("Consulta:");
		tfCNPJ_CPF = new JTextField();
		tfCNPJ_CPF.setText(null);
		tfCNPJ_CPF.setEditable(false);

		tfUltimoNsu = new JTextField();
		tfUltimoNsu.setColumns(10);
		tfUltimoNsu.setEnabled(false);
		// Shows the last NSU stored by the DAO; on failure it only shows a message and leaves the
		// field blank.
		try {
			tfUltimoNsu.setText(bancoDados.getUltimoNSU());
		} catch (IOException | InterruptedException e2) {
			JOptionPane.showMessageDialog(null, "Falha buscar último nsu.", "Falha", JOptionPane.INFORMATION_MESSAGE);
			e2.printStackTrace();
		}

		lblConsulta.setFont(new Font("Tahoma", Font.PLAIN, 10));
		labelCNPJ_CPF.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblRazaoSocial.setFont(new Font("Tahoma", Font.BOLD, 13));
		labelLetraA.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblPesquisaPorChave.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblData.setFont(new Font("Tahoma", Font.PLAIN, 10));
		btnCancelar.setFont(new Font("Tahoma", Font.PLAIN, 10));
		btnDownload.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblUltimoNsu.setFont(new Font("Tahoma", Font.PLAIN, 10));

		tfCNPJ_CPF.setText((cadastro.getCnpj().isEmpty()) ? cadastro.getCpf() : cadastro.getCnpj());

		lblRazaoSocial.setText(cadastro.getFilial());

		iconePesquisar.setColumns(10);

		// Leaving the start field sets its value and copies the start's getUltimoDiaMes into the
		// end field, so choosing a start fills in the end.
		calendarioInicio.getInstancia().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				calendarioInicio.setValue();
				calendarioFim.setValue(calendarioInicio.getUltimoDiaMes());
			}
		});

		calendarioFim.getInstancia().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				calendarioFim.setValue();
			}
		});
		// Offline is the first item and therefore the initial selection, which matches the key and
		// date fields being enabled at start-up.
		cbLocalPesquisa = new JComboBox<Object>(new String[] { "Offline", "Sefaz" });
		cbLocalPesquisa.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sefaz queries use neither key nor dates, so those fields are cleared and
				// disabled; Offline re-enables them. habilitaCampos repeats this split after every
				// worker finishes.
				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz")) {
					lblPesquisaPorChave.setEnabled(false);
					iconePesquisar.setEnabled(false);
					calendarioInicio.LimpaCampo();
					calendarioInicio.setEnabled(false);
					calendarioFim.setEnabled(false);
					calendarioFim.LimpaCampo();
					lblData.setEnabled(false);
					labelLetraA.setEnabled(false);
					lblUltimoNsu.setEnabled(true);
				} else if (cbLocalPesquisa.getSelectedItem().equals("Offline")) {
					lblPesquisaPorChave.setEnabled(true);
					iconePesquisar.setEnabled(true);
					calendarioInicio.setEnabled(true);
					calendarioFim.setEnabled(true);
					lblData.setEnabled(true);
					labelLetraA.setEnabled(true);
					lblUltimoNsu.setEnabled(false);
				}
			}
		});

		btnCancelar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Either reference may still be null if that kind of work has not run yet; both
				// are aborted because Cancel does not track which one is active.
				if (download != null)
					download.abortar();
				if (consulta != null)
					consulta.abortar();

				finalizarProgressoIndeterminado();
			}
		});

		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Download always asks for certificate and password, whatever the Offline/Sefaz
				// choice.
				if (!VerificaParametros())
					return;

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				thread = new Thread(new ExecutarDownload());
				thread.start();
			}
		});

		btnLimpar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Returns the screen to its start state: no rows, only Consulta enabled, and empty
				// search fields.
				listaConsulta.clear();
				((DefaultTableModel) table.getModel()).setNumRows(0);
				table.updateUI();
				LimparTabela();
				btnLimpar.setEnabled(false);
				btnConsultar.setEnabled(true);
				btnDownload.setEnabled(false);
				calendarioInicio.LimpaCampo();
				calendarioFim.LimpaCampo();
				iconePesquisar.setText("");
			}
		});
		btnLimpar.setToolTipText("Limpa dados da pesquisa");
		btnLimpar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		btnLimpar.setEnabled(false);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		tabbedPane.setBounds(5, 5, 762, 470);
		tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		Panel panel = new Panel();
		panel.setBackground(SystemColor.menu);

		btnImprimir.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Report errors are shown but not rethrown, so the window stays usable.
		btnImprimir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					geraRelatorio();
				} catch (ParseException | IOException e1) {
					JOptionPane.showMessageDialog(null, "Falha ao emitir relatório", "Falha", JOptionPane.INFORMATION_MESSAGE);
					e1.printStackTrace();
				}
			}
		});
		// The layout stacks three header rows (ID and name; key search and NSU; source, date range
		// and Consulta), then the table, which takes the spare space, then the action buttons,
		// then the progress bar.
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addComponent(labelCNPJ_CPF, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPesquisaPorChave, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblConsulta, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panel.createSequentialGroup()
							.addComponent(tfCNPJ_CPF, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblRazaoSocial, GroupLayout.DEFAULT_SIZE, 900, Short.MAX_VALUE))
						.addGroup(gl_panel.createSequentialGroup()
							.addGroup(gl_panel.createParallelGroup(Alignment.LEADING, false)
								.addGroup(gl_panel.createSequentialGroup()
									.addComponent(iconePesquisar, GroupLayout.PREFERRED_SIZE, 343, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(lblUltimoNsu, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(tfUltimoNsu))
								.addGroup(gl_panel.createSequentialGroup()
									.addComponent(cbLocalPesquisa, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
									.addGap(65)
									.addComponent(lblData, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(calendarioInicio, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(labelLetraA)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(calendarioFim, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
									.addGap(80)
									.addComponent(btnConsultar)))
							.addGap(10)))
					.addGap(141))
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 1241, Short.MAX_VALUE)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap(897, Short.MAX_VALUE)
					.addComponent(btnImprimir)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnLimpar, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnDownload)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnCancelar)
					.addGap(20))
				.addComponent(progressBar, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 1241, Short.MAX_VALUE)
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGap(11)
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
							.addComponent(tfCNPJ_CPF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(labelCNPJ_CPF))
						.addComponent(lblRazaoSocial, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE))
					.addGap(4)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(iconePesquisar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPesquisaPorChave)
						.addComponent(lblUltimoNsu)
						.addComponent(tfUltimoNsu, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblConsulta)
						.addComponent(cbLocalPesquisa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnConsultar)
						.addComponent(calendarioFim, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelLetraA)
						.addComponent(calendarioInicio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblData))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnLimpar)
						.addComponent(btnDownload)
						.addComponent(btnCancelar)
						.addComponent(btnImprimir))
					.addGap(30)
					.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
		);

		panel.setLayout(gl_panel);

		// The second tab gets its own screen, which receives the same cadastro.
		TelaDownloadNfe abaDownloadNfe = new TelaDownloadNfe();

		tabbedPane.addTab("Consulta/Download", null, panel, null);
		tabbedPane.addTab("Download Sem Certificado", null, abaDownloadNfe, null);

		abaDownloadNfe.inicializaTela(cadastro);

		setContentPane(tabbedPane);

		try {
			// HKEY_LOCAL_MACHINE, 32-bit view
			String sPath = WinRegistry.readString(0x80000002, this.sKey, this.sValueName);
			
			// Falls back to the older registry key when the newer one yields null or an empty
			// value.
			if (sPath == null || sPath.isEmpty()) {
				// older version
				sPath = WinRegistry.readString(0x80000002, this.sKeyOld, this.sValueName);
			}
			
			// The help file name is appended to the folder read from the registry, then wrapped in
			// a help-viewer command that opens a topic inside that file.
			sPath += "\\" + this.sHelpFile;

			String sParam = "HH.exe ms-its:" + sPath;

			this.sHelpConsultaDownload = sParam + " ::MTFiscal/Arquivo/Importar/XMLs/Download_NF-e/SEFAZ/Consultar_Transferir_NF-e_do_SEFAZ/Aba_Consulta_Download/Consulta_Download.htm";
			this.sHelpDownloadSemCertificado = sParam + " ::MTFiscal/Arquivo/Importar/XMLs/Download_NF-e/SEFAZ/Consultar_Transferir_NF-e_do_SEFAZ/Aba_Download_Sem_Certificado/Aba_Download_Sem_Certificado.htm";
			
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e1) {
			e1.printStackTrace();
		}
		
		// Registered with the global focus manager, so F1 is caught whichever component has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new Dispatcher());
	}

	/**
	 * Writes the current listaConsulta as a fixed-width text report into the download directory,
	 * then opens it with the editor executable from the radar directory, passing company, user and
	 * section. Each header field is left-aligned and padded or cut to a fixed width; for example,
	 * %-20.20s turns CNPJ into CNPJ followed by 16 spaces. Each row is the record's toString
	 * followed by getStatus, so statuses are recomputed at print time.
	 */
	protected void geraRelatorio() throws ParseException, IOException {
		String nomeArquivo = cadastro.getDownload() + "relatorio.txt";

		String textoImpressao = cadastro.getEmpresa() + "\n"
				+ ((cadastro.getCnpj().isEmpty()) ? cadastro.getCpf() : (cadastro.getCnpj()
						+ "\t\t\t\t\t\t\t\t\t\t\t\t\tEmissão: " + Rotinas.getTime("dd/MM/yyyy")));
		textoImpressao += "\n\n\t\t\t\t\t\t\t\tRelação de XMLs de Entradas Download NF-e\n";
		textoImpressao += String.format("\n%-45.45s %-20.20s %-50.50s %-15.15s %-15.15s", "Chave NFe",
				(cadastro.getCnpj().isEmpty()) ? "CPF" : "CNPJ", "Nome/Razão Social", "Valor", "Data emissão");
		textoImpressao += "Status";

		for (RetornoConsultaDestinatario retorno : listaConsulta) {
			textoImpressao += retorno.toString();
			textoImpressao += getStatus(retorno);
		}

		// Overwrites any earlier report with the same name.
		FileOutputStream file = new FileOutputStream(new File(nomeArquivo));
		file.write(textoImpressao.getBytes());
		file.close();

		Runtime.getRuntime().exec(cadastro.getDiretorioRadar() + "\\MTEditor.exe -f \"" + nomeArquivo + "\" -emp \""
				+ cadastro.getEmpresa() + "\" -usu " + cadastro.getUsuario() + " -nse " + cadastro.getSecao());
	}

	/**
	 * Paired with finalizarProgressoIndeterminado: each worker calls this first and calls the
	 * other on each of its return paths, so the controls come back after the work.
	 */
	private void iniciarProgressoIndeterminado() {
		btnCancelar.setEnabled(true);
		desabilitaBotoes();
		progressBar.setIndeterminate(true);
	}

	/**
	 * While work runs only Cancel stays usable; the table is disabled too, so checks cannot change
	 * mid-download.
	 */
	private void desabilitaBotoes() {
		table.setEnabled(false);
		tfUltimoNsu.setEnabled(false);
		tfCNPJ_CPF.setEnabled(false);
		btnLimpar.setEnabled(false);
		btnConsultar.setEnabled(false);
		btnDownload.setEnabled(false);
		btnImprimir.setEnabled(false);
		iconePesquisar.setEnabled(false);
		calendarioInicio.setEnabled(false);
		calendarioFim.setEnabled(false);
		cbLocalPesquisa.setEnabled(false);
		lblUltimoNsu.setEnabled(false);
		lblRazaoSocial.setEnabled(false);
	}

	/**
	 * Re-enables controls from the current Offline/Sefaz selection rather than restoring their
	 * earlier states.
	 */
	private void finalizarProgressoIndeterminado() {
		btnCancelar.setEnabled(false);
		habilitaCampos(cbLocalPesquisa.getSelectedItem());
		progressBar.setIndeterminate(false);
	}

	/**
	 * Download is enabled only for NF-e sessions; the Sefaz/Offline branch then decides the key,
	 * NSU and date controls.
	 */
	private void habilitaCampos(Object Opcao) {
		table.setEnabled(true);
		tfCNPJ_CPF.setEnabled(true);
		btnLimpar.setEnabled(true);
		btnConsultar.setEnabled(true);
		btnDownload.setEnabled(!cadastro.isCTe());
		btnImprimir.setEnabled(true);
		calendarioInicio.setEnabled(true);
		calendarioFim.setEnabled(true);
		cbLocalPesquisa.setEnabled(true);
		lblRazaoSocial.setEnabled(true);

		if (Opcao.equals("Sefaz")) {
			iconePesquisar.setEnabled(false);
			lblUltimoNsu.setEnabled(true);
			calendarioInicio.setEnabled(false);
			calendarioFim.setEnabled(false);
		} else if (Opcao.equals("Offline")) {
			iconePesquisar.setEnabled(true);
			lblUltimoNsu.setEnabled(false);
			calendarioInicio.setEnabled(true);
			calendarioFim.setEnabled(true);
		}
	}

	/**
	 * Gathers the checked rows into ParametrosDownload items and asks for confirmation when any of
	 * them counts as pending. It then runs ManifestoDownloadNFe, rebuilds the table from
	 * listaConsulta, and records the sent items through the DAO.
	 */
	protected class ExecutarDownload implements Runnable {
		@Override
		public void run() {
			iniciarProgressoIndeterminado();

			List<ParametrosDownload> listaChave = new ArrayList<ParametrosDownload>();
			int qtdPendente = 0;
			int continuar = 0;

			for (int i = 0; i <= table.getRowCount() - 1; i++) {
				// Column 0 holds Boolean true on checked rows; cells 1 to 5 rebuild the note, and
				// cell 6 carries the manifestation choice.
				if (table.getValueAt(i, 0).equals(true)) {
					RetornoConsultaDestinatario nota = new RetornoConsultaDestinatario();
					nota.setChave((String) table.getValueAt(i, 1));
					nota.setNome((String) table.getValueAt(i, 2));
					nota.setCNPJ((String) table.getValueAt(i, 3));
					nota.setValor((String) table.getValueAt(i, 4));
					nota.setDataEmissao((String) table.getValueAt(i, 5));

					ParametrosDownload parametrosDownload = new ParametrosDownload(nota,
							(String) table.getValueAt(i, 6));

					listaChave.add(parametrosDownload);

					String status = (String) table.getValueAt(i, 7);

					// Counts checked rows whose column-7 status equals the pending text; that count
					// picks the prompt below.
					if (status.equals("Pendente de manifestação")) {
						qtdPendente += 1;
					}
				}
			}

			// continuar starts at 0, which is YES_OPTION, so with no pending rows no dialog
			// appears and the download goes ahead. Only an explicit No stops it: with 3 pending
			// rows the plural message appears, and No returns without sending anything.
			if (qtdPendente == 1) {
				continuar = JOptionPane.showConfirmDialog(null,
						"Documento sem manifestação do destinatário, deseja fazer o procedimento para este documento?",
						"MTFiscalNFe", JOptionPane.YES_NO_OPTION);
			} else if (qtdPendente > 1) {
				continuar = JOptionPane.showConfirmDialog(null,
						"Existem " + qtdPendente
								+ " documentos sem manifestação do destinatário, deseja fazer o procedimento para estes documentos?",
						"MTFiscalNFe", JOptionPane.YES_NO_OPTION);
			}

			if (continuar == JOptionPane.NO_OPTION) {
				finalizarProgressoIndeterminado();
				return;
			}

			// An empty list means nothing was checked, so the warning in the else branch is the
			// only effect.
			if (!listaChave.isEmpty()) {
				download = new ManifestoDownloadNFe(cadastro, local);

				try {
					if (download.fireDownloadNFe(listaChave, arquivosBaixados)) {
						JOptionPane.showMessageDialog(null, "Download realizado com sucesso", "Sucesso",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "Houve críticas no download", "Falha",
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (HeadlessException | IOException | JAXBException e1) {
					JOptionPane.showMessageDialog(null, "Falha ao gravar arquivo", "Falha",
							JOptionPane.INFORMATION_MESSAGE);
					e1.printStackTrace();
					// Nothing was confirmed, so no status is recorded and the checked rows stay.
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					finalizarProgressoIndeterminado();
					return;
				}

				((DefaultTableModel) table.getModel()).setNumRows(0);
				// The table is emptied and refilled from listaConsulta so getStatus is evaluated
				// again after the download; the manifestation cells come back blank.
				table.updateUI();
				LimparTabela();

				for (RetornoConsultaDestinatario retorno : listaConsulta) {
					try {
						modelo.addRow(new Object[] { false, retorno.getChave(), retorno.getNome(), retorno.getCNPJ(),
								retorno.getValor(), retorno.getDataEmissao(), "", getStatus(retorno), "" });
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				btnLimpar.setEnabled(true);

				try {
					// The status update runs after the refresh, whether the download succeeded or
					// reported problems.
					bancoDados.atualizaStatus(listaChave);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Falha ao atualizar status", "Falha",
							JOptionPane.INFORMATION_MESSAGE);
					e.printStackTrace();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(null, "Nenhuma nota selecionada", "Inconsistência",
						JOptionPane.WARNING_MESSAGE);
			}
			finalizarProgressoIndeterminado();
		}
	}

	/**
	 * Fills the table either from the Sefaz web service or from the local database, depending on
	 * the source selected when the worker runs. Any exception ends in an error dialog with the
	 * controls restored.
	 */
	public class ExecutarConsulta implements Runnable {
		@Override
		public void run() {
			try {
				iniciarProgressoIndeterminado();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				if (cbLocalPesquisa.getSelectedItem().equals("Sefaz")) {
					consulta = new ConsultaNFeDestinatario(cadastro, local);
					// Appends to the list the Consulta button cleared; the NSU field is then
					// re-read from the DAO so it shows the value after this query.
					listaConsulta.addAll(consulta.getConsulta());
					tfUltimoNsu.setText(bancoDados.getUltimoNSU());

					// An empty Sefaz result points the user to the Offline source, but the
					// controls are still restored below.
					if (listaConsulta.size() < 1) {
						JOptionPane.showMessageDialog(null,
								"Nenhum registro foi encontrado, verifique a opção Offline.", "Aviso",
								JOptionPane.WARNING_MESSAGE);
					}

					for (RetornoConsultaDestinatario retorno : listaConsulta) {
						modelo.addRow(new Object[] { false, retorno.getChave(), retorno.getNome(), retorno.getCNPJ(),
								retorno.getValor(), retorno.getDataEmissao(), "", getStatus(retorno), "" });
					}

					btnLimpar.setEnabled(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					finalizarProgressoIndeterminado();
					return;
				}

				// Blank date fields stay null, and an unparsable date is logged and also stays
				// null. For example, a filled start with an empty end passes a start Date and null
				// to the DAO.
				DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
				Date data = null;
				Date dataFim = null;

				try {
					if (!calendarioInicio.getText().equals(""))
						data = formater.parse(calendarioInicio.getText());
					if (!calendarioFim.getText().equals(""))
						dataFim = formater.parse(calendarioFim.getText());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Replaces the list rather than appending to it; the key text from the search
				// field is passed as typed.
				listaConsulta = bancoDados.getListaNFe(cadastro, iconePesquisar.getText(), data, dataFim);

				if (listaConsulta.size() < 1) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					btnConsultar.setEnabled(true);
					iconePesquisar.setText("");
					JOptionPane.showMessageDialog(null, "Nenhum registro foi encontrado", "Aviso",
							JOptionPane.WARNING_MESSAGE);
					finalizarProgressoIndeterminado();
					return;
				}

				for (RetornoConsultaDestinatario consulta : listaConsulta) {
					modelo.addRow(new Object[] { false, consulta.getChave(), consulta.getNome(), consulta.getCNPJ(),
							consulta.getValor(), consulta.getDataEmissao(), "", getStatus(consulta), "" });
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				finalizarProgressoIndeterminado();
				btnLimpar.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Erro ao buscar informações.", "Inconsistência",
						JOptionPane.ERROR_MESSAGE);
				finalizarProgressoIndeterminado();
				return;
			}
		}
	}

	/**
	 * Writes null into every cell through both the view and the model; MyTableModel.setValueAt
	 * drops the null in column 0 and applies it to the checked rows in columns 6 and 7.
	 */
	private void LimparTabela() {
		int linhas = 0, colunas = 0;
		for (linhas = 0; linhas <= table.getRowCount() - 1; linhas++) {
			for (colunas = 0; colunas <= table.getColumnCount() - 1; colunas++) {
				table.setValueAt(null, linhas, colunas);
				modelo.setValueAt(null, linhas, colunas);
			}
		}

	}

	/**
	 * Enables Download when at least one row is checked in an NF-e session; CT-e sessions keep it
	 * disabled. It runs after every MyTableModel.setValueAt, so unchecking the last row disables
	 * the button again.
	 */
	protected void habilitaBtnDownload() {
		List<String> listaChave = new ArrayList<String>();
		for (int i = 0; i <= table.getRowCount() - 1; i++) {
			if (table.getValueAt(i, 0).equals(true)) {
				listaChave.add((String) table.getValueAt(i, 1));
			}
		}

		if (!(listaChave.isEmpty()) && !cadastro.isCTe()) {
			btnDownload.setEnabled(true);
		} else {
			btnDownload.setEnabled(false);
		}
	}

	/**
	 * Shows TelaParametrosDownload, copies the certificate and password it returns into the shared
	 * cadastro, and returns true only when an ID, a certificate and a password are all present. If
	 * the dialog says not to consult, false is returned before anything changes. On success
	 * Consulta stays disabled until the worker restores it.
	 */
	protected boolean VerificaParametros() {
		parametrosDownload = new TelaParametrosDownload(cadastro.getCnpj(), cadastro.getCpf(),
				cadastro.getCnpjMascara(), cadastro.getCpfMascara());

		parametrosDownload.chamaTela();

		if (parametrosDownload.getNaoConsultar())
			return false;

		cadastro.setCertificado(parametrosDownload.getCertificado());
		cadastro.setSenha(parametrosDownload.getSenha());

		btnConsultar.setEnabled(false);

		if ((cadastro.getCnpj().isEmpty() && cadastro.getCpf().isEmpty()) || cadastro.getCertificado().isEmpty()
				|| cadastro.getSenha().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Parâmetros não localizados", "Inconsistência",
					JOptionPane.ERROR_MESSAGE);
			btnConsultar.setEnabled(true);
			return false;
		}
		return true;
	}

	/**
	 * The order of checks sets precedence: an already-downloaded key comes first, then the
	 * Rotinas.estaForaPrazo test with 90, then situation codes 1, 2 and 3, and any other code
	 * reads as pending. For example, a key found in arquivosBaixados shows Download realizado even
	 * with situation 2, and an out-of-window note with situation 1 shows Fora do prazo.
	 */
	private String getStatus(RetornoConsultaDestinatario consulta) throws ParseException {
		String status = "";
		if (arquivosBaixados.verificaChave(consulta.getChave())) {
			status = "Download realizado";
		} else if (Rotinas.estaForaPrazo(consulta.getDataEmissao(), 90)) {
			status = "Fora do prazo para download";
		} else if (consulta.getSituacaoManifesto() == 1) {
			status = "Disponível para download";
		} else if (consulta.getSituacaoManifesto() == 2) {
			status = "Desconhecimento de Operação";
		} else if (consulta.getSituacaoManifesto() == 3) {
			status = "Operação não Realizada";
		} else {
			status = "Pendente de manifestação";
		}
		return status;
	}

	/**
	 * Nine-column model whose column 3 header depends on whether cadastro has a CNPJ.
	 */
	public class MyTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 7174434987323042409L;

		public MyTableModel() {
			super(new String[] { "", "Chave NFe", "Nome/Razão Social",
					(!cadastro.getCnpj().isEmpty()) ? "CNPJ" : "CPF", "Valor R$", "Data Emissão", "Manifestação",
					"Status", "" }, 0);
		}

		/**
		 * Column 0 reports Boolean so JTable draws and edits it as a checkbox; unlisted columns
		 * default to String.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			Class<?> clazz = String.class;
			switch (columnIndex) {
			case 0:
				clazz = Boolean.class;
				break;
			case 2:
				clazz = String.class;
				break;
			case 3:
				clazz = String.class;
				break;
			case 4:
				clazz = String.class;
				break;
			case 5:
				clazz = String.class;
				break;
			case 6:
				clazz = String.class;
				break;
			case 7:
				clazz = Boolean.class;
				break;
			case 8:
				clazz = String.class;
				break;
			}
			return clazz;
		}

		/**
		 * Only the checkbox, the manifestation combo and column 8 accept edits.
		 */
		public boolean isCellEditable(int row, int column) {
			if (column == 0 || column == 8 || column == 6) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * A Boolean in column 0 goes straight into the row vector. A value in column 6 or 7 is
		 * copied into every checked row: with rows 0 and 2 checked, choosing a manifestation on
		 * row 0 sets it on both, and an unchecked edited row keeps its old value. Writes to other
		 * columns are dropped, rows added with addRow bypass this method, and habilitaBtnDownload
		 * runs after every call.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if ((aValue instanceof Boolean) && (column == 0)) {
				Vector rowData = (Vector) getDataVector().get(row);
				rowData.set(0, aValue);
				fireTableCellUpdated(row, column);
			} else if (column == 6 || column == 7) {
				for (int i = 0; i <= table.getRowCount() - 1; i++) {
					if (table.getValueAt(i, 0).equals(true)) {
						Vector rowData = (Vector) getDataVector().get(i);
						rowData.set(column, (String) aValue);
						fireTableCellUpdated(i, column);
					}
				}
			}
			habilitaBtnDownload();
		}
	}

	/**
	 * Reacts to the header checkbox: SELECTED checks every row and any other change unchecks them,
	 * each through MyTableModel.setValueAt, so the Download button follows.
	 */
	class MyItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			Object source = e.getSource();
			if (!(source instanceof AbstractButton))
				return;
			boolean checked = e.getStateChange() == ItemEvent.SELECTED;

			for (int i = 0; i < modelo.getRowCount(); i++) {
				modelo.setValueAt(checked, i, 0);
			}

		}
	}

	/**
	 * On an F1 press it launches the help executable from the radar directory, with a topic code
	 * chosen by the selected tab and the company as argument; other tab indices do nothing.
	 * Returning false lets every key, F1 included, continue to its normal target.
	 */
	private class Dispatcher implements KeyEventDispatcher 
    {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) 
        {
            String  arg = "";
            //F1 key
            if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F1) 
            {
				try {
		            switch(tabbedPane.getSelectedIndex()) {
		            case 0: {
		                if(cadastro.isCTe())
		                    arg = cadastro.getDiretorioRadar() +"\\MTEFAuto.exe -help#5000 " + cadastro.getEmpresa(); 
		                else
		                    arg = cadastro.getDiretorioRadar() + "\\MTEFAuto.exe -help#5000 " + cadastro.getEmpresa();
            
		                Process MTEFNFe = Runtime.getRuntime().exec(arg);
		                
		                // Sincroniza com a task no SO numa thread à parte, para a janela seguir respondendo
		                new Thread(new FutureTask<Integer>(MTEFNFe::waitFor)).start();
		                
		            	break;
		            }
		            case 1: {
		                if(cadastro.isCTe())
		                    arg = cadastro.getDiretorioRadar() +"\\MTEFAuto.exe -help#5002 " + cadastro.getEmpresa(); 
		                else
		                    arg = cadastro.getDiretorioRadar() + "\\MTEFAuto.exe -help#5002 " + cadastro.getEmpresa();
            
		                Process MTEFNFe = Runtime.getRuntime().exec(arg);

		                // Sincroniza com a task no SO numa thread à parte, para a janela seguir respondendo
		                new Thread(new FutureTask<Integer>(MTEFNFe::waitFor)).start();

		            	break;
		            }
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
            }           
            return false;
        }
    }
}
