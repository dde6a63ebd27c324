/*
 * Reads and stores received NF-e or CT-e summaries for one taxpayer, combining a local database
 * with an external MTEFAuto.exe program. The database is reached through ConnectionFactory with
 * the directory local and the unmasked CNPJ, or the CPF when the CNPJ is empty. atualizaVersao
 * migrates that database, sends its rows to the program as a batch and renames it to a backup. The
 * other operations build '#'-separated command lines and exchange data through fixed-name files in
 * the temp directory. Queries and NSU lookups wait for the program, then parse and delete its
 * output; batch writers append to a file and start the program without waiting.
 */
package DAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

import model.ModelCadastro;
import model.ParametrosDownload;
import model.RetornoConsultaDestinatario;

public class DAOConsultaNFe {
	/**
	 * Shared by every instance; only getListaNFeAntigo assigns it, while the other database
	 * methods open and close their own local Connection.
	 */
	static Connection connection = null;
	/**
	 * Directory of the database files, passed to ConnectionFactory and joined with a backslash in
	 * atualizaVersao to locate baseNFe.db and its renamed copies.
	 */
	private String local = "";
	/**
	 * Supplies the taxpayer identity; an empty CNPJ makes every method fall back to the unmasked
	 * CPF, both for the database and for the program's arguments.
	 */
	private ModelCadastro cadastro = null;
	
	public DAOConsultaNFe(String local, ModelCadastro cadastro) {
		this.local = local;
		this.cadastro = cadastro;
	}
	
	/**
	 * Loads every row of t_consulta_nfe_destinatario from the pre-migration database;
	 * atualizaVersao calls it to collect the notes it passes to gravaResumoXML.
	 */
	public List<RetornoConsultaDestinatario> getListaNFeAntigo() throws SQLException {
		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();

		ResultSet rs = null;
		Statement stmt = null;
		String sql = "";

		connection = new ConnectionFactory().getConnection(local, cadastro.getCnpj().isEmpty() ? cadastro.getCpfSemMascara() : cadastro.getCnpjSemMascara());

		try {
			stmt = connection.createStatement();
			sql = "SELECT * FROM t_consulta_nfe_destinatario;";
			System.out.println(sql);
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();

				consulta.setChave(rs.getString("chave"));
				// The identifier column matches the taxpayer kind: a CPF registration reads column
				// cpf, otherwise cnpj.
				if (cadastro.getCnpj().isEmpty()) {
					consulta.setCNPJ(rs.getString("cpf"));
				} else {
					consulta.setCNPJ(rs.getString("cnpj"));
				}
				consulta.setNome(rs.getString("nome"));
				// A null dt_emissao would make format throw, so every row needs an emission date.
				Date dt_emissao = rs.getDate("dt_emissao");
				Format formatter = new SimpleDateFormat("dd/MM/yyyy");
				consulta.setDataEmissao(formatter.format(dt_emissao));
				consulta.setValor(rs.getString("valor"));
				consulta.setSituacaoManifesto(rs.getInt("manifesto"));

				listaNFe.add(consulta);
			}
		} finally {
			// Closing the statement also closes its result set.
			if (stmt != null)
				stmt.close();
			connection.close();
		}

