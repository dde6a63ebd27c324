// Stand-in for the host ERP's command line (MTEFAuto.exe), called by the program as
// "<radar dir>\MTEFAuto.exe ARGS". In the folder of env MTEF_DATA (default ".") it keeps, per
// company code, document and kind (NF-e/CT-e), a notes file (lines chave;nome;cnpj;valor;data;
// situacao, value without a leading "R$ ") and the last NSU. Commands (fields split on '#'):
//   -sefazNFe|-sefazCTe -consulta #emp#doc#key#from#to#file  notes whose key contains key and whose
//       date (dd/MM/yyyy, "0" = no bound) is within from..to, written to file as "chave;...;situacao;"
//       one after another
//   -sefazNFe|-sefazCTe -gravar #emp#doc#chave#nome#cnpj#valor#data#situacao#nsu  upserts one note
//   -sefazNFe|-sefazCTe -gravarLote #emp#doc#file#nsu  upserts each line of file (NSU set unless 0),
//       then deletes file
//   -sefazNFe|-sefazCTe -getNSU #emp#doc#file  writes the last NSU (0 when none) to file
//   -help#N emp  appends "N emp" to help.log
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class MTEFAuto {

	static final Charset CS = Charset.defaultCharset();

	public static void main(String[] args) throws Exception {
		// Runtime.exec split the command line on spaces
		String linha = String.join(" ", args);
		String env = System.getenv("MTEF_DATA");
		File pasta = new File(env == null ? "." : env);
		if (linha.startsWith("-help#")) {
			Files.write(new File(pasta, "help.log").toPath(), (linha.substring(6) + "\n").getBytes(CS), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
			return;
		}
		String[] c = linha.split("#", -1);
		String base = (c[0].contains("-sefazCTe") ? "CTe_" : "NFe_") + c[1] + "_" + c[2] + ".txt";
		Path notas = new File(pasta, "notas_" + base).toPath();
		Path nsu = new File(pasta, "nsu_" + base).toPath();

		// The program does not wait for every call: one command at a time
		try (FileChannel trava = FileChannel.open(new File(pasta, "MTEFAuto.lock").toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE)) {
			trava.lock();
			Map<String, String> mapa = new LinkedHashMap<String, String>();
			if (Files.exists(notas))
				for (String nota : Files.readAllLines(notas, CS))
					grava(mapa, nota.split(";", -1));

			if (c[0].contains("-consulta")) {
				StringBuilder saida = new StringBuilder();
				for (String nota : mapa.values()) {
					LocalDate data = data(nota.split(";", -1)[4]);
					if (nota.split(";", -1)[0].contains(c[3]) && (c[4].equals("0") || !data.isBefore(data(c[4])))
							&& (c[5].equals("0") || !data.isAfter(data(c[5]))))
						saida.append(nota).append(';');
				}
				escreve(new File(c[6]).toPath(), saida.toString());
			} else if (c[0].contains("-gravarLote")) {
				Path lote = new File(c[3]).toPath();
				for (String nota : Files.readAllLines(lote, CS))
					if (!nota.isEmpty())
						grava(mapa, nota.split(";", -1));
				escreve(notas, String.join("\n", mapa.values()) + "\n");
				if (Long.parseLong(c[4].trim()) != 0)
					escreve(nsu, c[4].trim());
				Files.delete(lote);
			} else if (c[0].contains("-gravar")) {
				grava(mapa, new String[] { c[3], c[4], c[5], c[6], c[7], c[8] });
				escreve(notas, String.join("\n", mapa.values()) + "\n");
				escreve(nsu, c[9].trim());
			} else if (c[0].contains("-getNSU")) {
				escreve(new File(c[3]).toPath(), Files.exists(nsu) ? new String(Files.readAllBytes(nsu), CS) : "0");
			} else {
				System.err.println("MTEFAuto: comando desconhecido: " + linha);
				System.exit(1);
			}
		}
	}

	// chave;nome;cnpj;valor;data;situacao, the value kept without "R$ "
	static void grava(Map<String, String> mapa, String[] f) {
		f[3] = f[3].replaceFirst("^R\\$\\s*", "");
		mapa.put(f[0], String.join(";", f[0], f[1], f[2], f[3], f[4], f[5].trim()));
	}

	static LocalDate data(String texto) {
		return LocalDate.parse(texto.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	static void escreve(Path arquivo, String texto) throws Exception {
		Files.write(arquivo, texto.getBytes(CS));
	}
}
