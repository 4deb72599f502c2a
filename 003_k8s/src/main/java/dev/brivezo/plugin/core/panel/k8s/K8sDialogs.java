package dev.brivezo.plugin.core.panel.k8s;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The panel's Swing dialogs. Each one runs on the event dispatch thread and waits for the user.
 *
 * <p>Without a display nothing can be asked: the message goes to the log, confirmations answer
 * false and prompts answer null.
 */
@Slf4j
final class K8sDialogs {

    private K8sDialogs() {
    }

    static void error(String title, KubeException error) {
        error(title, error.userMessage());
    }

    static void error(String title, String text) {
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("{}: {}", title, text);
            return;
        }
        onEdt(() -> {
            JOptionPane.showMessageDialog(activeWindow(), text, title, JOptionPane.ERROR_MESSAGE);
            return null;
        }, null);
    }

    static void info(String title, String text) {
        if (GraphicsEnvironment.isHeadless()) {
            log.info("{}: {}", title, text);
            return;
        }
        onEdt(() -> {
            JOptionPane.showMessageDialog(activeWindow(), text, title, JOptionPane.INFORMATION_MESSAGE);
            return null;
        }, null);
    }

    /** True only when the user types the expected text, the context's name, exactly. */
    static boolean confirmTyped(String title, String message, String expected) {
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("Cannot confirm without a display, refusing: {}: {}", title, message);
            return false;
        }
        return onEdt(() -> {
            JTextField field = new JTextField(24);
            // JOptionPane shows each String on its own lines, then the field below them.
            Object[] content = {message, Messages.tr("dialog.type.name", expected), field};
            int choice = JOptionPane.showConfirmDialog(activeWindow(), content, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            return choice == JOptionPane.OK_OPTION && expected.equals(field.getText());
        }, false);
    }

    /** A confirmation whose confirming button says actionLabel; Cancel is the default. */
    static boolean confirmDestructive(String title, String message, String actionLabel) {
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("Cannot confirm without a display, refusing: {}: {}", title, message);
            return false;
        }
        return onEdt(() -> {
            String cancel = Messages.tr("dialog.cancel");
            int choice = JOptionPane.showOptionDialog(activeWindow(), message, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                    new Object[] {actionLabel, cancel}, cancel);
            return choice == 0;
        }, false);
    }

    /** The text typed, or null when the user cancelled. */
    static String prompt(String title, String message, String initial) {
        if (GraphicsEnvironment.isHeadless()) {
            log.warn("Cannot ask without a display: {}: {}", title, message);
            return null;
        }
        return onEdt(() -> (String) JOptionPane.showInputDialog(activeWindow(), message, title,
                JOptionPane.QUESTION_MESSAGE, null, null, initial), null);
    }

    /** Runs the dialog on the event thread and waits for its answer; a failure gives fallback. */
    private static <T> T onEdt(Supplier<T> dialog, T fallback) {
        // Calling invokeAndWait from the event dispatch thread throws, so there it runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return dialog.get();
        }
        AtomicReference<T> result = new AtomicReference<>(fallback);
        try {
            SwingUtilities.invokeAndWait(() -> result.set(dialog.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fallback;
        } catch (Exception e) {
            log.warn("Dialog failed: {}", e.getMessage());
            return fallback;
        }
        return result.get();
    }

    static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
