/*
 * Configures XStream, with a DOM driver in UTF-8, for the families' XML files. Every type is
 * refused unless a later rule allows it, and the XS classes are given short element names.
 * ExportFamiglieThread uses an instance to write XSDatiFamiglie.
 */
package com.cymelia.famiglieImportExport;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

public class FamiglieXStream extends XStream {

    public FamiglieXStream() {
        super(new DomDriver("UTF-8"));
        // Order matters: NONE, added first, refuses everything, and each later call widens it;
        // com.cymelia.** also covers subpackages.
        addPermission(NoTypePermission.NONE); //forbid everything
        addPermission(NullPermission.NULL); // allow nulls
        addPermission(PrimitiveTypePermission.PRIMITIVES); // primitives, String, etc
        allowTypesByWildcard(new String[]{
            "com.cymelia.**"
        }); // allow package wild
        allowTypeHierarchy(Collection.class); // permette le collezioni
        
        // These aliases are the element names in the file; renaming one means elements with the
        // old name no longer map to their class.
        alias("composizioneFamiglia", XSComposizioneFamiglia.class);
        alias("composizioneTreno", XSComposizioneTreno.class);
        alias("famigliaPercorsoLocalita", XSFamigliaPercorsoLocalita.class);
        alias("famigliaPerditempiStazione", XSFamigliaPerditempiStazione.class);
        alias("famigliaTreni", XSFamigliaTreni.class);
        alias("datiFamiglie", XSDatiFamiglie.class);
        alias("periodicitaFamiglia", XSPeriodicitaFamiglia.class);
        alias("trenoFamiglia", XSTrenoFamiglia.class);
        alias("famigliaPercorsoArco", XSFamigliaPercorsoArco.class);
        alias("datiPercorsoPiazzamento", XSDatiPercorsoPiazzamento.class);
    }
}
