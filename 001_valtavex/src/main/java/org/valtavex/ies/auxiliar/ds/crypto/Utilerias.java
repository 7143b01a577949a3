/*
 * Shows a yes/no confirmation dialog, logs the raw choice through BMdepccg, and turns it into 0
 * for yes and 1 otherwise.
 */
package org.valtavex.ies.auxiliar.ds.crypto;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.valtavex.dgobc.dsop.EITyS.BMcripto.BMdepccg;

public class Utilerias {

  public static int seleccionaSiNo(
        final String mensaje,
        final Component parentComponent) {

    int n = JOptionPane.showConfirmDialog(
        parentComponent, mensaje, "A V I S O", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
    BMdepccg.outformat(Utilerias.class, "Cerrar ventana [Si=0,No=1]: " + n).println();

    // Closing the dialog without choosing also gives 1, since only YES_OPTION maps to 0.
    return (n == JOptionPane.YES_OPTION) ? 0 : 1;
  }

}
