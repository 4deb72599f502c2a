/*
 * Collects an Elasticsearch connection profile and an optional secret in a modal form and hands
 * them back to the caller. showNew or showEdit builds the dialog, seeds the fields, then blocks in
 * setVisible until the window is disposed. Only onOk stores a Result before disposing, so every
 * other way out leaves the returned value null. onAuthChanged keeps the username, secret and
 * remember controls in step with the selected auth type. validateForm guards both the OK path and
 * the connection test, which runs the caller's Tester off the event thread and posts its text back
 * with invokeLater into the shared status area.
 */
package dev.brivezo.plugin.core.panel.es.panel;

import dev.brivezo.plugin.core.panel.es.Messages;
import dev.brivezo.plugin.core.panel.es.connection.AuthType;
import dev.brivezo.plugin.core.panel.es.connection.EsConnectionProfile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal connection editor.
 *
 * Returns {@link Result} on OK, {@code null} if the user cancels.
 */
public final class ConnectionEditorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Form submission. {@code secret} is null when no credential is needed. */
    public record Result(
            EsConnectionProfile profile,
            String secret,
            boolean rememberSecret) {
    }

    /** Connection test entry point supplied by the caller (profile + typed secret). */
    @FunctionalInterface
    public interface Tester {
        /**
         * Runs on a virtual thread, not the event thread; the returned text goes straight into the
         * status area, and any exception is turned into the localized failure message built from
         * its getMessage().
         */
        String test(EsConnectionProfile profile, String secret) throws Exception;
    }

    // ---- Form components ----

    private final JTextField nameField = new JTextField(28);
    private final JTextField urlField = new JTextField(28);
    /**
     * Lists every AuthType constant, so the first constant is the initial selection in create
     * mode.
     */
    private final JComboBox<AuthType> authCombo = new JComboBox<>(AuthType.values());
    private final JTextField usernameField = new JTextField(18);
    private final JLabel secretLabel = new JLabel();
    private final JPasswordField secretField = new JPasswordField(18);
    /**
     * Starts checked; populateFrom overrides this in edit mode, and the box only counts while the
     * selected auth type needs a secret.
     */
    private final JCheckBox rememberBox = new JCheckBox(Messages.tr("secret.remember"), true);
    private final JTextField caField = new JTextField(22);
    private final JButton browseCaButton = new JButton(Messages.tr("editor.browse"));
    private final JCheckBox trustAllBox = new JCheckBox(Messages.tr("editor.trust.all"));
    /**
     * One text area shows validation errors, the testing notice and the test outcome; each writer
     * replaces the whole text.
     */
    private final JTextArea statusArea = new JTextArea(3, 1);
    private final JButton testButton = new JButton(Messages.tr("editor.test"));

    private final Tester tester;

    /**
     * Null in create mode; in edit mode it carries the existing profile id into profileFromForm so
     * the returned profile keeps that id.
     */
    private String idBeingEdited;

    /**
     * Stays null unless onOk accepts the form; showNew and showEdit return it once the modal
     * setVisible call comes back.
     */
    private Result result;

    private ConnectionEditorDialog(Window owner, String title, Tester tester) {
        // Application modality makes setVisible(true) block the calling code until dispose, which
        // the static show methods rely on to read result afterwards.
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.tester = tester;
        buildUi();
    }

    /** Create-mode dialog: blank form, secret field enabled per auth type. */
    public static Result showNew(Window owner, Tester tester) {
        ConnectionEditorDialog dialog =
                new ConnectionEditorDialog(owner, Messages.tr("editor.title.new"), tester);
        // Default target for a new connection; the user may overwrite it.
        dialog.urlField.setText("http://localhost:9200");
        // Syncs enabled states and the secret label with the combo's initial selection, since no
        // selection event has fired yet.
        dialog.onAuthChanged();
        dialog.setVisible(true);
        return dialog.result;
    }

    /** Edit-mode dialog: form pre-filled from {@code existing}. */
    public static Result showEdit(Window owner, EsConnectionProfile existing,
            boolean hasStoredSecret, Tester tester) {
        ConnectionEditorDialog dialog =
                new ConnectionEditorDialog(owner, Messages.tr("editor.title.edit"), tester);
        // Must run before setVisible, which blocks until the dialog closes.
        dialog.populateFrom(existing, hasStoredSecret);
        dialog.setVisible(true);
        return dialog.result;
    }

    private void populateFrom(EsConnectionProfile p, boolean hasStoredSecret) {
        idBeingEdited = p.getId();
        nameField.setText(p.getName());
        urlField.setText(p.getUrl());
        // A profile without an auth type is shown as NONE.
        authCombo.setSelectedItem(p.getAuthType() == null ? AuthType.NONE : p.getAuthType());
        usernameField.setText(p.getUsername());
        caField.setText(p.getCaCertPath());
        trustAllBox.setSelected(p.isTrustAllCertificates());
        // Checked when a secret is already stored, or when the profile's type needs no secret at
        // all.
        rememberBox.setSelected(hasStoredSecret || !p.needsSecret());
        if (hasStoredSecret) {
            // The field itself stays empty; the stored secret is never loaded into it.
            secretField.setToolTipText(Messages.tr("editor.secret.keep.tooltip"));
        }
        // Called explicitly so the dependent controls match the loaded auth type whether or not
        // setSelectedItem fired the combo's listener.
        onAuthChanged();
    }

    private void buildUi() {
        authCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selected, boolean focus) {
                // Shows a localized label looked up under "auth." plus the lower-cased constant
                // name, e.g. API_KEY uses "auth.api_key"; Locale.ROOT keeps the lowercasing
                // independent of the default locale. Values that are not AuthType pass through
                // unchanged.
                Object shown = value instanceof AuthType type
                        ? Messages.tr("auth." + type.name().toLowerCase(Locale.ROOT)) : value;
                return super.getListCellRendererComponent(list, shown, index, selected, focus);
            }
        });
        authCombo.addActionListener(e -> onAuthChanged());
        browseCaButton.addActionListener(e -> browseCa());
        testButton.addActionListener(e -> runTest());

        nameField.setToolTipText(Messages.tr("editor.name.tooltip"));
        urlField.setToolTipText(Messages.tr("editor.url.tooltip"));
        caField.setToolTipText(Messages.tr("editor.ca.tooltip"));
        trustAllBox.setToolTipText(Messages.tr("editor.trust.all.tooltip"));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));

        // Each addRow call places one row and returns the next free row index, so the order of
        // these calls is the on-screen order.
        int row = 0;
        row = addRow(form, row, new JLabel(Messages.tr("editor.name")), nameField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.url")), urlField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.auth")), authCombo);
        row = addRow(form, row, new JLabel(Messages.tr("editor.username")), usernameField);
        row = addRow(form, row, secretLabel, secretField);
        // A null label leaves column 0 empty so the checkbox lines up under the fields.
        row = addRow(form, row, null, rememberBox);

        JPanel caRow = new JPanel(new BorderLayout(4, 0));
        caRow.add(caField, BorderLayout.CENTER);
        caRow.add(browseCaButton, BorderLayout.EAST);
        row = addRow(form, row, new JLabel(Messages.tr("editor.ca")), caRow);
        row = addRow(form, row, null, trustAllBox);

        // Status / error region (shared by the test result and validation errors).
        statusArea.setEditable(false);
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        // Not opaque, so the read-only text blends with the dialog background instead of looking
        // like an input box.
        statusArea.setOpaque(false);
        // Wraps by word and only scrolls vertically, so long error messages stay inside the packed
        // width.
        JScrollPane statusScroll = new JScrollPane(statusArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        JButton ok = new JButton(Messages.tr("common.ok"));
        JButton cancel = new JButton(Messages.tr("common.cancel"));
        ok.addActionListener(e -> onOk());
        // Disposes without setting result, so the caller gets null.
        cancel.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(testButton);
        buttons.add(ok);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(statusScroll, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Enter anywhere in the dialog triggers OK, including its validation.
        getRootPane().setDefaultButton(ok);
        // Escape acts like Cancel.
        getRootPane().registerKeyboardAction(
                e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Closing the window also disposes without a result.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Sizes the dialog once from its contents; resizing is then turned off and centering on
        // the owner uses this packed size.
        pack();
        setResizable(false);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Lays out one form row: the optional label sits in column 0 anchored west, and the field goes
     * in column 1, stretched horizontally and taking all extra width through weightx 1.0. Returns
     * row + 1.
     */
    private static int addRow(JPanel form, int row, JLabel label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) {
            c.gridx = 0;
            form.add(label, c);
        }
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(field, c);
        return row + 1;
    }

    /**
     * A null selection is treated as NONE for the label and disables the secret and remember
     * controls.
     */
    private void onAuthChanged() {
        AuthType type = (AuthType) authCombo.getSelectedItem();
        // Only BASIC enables the username; other types grey it out but keep its text, which
        // profileFromForm still reads.
        usernameField.setEnabled(type == AuthType.BASIC);
        boolean secretEnabled = type != null && type.needsSecret();
        secretField.setEnabled(secretEnabled);
        rememberBox.setEnabled(secretEnabled);

        // NONE and any other type fall back to the password label.
        secretLabel.setText(switch (type == null ? AuthType.NONE : type) {
            case BASIC -> Messages.tr("editor.secret.password");
            case API_KEY -> Messages.tr("editor.secret.api.key");
            case BEARER -> Messages.tr("editor.secret.token");
            default -> Messages.tr("editor.secret.password");
        });
    }

    private void browseCa() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Messages.tr("editor.ca"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Only an approved selection replaces the path; cancelling the chooser keeps the old
            // text.
            caField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Name and URL are trimmed, a blank username or CA path becomes null, and the secret is not
     * part of the profile.
     */
    private EsConnectionProfile profileFromForm() {
        AuthType type = (AuthType) authCombo.getSelectedItem();
        return EsConnectionProfile.builder()
                .id(idBeingEdited)
                .name(nameField.getText().trim())
                .url(urlField.getText().trim())
                .authType(type == null ? AuthType.NONE : type)
                .username(blankToNull(usernameField.getText()))
                .caCertPath(blankToNull(caField.getText()))
                .trustAllCertificates(trustAllBox.isSelected())
                .build();
    }

    /** The typed secret, or null when the field is blank. */
    private String typedSecret() {
        // Not trimmed, so leading or trailing spaces in a non-blank secret are kept.
        String typed = new String(secretField.getPassword());
        return typed.isBlank() ? null : typed;
    }

    /**
     * Returns the first failing message, name before URL, or null when both are present; only
     * blankness is checked, not URL syntax.
     */
    private String validateForm() {
        if (nameField.getText().isBlank()) {
            return Messages.tr("editor.error.name");
        }
        if (urlField.getText().isBlank()) {
            return Messages.tr("editor.error.url");
        }
        return null;
    }

    private void runTest() {
        String problem = validateForm();
        if (problem != null) {
            statusArea.setText(problem);
            return;
        }
        // Profile and secret are read here on the event thread before the background thread
        // starts, so that thread never touches Swing components.
        EsConnectionProfile profile = profileFromForm();
        String secret = typedSecret();
        // Disabled until the result is posted, so this button starts only one test at a time.
        testButton.setEnabled(false);
        statusArea.setText(Messages.tr("editor.testing"));
        Thread.ofVirtual().name("es-test-connection").start(() -> {
            String text;
            try {
                text = tester.test(profile, secret);
            } catch (Exception e) {
                text = Messages.tr("editor.test.failed", e.getMessage());
            }
            final String shown = text;
            // Swing components must be updated on the event thread, so the outcome is posted back
            // here.
            SwingUtilities.invokeLater(() -> {
                statusArea.setText(shown);
                // Moves the caret to the start so a long result shows its first line.
                statusArea.setCaretPosition(0);
                testButton.setEnabled(true);
            });
        });
    }

    private void onOk() {
        String problem = validateForm();
        if (problem != null) {
            statusArea.setText(problem);
            return;
        }
        EsConnectionProfile profile = profileFromForm();
        // The secret and the remember flag are dropped when the profile's type needs no secret, so
        // a checked box under such a type still yields rememberSecret false; a blank secret field
        // yields null even when a secret is needed.
        result = new Result(
                profile,
                profile.needsSecret() ? typedSecret() : null,
                profile.needsSecret() && rememberBox.isSelected());
        // Disposing ends the modal wait, letting the show method return the stored result.
        dispose();
    }

    private static String blankToNull(String text) {
        // Trims non-blank text; null and blank both map to null.
        return text == null || text.isBlank() ? null : text.trim();
    }
}
