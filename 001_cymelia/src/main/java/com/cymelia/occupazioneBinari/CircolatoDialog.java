/*
 * Borderless popup that shows read-only text at a given screen point and closes itself when it
 * loses focus, is clicked, or receives a window-closing event. The constructor builds the
 * components, replaces the placeholder text, moves the popup to the point and packs again so the
 * size fits the real text.
 */
package com.cymelia.occupazioneBinari;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CircolatoDialog extends Dialog {

    public CircolatoDialog(Frame parent, boolean modal, String testo, Point position) {
        super(parent, modal);
        initComponents();
        jTextArea1.setText(testo);
        this.setLocation(position);
        // This second pack is needed because initComponents already packed around the placeholder
        // "txt"; without it the popup would keep the placeholder's size.
        this.pack();
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jTextArea1 = new JTextArea();

        // setUndecorated only works while the dialog is not displayable, so it has to come before
        // the pack at the end of this method.
        setUndecorated(true);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                formFocusLost(evt);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jTextArea1.setEditable(false);
        // A null background and a non-opaque area let the panel show through, so the text looks
        // like a plain label.
        jTextArea1.setBackground(null);
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("Tahoma", 0, 11));
        jTextArea1.setRows(5);
        jTextArea1.setText("txt");
        jTextArea1.setBorder(null);
        jTextArea1.setOpaque(false);
        // A focus listener on the text area as well as on the dialog means focus leaving either
        // one dismisses the popup.
        jTextArea1.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                jTextArea1FocusLost(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The text area may grow without limit in both directions from default sizes of 44 by 16,
        // while the panel and dialog stay at their preferred size.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTextArea1, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jTextArea1, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE).addGap(0, 0, 0))
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }

    /**
     * Hides and then releases the window; the event is never read, which is why the other handlers
     * pass null.
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private void formFocusLost(FocusEvent evt) {
        closeDialog(null);
    }

    private void formMouseClicked(MouseEvent evt) {
        closeDialog(null);
    }

    private void jTextArea1FocusLost(FocusEvent evt) {
        closeDialog(null);
    }
    /**
     * Set inside initComponents, which the constructor calls before either field is used.
     */
    private JPanel jPanel1;
    private JTextArea jTextArea1;
}
