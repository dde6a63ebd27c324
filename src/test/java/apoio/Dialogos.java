package apoio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Answers the program's JOptionPane dialogs during a test: records each message and presses the
// first option (OK / Yes), typing the given text into an input dialog.
public class Dialogos {

	public static final List<String> mensagens = new ArrayList<String>();
	public static String entrada = "Mercadoria nao recebida pelo destinatario";
	private static Thread vigia;

	public static synchronized void inicia() {
		mensagens.clear();
		if (vigia != null)
			return;
		vigia = new Thread(() -> {
			while (true) {
				try {
					SwingUtilities.invokeAndWait(Dialogos::responde);
					Thread.sleep(100);
				} catch (Exception e) {
					return;
				}
			}
		});
		vigia.setDaemon(true);
		vigia.start();
	}

	private static void responde() {
		for (Window janela : Window.getWindows()) {
			if (janela instanceof JDialog && janela.isShowing()) {
				JOptionPane painel = procura(janela);
				if (painel != null) {
					synchronized (mensagens) {
						mensagens.add(String.valueOf(painel.getMessage()));
					}
					if (painel.getWantsInput())
						painel.setInputValue(entrada);
					painel.setValue(JOptionPane.OK_OPTION);
				}
			}
		}
	}

	private static JOptionPane procura(Component componente) {
		if (componente instanceof JOptionPane)
			return (JOptionPane) componente;
		if (componente instanceof Container)
			for (Component filho : ((Container) componente).getComponents()) {
				JOptionPane painel = procura(filho);
				if (painel != null)
					return painel;
			}
		return null;
	}

	// Waits until a message containing the text was answered
	public static boolean espera(String texto, long milis) throws InterruptedException {
		long fim = System.currentTimeMillis() + milis;
		while (System.currentTimeMillis() < fim) {
			synchronized (mensagens) {
				for (String mensagem : mensagens)
					if (mensagem.contains(texto))
						return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
