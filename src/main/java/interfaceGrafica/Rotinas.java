/*
 * Static helpers for the screens: input masks, digit-only text, day counts between dates, caret
 * placement in masked text and the current time as text; estaForaPrazo relies on diferencaDias,
 * and getPosicaoChaveSemMascara relies on somenteNumeros.
 */
package interfaceGrafica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import javax.swing.text.MaskFormatter;

public class Rotinas {

	/**
	 * If setMask rejects the pattern, the trace is printed and the formatter is returned without a
	 * mask.
	 */
	public static MaskFormatter Mascara(String Mascara) {
		MaskFormatter F_Mascara = new MaskFormatter();
		try {
			F_Mascara.setMask(Mascara);
			F_Mascara.setPlaceholderCharacter(' ');
		} catch (Exception excecao) {
			excecao.printStackTrace();
		}
		return F_Mascara;
	}

	public static String somenteNumeros(String str) {
		if (str != null) {
			return str.replaceAll("[^0123456789]", "");
		}
		return "";
	}

	/**
	 * True only when more than qtdDiasDife days separate the dd/MM/yyyy date from today: a date
	 * ten days ago with a limit of 7 is late, while exactly seven days ago is not.
	 */
	public static Boolean estaForaPrazo(String data, int qtdDiasDife) throws ParseException {
		if (data.isEmpty()) {
			return false;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		Calendar dataNFe = Calendar.getInstance();
		Calendar dataAtual = Calendar.getInstance();

		dataNFe.setTime(sdf.parse(data));
		dataAtual.setTime(Calendar.getInstance().getTime());

		if (diferencaDias(dataNFe, dataAtual) > qtdDiasDife) {
			return true;
		}

		return false;
	}

	// -- Método que retorna a quantidade de dias de diferença entre data1 e data2
	public static int diferencaDias(Calendar data1, Calendar data2) {
		// Calendar months start at 0, hence the +1; dropping the time of day makes the count whole
		// calendar days, and it is negative when data2 is earlier than data1.
		LocalDate inicio = LocalDate.of(data1.get(Calendar.YEAR), data1.get(Calendar.MONTH) + 1,
				data1.get(Calendar.DAY_OF_MONTH));
		LocalDate fim = LocalDate.of(data2.get(Calendar.YEAR), data2.get(Calendar.MONTH) + 1,
				data2.get(Calendar.DAY_OF_MONTH));
		return (int) ChronoUnit.DAYS.between(inicio, fim);
	}

	// Converte a quantidade de digitos digitados na posicao correspondente
	// dentro do texto com mascara (cada faixa soma um separador a mais)
	@SuppressWarnings("fallthrough")
	public static int getPosicaoChaveSemMascara(String text, int posClicada) {
		// Each case falls through every lower group, adding one per group reached: 10 digits pass
		// three groups and give 13, 44 digits give 60, and below 3 digits nothing is added.
		int posicao = somenteNumeros(text).length();
		switch (posicao) {
		case 44:
			posicao++;
		case 41:
		case 42:
		case 43:
			posicao++;
		case 38:
		case 39:
		case 40:
			posicao++;
		case 36:
		case 37:
			posicao++;
		case 35:
			posicao++;
		case 32:
		case 33:
		case 34:
			posicao++;
		case 29:
		case 30:
		case 31:
			posicao++;
		case 26:
		case 27:
		case 28:
			posicao++;
		case 23:
		case 24:
		case 25:
			posicao++;
		case 21:
		case 22:
			posicao++;
		case 19:
		case 20:
			posicao++;
		case 15:
		case 16:
		case 17:
		case 18:
			posicao++;
		case 12:
		case 13:
		case 14:
			posicao++;
		case 9:
		case 10:
		case 11:
			posicao++;
		case 7:
		case 8:
			posicao++;
		case 3:
		case 4:
		case 5:
		case 6:
			posicao++;
		}
		// A click past the typed content snaps back to its end.
		if (posClicada < posicao) {
			return posClicada;
		}
		return posicao;
	}

	public static String getTime(String format) {

		if (format.isEmpty()) {
			throw new NullPointerException("A pattern não pode ser NULL!");
		}

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formato = new SimpleDateFormat(format);
		Date data = calendar.getTime();

		return formato.format(data);
	}

}
