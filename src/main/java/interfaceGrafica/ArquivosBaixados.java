/*
 * Caches the names of the .xml files found once in the download folder, minus the extension, so
 * callers can test a key without touching disk. adicionaChave keeps the cache in step with files
 * written later.
 */
package interfaceGrafica;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

// Chaves cujo XML ja esta gravado no diretorio de download (<chave>.xml)
public class ArquivosBaixados {

	private Set<String> chaves = new HashSet<String>();

	public ArquivosBaixados(String diretorioDownload) {
		File[] arquivos = new File(diretorioDownload).listFiles();
		if (arquivos != null) {
			for (File arquivo : arquivos) {
				if (arquivo.getName().toLowerCase().endsWith(".xml")) {
					chaves.add(arquivo.getName().substring(0, arquivo.getName().length() - 4));
				}
			}
		}
	}

	public boolean verificaChave(String chave) {
		return chaves.contains(chave);
	}

	public void adicionaChave(String chave) {
		chaves.add(chave);
	}
}
