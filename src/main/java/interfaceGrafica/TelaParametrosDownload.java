/*
 * Modal dialog that asks for a certificate file path and its password for one CNPJ or CPF,
 * prefilled from the user's Java preferences. The constructor loads stored values and lays out the
 * form; chamaTela wires the buttons and blocks until the dialog is disposed, after which the
 * caller reads the getters. Consultar copies the fields into certificado and senha, requires both,
 * stores only the path and deletes any stored password. naoConsultar stays true unless Consultar
 * succeeded, so closing the window any other way reports no query.
 */
package interfaceGrafica;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TelaParametrosDownload {

	/**
	 * Static, so every instance lays out and shows the same dialog, and MontaTela replaces its
	 * content pane each time.
	 */
	private static JDialog tela = new JDialog();
	private JPanel contentPane;

	// objetos padrão para montar campos
	private JTextField tfCertificado = new JTextField("");
	private JPasswordField tfSenha = new JPasswordField("");
	private JLabel lbSenha = new JLabel("Senha:");
	private JLabel lbCertificado = new JLabel("Certificado:");
	private JButton btnCertificado = new JButton("...");
	private JButton btnConsultar = new JButton("Consultar");

	private String cnpj = "";
	private String cpf = "";
	private String cnpjmascara = "";
	private String cpfmascara = "";
	private String certificado = "";
	private String senha = "";
	/**
	 * Cleared only by a successful Consultar.
	 */
	private boolean naoConsultar = true;

	private Preferences preferencias = Preferences.userRoot();

	// CHAVES DO REGISTRO
	private final String REG_CAMINHO = " - Caminho";
	private final String REG_SENHA = " - Senha";

	public TelaParametrosDownload(String cnpj, String cpf, String cnpjmascara, String cpfmascara) {
		this.cnpj = cnpj;
		this.cpf = cpf;
		this.cnpjmascara = cnpjmascara;
		this.cpfmascara = cpfmascara;

		recuperaPreferencia();
		MontaTela();
	}

	protected void MontaTela() {
		tela.setBackground(Color.WHITE);
		tela.setFont(new Font("Tahoma", Font.PLAIN, 11));
		tela.setResizable(false);

		URL url = Principal.class.getResource("/resource/logo.gif");
		tela.setIconImage(Toolkit.getDefaultToolkit().getImage(url));

		tela.setTitle("MTFiscalNFe");
		tela.setBounds(100, 100, 380, 100);
		contentPane = new JPanel();
		contentPane.setBackground(SystemColor.control);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		tela.setContentPane(contentPane);
		// No layout manager is used: every component below is placed with absolute bounds inside
		// the 380 by 100 dialog.
		contentPane.setLayout(null);

		// Senha
		lbSenha.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lbSenha.setBounds(10, 40, 35, 20);
		contentPane.add(lbSenha);

		// Certificado
		lbCertificado.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lbCertificado.setBounds(10, 10, 55, 20);
		contentPane.add(lbCertificado);

		// Caixa Texto
		tfCertificado.setFont(new Font("Tahoma", Font.PLAIN, 10));
		tfCertificado.setBounds(70, 10, 250, 20);
		contentPane.add(tfCertificado);

		// Campo Senha
		tfSenha.setFont(new Font("Tahoma", Font.PLAIN, 10));
		tfSenha.setBounds(70, 40, 100, 20);
		contentPane.add(tfSenha);

		// Botao Certificado
		btnCertificado.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnCertificado.setBounds(320, 10, 20, 20);
		contentPane.add(btnCertificado);

		// Botao Consultar
		btnConsultar.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnConsultar.setBounds(200, 40, 90, 20);
		contentPane.add(btnConsultar);
	}

	public void chamaTela() {

		// event botao Certificado
		btnCertificado.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser selecionaArquivo = new JFileChooser();
				int returnValue = selecionaArquivo.showOpenDialog(tela);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File arquivo = selecionaArquivo.getSelectedFile();
					tfCertificado.setText(arquivo.getPath());
				}

			}
		});

		// event botao Consultar
		btnConsultar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (validaCampos()) {
					naoConsultar = false;
					gravaPreferencias();
					tela.dispose();
				}
			}
		});

		// exibe tela
		tela.setModal(true);
		tela.setVisible(true);

	}

	// GRAVA O CAMPO CERTIFICADO NAS PREFERENCIAS DE ACORDO COM CNPJ OU CPF;
	// A SENHA NAO E GRAVADA, E A GRAVADA ANTES EM TEXTO CLARO E APAGADA
	private void gravaPreferencias() {
		try {
			// The path is stored under the unmasked key only, while passwords are removed under
			// both the masked and the unmasked keys.
			preferencias.put(cnpj.isEmpty() ? cpf + REG_CAMINHO : cnpj + REG_CAMINHO, certificado);
			preferencias.remove(cnpjmascara.isEmpty() ? cpfmascara + REG_SENHA : cnpjmascara + REG_SENHA);
			preferencias.remove(cnpj.isEmpty() ? cpf + REG_SENHA : cnpj + REG_SENHA);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(null, "Falha ao gravar preferencias!");
			System.out.println(e.toString());
		}
	}

	// RECUPERA PREFERENCIAS CERTIFICADO E SENHA
	// DO REGISTRO DE ACORDO COM CNPJ OU CPF; SO HA SENHA SE GRAVADA POR VERSAO ANTERIOR
	private void recuperaPreferencia() {
		try {
			// The masked key is tried first, then the unmasked one, so a path stored under either
			// form is found; absent keys yield an empty string.
			certificado = preferencias.get(cnpjmascara.isEmpty() ? cpfmascara + REG_CAMINHO : cnpjmascara + REG_CAMINHO,
					"");

			if (certificado.isEmpty()) {
				certificado = preferencias.get(cnpj.isEmpty() ? cpf + REG_CAMINHO : cnpj + REG_CAMINHO, "");
			}

			senha = preferencias.get(cnpjmascara.isEmpty() ? cpfmascara + REG_SENHA : cnpjmascara + REG_SENHA, "");

			if (senha.isEmpty()) {
				senha = preferencias.get(cnpj.isEmpty() ? cpf + REG_SENHA : cnpj + REG_SENHA, "");
			}
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(null, "Falha ao recuperar preferencias!");
			System.out.println(e.toString());
		}
		// Pushes the loaded values into the fields before MontaTela runs, so the dialog opens
		// prefilled.
		UpdateData(false);
	}

	private Boolean validaCampos() {
		// Reads the fields first, so the checks and the getters see what was typed rather than
		// what was loaded.
		UpdateData(true);
		if (certificado.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Campo certificado deve ser informado!");
			return false;
		}
		if (senha.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Campo senha deve ser informado!");
			return false;
		}
		return true;
	}

	/**
	 * true copies the fields into certificado and senha; false writes those values back into the
	 * fields.
	 */
	private void UpdateData(Boolean telaParaVariavel) {
		if (telaParaVariavel) {
			certificado = tfCertificado.getText();
			senha = String.valueOf(tfSenha.getPassword());
		} else {
			tfCertificado.setText(certificado);
			tfSenha.setText(senha);
		}
	}

	public String getCertificado() {
		return certificado;
	}

	public String getSenha() {
		return senha;
	}

	public boolean getNaoConsultar() {
		return naoConsultar;
	}
}
