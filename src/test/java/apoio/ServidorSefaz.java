package apoio;

import java.io.File;
import java.net.Socket;

// Starts the SEFAZ stand-in (stubs/SefazServer.java, compiled by stubs/prepare.sh into run/classes)
// once for the test run, on the documents of stubs/documentos and a fresh event record, answering
// at most 2 documents per distribution call so that the NSU loop runs.
public class ServidorSefaz {

	private static Process processo;

	public static synchronized void inicia() throws Exception {
		if (processo != null)
			return;
		File eventos = new File("eventos-teste.txt");
		eventos.delete();
		processo = new ProcessBuilder("java", "-cp", "classes", "SefazServer", System.getenv("STUBS") + "/documentos",
				eventos.getPath(), "certs/servidor.p12", "servidor", "2").inheritIO().start();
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
