/*
 * Swing dialog that shows a ProductLicense's state and drives every change to it. The static entry
 * point builds the window on the event dispatch thread. The constructor lays out the panels and
 * fills the inputs from the licence. Each button handler changes the licence and then calls
 * refresh, which reads everything back from the licence into the labels, the message area and the
 * offline/online button. The static current field keeps one window per application: a second call
 * brings the open one to the front, and dispose clears the field.
 */
package com.cyrilia.keygensh;

import com.cyrilia.keygensh.RestResponse.RestResponseErrors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Licence window: shows the state of the licence (status, name, expiry, support, the errors of the
 * last request) and lets the user enter a licence key, load an offline licence file and switch
 * between online and offline mode. Every change is validated at once and the window shows the
 * result.
 */
public class LicenseInformationGUI extends JDialog {

    /**
     * Written only on the event thread, in the show lambda and in dispose; it is cleared only
     * while it still points at the window being disposed.
     */
    private static LicenseInformationGUI current;

    private final ProductLicense license;
    private final JLabel labelStatus = new JLabel();
    private final JLabel labelName = new JLabel();
    private final JLabel labelExpiry = new JLabel();
    private final JLabel labelSupport = new JLabel();
    private final JTextArea textMessages = new JTextArea(4, 40);
    private final JTextField textKey = new JTextField(30);
    private final JCheckBox checkDongle = new JCheckBox("Use USB dongle as hardware ID");
    private final JButton buttonOfflineOnline = new JButton();

    /**
     * The licence window being shown, null when there is none; used as parent of the messages the
     * licence client shows while it is open.
     */
    public static LicenseInformationGUI get() {
        return current;
    }

