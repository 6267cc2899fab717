/*
 * List cell renderer for String items with two drawing modes, chosen once at construction. Under
 * the custom look and feel it delegates to a DefaultListCellRenderer and then overrides the
 * colours from UIManager keys. Otherwise it paints itself as a padded, opaque JLabel, using white
 * for unselected cells and the tree selection colour for selected ones.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class CustomListCellRenderer extends JLabel implements ListCellRenderer<String>
{
    private DefaultListCellRenderer dlcl;

    public CustomListCellRenderer()
    {
        // Whether dlcl is null is what chooses the drawing branch for every cell.
        if (TrenoMain.isCustomLookAndFeel())    
            dlcl = new DefaultListCellRenderer();
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, String value, int index, boolean isSelected,
                                                boolean cellHasFocus) 
    {
        if (dlcl != null)
        {
            Component c = dlcl.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            if (isSelected)
            {
                // Each colour is copied into a new plain Color, so the component receives a Color
                // rather than the object held by UIManager.
                c.setBackground(new Color(UIManager.getColor("List[Selected].textBackground").getRGB()));
                c.setForeground(new Color(UIManager.getColor("List[Selected].textForeground").getRGB()));
            }
            else
            {
                c.setBackground(new Color(UIManager.getColor("nimbusLightBackground").getRGB()));
                c.setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
            }
            
            return c;
        }
        
        // The same label instance is returned for every cell, so text, font, colours and border
        // must all be reset on each call.
        setText(value);
        setFont(list.getFont());
        setOpaque(true);

        // Set the background color and foreground color based on
        // the selected state of the cell.
        setBackground(isSelected ? new Color(UIManager.getColor("Tree.selectionBackground").getRGB()) : Color.white);
        setForeground(isSelected ? Color.white : Color.black);
        
        // Padding of 2 pixels above and below and 5 pixels left and right.
        setBorder(new EmptyBorder(2, 5, 2, 5));
        return this;
    }
}
