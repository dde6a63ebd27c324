/*
 * Reads a string value by running the Windows reg query command and scanning its text output.
 */
package interfaceGrafica;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class WinRegistry {

	// Le um valor REG_SZ pelo "reg query" do Windows; null quando a chave ou o valor nao existe
	public static String readString(int hkey, String key, String valueName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String raiz;
		// Only the HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE handle values are accepted; any other
		// value throws.
		if (hkey == 0x80000001)
			raiz = "HKEY_CURRENT_USER";
		else if (hkey == 0x80000002)
			raiz = "HKEY_LOCAL_MACHINE";
		else
			throw new IllegalArgumentException("hkey=" + hkey);

		String valor = null;
		try {
			// Errors are merged into the output, where they never match the REG_SZ pattern, so a
			// missing key or value leaves null.
			Process reg = new ProcessBuilder("reg", "query", raiz + "\\" + key, "/v", valueName).redirectErrorStream(true).start();
			BufferedReader saida = new BufferedReader(new InputStreamReader(reg.getInputStream()));
			String linha;
			// Linha do valor: "    Nome    REG_SZ    Dado"
			while ((linha = saida.readLine()) != null) {
				int pos = linha.indexOf("    REG_SZ    ");
				if (pos > 0 && linha.substring(0, pos).trim().equalsIgnoreCase(valueName))
					valor = linha.substring(pos + 14);
			}
			saida.close();
			reg.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new InvocationTargetException(e);
		}
		return valor;
	}
}
