/*
 * Applies a series of renames and asks before replacing a non-empty existing name. Answers persist
 * across calls on the same instance: "none" skips all later replacements, "all" accepts them
 * without asking, and cancelling or closing the dialog stops every later call. An empty current
 * name is filled silently, while a null or empty new name, or one equal to the current name, does
 * nothing. The setter receives the context and the new name.
 */
package com.cymelia.base;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

public class BatchRenamer {

    private boolean overwriteAll = false;
    private boolean overwriteNone = false;
    private boolean cancelled = false;
    private final Component parentComponent;
    private final String title;
    private final String confirmMessageTemplate;
    private final ResourceBundle testi;

    public BatchRenamer(Component parentComponent, String title, String confirmMessageTemplate, ResourceBundle testi) {
        this.parentComponent = parentComponent;
        this.title = title;
        this.confirmMessageTemplate = confirmMessageTemplate;
        this.testi = testi;
    }

    public <T> void rename(T context, String currentName, String newName, BiConsumer<T, String> newNameSetter) {
        if (cancelled) {
            return;
        }
        if (newName == null || newName.isEmpty()) {
            return;
        }
        if (newName.equals(currentName)) {
            return;
        }
        boolean overwrite = currentName == null || currentName.isEmpty();
        if (!overwrite && !overwriteNone && !overwriteAll) {
            // The option order fixes the indices used by the switch: 0 cancel, 1 none, 2 all, 3
            // no, 4 yes; the last option, yes, is the default button.
            String[] options = new String[]{testi.getString("Generic.Annulla"), testi.getString("Generic.nessuno"), testi.getString("Generic.tutti"), testi.getString("Generic.no"), testi.getString("Generic.si")};
            int choose = JOptionPane.showOptionDialog(
                    parentComponent,
                    MessageFormat.format(confirmMessageTemplate, currentName, newName),
                    title,
                    -1,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[options.length - 1]); // default button title
            switch (choose) {
                // Closing the dialog returns -1, which is treated like cancel; the current rename
                // is skipped as well, because overwrite stays false.
                case -1:
                case 0:
                    cancelled = true;
                    break;
                case 1:
                    // Choosing "none" also skips the current rename, while "all" applies it
                    // through overwriteAll.
                    overwriteNone = true;
                    overwriteAll = false;
                    break;
                case 2:
                    overwriteNone = false;
                    overwriteAll = true;
                    break;
                case 3:
                    overwrite = false;
                    break;
                case 4:
                    overwrite = true;
                    break;
                default:
                    break;
            }
        }

        // Example: current "A", new "B", and the user picks "all"; "B" is applied here, and later
        // calls with non-empty current names apply without a dialog.
        if (overwrite || overwriteAll) {
            newNameSetter.accept(context, newName);
        }
    }
}
