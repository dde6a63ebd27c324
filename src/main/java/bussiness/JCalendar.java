/*
 * Wraps a masked text field for dd/MM/yyyy dates and reads it back strictly. getData yields null
 * for any text that does not parse, and the other methods treat that null as "no date".
 */
package bussiness;

import interfaceGrafica.Rotinas;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

// Campo de data dd/MM/yyyy com mascara
public class JCalendar extends JPanel {

	private static final long serialVersionUID = 1L;

	private JFormattedTextField campo = new JFormattedTextField(Rotinas.Mascara("##/##/####"));

	public JCalendar() {
		super(new BorderLayout());
		add(campo, BorderLayout.CENTER);
	}

	public JFormattedTextField getInstancia() {
		return campo;
	}

	// Confirma a data digitada; data incompleta ou invalida limpa o campo
	public void setValue() {
		Date data = getData();
		// Text that does not parse is cleared; a valid date is formatted back, so the field ends
		// up holding a full date or nothing.
		if (data == null)
			LimpaCampo();
		else
			setValue(data);
	}

	// Sem data (null) o campo fica como esta
	public void setValue(Date data) {
		if (data != null)
			campo.setValue(new SimpleDateFormat("dd/MM/yyyy").format(data));
	}

	// Ultimo dia do mes da data digitada
	public Date getUltimoDiaMes() {
		Date data = getData();
		if (data == null)
			return null;
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(data);
		// getActualMaximum follows the month and leap year, so a February date in a leap year
		// becomes the 29th.
		calendario.set(Calendar.DAY_OF_MONTH, calendario.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendario.getTime();
	}

	public String getText() {
		// Text holding no digits, only mask characters, counts as empty.
		return Rotinas.somenteNumeros(campo.getText()).isEmpty() ? "" : campo.getText();
	}

	public void LimpaCampo() {
		campo.setValue(null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		campo.setEnabled(enabled);
	}

	private Date getData() {
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		// Strict parsing rejects a 31st of February instead of rolling it into March; incomplete
		// text throws, and the method yields null.
		formato.setLenient(false);
		try {
			return formato.parse(campo.getText());
		} catch (ParseException e) {
			return null;
		}
	}
}
