package com.cymelia.fondamentali.finestre;

import com.cymelia.main.TrenoMain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The program's option pane. It has its own codes, which every caller passes and compares as
 * plain numbers:
 * <ul>
 * <li>message types: 2 error, 3 information, 4 warning, 5 question; any other value (1, 11,
 * JOptionPane.PLAIN_MESSAGE...) is a plain message. The inherited WARNING_MESSAGE (2) and
 * QUESTION_MESSAGE (3) therefore show an error and an information, as their callers use them;</li>
 * <li>option types: 7 yes/no, 8 yes/no/cancel, 9 yes/cancel, 10 ok/cancel; any other value shows
 * only OK;</li>
 * <li>answers: 11 yes or ok, 12 no, 13 cancel, 15 dialog closed. showOptionDialog answers 11 for
 * the first option, 12 for the second and so on.</li>
 * </ul>
 * Colours and fonts come from the "TrenoOptionPane.*" keys of the look and feel when they are set.
 */
public class TrenoOptionPane extends JOptionPane {

    /**
     * Only these four message codes get an icon and a background of their own; tipoMessaggioSwing
     * and getSfondo switch on them, and every other value falls to their default branch.
     */
    private static final int MESSAGGIO_ERRORE = 2;
    private static final int MESSAGGIO_INFORMAZIONE = 3;
    private static final int MESSAGGIO_AVVISO = 4;
    private static final int MESSAGGIO_DOMANDA = 5;

    private static final int OPZIONI_SI_NO = 7;
    private static final int OPZIONI_SI_NO_ANNULLA = 8;
    private static final int OPZIONI_SI_ANNULLA = 9;
    private static final int OPZIONI_OK_ANNULLA = 10;

    /**
     * showOptionDialog numbers its options upwards from RISPOSTA_SI, so there 12 and 13 mean the
     * second and third option rather than no and cancel.
     */
    private static final int RISPOSTA_SI = 11;
    private static final int RISPOSTA_NO = 12;
    private static final int RISPOSTA_ANNULLA = 13;
    private static final int RISPOSTA_CHIUSO = 15;

    /** A text message with more lines than this is shown in a scroll pane. */
    private static final int RIGHE_MASSIME = 30;

    /**
     * The icon is always null, so JOptionPane picks it from the Swing message type.
     */
    private TrenoOptionPane(Object messaggio, int tipoMessaggio, int tipoOpzioni, Object[] opzioni, Object opzioneIniziale) {
        super(messaggio, tipoMessaggio, tipoOpzioni, null, opzioni, opzioneIniziale);
    }

    public static void showMessageDialog(Component parentComponent, Object message, int messageType) {
        showMessageDialog(parentComponent, message, null, "", messageType);
    }

