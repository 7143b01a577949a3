/*
 * Colors each row of the verification table by looking up the row's path in a map of colors held
 * in Einfachheit. Every render overwrites both fields from Einfachheit's static fields, so values
 * passed through the setters do not decide the colors.
 */
package org.valtavex.ies.websec.auxiliar;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

class CustomRendererVerify extends DefaultTableCellRenderer {

    private HashMap<String, Color> resultado;
    private DefaultTableModel model;

    public CustomRendererVerify() {
    }

    public void setColors(final HashMap<String, Color> resultado) {
        this.resultado = resultado;
    }

    public void setModel(final DefaultTableModel model) {
        this.model = model;
    }

    @Override
    public Component getTableCellRendererComponent(
            final JTable table,
            final Object value,
            final boolean isSelected,
            final boolean hasFocus,
            final int row,
            final int column) {
        // Read again on every call, so changes to Einfachheit's map show on the next repaint.
        resultado = Einfachheit.resultadoVerificacion;
        model = Einfachheit.myModelForVerifying;

        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The path is read through the table, using view row and column indices, rather than
        // through the model field.
        final Color color = resultado.get((String) table.getValueAt(row, JFrameDocSec.RUTA));
        // A path missing from the map yields a null color, which is passed on as the background.
        c.setBackground(color);
        if (color != null) {
            // Only a white background forces black text; other colors keep the foreground set by
            // the superclass.
            if (color.equals(Color.WHITE)) {
                c.setForeground(Color.BLACK);
            }
        }
        return c;
    }
}
