/*
 * One instance is both the renderer and the editor of a button column. Painting uses a shared
 * inert button. A click starts editing, which records the row; the editor button's action then
 * reads the key from column 1 of that row, ends editing, and opens the portal on a new thread,
 * reporting failures in a dialog.
 */
package interfaceGrafica;

import bussiness.WebDriverNFe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

// Botao em cada linha da coluna: abre a chave da linha (coluna 1) no portal da SEFAZ
public class BotaoColunaConsulta extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

	private static final long serialVersionUID = 1L;

	private JTable table;
	private boolean isCTe;
	private JButton botao = new JButton("...");
	/**
	 * A separate editor button is needed because the renderer button is only stamped for painting
	 * and never receives clicks.
	 */
	private JButton botaoEditor = new JButton("...");
	private int linha;

	public BotaoColunaConsulta(JTable table, int coluna, boolean isCTe) {
		this.table = table;
		this.isCTe = isCTe;
		botao.setToolTipText("Consultar no portal da SEFAZ");
		botaoEditor.addActionListener(this);
		TableColumn colunaBotao = table.getColumnModel().getColumn(coluna);
		colunaBotao.setCellRenderer(this);
		colunaBotao.setCellEditor(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return botao;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		linha = row;
		return botaoEditor;
	}

	public Object getCellEditorValue() {
		// When editing stops, the table stores this empty string in the button column's cell.
		return "";
	}

	public void actionPerformed(ActionEvent e) {
		String chave = (String) table.getValueAt(linha, 1);
		// The key is read before editing stops, while linha still holds the clicked row.
		fireEditingStopped();
		abrePortal(chave, isCTe);
	}

	// Abre o navegador fora da thread de eventos, para a janela nao congelar
	static void abrePortal(final String chave, final boolean isCTe) {
		new Thread(new Runnable() {
			public void run() {
				try {
					new WebDriverNFe(chave);
					WebDriverNFe.consultaNfeWeb(isCTe);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "Falha ao consultar no portal", JOptionPane.ERROR_MESSAGE);
				}
			}
		}).start();
	}
}
