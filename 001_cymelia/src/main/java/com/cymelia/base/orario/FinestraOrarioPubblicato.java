package com.cymelia.base.orario;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

/**
 * Dialog modale che chiede come arrotondare gli orari del treno per crearne l'orario pubblicato:
 * il passo (1, 5 o 15 minuti, o mezzo minuto) e il verso (per difetto, al piu' vicino, per
 * eccesso). Se confermato, ok e' true e arrotonda applica la scelta.
 */
class FinestraOrarioPubblicato extends JDialog {

    /**
     * Steps in seconds, in the same order as the items added to jComboBoxPasso: one minute, half a
     * minute, five minutes, fifteen minutes.
     */
    private static final int[] PASSI = {60, 30, 300, 900};

    /**
     * true se l'utente ha confermato.
     */
    boolean ok = false;
    private final JComboBox<String> jComboBoxPasso = new JComboBox<>();
    private final JRadioButton jRadioButtonDifetto;
    private final JRadioButton jRadioButtonVicino;

    FinestraOrarioPubblicato(Window parent, ResourceBundle testi) {
        super(parent, ModalityType.APPLICATION_MODAL);
        setTitle(testi.getString("FinestraOrarioPubblicato.titolo"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jComboBoxPasso.addItem(testi.getString("FinestraOrarioPubblicato.minuto"));
        jComboBoxPasso.addItem(testi.getString("FinestraOrarioPubblicato.mezzoMinuto"));
        jComboBoxPasso.addItem(testi.getString("FinestraOrarioPubblicato.cinqueMinuti"));
        jComboBoxPasso.addItem(testi.getString("FinestraOrarioPubblicato.quindiciMinuti"));
        jRadioButtonDifetto = new JRadioButton(testi.getString("FinestraOrarioPubblicato.perDifetto"));
        // Rounding to the nearest is the preset choice.
        jRadioButtonVicino = new JRadioButton(testi.getString("FinestraOrarioPubblicato.piuVicino"), true);
        JRadioButton jRadioButtonEccesso = new JRadioButton(testi.getString("FinestraOrarioPubblicato.perEccesso"));
        ButtonGroup bg = new ButtonGroup();
        bg.add(jRadioButtonDifetto);
        bg.add(jRadioButtonVicino);
        bg.add(jRadioButtonEccesso);

        JPanel pannelloScelte = new JPanel(new GridLayout(0, 1, 0, 4));
        pannelloScelte.add(new JLabel(testi.getString("FinestraOrarioPubblicato.passo")));
        pannelloScelte.add(jComboBoxPasso);
        pannelloScelte.add(jRadioButtonDifetto);
        pannelloScelte.add(jRadioButtonVicino);
        pannelloScelte.add(jRadioButtonEccesso);

        JButton jButtonOK = new JButton(testi.getString("Generic.OK"));
        jButtonOK.addActionListener(e -> {
            // ok is set only here. Closing the window or pressing Annulla leaves it false.
            ok = true;
            dispose();
        });
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> dispose());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonOK);
        pannelloBottoni.add(jButtonAnnulla);

        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pannello.add(pannelloScelte, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Arrotonda un orario in secondi al passo scelto, nel verso scelto. Per esempio, con passo di
     * un minuto, 08:00:31 diventa 08:00:00 per difetto, 08:01:00 al piu' vicino e per eccesso.
     */
    int arrotonda(int ora) {
        // getSelectedIndex is -1 when nothing is selected, so the one-minute step is used then.
        int passo = PASSI[Math.max(0, jComboBoxPasso.getSelectedIndex())];
        // floorMod keeps the remainder in [0, passo) for negative times too. For example, -31 with
        // a 60 s step gives 29, so rounding down yields -60.
        int resto = Math.floorMod(ora, passo);
        if (resto == 0) {
            return ora;
        }
        if (jRadioButtonDifetto.isSelected()) {
            return ora - resto;
        }
        // An exact half rounds up. With a one-minute step, 08:00:30 becomes 08:01:00.
        if (jRadioButtonVicino.isSelected() && resto * 2 < passo) {
            return ora - resto;
        }
        // Reached when rounding up, or when rounding to the nearest with a remainder of at least
        // half a step.
        return ora - resto + passo;
    }
}
