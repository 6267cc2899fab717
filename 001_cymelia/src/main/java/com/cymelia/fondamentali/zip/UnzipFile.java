package com.cymelia.fondamentali.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public class UnzipFile {

    /**
     * Writes every entry of the zip read from the stream under the directory, keeping the paths of
     * the archive. An entry whose path would lead outside the directory is refused.
     */
    public static void unzipFileToDirectory(InputStream zip, File destDir) throws IOException {
        // Canonical, so the check below compares paths with .. and links resolved.
        File radice = destDir.getCanonicalFile();
        try (ZipInputStream zis = new ZipInputStream(zip)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File destinazione = new File(radice, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole names, so /out2 is not inside /out. A refused
                // entry stops the unzip; earlier entries stay written.
                if (!destinazione.toPath().startsWith(radice.toPath())) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    destinazione.mkdirs();
                } else {
                    // Parents are created even if the archive lists no directory entry for them.
                    destinazione.getParentFile().mkdirs();
                    Files.copy(zis, destinazione.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }
}