		return listaNFe;
	}

	/**
	 * The cadastro parameter, not the field, picks the identifier and the CT-e or NF-e switch,
	 * while chave and the optional dates are forwarded as given.
	 */
	public List<RetornoConsultaDestinatario> getListaNFe(ModelCadastro cadastro, String chave, Date data, Date dataFim) throws SQLException, IOException, InterruptedException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		Format formatter = new SimpleDateFormat("dd/MM/yyyy");
		String nomeArquivo = tmpdir + "\\Consulta.txt";
		String arg = "";

		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}

		if (cadastro.isCTe()) {
			// Arguments are one '#'-joined token: empresa, identifier, chave, start date, end
			// date, output file. A null date is sent as 0, so with no range the tail reads
			// #0#0#file. Runtime.exec(String) splits on whitespace, so this holds only while no
			// field contains a space.
			arg = cadastro.getDiretorioRadar() + "\\MTEFAuto.exe -sefazCTe -consulta #" + cadastro.getEmpresa() + "#" + cnpj_cpf + "#" + chave + "#" + (data == null ? "0" : formatter.format(data)) + "#"
					+ (dataFim == null ? "0" : formatter.format(dataFim)) + "#" + nomeArquivo;
		} else {
			arg = cadastro.getDiretorioRadar() + "\\MTEFAuto.exe -sefazNFe -consulta #" + cadastro.getEmpresa() + "#" + cnpj_cpf + "#" + chave + "#" + (data == null ? "0" : formatter.format(data)) + "#"
				+ (dataFim == null ? "0" : formatter.format(dataFim)) + "#" + nomeArquivo;
		}
		
		Process MTEFNFe = Runtime.getRuntime().exec(arg);

		// Blocks until the program exits so its output file is complete before it is opened; the
		// exit code is not checked, only whether the file appears.
		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();
		}

		File arquivo = new File(nomeArquivo);

		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();
		RetornoConsultaDestinatario consulta = null;

		if (arquivo.exists()) {
			if (arquivo.canRead()) {
				// Records are six ';'-separated fields in fixed order: chave, nome, CNPJ or CPF,
				// valor, emission date and a numeric manifest state.
				Scanner scanner = new Scanner(new FileReader(arquivo)).useDelimiter(";");

				try {
					while (scanner.hasNext()) {
						consulta = new RetornoConsultaDestinatario();

						consulta.setChave(scanner.next());
						consulta.setNome(scanner.next());
						if (cadastro.getCnpj().isEmpty()) {
							consulta.setCNPJ(scanner.next());
						} else {
							consulta.setCNPJ(scanner.next());
						}
						consulta.setValor("R$ " + scanner.next());
						consulta.setDataEmissao(scanner.next());
						consulta.setSituacaoManifesto(scanner.nextInt());

						listaNFe.add(consulta);
					}
				} finally {
					// Also on a malformed file, which makes next or nextInt throw: the file is
					// released and deleted.
					scanner.close();
					arquivo.delete();
				}
			} else {
				JOptionPane.showMessageDialog(null, "arquivo não encontrado.", "Inconsistência", JOptionPane.WARNING_MESSAGE);
				System.out.println("O arquivo \"" + arquivo + "\" não foi encontrado.");
			}
		} else {
			JOptionPane.showMessageDialog(null, "arquivo não encontrado.", "Inconsistência", JOptionPane.WARNING_MESSAGE);
			System.out.println("O arquivo \"" + arquivo + "\" não foi encontrado.");
		}

		// Also removes a file left unread by the other branches, so a later query cannot parse
		// this run's output.
		arquivo.delete();

		return listaNFe;
	}

	/**
	 * Returns the version in t_config's first column, or 0 when no versao value exists;
	 * atualizaVersao starts its migrations from it.
	 */
	public int getVersao() throws SQLException {
		int versao = 0;

		ResultSet rs = null;
		Statement stmt = null;

		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}

		Connection connection = new ConnectionFactory().getConnection(local, cnpj_cpf);

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(versao) FROM t_config;");

			// Counting first keeps an empty t_config from reaching the second read; running the
			// new query on the same statement closes the count's result set.
			if (rs.getInt(1) != 0) {
				rs = stmt.executeQuery("SELECT * FROM t_config;");
				versao = rs.getInt(1);
			}
		} finally {
			if (stmt != null)
				stmt.close();
			connection.close();
		}

		return versao;
	}
	
	/**
	 * The last NSU is t_config's second column, read as text so leading zeros, such as the fifteen
	 * written by atualizaVersao, survive.
	 */
	public String getUltimoNSUAntigo() throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;

		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}

		Connection connection = new ConnectionFactory().getConnection(local, cnpj_cpf);

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT * FROM t_config;");

			return rs.getString(2);
		} finally {
			if (stmt != null)
				stmt.close();
			connection.close();
		}
	}

	/**
	 * Sends notes as a batch: one export line per note goes into lote.txt, then -gravarLote is
	 * started with that file and the NSU from the old database.
	 */
	public void gravaResumoXML(List<RetornoConsultaDestinatario> listaConsulta) throws IOException, SQLException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		String nomeArquivo = tmpdir + "\\lote.txt";

		// Append mode keeps whatever lote.txt already holds ahead of these records.
		BufferedWriter arqExp = new BufferedWriter(new FileWriter(nomeArquivo, true));

		for (RetornoConsultaDestinatario nota : listaConsulta) {			
			arqExp.write(nota.toStringExport());
			arqExp.flush();
		}

		arqExp.close();

		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}
		
		// The process is started but not awaited; getUltimoNSUAntigo opens its own connection
		// after the file is closed, and this call always uses the NF-e switch.
		Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazNFe -gravarLote #%s#%s#%s#%s", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf, nomeArquivo, getUltimoNSUAntigo()));
	}
	
	/**
	 * Stores one note through -gravar with its seven fields and the given NSU, then waits for the
	 * program to finish.
	 */
	public void gravaResumoXML(RetornoConsultaDestinatario consulta, String nsu) throws IOException, InterruptedException {
		Process MTEFNFe = null;
		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}
		if (cadastro.isCTe()) {
			MTEFNFe = Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazCTe -gravar #%s#%s#%s#%s#%s#%s#%s#%s#%s", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf,
				consulta.getChave(), consulta.getNome(), consulta.getCNPJ(), consulta.getValor(), consulta.getDataEmissao(), consulta.getSituacaoManifesto(), nsu));
		} else {
			MTEFNFe = Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazNFe -gravar #%s#%s#%s#%s#%s#%s#%s#%s#%s", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf,
				consulta.getChave(), consulta.getNome(), consulta.getCNPJ(), consulta.getValor(), consulta.getDataEmissao(),
				consulta.getSituacaoManifesto(), nsu));
		}

		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();
		}
	}
	
	
	/**
	 * Retires a pre-existing database: a generic baseNFe.db is renamed to the per-taxpayer name,
	 * its schema is updated, its notes go to the program and the file is renamed to .bkp. Nothing
	 * happens when neither file exists.
	 */
	public void atualizaVersao() {
		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}
		File base = new File(local + "\\baseNFe" + cnpj_cpf + ".db");
		File baseAntigo = new File(local + "\\baseNFe.db");
		if (base.exists() || baseAntigo.exists()) {
			// After a successful rename the old path no longer exists; a failed rename leaves both
			// files as they were.
			if(baseAntigo.renameTo(base)) {
				baseAntigo.delete();
			}
			
			try {
				int atualizarApartir = getVersao();
				Statement stmt = null;
				
				Connection connection = new ConnectionFactory().getConnection(local, cadastro.getCnpj().isEmpty() ? cadastro.getCpfSemMascara() : cadastro.getCnpjSemMascara());

				stmt = connection.createStatement();
				
				// Migrations run cumulatively from the current version onwards
				switch (atualizarApartir) {
					// Example: version 0 adds ultimoNSU set to fifteen zeros, then falls through
					// to add manifesto; version 1 adds only manifesto; any higher value matches no
					// case.
					case 0:				
						stmt.executeUpdate("ALTER TABLE t_config ADD ultimoNSU VARCHAR(15);");
						stmt.executeUpdate("UPDATE t_config SET ultimoNSU = \"000000000000000\";");
						
					case 1:
						stmt.executeUpdate("ALTER TABLE t_consulta_nfe_destinatario ADD manifesto boolean DEFAULT 0;");
				}

				stmt.close();
				connection.close();
				
				// Rows are read only after the manifesto column exists, since getListaNFeAntigo
				// reads it.
				List<RetornoConsultaDestinatario> listaNotas = getListaNFeAntigo();
				
				gravaResumoXML(listaNotas);
				
				cnpj_cpf = "";
				if (cadastro.getCnpj().isEmpty()) {
					cnpj_cpf = cadastro.getCpfSemMascara();
				} else {
					cnpj_cpf = cadastro.getCnpjSemMascara();
				}

				// Renaming to .bkp keeps the data but frees the .db name, so later calls find
				// neither file and skip the migration.
				if(base.renameTo(new File(local + "\\baseNFe" + cnpj_cpf + ".bkp"))) {					
					base.delete();
				}

			} catch (SQLException | IOException e) {
				// A database or file error skips the remaining steps, leaving the .db file under
				// its name.
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Falha ao atualizar a base antiga.", "Inconsistência", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Records chosen manifest events: each note's state is set from the option text, appended to
	 * loteNotas.txt, and the batch goes to -gravarLote with NSU 0 without waiting.
	 */
	public void atualizaStatus(List<ParametrosDownload> listaNotas) throws IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		String nomeArquivo = tmpdir + "\\loteNotas.txt";

		BufferedWriter arqExp = new BufferedWriter(new FileWriter(nomeArquivo, true));

		for (ParametrosDownload parametro : listaNotas) {
			// Ciência and Confirmação both map to 1, Desconhecimento to 2, Operação não Realizada
			// to 3; any other text leaves the state unchanged, but the note is still exported.
			if (parametro.getOpcaoManifestacao().equals("Ciência da Operação")) {
				parametro.getNota().setSituacaoManifesto(1);
			} else if (parametro.getOpcaoManifestacao().equals("Confirmação de Operação")) {
				parametro.getNota().setSituacaoManifesto(1);
			} else if (parametro.getOpcaoManifestacao().equals("Desconhecimento de Operação")) {
				parametro.getNota().setSituacaoManifesto(2);
			} else if (parametro.getOpcaoManifestacao().equals("Operação não Realizada")) {
				parametro.getNota().setSituacaoManifesto(3);
			}

			arqExp.write(parametro.getNota().toStringExport());			
			arqExp.flush();
		}
		
		arqExp.close();
		
		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}
		
		Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazNFe -gravarLote #%s#%s#%s#%d", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf, nomeArquivo, 0));
	}

	/**
	 * Asks the program for the latest NSU and returns the first whitespace-delimited token of its
	 * output; a missing or unreadable file yields an empty string, and an empty file makes next
	 * throw.
	 */
	public String getUltimoNSU() throws IOException, InterruptedException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		String nomeArquivo = tmpdir + "\\ultimoNSU.txt";
		Process MTEFNFe = null;

		String cnpj_cpf = "";
		if (cadastro.getCnpj().isEmpty()) {
			cnpj_cpf = cadastro.getCpfSemMascara();
		} else {
			cnpj_cpf = cadastro.getCnpjSemMascara();
		}
		
		if (cadastro.isCTe()) {
			MTEFNFe = Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazCTe -getNSU #%s#%s#%s", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf, nomeArquivo));
		} else {
			MTEFNFe = Runtime.getRuntime().exec(String.format("%s\\MTEFAuto.exe -sefazNFe -getNSU #%s#%s#%s", cadastro.getDiretorioRadar(), cadastro.getEmpresa(), cnpj_cpf, nomeArquivo));
		}

		synchronized (MTEFNFe) {
			MTEFNFe.waitFor();
		}

		File arquivo = new File(nomeArquivo);
		String nsu = "";

		if (arquivo.exists() && arquivo.canRead()) {
			Scanner scanner = new Scanner(new FileReader(arquivo));
			nsu = scanner.next();
			scanner.close();
		}

		arquivo.delete();

		return nsu;
	}
}
