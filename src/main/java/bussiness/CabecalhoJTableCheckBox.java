/*
 * Acts as a column header renderer and, on first render, hooks a click listener onto the table
 * header. A click on a column drawn by this instance toggles the box, and that toggle fires the
 * ItemListener passed to the constructor.
 */
package bussiness;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

// Cabecalho de coluna com caixa de selecao; o clique no cabecalho marca/desmarca e avisa o listener
public class CabecalhoJTableCheckBox extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private JTableHeader cabecalho;

	public CabecalhoJTableCheckBox(ItemListener listener) {
		addItemListener(listener);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The header is only reachable through the table passed in here, so the listener is
		// attached lazily and only once.
		if (cabecalho == null && table != null) {
			cabecalho = table.getTableHeader();
			cabecalho.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int coluna = cabecalho.columnAtPoint(e.getPoint());
					// columnAtPoint gives -1 outside any column, and the renderer check keeps
					// clicks on other columns from toggling the box.
					if (coluna >= 0 && cabecalho.getColumnModel().getColumn(coluna).getHeaderRenderer() == CabecalhoJTableCheckBox.this) {
						setSelected(!isSelected());
						cabecalho.repaint();
					}
				}
			});
		}
		return this;
	}
}
