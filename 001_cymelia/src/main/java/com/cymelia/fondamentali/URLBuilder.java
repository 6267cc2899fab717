/*
 * Opens URL connections that go through an HTTP proxy when one is configured. The proxy is read
 * from a network.cfg file in TrenoMain.baseDir on the first call to create. The result, which may
 * be null, is cached in static fields for the rest of the run. printProxyInfo forces that first
 * read before it reports.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLBuilder {
    private static Proxy proxy;
    /**
     * Set once the config file has been read, whether or not a proxy was found, so a missing or
     * bad file is not read again.
     */
    private static boolean created = false;
    
    public static URLConnection create(String url) throws MalformedURLException, IOException {
        if (!created) {
            proxy = createProxyFromConfigFile();
            created = true;
        }
        
        if (proxy == null) {
            return new URL(url).openConnection();
        } else {
            return new URL(url).openConnection(proxy);
        }
    }
    
    public static URLConnection create(URL url) throws MalformedURLException, IOException {
        return create(url.toString());
    }
    
    public static void printProxyInfo() throws IOException {
        if (!created) {
            // Only triggers the first config read; openConnection does not contact the host.
            create("http://www.proxycheck.example");
        }
        if (proxy != null) {
            System.out.println(String.format("INFO: Using proxy: %s", proxy));
        }
    }
    
    private static Proxy createProxyFromConfigFile() {
        Proxy result = null;
        
        File configFile = new File(TrenoMain.baseDir + File.separator + "network.cfg");
        if (!configFile.isFile() || !configFile.canRead()) {
            return result;
        }
        
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            // Skips to the first line that, with all whitespace removed, begins with proxy:. If no
            // line matches, the result stays null.
            while (line != null && !line.replaceAll("\\s+", "").startsWith("proxy:")) {
                line = br.readLine();
            }
            if (line == null) {
                return result;
            }

            // Example: the line proxy: myhost : 3128 becomes myhost:3128 and splits into host
            // myhost and port 3128. With fewer than two tokens no proxy is built, and any tokens
            // after the port are ignored.
            line = line.replaceAll("\\s+", "").replaceAll("proxy\\:", "");
            String[] tokens = line.trim().split("\\:");
            if (tokens.length > 1) {
                String host = tokens[0];
                String port = tokens[1];
                try {
                    result = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
                } catch (NumberFormatException ex) {
                    // A non-numeric port is logged and leaves the result null, so connections go
                    // direct.
                    Logger.getLogger("mainLogger").log(Level.SEVERE, "ERROR: Could not convert proxy port to a number: {0}", port);
                    Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                }
            }
            
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, "Proxy IOException!");
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {}
            }
        }
        
        return result;
    }
}
