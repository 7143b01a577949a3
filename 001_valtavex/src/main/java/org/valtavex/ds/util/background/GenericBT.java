/*
 * Base for tasks that run work on a SwingWorker thread while an application-modal dialog with an
 * indeterminate progress bar covers the owner window. Inputs come in one map: "window" is the
 * owner frame, "message" is the label text, and each subclass reads its own keys in
 * doInBackground. Subclasses call execProcess from their constructor, and the dialog closes itself
 * when the worker reaches DONE.
 */
package org.valtavex.ds.util.background;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GenericBT extends SwingWorker<Object, Void> {

    public static final Logger LOG = LogManager.getLogger();
    protected final Map<String, Object> objects;
    private final JDialog dialog;

    public GenericBT(final Map<String, Object> objects) {
        super();
        this.objects = objects;
        // Application modality makes setVisible(true) in execProcess block the calling thread
        // until the dialog is disposed.
        dialog = new JDialog((JFrame) objects.get("window"), "", Dialog.ModalityType.APPLICATION_MODAL);

        // SwingWorker fires property changes on the event thread; disposing on DONE releases the
        // blocked setVisible call.
        addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("state")) {
                if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    dialog.dispose();
                }
            }
        });
    }

    public void execProcess() {
        String message = (String) objects.get("message");

        // A null or empty message falls back to a default label text.
        if (message == null || message.equals("")) {
            message = "Procesando...";
        }

        // Started before the dialog is built, so the work runs while setVisible blocks below.
        execute();
        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(new JLabel(message), BorderLayout.PAGE_START);
        dialog.add(panel);
        // The user cannot close the dialog; only the DONE listener disposes it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo((JFrame) objects.get("window"));
        // Blocks here, so execProcess and the subclass constructor return only after the task is
        // done, and get() then returns without waiting.
        dialog.setVisible(true);
    }

    @Override
    abstract protected Object doInBackground() throws Exception;

}
