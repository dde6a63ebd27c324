package bussiness;

import javax.swing.JTextField;

// Campo de pesquisa por chave (parte da chave da nota)
public class JSearchTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