    public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
        showMessageDialog(parentComponent, message, null, title, messageType);
    }

    /**
     * @param clipboardMessage text that a button of the dialog copies to the clipboard, for
     * example the full list that the message shortens; null for no button
     */
    public static void showMessageDialog(Component parentComponent, Object message, String clipboardMessage, String title, int messageType) {
        // Option type 0 falls into the default branch of mostra, so a message dialog has only OK.
        mostra(parentComponent, message, clipboardMessage, title, 0, messageType, null, null);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType) {
        // Without a message type, a confirmation is shown as a question.
        return showConfirmDialog(parentComponent, message, null, title, optionType, MESSAGGIO_DOMANDA);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType, int messageType) {
        return showConfirmDialog(parentComponent, message, null, title, optionType, messageType);
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String clipboardMessage, String title, int optionType, int messageType) {
        return mostra(parentComponent, message, clipboardMessage, title, optionType, messageType, null, null);
    }

    /**
     * @return 11 for the first option, 12 for the second and so on; 15 if the dialog is closed
     */
    public static int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
        return mostra(parentComponent, message, null, title, optionType, messageType, options, initialValue);
    }

    public static String showInputDialog(Object message) {
        return showInputDialog(null, message, "", MESSAGGIO_DOMANDA);
    }

    public static String showInputDialog(Object message, Object initialSelectionValue) {
        return showInputDialog(null, message, initialSelectionValue);
    }

    public static String showInputDialog(Component parentComponent, Object message, Object initialSelectionValue) {
        return (String) showInputDialog(parentComponent, message, "", MESSAGGIO_DOMANDA, null, null, initialSelectionValue);
    }

    public static String showInputDialog(Component parentComponent, Object message, String title, int messageType) {
        return (String) showInputDialog(parentComponent, message, title, messageType, null, null, null);
    }

    /**
     * With selectionValues the user picks one of them, otherwise types a text.
     *
     * @return the chosen value or the text typed; null if the dialog is cancelled or closed
     */
    public static Object showInputDialog(Component parentComponent, Object message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialSelectionValue) {
        // OK_CANCEL_OPTION here is JOptionPane's own code, and no options are passed, so Swing
        // builds its own OK and Cancel buttons.
        TrenoOptionPane pane = new TrenoOptionPane(creaMessaggio(message, null, messageType), tipoMessaggioSwing(messageType), OK_CANCEL_OPTION, null, null);
        pane.setWantsInput(true);
        pane.setSelectionValues(selectionValues);
        pane.setInitialSelectionValue(initialSelectionValue);
        pane.selectInitialValue();
        applicaSfondo(pane, messageType);
        JDialog dialog = pane.createDialog(parentComponent, title);
        dialog.setVisible(true);
        // The dialog is modal, so setVisible returns only once it is closed.
        dialog.dispose();
        Object valore = pane.getInputValue();
        // The input value stays UNINITIALIZED_VALUE unless OK was pressed, so cancel and closing
        // the window both give null.
        return valore == UNINITIALIZED_VALUE ? null : valore;
    }

    /**
     * Shows a modal dialog and turns the button pressed into this class's answer codes.
     */
    private static int mostra(Component parent, Object messaggio, String testoAppunti, String titolo, int tipoOpzioni, int tipoMessaggio, Object[] opzioni, Object opzioneIniziale) {
        // risposte runs parallel to opzioni: risposte[i] is the answer for the button opzioni[i].
        int[] risposte;
        if (opzioni == null) {
            switch (tipoOpzioni) {
                case OPZIONI_SI_NO:
                    opzioni = new Object[]{testoBottone("yes"), testoBottone("no")};
                    risposte = new int[]{RISPOSTA_SI, RISPOSTA_NO};
                    break;
                case OPZIONI_SI_NO_ANNULLA:
                    opzioni = new Object[]{testoBottone("yes"), testoBottone("no"), testoBottone("cancel")};
                    risposte = new int[]{RISPOSTA_SI, RISPOSTA_NO, RISPOSTA_ANNULLA};
                    break;
                case OPZIONI_SI_ANNULLA:
                    opzioni = new Object[]{testoBottone("yes"), testoBottone("cancel")};
                    risposte = new int[]{RISPOSTA_SI, RISPOSTA_ANNULLA};
                    break;
                case OPZIONI_OK_ANNULLA:
                    opzioni = new Object[]{testoBottone("ok"), testoBottone("cancel")};
                    // OK answers 11, the same as yes.
                    risposte = new int[]{RISPOSTA_SI, RISPOSTA_ANNULLA};
                    break;
                default:
                    opzioni = new Object[]{testoBottone("ok")};
                    risposte = new int[]{RISPOSTA_SI};
                    break;
            }
            // The first button is the initial value, which gets the focus.
            opzioneIniziale = opzioni[0];
        } else {
            risposte = new int[opzioni.length];
            for (int i = 0; i < opzioni.length; i++) {
                // For example, three options answer 11, 12 and 13.
                risposte[i] = RISPOSTA_SI + i;
            }
        }
        // DEFAULT_OPTION because the buttons are passed as opzioni, which decide the buttons
        // themselves.
        TrenoOptionPane pane = new TrenoOptionPane(creaMessaggio(messaggio, testoAppunti, tipoMessaggio), tipoMessaggioSwing(tipoMessaggio), DEFAULT_OPTION, opzioni, opzioneIniziale);
        applicaSfondo(pane, tipoMessaggio);
        JDialog dialog = pane.createDialog(parent, titolo);
        dialog.setVisible(true);
        dialog.dispose();
        Object scelta = pane.getValue();
        for (int i = 0; i < opzioni.length; i++) {
            // Every option must be non-null. A closed window leaves a value that matches no
            // option, so the loop falls through.
            if (opzioni[i].equals(scelta)) {
                return risposte[i];
            }
        }
        return RISPOSTA_CHIUSO;
    }

    /** Texts of the standard buttons, in the language of Swing's own option pane. */
    private static String testoBottone(String bottone) {
        // Read at each call, so the button texts follow the look and feel that is current when the
        // dialog opens.
        return UIManager.getString("OptionPane." + bottone + "ButtonText");
    }

    /** Maps this class's message type to JOptionPane's, which picks the icon. */
    private static int tipoMessaggioSwing(int tipoMessaggio) {
        switch (tipoMessaggio) {
            case MESSAGGIO_ERRORE:
                return ERROR_MESSAGE;
            case MESSAGGIO_INFORMAZIONE:
                return INFORMATION_MESSAGE;
            case MESSAGGIO_AVVISO:
                return JOptionPane.WARNING_MESSAGE;
            case MESSAGGIO_DOMANDA:
                return JOptionPane.QUESTION_MESSAGE;
            default:
                return PLAIN_MESSAGE;
        }
    }

    /**
     * Null when the look and feel does not set the key; applicaSfondo then leaves the pane as it
     * is.
     */
    private static Color getSfondo(int tipoMessaggio) {
        switch (tipoMessaggio) {
            case MESSAGGIO_ERRORE:
                return UIManager.getColor("TrenoOptionPane.sfondoErrorMessage");
            case MESSAGGIO_INFORMAZIONE:
                return UIManager.getColor("TrenoOptionPane.sfondoInformationMessage");
            case MESSAGGIO_AVVISO:
                return UIManager.getColor("TrenoOptionPane.sfondoWarningMessage");
            case MESSAGGIO_DOMANDA:
                return UIManager.getColor("TrenoOptionPane.sfondoQuestionMessage");
            default:
                return UIManager.getColor("TrenoOptionPane.sfondoPlainMessage");
        }
    }

    /** The look and feel's background for the message type, when it sets one. */
    private static void applicaSfondo(JOptionPane pane, int tipoMessaggio) {
        Color sfondo = getSfondo(tipoMessaggio);
        if (sfondo != null) {
            pane.setBackground(sfondo);
            // A background is only painted on an opaque component.
            pane.setOpaque(true);
        }
    }

    /**
     * A text message goes in a read-only text area with the look and feel's message font and
     * colour, in a scroll pane when it is long; a component is shown as it is. With testoAppunti a
     * button under the message copies that text to the system clipboard.
     */
    private static Object creaMessaggio(Object messaggio, String testoAppunti, int tipoMessaggio) {
        Component componente;
        if (messaggio instanceof Component) {
            componente = (Component) messaggio;
        } else {
            // A null message shows an empty area.
            JTextArea area = new JTextArea(messaggio == null ? "" : messaggio.toString());
            area.setEditable(false);
            // Transparent, so the pane's background from applicaSfondo shows through.
            area.setOpaque(false);
            area.setBorder(BorderFactory.createEmptyBorder());
            Font font = UIManager.getFont("TrenoOptionPane.fontMessaggio");
            area.setFont(font != null ? font : UIManager.getFont("Label.font"));
            Color colore = UIManager.getColor("TrenoOptionPane.coloreMessaggio");
            area.setForeground(colore != null ? colore : UIManager.getColor("Label.foreground"));
            // Line wrap is off, so this counts newline-separated lines. A 31-line text goes in a
            // scroll pane 30 rows high.
            if (area.getLineCount() > RIGHE_MASSIME) {
                area.setRows(RIGHE_MASSIME);
                JScrollPane scroll = new JScrollPane(area);
                // The viewport and scroll pane must be transparent too, or they would paint their
                // own background over the pane's.
                scroll.getViewport().setOpaque(false);
                scroll.setOpaque(false);
                Dimension d = scroll.getPreferredSize();
                // The width is capped at 800 pixels, and longer lines scroll sideways. The height
                // of 30 rows is kept.
                scroll.setPreferredSize(new Dimension(Math.min(d.width, 800), d.height));
                componente = scroll;
            } else {
                componente = area;
            }
        }
        if (testoAppunti == null) {
            return componente;
        }
        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setOpaque(false);
        pannello.add(componente, BorderLayout.CENTER);
        // The bundle follows the program's language. A missing key makes getString throw
        // MissingResourceException.
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
        JButton copia = new JButton(testi.getString("TrenoOptionPane.copiaNegliAppunti"));
        // This copies testoAppunti, not the shown message.
        copia.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(testoAppunti), null));
        JPanel pannelloCopia = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pannelloCopia.setOpaque(false);
        pannelloCopia.add(copia);
        pannello.add(pannelloCopia, BorderLayout.SOUTH);
        return pannello;
    }

    /**
     * Under the program's look and feel the title is also drawn in the dialog, with its font and
     * colour.
     */
    @Override
    public JDialog createDialog(Component parentComponent, String title) {
        Font fontTitolo = UIManager.getFont("TrenoOptionPane.fontTitolo");
        if (fontTitolo != null && title != null && !title.isEmpty()) {
            JLabel etichetta = new JLabel(title);
            etichetta.setFont(fontTitolo);
            Color colore = UIManager.getColor("TrenoOptionPane.coloreTitolo");
            if (colore != null) {
                etichetta.setForeground(colore);
            }
            // JOptionPane stacks the elements of an array message, so the label goes above the
            // message. Each call wraps the message again, so a second createDialog on the same
            // pane shows the title twice.
            setMessage(new Object[]{etichetta, getMessage()});
        }
        // The window title is set as well.
        return super.createDialog(parentComponent, title);
    }
}
