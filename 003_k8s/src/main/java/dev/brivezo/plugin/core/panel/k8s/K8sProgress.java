package dev.brivezo.plugin.core.panel.k8s;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lombok.extern.slf4j.Slf4j;

/**
 * A piece of work shown in a modal dialog with the object being worked on and a Cancel button.
 *
 * <p>{@link #run} returns when the work has ended. Without a display the work simply runs on the
 * calling thread.
 */
@Slf4j
final class K8sProgress {

    private final String title;
    private volatile Thread worker;
    private volatile boolean cancelled;
    private volatile JLabel current;

    private K8sProgress(String title) {
        this.title = title;
    }

    /** Runs the work and returns when it ends, showing the dialog meanwhile. */
    static void run(String title, Consumer<K8sProgress> work) {
        K8sProgress progress = new K8sProgress(title);
        if (GraphicsEnvironment.isHeadless()) {
            progress.worker = Thread.currentThread();
            work.accept(progress);
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // The modal dialog keeps the event thread serving events until the worker closes it.
            JDialog dialog = progress.dialog();
            Thread worker = Thread.ofVirtual().name("brivezo-k8s-progress").unstarted(() -> {
                try {
                    work.accept(progress);
                } finally {
                    SwingUtilities.invokeLater(dialog::dispose);
                }
            });
            progress.worker = worker;
            worker.start();
            dialog.setVisible(true);
            return;
        }
        // Off the event thread the work runs here. The dialog is built and shown on the event
        // thread, and the closing task queued after it runs inside the modal loop.
        progress.worker = Thread.currentThread();
        JDialog[] shown = new JDialog[1];
        SwingUtilities.invokeLater(() -> {
            shown[0] = progress.dialog();
            shown[0].setVisible(true);
        });
        try {
            work.accept(progress);
        } finally {
            SwingUtilities.invokeLater(() -> shown[0].dispose());
        }
    }

    /** Turns true on Cancel, or when the working thread is interrupted. */
    static BooleanSupplier cancellation(K8sProgress progress) {
        return () -> {
            Thread worker = progress.worker;
            return progress.cancelled || (worker != null && worker.isInterrupted());
        };
    }

    /** Names the object now being worked on. */
    void onStart(String name) {
        log.debug("{}: {}", title, name);
        JLabel label = current;
        if (label != null) {
            SwingUtilities.invokeLater(() -> label.setText(name));
        }
    }

    private JDialog dialog() {
        JDialog dialog = new JDialog(K8sDialogs.activeWindow(), title, Dialog.ModalityType.APPLICATION_MODAL);
        JLabel label = new JLabel(Messages.tr("progress.wait"));
        current = label;
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JButton cancel = new JButton(Messages.tr("dialog.cancel"));
        cancel.addActionListener(event -> cancel(cancel));

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(label, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(cancel, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        // Closing the window counts as Cancel; the dialog stays until the work has stopped.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                cancel(cancel);
            }
        });
        dialog.setSize(360, 140);
        dialog.setLocationRelativeTo(dialog.getOwner());
        return dialog;
    }

    private void cancel(JButton button) {
        cancelled = true;
        button.setEnabled(false);
    }
}
