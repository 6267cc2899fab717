/*
 * Finds, checks and fetches PostgreSQL client binaries for pg_dump work.
 * getDefaultPostgreSqlBinPath scans OS-specific install roots through getBinFolderFromFolder,
 * which scores version-named subfolders that contain a bin directory, then sorts the candidates
 * and returns the first path. getServerVersion asks a live server for its version over JDBC, and
 * getPgDumpVersion reads the version printed by a binary's --version flag. downloadPGbin replaces
 * a local pgbin folder with an unzipped archive. The methods are static and share no fields; their
 * failures are logged to "mainLogger".
 */
package com.cymelia.main;

import com.cymelia.fondamentali.URLBuilder;
import com.cymelia.fondamentali.zip.UnzipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

//Support class for pg_dump
class PostgreSqlHelper {

    //Look for a PostgreSQL binary folder ranking by server version
    static String getDefaultPostgreSqlBinPath(String serverVersion) {
        List<FeasibleBinFolder> feasibleBinFolders = new ArrayList<>();
        // Any OS name without "win" takes the Mac branch, so Linux is also searched under /Library
        // and Postgres.app.
        String os = System.getProperty("os.name").toLowerCase();
        //Windows
        if (os.contains("win")) {
            for (Path path : FileSystems.getDefault().getRootDirectories()) {
                //Look both in Program Files and in Program Files (x86) in any disk drive
                (feasibleBinFolders).addAll(getBinFolderFromFolder(new File(path.toFile().getAbsolutePath()
                        + File.separator + "Program Files" + File.separator + "PostgreSQL"), 0, serverVersion));
                (feasibleBinFolders).addAll(getBinFolderFromFolder(new File(path.toFile().getAbsolutePath()
                        + File.separator + "Program Files (x86)" + File.separator + "PostgreSQL"), 1, serverVersion));
            }
        } //Mac
        else {
            (feasibleBinFolders).addAll(getBinFolderFromFolder(new File(File.separator + "Library"
                    + File.separator + "PostgreSQL"), 0, serverVersion));
            (feasibleBinFolders).addAll(getBinFolderFromFolder(new File(File.separator + "Applications"
                    + File.separator + "Postgres.app" + File.separator + "Contents" + File.separator + "Versions"), 1, serverVersion));
        }

        // The order comes from FeasibleBinFolder's natural ordering; only the first element after
        // sorting is used, and an empty string means nothing matched.
        Collections.sort(feasibleBinFolders);
        if (feasibleBinFolders.size() >= 1) {
            return feasibleBinFolders.get(0).getFolder().getAbsolutePath();
        } else {
            return "";
        }
    }

    private static List<FeasibleBinFolder> getBinFolderFromFolder(File folder, int priorityLevel, String serverVersion) {
        // The dot is escaped because split takes a regex, so "9.6.3" becomes ["9", "6", "3"].
        String[] serverVersionSplit = serverVersion.split("\\.");
        List<FeasibleBinFolder> feasibleFiles = new ArrayList<>();
        if (folder.exists() && folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                if (child.isDirectory()) {
                    String vNumber = child.getName();
                    //Look for the most specific version matches first
                    for (int nPieces = serverVersionSplit.length; nPieces >= 1; nPieces--) {
                        String serverVersionToMatch = null;
                        for (int i = 0; i < nPieces; i++) {
                            if (serverVersionToMatch == null) {
                                serverVersionToMatch = serverVersionSplit[i];
                            } else {
                                serverVersionToMatch = serverVersionToMatch + "." + serverVersionSplit[i];
                            }
                        }
                        if (vNumber.equals(serverVersionToMatch)) {
                            File feasibleFolder = new File(child.getAbsolutePath() + File.separator + "bin");
                            if (feasibleFolder.exists() && feasibleFolder.isDirectory()) {
                                // The score grows as the match gets shorter. For server "9.6.3", a
                                // folder "9.6" matches at nPieces 2 and scores 10*(3-2)+0 = 10
                                // under Program Files, or 11 under the x86 root. A full three-part
                                // match scores just the priority level.
                                feasibleFiles.add(new FeasibleBinFolder(feasibleFolder, 10 * (3 - nPieces) + priorityLevel));
                            }
                            // Stops at the longest matching prefix, even when it has no bin
                            // folder, so each child adds at most one candidate.
                            break;
                        }
                    }
                }
            }
        }

        return feasibleFiles;
    }

    public static String getServerVersion(String host, String port, String username, String password) {

        // Takes the first run of digits and dots, so a reply of "12.4" followed by build text
        // yields "12.4".
        Pattern serverVersionPattern = Pattern.compile("[0-9\\.]+");

        // A null port falls back to PostgreSQL's standard port 5432.
        if (port == null) {
            port = "5432";
        }
        try {
            // The login timeout is set on DriverManager itself, so it also applies to other
            // connections opened later in the same JVM.
            java.sql.DriverManager.setLoginTimeout(5);
            Class.forName("org.postgresql.Driver");

            // Connects to the "postgres" database, since only the server version is needed and no
            // particular database is required.
            String url = "jdbc:postgresql://" + host + ":" + port + "/postgres";

            //Connect with SSL allowed
            try (Connection con = DriverManager.getConnection(url + "?ssl=true&sslmode=allow", username, password)) {
                try (Statement stmt = con.createStatement();
                        ResultSet rs = stmt.executeQuery("SHOW server_version")) {
                    // Returns the first row that contains a version-like match; if no row matches,
                    // the method falls through to null.
                    while (rs.next()) {
                        Matcher matcher = serverVersionPattern.matcher(rs.getString(1));
                        if (matcher.find()) {
                            return matcher.group();
                        }
                    }
                }
            }

        } catch (ClassNotFoundException | SQLException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static String getPgDumpVersion(String pgDumpFilePath) {

        Pattern pgDumpVersionPattern = Pattern.compile("[0-9\\.]+");

        try {
            // The path is run as the program itself, without a shell, with --version as its only
            // argument.
            ProcessBuilder builder = new ProcessBuilder(pgDumpFilePath, "--version");
            Process proc = builder.start();

            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = br.readLine();
            while (line != null) {

                Matcher matcher = pgDumpVersionPattern.matcher(line);
                // Output such as "pg_dump (PostgreSQL) 14.2" gives "14.2", because the text before
                // the number has no digits.
                if (matcher.find()) {
                    return matcher.group();
                }
                line = br.readLine();
            }
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

        return null;
    }

    static void downloadPGbin(String version) {

        // The folder name is made by plain string concatenation with no separator, so baseDir must
        // already end with one.
        File destDir = new File(TrenoMain.baseDir + "pgbin" + version);
        try {
            //De-zip the same-version pg_dump/pg_restore folder
            if (destDir.exists()) {
                // Any existing folder for this version is removed first, so that the unzip starts
                // from an empty directory.
                FileUtils.deleteDirectory(destDir);
            }
            destDir.mkdirs();
            URLConnection uc = URLBuilder.create("https://www.downloads.example/files/pgbin" + version + ".zip");
            UnzipFile.unzipFileToDirectory(uc.getInputStream(), destDir);

        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            destDir.delete();
        }
    }

}
