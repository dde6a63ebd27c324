// Stand-in for the host's report viewer (MTEditor.exe), called by the program as
// "<radar dir>\MTEditor.exe -f "file" -emp "e" -usu n -nse n" (the quotes arrive as characters,
// since Runtime.exec splits on spaces): shows the file's text in a window and appends the file
// name to MTEditor.log in the folder of env MTEF_DATA (default ".").
import java.awt.Font;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MTEditor {

	public static void main(String[] args) throws Exception {
		Matcher m = Pattern.compile("-f \"(.*)\" -emp \"(.*)\" -usu (\\S+) -nse (\\S+)").matcher(String.join(" ", args));
		if (!m.find()) {
			System.err.println("uso: MTEditor -f \"arquivo\" -emp \"empresa\" -usu n -nse n");
			System.exit(1);
		}
		String texto = new String(Files.readAllBytes(new File(m.group(1)).toPath()), Charset.defaultCharset());
		String env = System.getenv("MTEF_DATA");
		Files.write(new File(env == null ? "." : env, "MTEditor.log").toPath(), (m.group(1) + "\n").getBytes(),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		SwingUtilities.invokeLater(() -> {
			JFrame janela = new JFrame("MTEditor - " + m.group(1) + " - empresa " + m.group(2));
			JTextArea area = new JTextArea(texto);
			area.setEditable(false);
			area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			janela.add(new JScrollPane(area));
			janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			janela.setSize(1000, 500);
			janela.setVisible(true);
		});
	}
}
