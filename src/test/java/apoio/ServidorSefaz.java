package apoio;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

// Starts the SEFAZ stand-in (stubs/SefazServer.java, compiled by stubs/prepare.sh into run/classes)
// once for the test run, on a fresh event record, answering at most 2 documents per distribution
// call so that the NSU loop runs. It serves the documents of stubs/documentos with their December
// 2026 dates moved to MES (the month of 20 days ago), so that they stay within the 90 days in which
// a note is pending rather than out of time.
public class ServidorSefaz {

	public static final String MES = LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("MM/yyyy"));
	private static Process processo;

	public static synchronized void inicia() throws Exception {
		if (processo != null)
			return;
		File eventos = new File("eventos-teste.txt"), documentos = new File("documentos-teste");
		eventos.delete();
		documentos.mkdirs();
		for (File documento : new File(System.getenv("STUBS"), "documentos").listFiles()) {
			String xml = new String(Files.readAllBytes(documento.toPath()), "UTF-8");
			xml = xml.replace("2026-12-", MES.substring(3) + "-" + MES.substring(0, 2) + "-");
			Files.write(new File(documentos, documento.getName()).toPath(), xml.getBytes("UTF-8"));
		}
		processo = new ProcessBuilder("java", "-cp", "classes", "SefazServer", documentos.getPath(), eventos.getPath(),
				"certs/servidor.p12", "servidor", "2").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(processo::destroy));
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("SEFAZ stand-in did not start");
	}
}
