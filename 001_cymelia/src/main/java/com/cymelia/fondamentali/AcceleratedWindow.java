/*
 * Declares the print, save and close actions a window can offer.
 */
package com.cymelia.fondamentali;

public interface AcceleratedWindow {
    void print();
    void save();
    void close();
}
