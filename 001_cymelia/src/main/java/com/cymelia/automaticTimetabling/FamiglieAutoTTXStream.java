package com.cymelia.automaticTimetabling;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

/**
 * Configurazione di XStream per la marshalling in XML dei dati relativi alle famiglie di treni da considerare
 * nella costruzione del prospetto orario automatico
 */
public class FamiglieAutoTTXStream extends XStream {

    /**
     * XStream configured to accept only null, primitives, project classes and collections; any
     * other type met while reading XML is rejected.
     */
    public FamiglieAutoTTXStream() {
        super(new DomDriver("UTF-8"));

        // Inizialmente nega tutti i permessi
        addPermission(NoTypePermission.NONE);

        // Aggiunge solo i permessi richiesti:
        addPermission(NullPermission.NULL); // Null
        addPermission(PrimitiveTypePermission.PRIMITIVES); // Tipi primitivi
        // The wildcard "**" also covers subpackages, so every class under this root can be
        // instantiated from XML.
        allowTypesByWildcard(new String[]{"com.cymelia.**"}); // Tutte le classi relative al proprio progetto
        // Without this, Collection fields of the project classes could not be read back even
        // though their element types are allowed.
        allowTypeHierarchy(Collection.class); // Le Collections

        // Definisce alias brevi per le classi usate
        alias("composizioneFamiglia", XSAutoTTComposizioneFamiglia.class);
        // Aliases fix the XML element names, so renaming one makes previously written files
        // unreadable.
        alias("famigliaPercorsoLocalita", XSAutoTTFamigliaPercorsoLocalita.class);
        alias("famigliaTreni", XSAutoTTFamigliaTreni.class);
        alias("datiFamiglie", XSAutoTTDatiFamiglie.class);
        alias("trenoFamiglia", XSAutoTTTrenoFamiglia.class);
        alias("datiPercorsoPiazzamento", XSAutoTTDatiPercorsoPiazzamento.class);
        alias("binarioAlternativo", XSAutoTTBinarioAlternativo.class);

        // Omette alcuni campi
        omitField(XSAutoTTFamigliaPercorsoLocalita.class, "idBinario1");
        omitField(XSAutoTTFamigliaPercorsoLocalita.class, "idBinario2");
        omitField(XSAutoTTFamigliaPercorsoLocalita.class, "idArcoUscente");

    }

}
