package apoio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Answers the program's JOptionPane dialogs during a test: records each message and presses the
// first option (OK / Yes), typing the given text into an input dialog; fills the certificate
// dialog (TelaParametrosDownload) with the test certificate and password and presses Consultar.
public class Dialogos {

	public static final List<String> mensagens = new ArrayList<String>();
	public static String entrada = "Mercadoria nao recebida pelo destinatario";
	private static Thread vigia;
	private static List<Window> vistas = new ArrayList<Window>();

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
		List<Window> abertas = new ArrayList<Window>();
		for (Window janela : Window.getWindows()) {
			if (janela instanceof JDialog && janela.isShowing()) {
				abertas.add(janela);
				// a modal dialog closed as soon as it shows may leave the thread that opened it
				// waiting for good, so each one is answered on the round after it was first seen
				if (!vistas.contains(janela))
					continue;
				List<JOptionPane> paineis = procura(janela, JOptionPane.class);
				if (!paineis.isEmpty()) {
					JOptionPane painel = paineis.get(0);
					synchronized (mensagens) {
						mensagens.add(String.valueOf(painel.getMessage()));
					}
					if (painel.getWantsInput())
						painel.setInputValue(entrada);
					painel.setValue(JOptionPane.OK_OPTION);
				} else if (!procura(janela, JPasswordField.class).isEmpty()) {
					List<JTextField> campos = procura(janela, JTextField.class);
					campos.get(0).setText("certs/empresa.p12");
					campos.get(1).setText("123456");
					for (JButton botao : procura(janela, JButton.class))
						if (botao.getText().equals("Consultar"))
							botao.doClick();
				}
			}
		}
		vistas = abertas;
	}

	// the components of that type inside the component, in the order they were added
	private static <T> List<T> procura(Component componente, Class<T> tipo) {
		List<T> achados = new ArrayList<T>();
		if (tipo.isInstance(componente))
			achados.add(tipo.cast(componente));
		else if (componente instanceof Container)
			for (Component filho : ((Container) componente).getComponents())
				achados.addAll(procura(filho, tipo));
		return achados;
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
