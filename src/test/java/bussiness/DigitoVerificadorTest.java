/*
 * Checks BussinessController.getDigitoVerificador on three 44-digit access keys; each expected
 * digit equals the key's own last digit, and the second and third keys cover a result of 0.
 */
package bussiness;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigitoVerificadorTest {

	// Modulo 11 sobre as 43 primeiras posicoes; resto 0 ou 1 da digito 0
	@Test
	public void digitoDaChave() {
		BussinessController controle = new BussinessController();
		assertEquals("5", controle.getDigitoVerificador("35261211222333000181550010000012341482135765"));
		assertEquals("0", controle.getDigitoVerificador("35261211222333000181550010000012341482135730"));
		assertEquals("0", controle.getDigitoVerificador("35261211222333000181550010000012341482135790"));
	}
}
