/*
 * Draws a table cell as a button showing its value, or as a plain label reading "--" when the
 * value is null or exactly "--". The colors of both components follow the table's selection state,
 * so either one can be returned already styled.
 */
package org.valtavex.ies.websec.auxiliar;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

class ButtonRenderer extends JButton implements TableCellRenderer {

    /**
     * Fallback component for cells with no button; its text is set once in the constructor and
     * never changed.
     */
    protected JLabel labelaux;

    public ButtonRenderer() {
        setOpaque(true);
        labelaux = new JLabel("--");
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
            labelaux.setBackground(table.getSelectionBackground());
            labelaux.setForeground(table.getSelectionForeground());
        } else {
            setForeground(table.getForeground());
            // When the cell is not selected, the button and the label each take their own
            // look-and-feel default background.
            setBackground(UIManager.getColor("Button.background"));
            labelaux.setForeground(table.getForeground());
            labelaux.setBackground(UIManager.getColor("Label.background"));
        }
        // The text is set even when the label is returned, so the button never keeps a previous
        // cell's text.
        setText((value == null) ? "" : value.toString());
        // For example, null or "--" returns the label, and "Abrir" returns this button with that
        // text.
        return (value != null && value.toString().compareTo("--") != 0) ? this : labelaux;
    }

}
