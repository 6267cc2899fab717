/*
 * File-chooser filter that accepts directories and files whose names end with any of its
 * extensions. Its description comes from a localized message with the extensions joined by commas.
 * Each constructor loads the text bundle and ends the JVM if the bundle is missing or its
 * VersioneProgramma differs from the running program's.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SimpleFilter extends FileFilter {

    ResourceBundle testi;
    private String fileExt[];

    /**
     * Creates a file filter from the given string.
     *
     * @param extension filetype extension (e.g., mp3, htmnl and so on)
     */
    public SimpleFilter(String extension) {
        // System.exit(0) means a version mismatch closes the whole program while a filter is being
        // built, not only the chooser.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (java.util.MissingResourceException e) {
            System.exit(0);
        }
        fileExt = new String[1];
        fileExt[0] = extension;
    }

    public SimpleFilter(String... extension) {
        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (java.util.MissingResourceException e) {
            System.exit(0);
        }
        fileExt = extension;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        // The lowercased name is matched against each lowercased extension, so "REPORT.PDF" passes
        // for "pdf".
        String ext = f.getName().toLowerCase();

        for (String e : fileExt) {
            if (ext.endsWith(e.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringJoiner stringJoiner = new StringJoiner(", ");
        for (String ext : fileExt) {
            stringJoiner.add(ext);
        }
        // The joined list fills the first placeholder of the localized pattern, for example "mp3,
        // wav" for two extensions.
        return MessageFormat.format(testi.getString("SimpleFilter.descrizione"), stringJoiner.toString());
    }

    public List<String> getExtensions() {
        return Arrays.asList(fileExt);
    }

    /**
     * Adds one filter for each extension rather than one combined filter, and selects the first as
     * the active filter. A null chooser or an empty list is ignored.
     */
    public static void configureMultipleFilters(JFileChooser jfc, String... extensions) {
        if (jfc == null || extensions == null || extensions.length == 0) {
            return;
        }
        SimpleFilter sf = new SimpleFilter(extensions[0]);
        jfc.addChoosableFileFilter(sf);
        for (int i = 1; i < extensions.length; i++) {
            jfc.addChoosableFileFilter(new SimpleFilter(extensions[i]));
        }
        jfc.setFileFilter(sf);
    }

}
