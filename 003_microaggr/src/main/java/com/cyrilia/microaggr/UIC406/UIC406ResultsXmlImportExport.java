/*
 * Writes collections of line-section results to an XML file and reads them back through one shared
 * serializer that extends the Tds view master. Its aliases give LineSection and LineSectionResults
 * short element names and put their ID and unfeasible flag in attributes. The Tds entries are
 * listed directly under each LineSection.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.tdsViewSnapshot.TdsViewXmlImportExport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class UIC406ResultsXmlImportExport {
    private static UIC406XResultsStreamMaster MASTER = new UIC406XResultsStreamMaster();

    public static class UIC406XResultsStreamMaster extends TdsViewXmlImportExport.TdsViewXStreamMaster {
        public UIC406XResultsStreamMaster() {
            
            // The double star admits classes in this package and its subpackages when reading.
            allowTypesByWildcard(new String[]{
                "com.cyrilia.microaggr.UIC406.**"
            });
            
            alias("LineSection", LineSection.class);
            aliasAttribute(LineSection.class, "lineSectionId", "lineSectionId");
            addImplicitCollection(LineSection.class, "tdss");
            
            
            alias("LineSectionResults", LineSectionResults.class);
            aliasAttribute(LineSectionResults.class, "unfeasible", "unfeasible");
            
            
        }
    }

    public static void toXml(Collection<LineSectionResults> results, String fileName) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));) {
            writer.write(MASTER.toXML(results));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * I/O failures are printed, not thrown; here null is returned instead, and the cast holds only
     * when the saved collection reads back as a List.
     */
    public static List<LineSectionResults> fromXml(String fileName) {
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            return (List<LineSectionResults>)MASTER.fromXML(fis);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