    /**
     * Shows the licence window for the given licence and returns whether the licence is valid
     * when the window is closed. A modal window blocks until the user closes it; a non-modal one
     * returns the current validation state at once. Safe to call from any thread.
     */
    public static boolean displayAndValidate(final Component parent, final boolean modal, final ProductLicense license) {
        // When a window is already visible it is only raised, so the modal flag and licence passed
        // to this call are ignored in that case.
        final Runnable show = () -> {
            if (current != null && current.isVisible()) {
                current.toFront();
                return;
            }
            // A Window parent is used as is; any other component is replaced by its enclosing
            // window, which may itself be null, giving an ownerless dialog.
            final Window owner = parent == null ? null
                    : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
            current = new LicenseInformationGUI(owner, modal, license);
            // For an application-modal dialog setVisible blocks until it closes, so invokeAndWait
            // also waits for the user; a modeless one returns at once.
            current.setVisible(true);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag for the caller; the method still falls through and
                // returns the licence's current status.
                Thread.currentThread().interrupt();
            } catch (final InvocationTargetException ex) {
                Utils.log(Level.SEVERE, "Could not show the licence window", ex);
            }
        }
        // Read after the window work, so for a modal window it reflects whatever the user changed
        // before closing.
        return license.getLicenseValidationStatus();
    }

    private LicenseInformationGUI(final Window owner, final boolean modal, final ProductLicense license) {
        super(owner, "Licence", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.license = license;
        // The title-bar close therefore goes through the overridden dispose, which keeps current
        // from pointing at a closed window.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JPanel panelInfo = new JPanel(new GridBagLayout());
        panelInfo.setBorder(BorderFactory.createTitledBorder("Licence"));
        addRow(panelInfo, 0, "Status:", labelStatus);
        addRow(panelInfo, 1, "Licence:", labelName);
        addRow(panelInfo, 2, "Expires:", labelExpiry);
        addRow(panelInfo, 3, "Support until:", labelSupport);
        textMessages.setEditable(false);
        textMessages.setLineWrap(true);
        textMessages.setWrapStyleWord(true);
        // The message area spans both columns of row 4 and takes all extra width and height, so
        // enlarging the dialog enlarges only it.
        final GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(4, 4, 4, 4);
        panelInfo.add(new JScrollPane(textMessages), c);

        final JPanel panelKey = new JPanel(new GridBagLayout());
        panelKey.setBorder(BorderFactory.createTitledBorder("Activation"));
        final JButton buttonActivate = new JButton("Activate");
        buttonActivate.addActionListener(e -> activate());
        final JButton buttonFile = new JButton("Load licence file...");
        buttonFile.addActionListener(e -> loadLicenseFile());
        addRow(panelKey, 0, "Licence key:", textKey);
        final JPanel panelKeyButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panelKeyButtons.add(checkDongle);
        panelKeyButtons.add(buttonActivate);
        panelKeyButtons.add(buttonFile);
        addRow(panelKey, 1, "", panelKeyButtons);
        // A licence without a key shows an empty field rather than the text null.
        textKey.setText(license.getLicenseKey() == null ? "" : license.getLicenseKey());
        checkDongle.setSelected(license.isCustomHardwareIdUsed());

        final JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonOfflineOnline.addActionListener(e -> switchOfflineOnline());
        final JButton buttonClose = new JButton("Close");
        buttonClose.addActionListener(e -> dispose());
        panelButtons.add(buttonOfflineOnline);
        panelButtons.add(buttonClose);

        final JPanel content = new JPanel(new BorderLayout());
        content.add(panelInfo, BorderLayout.CENTER);
        final JPanel south = new JPanel(new BorderLayout());
        south.add(panelKey, BorderLayout.CENTER);
        south.add(panelButtons, BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        // Filled before pack so the preferred sizes, and thus the packed window size, account for
        // the label texts.
        refresh();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Column 0 holds the caption anchored west; column 1 gets all horizontal weight and stretches.
     * One constraints object serves both cells because GridBagLayout copies the constraints on
     * add.
     */
    private static void addRow(final JPanel panel, final int row, final String label, final Component value) {
        final GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(value, c);
    }

    @Override
    public void dispose() {
        // An older window being disposed after a newer one opened must not clear the reference to
        // the newer one.
        if (current == this) {
            current = null;
        }
        super.dispose();
    }

    /**
     * Shows the state of the licence and the errors of its last request.
     */
    private void refresh() {
        labelStatus.setText(license.getValidationStatus());
        labelName.setText(license.getLicenseName() == null ? "" : license.getLicenseName());
        final String expiry = license.getLicenseTextExpireDate();
        // With no null check here, the licence must return an empty string when there is no
        // expiry; for example, 12 days remaining gives "<date> (12 days)".
        labelExpiry.setText(expiry.isEmpty() ? "" : expiry + " (" + license.getLicenseTextExpireDaysRemaining() + " days)");
        labelSupport.setText(license.getLicenseSupportExpireDate());
        final StringBuilder messages = new StringBuilder();
        // Each error becomes "title: detail" on its own line, with newlines only between entries;
        // an empty list leaves the area blank.
        final List<RestResponseErrors> errors = license.getLastResponse().getErrors();
        for (final RestResponseErrors error : errors) {
            if (messages.length() > 0) {
                messages.append('\n');
            }
            messages.append(error.getTitle()).append(": ").append(error.getDetail());
        }
        textMessages.setText(messages.toString());
        buttonOfflineOnline.setText(license.isOfflineMode() ? "Go online" : "Go offline");
        // Offline, the button works only when the licence reports it can go online; online, it
        // works only while the licence validates, so an invalid licence cannot be taken offline.
        buttonOfflineOnline.setEnabled(license.isOfflineMode() ? license.isAbleToGoOnline() : license.getLicenseValidationStatus());
    }

    /**
     * Validates the licence again after a change, starts the heartbeat of a valid licence when it
     * is not running yet, and shows the result.
     */
    private void validateAndRefresh() {
        final boolean valid = license.validateLicense(true);
        // The guard keeps a repeat validation from starting the background tasks a second time; an
        // invalid result leaves them as they are.
        if (valid && !license.isTaskStarted()) {
            license.startTasks();
        }
        refresh();
    }

    private void activate() {
        final String key = textKey.getText().trim();
        // A blank or all-space key is passed as null; the dongle checkbox chooses the hardware ID
        // used for the key.
        final RestResponse result = license.setLicenseKey(key.isEmpty() ? null : key, checkDongle.isSelected());
        if (!result.getErrors().isEmpty()) {
            // refresh would show the errors of the licence's last response, so the area is then
            // overwritten with only the first error of this call, and the key is neither saved nor
            // revalidated.
            refresh();
            textMessages.setText(result.getErrors().get(0).getTitle() + ": " + result.getErrors().get(0).getDetail());
            return;
        }
        // Reached only when setting the key returned no errors; the key is saved first, then
        // validated again.
        license.saveLicense();
        validateAndRefresh();
    }

    private void loadLicenseFile() {
        final JFileChooser chooser = new JFileChooser();
        // Cancelling the chooser, or a chooser error, leaves the licence unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final File file = chooser.getSelectedFile();
        final String licenseData;
        try {
            // The whole file is decoded as UTF-8 and trimmed, so leading or trailing blank lines
            // do not become part of the licence text.
            licenseData = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (final IOException ex) {
            // A read failure shows only in the message area; the licence and the other labels keep
            // their previous state.
            textMessages.setText("Could not read " + file + ": " + ex.getMessage());
            return;
        }
        // The return value is not checked here; the following validation and refresh show any
        // problem with the text.
        license.setLicenseText(licenseData, checkDongle.isSelected());
        validateAndRefresh();
    }

    private void switchOfflineOnline() {
        if (license.isOfflineMode()) {
            license.goOnline();
            // Going online validates at once so the status shows the fresh result; going offline
            // does not validate again.
            license.validateLicense(true);
        } else {
            license.goOffline();
        }
        refresh();
    }
}
