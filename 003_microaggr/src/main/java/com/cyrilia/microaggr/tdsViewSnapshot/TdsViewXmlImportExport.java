package com.cyrilia.microaggr.tdsViewSnapshot;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.cyrilia.microaggr.model.Tds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.OptionalInt;

public class TdsViewXmlImportExport {
    public static class TdsViewXStreamMaster extends XStream { //define master xstream
        public TdsViewXStreamMaster() {
            super(new DomDriver("UTF-8",new NoNameCoder()));
            
            //type permissions
            addPermission(NoTypePermission.NONE); //forbid everything first
            addPermission(NullPermission.NULL); //allow null type (obviously)
            addPermission(PrimitiveTypePermission.PRIMITIVES); //allow primitive types (obviously)
            allowTypeHierarchy(Collection.class); //allow the collections, maps, strings and Tds the files hold
            allowTypeHierarchy(Map.class);
            allowTypes(new Class[] {Map.Entry.class, String.class, OptionalInt.class, Tds.class});
            allowTypesByWildcard(new String[] {
                "com.cyrilia.microaggr.tdsViewSnapshot.**"
            }); //allow classes of this package
            
            //define aliases
            alias("Tds",Tds.class);
            alias("TdsSnapshot",SnapshotTdsView.class);
            alias("TdsSnapshotMovement",SnapshotTdsMovement.class);
            
            //define attributes
            aliasAttribute(Tds.class,"tdsId","tdsId");
            aliasAttribute(SnapshotTdsMovement.class,"trainId","trainId");
            aliasAttribute(SnapshotTdsMovement.class,"color","color");
            aliasAttribute(SnapshotTdsMovement.class,"tdsId","tdsId");
            //define shorter attributes for times
            aliasAttribute(SnapshotTdsMovement.class,"occupationStart","occStart");
            aliasAttribute(SnapshotTdsMovement.class,"occupationEnd","occEnd");
            aliasAttribute(SnapshotTdsMovement.class,"utilizationStart","utStart");
            aliasAttribute(SnapshotTdsMovement.class,"utilizationEnd","utEnd");
            
            //hide tdsView field (use implicit collection instead)
            addImplicitCollection(SnapshotTdsView.class,"tdsView");
        }
    }
    private static TdsViewXStreamMaster MASTER=new TdsViewXStreamMaster();
    
    /**
     * Save a {@code SnapshotTdsView} into an XML file.
     * @param snapshot the {@code SnapshotTdsView} to save
     * @param fileName the name of the XML file
     */
    static void toXml(SnapshotTdsView snapshot,String fileName) {
        try(BufferedWriter w=new BufferedWriter(new FileWriter(fileName))){
            w.write(MASTER.toXML(snapshot));
        } catch (IOException ex) {
            ex.printStackTrace();//TODO manage exception
        }
    }
    
    /**
     * Creates a {@code SnapshotTdsView} starting from an XML file.
     * @param fileName the name of the XML file to open
     * @return the created {@code SnapshotTdsView}
     */
    static SnapshotTdsView fromXml(String fileName) {
        try {
            FileInputStream fis=new FileInputStream(new File(fileName));
            return (SnapshotTdsView) MASTER.fromXML(fis);
            
        } catch (IOException ex) {
            ex.printStackTrace(); //TODO manage exception
            return null;
        }
    }
}
