package bussiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class JCalendarTest {

	private String ultimoDia(String data) {
		JCalendar calendario = new JCalendar();
		calendario.getInstancia().setText(data);
		return new SimpleDateFormat("dd/MM/yyyy").format(calendario.getUltimoDiaMes());
	}

	@Test
	public void ultimoDiaDoMes() {
		assertEquals("28/02/2023", ultimoDia("01/02/2023"));
		assertEquals("29/02/2000", ultimoDia("10/02/2000"));
		assertEquals("28/02/2100", ultimoDia("10/02/2100"));
		assertEquals("30/04/2021", ultimoDia("05/04/2021"));
		assertEquals("31/12/2024", ultimoDia("31/12/2024"));
	}

	// Data impossivel ou incompleta: sem ultimo dia, e getText vazio quando nada foi digitado
	@Test
	public void dataInvalidaOuVazia() {
		JCalendar calendario = new JCalendar();
		calendario.getInstancia().setText("31/02/2024");
		assertNull(calendario.getUltimoDiaMes());
		calendario.LimpaCampo();
		assertNull(calendario.getUltimoDiaMes());
		assertEquals("", calendario.getText());
	}
}
