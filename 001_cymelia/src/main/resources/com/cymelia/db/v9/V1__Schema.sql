-- Base schema of the program's database: every table, sequence and key that the code's SQL
-- reads and writes, in the state that the Java migrations V8, V12, V23, V28 and V31 expect
-- before they run (tblLineaProgressive with its named keys, tblTDSMinimo keyed on
-- IDTipoLocalita, tblParteComposizione with Descrizione, no tblStationLoadFactor yet).
-- Foreign keys are checked at commit: the program writes the rows of one save (localities,
-- lines, arcs, tracks, trains, families, services...) in one transaction in its own order.

-- ---------------------------------------------------------------------------------------------
-- Program version and common data (shared by all scenarios)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblVersioni" (
    "IDProgramma" integer NOT NULL,
    "IDVersione" text NOT NULL,
    "UltimoEditingDatiComuni" timestamp without time zone NOT NULL DEFAULT now(),
    CONSTRAINT "tblVersioni_pkey" PRIMARY KEY ("IDProgramma")
);
-- MenuMain connects only to a database whose tblVersioni holds a row: the base schema is version
-- 9.0 of the program; V31_1 moves it to the current one.
INSERT INTO "tblVersioni" ("IDProgramma", "IDVersione") VALUES (9, '9.0');

CREATE TABLE "tblTipoCodice" (
    "IDTipoCodice" serial NOT NULL,
    "Descrizione" text NOT NULL,
    "Obbligatorio" boolean NOT NULL DEFAULT false,
    "Register" text,
    CONSTRAINT "tblTipoCodice_pkey" PRIMARY KEY ("IDTipoCodice")
);

CREATE TABLE "tblTipoLocalita" (
    "IDTipoLocalita" serial NOT NULL,
    "Carattere" text,
    "Tipo" text,
    CONSTRAINT "tblTipoLocalita_pkey" PRIMARY KEY ("IDTipoLocalita")
);

CREATE TABLE "tblTipoLocalitaCodice" (
    "IDTipoLocalita" integer NOT NULL REFERENCES "tblTipoLocalita" ("IDTipoLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblTipoLocalitaCodice_pkey" PRIMARY KEY ("IDTipoLocalita", "IDTipoCodice")
);

-- the arc types keep the sequence of the table's former name
CREATE SEQUENCE "tblTipoRamo_IDTipoRamo_seq";
CREATE TABLE "tblTipoArco" (
    "IDTipoArco" integer NOT NULL DEFAULT nextval('"tblTipoRamo_IDTipoRamo_seq"'),
    "ColoreRGB" text,
    "Tipo" text,
    CONSTRAINT "tblTipoArco_pkey" PRIMARY KEY ("IDTipoArco")
);
ALTER SEQUENCE "tblTipoRamo_IDTipoRamo_seq" OWNED BY "tblTipoArco"."IDTipoArco";

CREATE TABLE "tblTipoArcoCodice" (
    "IDTipoArco" integer NOT NULL REFERENCES "tblTipoArco" ("IDTipoArco") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblTipoArcoCodice_pkey" PRIMARY KEY ("IDTipoArco", "IDTipoCodice")
);

CREATE TABLE "tblGestore" (
    "IDGestore" serial NOT NULL,
    "GestoreInfrastruttura" boolean NOT NULL DEFAULT false,
    "OperatoreFerroviario" boolean NOT NULL DEFAULT false,
    "Colore" text,
    CONSTRAINT "tblGestore_pkey" PRIMARY KEY ("IDGestore")
);

CREATE TABLE "tblGestoreCodice" (
    "IDGestore" integer NOT NULL REFERENCES "tblGestore" ("IDGestore") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "DescrizioneGestore" text NOT NULL,
    CONSTRAINT "tblGestoreCodice_pkey" PRIMARY KEY ("IDGestore", "IDTipoCodice")
);

CREATE SEQUENCE "tblCategoriaTreno_idCategoriaTreno_seq";
CREATE TABLE "tblCategoriaTreno" (
    "IDCategoriaTreno" integer NOT NULL DEFAULT nextval('"tblCategoriaTreno_idCategoriaTreno_seq"'),
    "Colore" text,
    "Merci" boolean NOT NULL DEFAULT false,
    "Vuoto" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblCategoriaTreno_pkey" PRIMARY KEY ("IDCategoriaTreno")
);
ALTER SEQUENCE "tblCategoriaTreno_idCategoriaTreno_seq" OWNED BY "tblCategoriaTreno"."IDCategoriaTreno";

CREATE TABLE "tblCategoriaTrenoCodice" (
    "IDCategoriaTreno" integer NOT NULL REFERENCES "tblCategoriaTreno" ("IDCategoriaTreno") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblCategoriaTrenoCodice_pkey" PRIMARY KEY ("IDCategoriaTreno", "IDTipoCodice")
);

CREATE TABLE "tblRango" (
    "IDRango" serial NOT NULL,
    "UUID" text,
    CONSTRAINT "tblRango_pkey" PRIMARY KEY ("IDRango")
);

CREATE TABLE "tblRangoCodice" (
    "IDRango" integer NOT NULL REFERENCES "tblRango" ("IDRango") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblRangoCodice_pkey" PRIMARY KEY ("IDRango", "IDTipoCodice")
);

CREATE TABLE "tblSistemaTrazione" (
    "IDSistemaTrazione" serial NOT NULL,
    "Colore" text,
    "UUID" text,
    CONSTRAINT "tblSistemaTrazione_pkey" PRIMARY KEY ("IDSistemaTrazione")
);

CREATE TABLE "tblSistemaTrazioneCodice" (
    "IDSistemaTrazione" integer NOT NULL REFERENCES "tblSistemaTrazione" ("IDSistemaTrazione") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblSistemaTrazioneCodice_pkey" PRIMARY KEY ("IDSistemaTrazione", "IDTipoCodice")
);

-- V23 moves Descrizione to tblParteComposizioneCodice and adds CategoriaVeicolo
CREATE TABLE "tblParteComposizione" (
    "IDParteComposizione" serial NOT NULL,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblParteComposizione_pkey" PRIMARY KEY ("IDParteComposizione")
);

CREATE TABLE "tblComposizione" (
    "IDComposizione" serial NOT NULL,
    "IDGestore" integer REFERENCES "tblGestore" ("IDGestore") DEFERRABLE INITIALLY DEFERRED,
    "TempoMinimoDiInversione" integer,
    "UUID" text,
    "IDRango" integer REFERENCES "tblRango" ("IDRango") DEFERRABLE INITIALLY DEFERRED,
    "Lunghezza" double precision,
    "PostiASedere" integer,
    "PostiInPiedi" integer,
    "VelocitaMassima" double precision,
    "BWP" double precision,
    "Tara" double precision,
    "PesoLordo" double precision,
    "PesoRimorchiato" double precision,
    CONSTRAINT "tblComposizione_pkey" PRIMARY KEY ("IDComposizione")
);

CREATE TABLE "tblComposizioneCodice" (
    "IDComposizione" integer NOT NULL REFERENCES "tblComposizione" ("IDComposizione") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblComposizioneCodice_pkey" PRIMARY KEY ("IDComposizione", "IDTipoCodice")
);

CREATE TABLE "tblComposizioneParte" (
    "IDComposizione" integer NOT NULL REFERENCES "tblComposizione" ("IDComposizione") DEFERRABLE INITIALLY DEFERRED,
    "Progressivo" integer NOT NULL,
    "IDParteComposizione" integer NOT NULL REFERENCES "tblParteComposizione" ("IDParteComposizione") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblComposizioneParte_pkey" PRIMARY KEY ("IDComposizione", "Progressivo")
);

CREATE TABLE "tblTipoAllungamento" (
    "IDTipoAllungamento" serial NOT NULL,
    "Descrizione" text NOT NULL,
    "AllungamentoSosta" boolean NOT NULL DEFAULT false,
    "AllungamentoPercorrenza" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblTipoAllungamento_pkey" PRIMARY KEY ("IDTipoAllungamento")
);

CREATE TABLE "tblTipoCarico" (
    "IDTipoCarico" serial NOT NULL,
    "Descrizione" text NOT NULL,
    "UnitaDiMisura" text,
    "Tipo" integer,
    CONSTRAINT "tblTipoCarico_pkey" PRIMARY KEY ("IDTipoCarico")
);

-- ---------------------------------------------------------------------------------------------
-- Scenarios and timetable versions
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblScenario" (
    "IDScenario" serial NOT NULL,
    "Descrizione" text NOT NULL,
    "DataInizio" date NOT NULL,
    "DataFine" date NOT NULL,
    -- days of the scenario, first and last included (as DatiScenario.durata)
    "Durata" integer GENERATED ALWAYS AS ("DataFine" - "DataInizio" + 1) STORED,
    "HashCodeScenario" text,
    "VersioniAttivate" boolean NOT NULL DEFAULT false,
    "BloccoEditing" boolean NOT NULL DEFAULT false,
    "Commento" text,
    "Creazione" timestamp without time zone NOT NULL DEFAULT now(),
    "UltimoEditingInfrastruttura" timestamp without time zone NOT NULL DEFAULT now(),
    -- read by the change listener of other workstations: the last edit of the infrastructure
    "UltimoEditingInfrastrutturaBase" timestamp without time zone
        GENERATED ALWAYS AS ("UltimoEditingInfrastruttura") STORED,
    CONSTRAINT "tblScenario_pkey" PRIMARY KEY ("IDScenario")
);

CREATE TABLE "tblVersioniOrario" (
    "IDVersioneOrario" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Utente" text,
    "Timestamp" timestamp without time zone NOT NULL DEFAULT now(),
    CONSTRAINT "tblVersioniOrario_pkey" PRIMARY KEY ("IDVersioneOrario")
);

-- ---------------------------------------------------------------------------------------------
-- Infrastructure
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblLinea" (
    "IDLinea" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "UUID" text,
    CONSTRAINT "tblLinea_pkey" PRIMARY KEY ("IDLinea")
);

CREATE TABLE "tblLineaCodice" (
    "IDLinea" integer NOT NULL REFERENCES "tblLinea" ("IDLinea") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblLineaCodice_pkey" PRIMARY KEY ("IDLinea", "IDTipoCodice")
);

-- V8 renames this table to tblLineaProgressive31Backup (with its two named constraints) and
-- creates it again
CREATE TABLE "tblLineaProgressive" (
    "IDLinea" integer NOT NULL,
    "ProgressivaArco" integer NOT NULL,
    "PuntoCambioProgressiva" integer NOT NULL,
    "NuovaProgressiva" integer NOT NULL,
    "Direzione" character(1) NOT NULL,
    CONSTRAINT "tblLineaProgressive_pkey" PRIMARY KEY ("IDLinea", "ProgressivaArco", "PuntoCambioProgressiva"),
    CONSTRAINT "tblLineaProgressive_IDLinea_fkey" FOREIGN KEY ("IDLinea") REFERENCES "tblLinea" ("IDLinea")
);

-- V12 adds IDStationLoadFactor
CREATE TABLE "tblLocalita" (
    "IDLocalita" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "IDGestore" integer REFERENCES "tblGestore" ("IDGestore") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoLocalita" integer NOT NULL REFERENCES "tblTipoLocalita" ("IDTipoLocalita") DEFERRABLE INITIALLY DEFERRED,
    "Latitudine" double precision,
    "Longitudine" double precision,
    "DistanzaPuntaScambiSx" integer,
    "DistanzaPuntaScambiDx" integer,
    "CoincidenzaStessoMarciapiede" integer,
    "CoincidenzaAltroMarciapiede" integer,
    "StazioneDiConfine" boolean NOT NULL DEFAULT false,
    "GradoImportanza" integer NOT NULL DEFAULT 0,
    "UUID" text,
    "Commento" bytea,
    -- not written when a locality is added, read back with getTimestamp(..).getTime()
    "DataUltimaModifica" timestamp without time zone NOT NULL DEFAULT now(),
    "UtenteBlocco" text,
    CONSTRAINT "tblLocalita_pkey" PRIMARY KEY ("IDLocalita")
);

CREATE TABLE "tblLocalitaCodice" (
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "CodiceLocalita" text NOT NULL,
    CONSTRAINT "tblLocalitaCodice_pkey" PRIMARY KEY ("IDLocalita", "IDTipoCodice")
);

CREATE TABLE "tblMarciapiede" (
    "IDMarciapiede" serial NOT NULL,
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "Lunghezza" integer,
    "Posizione" integer NOT NULL DEFAULT 0,
    "PosizioneAsseStazione" integer,
    CONSTRAINT "tblMarciapiede_pkey" PRIMARY KEY ("IDMarciapiede")
);

-- the tracks keep the sequence of the table's former name
CREATE SEQUENCE "tblBinariStazione_IDBinarioStazione_seq";
CREATE TABLE "tblBinarioStazione" (
    "IDBinarioStazione" integer NOT NULL DEFAULT nextval('"tblBinariStazione_IDBinarioStazione_seq"'),
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "Lunghezza" integer,
    "Posizione" integer NOT NULL DEFAULT 0,
    "PosizioneAsseStazione" integer,
    "IngressoSuOccupato" boolean NOT NULL DEFAULT false,
    "IDMarciapiede" integer REFERENCES "tblMarciapiede" ("IDMarciapiede") DEFERRABLE INITIALLY DEFERRED,
    "UUID" text,
    "Virtuale" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblBinarioStazione_pkey" PRIMARY KEY ("IDBinarioStazione")
);
ALTER SEQUENCE "tblBinariStazione_IDBinarioStazione_seq" OWNED BY "tblBinarioStazione"."IDBinarioStazione";

CREATE TABLE "tblBinarioStazioneCodice" (
    "IDBinarioStazione" integer NOT NULL REFERENCES "tblBinarioStazione" ("IDBinarioStazione") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "Nome" text NOT NULL,
    "Lato" text,
    CONSTRAINT "tblBinarioStazioneCodice_pkey" PRIMARY KEY ("IDBinarioStazione", "IDTipoCodice")
);

CREATE TABLE "tblArco" (
    "IDArco" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "IDGestore" integer REFERENCES "tblGestore" ("IDGestore") DEFERRABLE INITIALLY DEFERRED,
    "IDProvenienza" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDDestinazione" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDTipo" integer NOT NULL REFERENCES "tblTipoArco" ("IDTipoArco") DEFERRABLE INITIALLY DEFERRED,
    "Lunghezza" integer NOT NULL DEFAULT 0,
    "TrattaDiStazione" boolean NOT NULL DEFAULT false,
    "IDLinea" integer REFERENCES "tblLinea" ("IDLinea") DEFERRABLE INITIALLY DEFERRED,
    "Progressiva" integer,
    "UsoArco" text,
    "UUID" text,
    CONSTRAINT "tblArco_pkey" PRIMARY KEY ("IDArco"),
    -- deferred by the program while it renumbers the arcs of a line
    CONSTRAINT "tblArco_IDLinea_Progressiva_UsoArco_key" UNIQUE ("IDLinea", "Progressiva", "UsoArco") DEFERRABLE
);

CREATE TABLE "tblArcoCodice" (
    "IDArco" integer NOT NULL REFERENCES "tblArco" ("IDArco") DEFERRABLE INITIALLY DEFERRED,
    "IDTipoCodice" integer NOT NULL REFERENCES "tblTipoCodice" ("IDTipoCodice") DEFERRABLE INITIALLY DEFERRED,
    "CodiceArco" text NOT NULL,
    CONSTRAINT "tblArcoCodice_pkey" PRIMARY KEY ("IDArco", "IDTipoCodice")
);

-- side (S, D or X) and position of each arc at each of its end localities
CREATE TABLE "tblArcoLocalita" (
    "IDArco" integer NOT NULL REFERENCES "tblArco" ("IDArco") DEFERRABLE INITIALLY DEFERRED,
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "Lato" text NOT NULL,
    "Posizione" integer NOT NULL,
    CONSTRAINT "tblArcoLocalita_pkey" PRIMARY KEY ("IDArco", "IDLocalita")
);

CREATE TABLE "tblItinerariBivio" (
    "IDArcoIn" integer NOT NULL REFERENCES "tblArco" ("IDArco") DEFERRABLE INITIALLY DEFERRED,
    "IDArcoOut" integer NOT NULL REFERENCES "tblArco" ("IDArco") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblItinerariBivio_pkey" PRIMARY KEY ("IDArcoIn", "IDArcoOut")
);

CREATE TABLE "tblItinerariStazione" (
    "IDArco" integer NOT NULL REFERENCES "tblArco" ("IDArco") DEFERRABLE INITIALLY DEFERRED,
    "IDBinarioStazione" integer NOT NULL REFERENCES "tblBinarioStazione" ("IDBinarioStazione") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblItinerariStazione_pkey" PRIMARY KEY ("IDArco", "IDBinarioStazione")
);

CREATE TABLE "tblMatriceStazione" (
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDArcoIngresso" integer NOT NULL,
    "IDBinarioStazione" integer NOT NULL,
    "IDArcoUscita" integer NOT NULL,
    "TipoPassaggio" text NOT NULL,
    "Priorita" integer NOT NULL DEFAULT 0
);

-- depots of each locality
CREATE TABLE "tblLocalitaDeposito" (
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDDeposito" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblLocalitaDeposito_pkey" PRIMARY KEY ("IDLocalita", "IDDeposito")
);

CREATE TABLE "tblDepositoCapacita" (
    "IDDeposito" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDComposizione" integer NOT NULL REFERENCES "tblComposizione" ("IDComposizione") DEFERRABLE INITIALLY DEFERRED,
    "CapacitaMassima" integer NOT NULL DEFAULT 0,
    "NumeroTreniIniziali" integer,
    CONSTRAINT "tblDepositoCapacita_pkey" PRIMARY KEY ("IDDeposito", "IDComposizione")
);

CREATE TABLE "tblCorridoio" (
    "IDCorridoio" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "NomeCorridoio" text,
    "UUID" text,
    CONSTRAINT "tblCorridoio_pkey" PRIMARY KEY ("IDCorridoio")
);

CREATE TABLE "tblDatiCorridoio" (
    "IDCorridoio" integer NOT NULL REFERENCES "tblCorridoio" ("IDCorridoio") DEFERRABLE INITIALLY DEFERRED,
    "Progressivo" integer NOT NULL,
    "IDArco" integer NOT NULL,
    "IDArcoInverso" integer,
    CONSTRAINT "tblDatiCorridoio_pkey" PRIMARY KEY ("IDCorridoio", "Progressivo")
);

CREATE TABLE "tblCommentiLinea" (
    "IDArco" integer NOT NULL,
    "ProgressivaMetrica" integer NOT NULL,
    "Commento" text
);

-- V12 renames IDTipoLocalita to IDStationLoadFactor and replaces the named foreign key
CREATE TABLE "tblTDSMinimo" (
    "IDTipoLocalita" integer NOT NULL,
    "IDCategoriaTreno" integer NOT NULL REFERENCES "tblCategoriaTreno" ("IDCategoriaTreno") DEFERRABLE INITIALLY DEFERRED,
    "TDSMinimoPunta" integer NOT NULL DEFAULT 0,
    "TDSMinimoMorbida" integer,
    "TDSPianificato" integer,
    "DeltaTDSGiro" integer NOT NULL DEFAULT 0,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblTDSMinimo_pkey" PRIMARY KEY ("IDScenario", "IDTipoLocalita", "IDCategoriaTreno"),
    CONSTRAINT "tblTDSMinimo_IDTipoLocalita_fkey" FOREIGN KEY ("IDTipoLocalita") REFERENCES "tblTipoLocalita" ("IDTipoLocalita")
);

CREATE TABLE "tblOreDiPunta" (
    "IDCategoriaTreno" integer NOT NULL REFERENCES "tblCategoriaTreno" ("IDCategoriaTreno") DEFERRABLE INITIALLY DEFERRED,
    "IDArco" integer NOT NULL,
    "DaOra" integer NOT NULL,
    "AOra" integer NOT NULL
);

CREATE TABLE "tblPenalizzazioneBinarioAlternativo" (
    "IDLocalita" integer NOT NULL REFERENCES "tblLocalita" ("IDLocalita") DEFERRABLE INITIALLY DEFERRED,
    "IDCategoriaTreno" integer NOT NULL,
    "Penalizzazione" integer NOT NULL,
    CONSTRAINT "tblPenalizzazioneBinarioAlternativo_pkey" PRIMARY KEY ("IDLocalita", "IDCategoriaTreno")
);

CREATE TABLE "tblClassificaBinari" (
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "LunghezzaBinarioDa" integer,
    "LunghezzaBinarioA" integer,
    "Colore" text
);

CREATE TABLE "tblCorrezioniCircolatoLocalita" (
    "IDLocalita" integer NOT NULL,
    "DeltaArrivoSx" integer,
    "DeltaArrivoDx" integer,
    "DeltaPartenzaSx" integer,
    "DeltaPartenzaDx" integer,
    CONSTRAINT "tblCorrezioniCircolatoLocalita_pkey" PRIMARY KEY ("IDLocalita")
);

CREATE TABLE "tblCorrezioniCircolatoBinario" (
    "IDBinario" integer NOT NULL,
    "DeltaArrivoSx" integer,
    "DeltaArrivoDx" integer,
    "DeltaPartenzaSx" integer,
    "DeltaPartenzaDx" integer,
    CONSTRAINT "tblCorrezioniCircolatoBinario_pkey" PRIMARY KEY ("IDBinario")
);

-- minimum headways and minimum running-time gaps between two trains on an arc
CREATE TABLE "tblHeadway" (
    "IDArco" integer NOT NULL,
    "IDComposizione1" integer NOT NULL,
    "IDComposizione2" integer NOT NULL,
    "DaTipoPassaggio1" text,
    "DaTipoPassaggio2" text,
    "ATipoPassaggio1" text,
    "ATipoPassaggio2" text,
    "IDBinarioProvenienza1" integer,
    "IDBinarioProvenienza2" integer,
    "IDBinarioDestinazione1" integer,
    "IDBinarioDestinazione2" integer,
    "Distanziamento" integer NOT NULL
);

CREATE TABLE "tblTDPMinimo" (
    "IDArco" integer NOT NULL,
    "IDComposizione" integer NOT NULL,
    "DaTipoPassaggio" text,
    "ATipoPassaggio" text,
    "IDBinarioProvenienza" integer,
    "IDBinarioDestinazione" integer,
    "TDPMinimo" integer NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- Simulation areas and files (operations analysis)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblFileSimulazione" (
    "IDFileSimulazione" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    CONSTRAINT "tblFileSimulazione_pkey" PRIMARY KEY ("IDFileSimulazione")
);

CREATE TABLE "tblLocalitaFileSimulazione" (
    "IDFileSimulazione" integer NOT NULL REFERENCES "tblFileSimulazione" ("IDFileSimulazione") DEFERRABLE INITIALLY DEFERRED,
    "IDLocalita" integer NOT NULL,
    CONSTRAINT "tblLocalitaFileSimulazione_pkey" PRIMARY KEY ("IDFileSimulazione", "IDLocalita")
);

CREATE TABLE "tblPoligonoFileSimulazione" (
    "IDFileSimulazione" integer NOT NULL REFERENCES "tblFileSimulazione" ("IDFileSimulazione") DEFERRABLE INITIALLY DEFERRED,
    "Progressivo" integer NOT NULL,
    "Latitudine" double precision NOT NULL,
    "Longitudine" double precision NOT NULL,
    CONSTRAINT "tblPoligonoFileSimulazione_pkey" PRIMARY KEY ("IDFileSimulazione", "Progressivo")
);

CREATE TABLE "tblAreaSimulazione" (
    "IDAreaSimulazione" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text NOT NULL,
    "UUID" text,
    CONSTRAINT "tblAreaSimulazione_pkey" PRIMARY KEY ("IDAreaSimulazione")
);

CREATE TABLE "tblLocalitaAreaSimulazione" (
    "IDAreaSimulazione" integer NOT NULL REFERENCES "tblAreaSimulazione" ("IDAreaSimulazione") DEFERRABLE INITIALLY DEFERRED,
    "IDLocalita" integer NOT NULL,
    CONSTRAINT "tblLocalitaAreaSimulazione_pkey" PRIMARY KEY ("IDAreaSimulazione", "IDLocalita")
);

CREATE TABLE "tblPoligonoAreaSimulazione" (
    "IDAreaSimulazione" integer NOT NULL REFERENCES "tblAreaSimulazione" ("IDAreaSimulazione") DEFERRABLE INITIALLY DEFERRED,
    "Progressivo" integer NOT NULL,
    "Latitudine" double precision NOT NULL,
    "Longitudine" double precision NOT NULL,
    CONSTRAINT "tblPoligonoAreaSimulazione_pkey" PRIMARY KEY ("IDAreaSimulazione", "Progressivo")
);

CREATE TABLE "tblPath" (
    "IDPath" serial NOT NULL,
    "Name" text,
    "IDOT" text,
    "IDFileSimulazione" integer NOT NULL REFERENCES "tblFileSimulazione" ("IDFileSimulazione") DEFERRABLE INITIALLY DEFERRED,
    "IDBinarioStart" integer NOT NULL,
    "IDBinarioStop" integer NOT NULL,
    "IDArco" integer,
    "Priorita" integer NOT NULL DEFAULT 0,
    CONSTRAINT "tblPath_pkey" PRIMARY KEY ("IDPath")
);

CREATE TABLE "tblPathManovra" (
    "IDLocalita" integer NOT NULL,
    "IDLocalitaDeposito" integer NOT NULL,
    "IDBinario" integer NOT NULL,
    "Priorita" integer NOT NULL DEFAULT 0,
    "DaDeposito" boolean NOT NULL DEFAULT false,
    "Name" text,
    "IDOT" text,
    "IDFileSimulazione" integer NOT NULL REFERENCES "tblFileSimulazione" ("IDFileSimulazione") DEFERRABLE INITIALLY DEFERRED
);

-- ---------------------------------------------------------------------------------------------
-- Timetable: collections, trains, families, periodicities, connections, rolling stock
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblCollezioni" (
    "IDCollezione" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text,
    "Attivo" boolean NOT NULL DEFAULT true,
    "Tratto" text,
    CONSTRAINT "tblCollezioni_pkey" PRIMARY KEY ("IDCollezione")
);

CREATE TABLE "tblGruppoCollezioni" (
    "IDGruppoCollezioni" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text,
    "IncludeDefault" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblGruppoCollezioni_pkey" PRIMARY KEY ("IDGruppoCollezioni")
);

CREATE TABLE "tblCollezioniGruppoCollezioni" (
    "IDGruppoCollezioni" integer NOT NULL REFERENCES "tblGruppoCollezioni" ("IDGruppoCollezioni") DEFERRABLE INITIALLY DEFERRED,
    "IDScenario" integer NOT NULL,
    "IDCollezione" integer NOT NULL REFERENCES "tblCollezioni" ("IDCollezione") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblCollezioniGruppoCollezioni_pkey" PRIMARY KEY ("IDGruppoCollezioni", "IDCollezione")
);

-- a train is either single (Tipo 'S', tblTrenoSingolo) or generated by a family (Tipo 'G',
-- tblTrenoFamiglia)
CREATE TABLE "tblTreno" (
    "IDTreno" serial NOT NULL,
    "IDVersione" integer NOT NULL DEFAULT 0,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Tipo" character(1) NOT NULL,
    "IDCollezione" integer,
    "Nome" text,
    "Attivo" boolean NOT NULL DEFAULT true,
    "Colore" text,
    CONSTRAINT "tblTreno_pkey" PRIMARY KEY ("IDTreno")
);

CREATE TABLE "tblTrenoSingolo" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Tipo" character(1) NOT NULL DEFAULT 'S',
    "IDCategoriaTreno" integer NOT NULL,
    "IDGestore" integer,
    "BufferPrima" integer,
    "UtenteBlocco" text,
    "RTCTime" bigint,
    "RTCFolder" text,
    "DatiCalcoloTDP" text,
    "AllungamentiCalcolati" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblTrenoSingolo_pkey" PRIMARY KEY ("IDTreno")
);

CREATE TABLE "tblCambioNumero" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "NumeroTreno" text,
    CONSTRAINT "tblCambioNumero_pkey" PRIMARY KEY ("IDTreno", "Passaggio")
);

CREATE TABLE "tblFamigliaTreni" (
    "IDFamiglia" serial NOT NULL,
    "IDVersione" integer NOT NULL DEFAULT 0,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Cadenza" integer NOT NULL DEFAULT 0,
    "IDCategoriaTreno" integer NOT NULL,
    "IDGestore" integer,
    "DescrizioneFamiglia" text,
    "DatiCalcoloTDP" text,
    "PartenzaPrimoTreno" integer NOT NULL DEFAULT 0,
    "NumeroCorse" integer NOT NULL DEFAULT 0,
    "PartenzaPrimoTrenoSimmetrico" integer NOT NULL DEFAULT 0,
    "NumeroCorseSimmetrico" integer NOT NULL DEFAULT 0,
    "BufferPrima" integer,
    "IDCollezione" integer,
    "ProgressiveSimmetria" integer[] NOT NULL DEFAULT '{}',
    "NumeroPrimoTreno" integer,
    "ShiftSimmetrico" integer,
    "StepSomma" integer,
    "AllungamentiObbligatori" boolean NOT NULL DEFAULT false,
    "AllungamentiCalcolati" boolean NOT NULL DEFAULT false,
    "AllungamentiPercentualiAdd" boolean NOT NULL DEFAULT false,
    "AllungamentiPercentualiSupp" boolean NOT NULL DEFAULT false,
    "UtenteBlocco" text,
    "Commento" bytea,
    "Colore" text,
    "RTCTime" bigint,
    "RTCFolder" text,
    CONSTRAINT "tblFamigliaTreni_pkey" PRIMARY KEY ("IDFamiglia")
);

CREATE TABLE "tblTrenoFamiglia" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Tipo" character(1) NOT NULL DEFAULT 'G',
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "ProgressivaTrenoFamiglia" integer,
    "ProgressivaTrenoFamigliaSimmetrico" integer,
    "DaPassaggioFamiglia" integer NOT NULL DEFAULT 0,
    "APassaggioFamiglia" integer NOT NULL DEFAULT 0,
    "Numero" text,
    CONSTRAINT "tblTrenoFamiglia_pkey" PRIMARY KEY ("IDTreno")
);

-- path of a single train: one row per passage (locality) and one per arc between passages
CREATE TABLE "tblPercorsoLocalita" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "TipoPassaggio" text NOT NULL,
    "IDLocalita" integer NOT NULL,
    "IDBinario" integer,
    "Arrivo" integer,
    "Partenza" integer,
    "ArrivoPubblicato" integer,
    "PartenzaPubblicata" integer,
    "TempoDiSostaMinimo" integer,
    "TempoDiSostaAddizionale" integer,
    "TempoDiSostaSupplementare" integer,
    "OrarioInterpolato" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblPercorsoLocalita_pkey" PRIMARY KEY ("IDTreno", "Passaggio")
);

CREATE TABLE "tblPercorsoArco" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDArco" integer NOT NULL,
    "TempoPercorrenzaMinimo" integer,
    "TempoPercorrenzaAggiunto" integer,
    "TempoPercorrenzaSupplementare" integer,
    "TempoPercorrenzaUlteriore" integer,
    "VelocitaImpostazione" integer,
    "VelocitaMassima" integer,
    "ServiceCode" text,
    CONSTRAINT "tblPercorsoArco_pkey" PRIMARY KEY ("IDTreno", "Passaggio")
);

-- time allowances per passage and allowance type (DatiAllungamentoPercorso)
CREATE TABLE "tblPercorsoLocalitaAllungamento" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDTipoAllungamento" integer NOT NULL REFERENCES "tblTipoAllungamento" ("IDTipoAllungamento") DEFERRABLE INITIALLY DEFERRED,
    "Allungamento" integer NOT NULL,
    CONSTRAINT "tblPercorsoLocalitaAllungamento_pkey" PRIMARY KEY ("IDTreno", "Passaggio", "IDTipoAllungamento")
);

CREATE TABLE "tblPercorsoArcoAllungamento" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDTipoAllungamento" integer NOT NULL REFERENCES "tblTipoAllungamento" ("IDTipoAllungamento") DEFERRABLE INITIALLY DEFERRED,
    "Allungamento" integer NOT NULL,
    CONSTRAINT "tblPercorsoArcoAllungamento_pkey" PRIMARY KEY ("IDTreno", "Passaggio", "IDTipoAllungamento")
);

CREATE TABLE "tblFamigliaPercorsoLocalita" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "TipoPassaggio" text NOT NULL,
    "IDLocalita" integer NOT NULL,
    "Arrivo" integer,
    "Partenza" integer,
    "TempoDiSostaMinimo" integer,
    "TempoDiSostaAddizionale" integer,
    "TempoDiSostaSupplementare" integer,
    "AssimmetriaPartenza" integer NOT NULL DEFAULT 0,
    "AssimmetriaArrivo" integer NOT NULL DEFAULT 0,
    "TipologiaPiazzamento1" text,
    "IDBinario1" integer,
    "TipologiaPiazzamento2" text,
    "IDBinario2" integer,
    "TempoDiSostaMassimo" integer,
    "ArrivoPubblicato" integer,
    "PartenzaPubblicata" integer,
    "OrarioInterpolato" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblFamigliaPercorsoLocalita_pkey" PRIMARY KEY ("IDFamiglia", "Passaggio")
);

CREATE TABLE "tblFamigliaPercorsoArco" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDArco" integer NOT NULL,
    "IDArcoInverso" integer,
    "TempoPercorrenzaMinimo" integer,
    "TempoPercorrenzaAggiunto" integer,
    "TempoPercorrenzaSupplementare" integer,
    "TempoPercorrenzaUlteriore" integer,
    "VelocitaImpostazione" integer,
    "VelocitaImpostazioneInversa" integer,
    "VelocitaMassima" integer,
    "VelocitaMassimaInversa" integer,
    "ServiceCode" text,
    "ServiceCodeInverso" text,
    CONSTRAINT "tblFamigliaPercorsoArco_pkey" PRIMARY KEY ("IDFamiglia", "Passaggio")
);

CREATE TABLE "tblFamigliaPercorsoLocalitaAllungamento" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDTipoAllungamento" integer NOT NULL REFERENCES "tblTipoAllungamento" ("IDTipoAllungamento") DEFERRABLE INITIALLY DEFERRED,
    "Allungamento" integer NOT NULL,
    CONSTRAINT "tblFamigliaPercorsoLocalitaAllungamento_pkey" PRIMARY KEY ("IDFamiglia", "Passaggio", "IDTipoAllungamento")
);

CREATE TABLE "tblFamigliaPercorsoArcoAllungamento" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDTipoAllungamento" integer NOT NULL REFERENCES "tblTipoAllungamento" ("IDTipoAllungamento") DEFERRABLE INITIALLY DEFERRED,
    "Allungamento" integer NOT NULL,
    CONSTRAINT "tblFamigliaPercorsoArcoAllungamento_pkey" PRIMARY KEY ("IDFamiglia", "Passaggio", "IDTipoAllungamento")
);

CREATE TABLE "tblFamigliaPerditempiStazione" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "Fermata" boolean NOT NULL DEFAULT false,
    "PerditempoArrivo" integer NOT NULL DEFAULT 0,
    "PerditempoPartenza" integer NOT NULL DEFAULT 0,
    "IDBinarioStazione" integer NOT NULL
);

CREATE TABLE "tblFamigliaTrenoPiazzamento" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "IDBinario" integer,
    CONSTRAINT "tblFamigliaTrenoPiazzamento_pkey" PRIMARY KEY ("IDTreno", "Passaggio")
);

CREATE TABLE "tblComposizioneTreno" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "DaPassaggio" integer NOT NULL,
    "IDComposizione" integer NOT NULL,
    "IDRango" integer,
    "PesoTrailer" double precision,
    "LunghezzaTrailer" double precision,
    "PesoTotale" double precision,
    "LunghezzaTotale" double precision,
    "VelocitaMassima" double precision,
    CONSTRAINT "tblComposizioneTreno_pkey" PRIMARY KEY ("IDTreno", "DaPassaggio")
);

CREATE TABLE "tblComposizioneFamiglia" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "DaPassaggio" integer NOT NULL,
    "IDComposizione" integer NOT NULL,
    "IDRango" integer,
    "PesoTrailer" double precision,
    "LunghezzaTrailer" double precision,
    "PesoTotale" double precision,
    "LunghezzaTotale" double precision,
    "VelocitaMassima" double precision,
    CONSTRAINT "tblComposizioneFamiglia_pkey" PRIMARY KEY ("IDFamiglia", "DaPassaggio")
);

CREATE TABLE "tblRotabili" (
    "IDRotabile" serial NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "Descrizione" text,
    "IDParteComposizione" integer,
    CONSTRAINT "tblRotabili_pkey" PRIMARY KEY ("IDRotabile")
);

CREATE TABLE "tblRotabileTreno" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "DaPassaggio" integer NOT NULL,
    "Progressivo" integer NOT NULL,
    "IDRotabile" integer NOT NULL,
    CONSTRAINT "tblRotabileTreno_pkey" PRIMARY KEY ("IDTreno", "DaPassaggio", "Progressivo")
);

CREATE TABLE "tblPeriodicitaServizio" (
    "IDServizio" serial NOT NULL,
    "Descrizione" text,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "NomeBreve" text,
    "DaGiorno" integer,
    "AGiorno" integer,
    CONSTRAINT "tblPeriodicitaServizio_pkey" PRIMARY KEY ("IDServizio")
);

CREATE TABLE "tblPeriodicitaCodici" (
    "IDServizio" integer NOT NULL REFERENCES "tblPeriodicitaServizio" ("IDServizio") DEFERRABLE INITIALLY DEFERRED,
    "Codice" boolean[] NOT NULL,
    "Progressivo" integer NOT NULL,
    "OffsetPeriodicita" integer,
    CONSTRAINT "tblPeriodicitaCodici_pkey" PRIMARY KEY ("IDServizio", "Progressivo")
);

CREATE TABLE "tblPeriodicitaSpeciale" (
    "IDServizio" integer NOT NULL REFERENCES "tblPeriodicitaServizio" ("IDServizio") DEFERRABLE INITIALLY DEFERRED,
    "Sequenza" integer NOT NULL,
    "Includi" boolean NOT NULL DEFAULT true,
    "DaGiorno" integer NOT NULL,
    "AGiorno" integer NOT NULL,
    CONSTRAINT "tblPeriodicitaSpeciale_pkey" PRIMARY KEY ("IDServizio", "Sequenza")
);

CREATE TABLE "tblPeriodicitaTreno" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") DEFERRABLE INITIALLY DEFERRED,
    "DaPassaggio" integer NOT NULL,
    "Bitmask" boolean[],
    "IDServizio" integer,
    CONSTRAINT "tblPeriodicitaTreno_pkey" PRIMARY KEY ("IDTreno", "DaPassaggio")
);

CREATE TABLE "tblPeriodicitaFamiglia" (
    "IDFamiglia" integer NOT NULL REFERENCES "tblFamigliaTreni" ("IDFamiglia") DEFERRABLE INITIALLY DEFERRED,
    "DaPassaggio" integer NOT NULL,
    "IDServizio" integer NOT NULL REFERENCES "tblPeriodicitaServizio" ("IDServizio") DEFERRABLE INITIALLY DEFERRED,
    CONSTRAINT "tblPeriodicitaFamiglia_pkey" PRIMARY KEY ("IDFamiglia", "DaPassaggio")
);

-- Data is a day of the scenario
CREATE TABLE "tblFestivitaNazionali" (
    "Nome" text,
    "Data" integer NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED
);

CREATE TABLE "tblCorrispondenze" (
    "IDCorrispondenza" serial NOT NULL,
    "IDLocalita" integer NOT NULL,
    "TempoMinimoInversione" integer,
    "TempoMinimoProseguimento" integer,
    CONSTRAINT "tblCorrispondenze_pkey" PRIMARY KEY ("IDCorrispondenza")
);

-- rows of a family train go with the train
CREATE TABLE "tblTrenoCorrispondente" (
    "IDCorrispondenza" integer NOT NULL REFERENCES "tblCorrispondenze" ("IDCorrispondenza") DEFERRABLE INITIALLY DEFERRED,
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "InArrivo" boolean NOT NULL,
    "CorrispondenzaPasseggeri" boolean NOT NULL DEFAULT false
);

CREATE TABLE "tblManovra" (
    "IDCorrispondenza" integer NOT NULL REFERENCES "tblCorrispondenze" ("IDCorrispondenza") DEFERRABLE INITIALLY DEFERRED,
    "IDDepositoRef" integer NOT NULL,
    "OraInizioManovra" integer,
    "DaDeposito" boolean NOT NULL DEFAULT false,
    "DeltaInizioRispettoTreno" integer,
    "TDSMinimo" integer,
    "DurataManovra" integer,
    "IDComposizione" integer NOT NULL,
    "IDRotabili" integer[],
    "IDTreno" integer,
    "Passaggio" integer,
    "Arrivo" boolean
);

CREATE TABLE "tblModelloManovra" (
    "IDLocalitaPartenza" integer NOT NULL,
    "IDLocalitaArrivo" integer NOT NULL,
    "TempoMinimo" integer NOT NULL,
    "TempoMassimo" integer,
    "Costo" integer,
    "IDFamigliaModello" integer
);

-- ---------------------------------------------------------------------------------------------
-- Actual running (circolato): kept with the train when the train is deleted
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblCircolato" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "Giornata" integer NOT NULL,
    "DifferenzaArrivo" integer,
    "DifferenzaPartenza" integer,
    "OraArrivo" integer,
    "OraPartenza" integer,
    "IDBinarioStazione" integer,
    "IDScenario" integer,
    "TipoPassaggio" text,
    CONSTRAINT "tblCircolato_pkey" PRIMARY KEY ("IDTreno", "Passaggio", "Giornata")
);

CREATE TABLE "tblCircolatoFine" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "Giornata" integer NOT NULL,
    "DifferenzaArrivo" integer,
    "DifferenzaPartenza" integer,
    "OraArrivo" integer,
    "OraPartenza" integer,
    "IDBinarioStazione" integer,
    "IDScenario" integer,
    "TipoPassaggio" text,
    "Interpolato" boolean NOT NULL DEFAULT false,
    CONSTRAINT "tblCircolatoFine_pkey" PRIMARY KEY ("IDTreno", "Passaggio", "Giornata")
);

CREATE TABLE "tblCircolatoLinea" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Giornata" integer NOT NULL,
    "IDArco" integer NOT NULL,
    "Progressiva" integer NOT NULL,
    "Ora" integer NOT NULL
);

CREATE TABLE "tblCircolatoLinea2" (
    "IDTrenoModello" integer,
    "NumeroTreno" text,
    "Giornata" integer NOT NULL,
    "IDArco" integer NOT NULL,
    "Progressiva" integer NOT NULL,
    "Ora" integer NOT NULL
);

CREATE TABLE "tblRitardiSecondari" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Passaggio" integer NOT NULL,
    "Giornata" integer NOT NULL,
    "PosizioneRitardoSecondario" integer NOT NULL,
    "RitardoSecondario" integer NOT NULL,
    "TipoMovimento" text NOT NULL,
    "IDTrenoCausaRitardo" integer,
    "GiornataTrenoCausaRitardo" integer,
    "TipoCausaRitardo" text
);

CREATE TABLE "tblPrecedenze" (
    "IDTreno" integer NOT NULL REFERENCES "tblTreno" ("IDTreno") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED
);

-- actual running without a planned train
CREATE TABLE "tblCircolatoTreno" (
    "IDTrenoCircolato" serial NOT NULL,
    "Nome" text NOT NULL,
    "GiornataInizio" integer NOT NULL,
    "IDScenario" integer NOT NULL REFERENCES "tblScenario" ("IDScenario") DEFERRABLE INITIALLY DEFERRED,
    "IDCategoriaTreno" integer,
    CONSTRAINT "tblCircolatoTreno_pkey" PRIMARY KEY ("IDTrenoCircolato")
);

CREATE TABLE "tblCircolatoTrenoLocalita" (
    "IDCircolatoTreno" integer NOT NULL REFERENCES "tblCircolatoTreno" ("IDTrenoCircolato") ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,
    "Progressivo" integer NOT NULL,
    "IDLocalita" integer NOT NULL,
    "OraArrivo" integer,
    "OraPartenza" integer,
    CONSTRAINT "tblCircolatoTrenoLocalita_pkey" PRIMARY KEY ("IDCircolatoTreno", "Progressivo")
);

-- timetable computed by an external optimiser, read by the importer
CREATE TABLE "tblTimetable" (
    "IDTreno" integer NOT NULL,
    "IDFamiglia" integer,
    "IDPassaggio" integer NOT NULL,
    "OrarioArrivo" integer,
    "OrarioPartenza" integer,
    "Binario" integer,
    "Costo" integer
);

-- ---------------------------------------------------------------------------------------------
-- History of the timetable (saved when the scenario's VersioniAttivate is on): each row holds
-- the data of its table valid from timetable version IDVersioneOrarioDa to IDVersioneOrarioA
-- (2147483646 while still current)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE "tblCambioNumero_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "NumeroTreno" text
);

CREATE TABLE "tblCollezioniGruppoCollezioni_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDGruppoCollezioni" integer,
    "IDScenario" integer,
    "IDCollezione" integer
);

CREATE TABLE "tblCollezioni_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDCollezione" integer,
    "IDScenario" integer,
    "Descrizione" text,
    "Attivo" boolean,
    "Tratto" text
);

CREATE TABLE "tblComposizioneFamiglia_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "DaPassaggio" integer,
    "IDComposizione" integer,
    "IDRango" integer,
    "PesoTrailer" double precision,
    "LunghezzaTrailer" double precision,
    "PesoTotale" double precision,
    "LunghezzaTotale" double precision,
    "VelocitaMassima" double precision
);

CREATE TABLE "tblComposizioneTreno_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "DaPassaggio" integer,
    "IDComposizione" integer,
    "IDRango" integer,
    "PesoTrailer" double precision,
    "LunghezzaTrailer" double precision,
    "PesoTotale" double precision,
    "LunghezzaTotale" double precision,
    "VelocitaMassima" double precision,
    "IDFamiglia" integer
);

CREATE TABLE "tblCorrispondenze_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDCorrispondenza" integer,
    "IDLocalita" integer,
    "TempoMinimoInversione" integer,
    "TempoMinimoProseguimento" integer
);

CREATE TABLE "tblFamigliaPercorsoArcoAllungamento_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "Passaggio" integer,
    "IDTipoAllungamento" integer,
    "Allungamento" integer
);

CREATE TABLE "tblFamigliaPercorsoArco_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "Passaggio" integer,
    "IDArco" integer,
    "IDArcoInverso" integer,
    "TempoPercorrenzaMinimo" integer,
    "TempoPercorrenzaAggiunto" integer,
    "TempoPercorrenzaSupplementare" integer,
    "TempoPercorrenzaUlteriore" integer,
    "VelocitaImpostazione" integer,
    "VelocitaImpostazioneInversa" integer,
    "VelocitaMassima" integer,
    "VelocitaMassimaInversa" integer,
    "ServiceCode" text,
    "ServiceCodeInverso" text
);

CREATE TABLE "tblFamigliaPercorsoLocalitaAllungamento_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "Passaggio" integer,
    "IDTipoAllungamento" integer,
    "Allungamento" integer
);

CREATE TABLE "tblFamigliaPercorsoLocalita_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "Passaggio" integer,
    "TipoPassaggio" text,
    "IDLocalita" integer,
    "Arrivo" integer,
    "Partenza" integer,
    "TempoDiSostaMinimo" integer,
    "TempoDiSostaAddizionale" integer,
    "TempoDiSostaSupplementare" integer,
    "AssimmetriaPartenza" integer,
    "AssimmetriaArrivo" integer,
    "TipologiaPiazzamento1" text,
    "IDBinario1" integer,
    "TipologiaPiazzamento2" text,
    "IDBinario2" integer,
    "TempoDiSostaMassimo" integer,
    "ArrivoPubblicato" integer,
    "PartenzaPubblicata" integer,
    "OrarioInterpolato" boolean
);

CREATE TABLE "tblFamigliaPerditempiStazione_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "Passaggio" integer,
    "Fermata" boolean,
    "PerditempoArrivo" integer,
    "PerditempoPartenza" integer,
    "IDBinarioStazione" integer
);

CREATE TABLE "tblFamigliaTreni_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "IDScenario" integer,
    "Cadenza" integer,
    "IDCategoriaTreno" integer,
    "IDGestore" integer,
    "DescrizioneFamiglia" text,
    "DatiCalcoloTDP" text,
    "PartenzaPrimoTreno" integer,
    "NumeroCorse" integer,
    "PartenzaPrimoTrenoSimmetrico" integer,
    "NumeroCorseSimmetrico" integer,
    "BufferPrima" integer,
    "IDCollezione" integer,
    "ProgressiveSimmetria" integer[],
    "NumeroPrimoTreno" integer,
    "ShiftSimmetrico" integer,
    "StepSomma" integer,
    "AllungamentiObbligatori" boolean,
    "AllungamentiCalcolati" boolean,
    "AllungamentiPercentualiAdd" boolean,
    "AllungamentiPercentualiSupp" boolean,
    "UtenteBlocco" text,
    "Commento" bytea,
    "Colore" text,
    "RTCTime" bigint,
    "RTCFolder" text
);

CREATE TABLE "tblFamigliaTrenoPiazzamento_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "IDBinario" integer
);

CREATE TABLE "tblFestivitaNazionali_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "Nome" text,
    "Data" integer,
    "IDScenario" integer
);

CREATE TABLE "tblGruppoCollezioni_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDGruppoCollezioni" integer,
    "IDScenario" integer,
    "Descrizione" text,
    "IncludeDefault" boolean
);

CREATE TABLE "tblManovra_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDCorrispondenza" integer,
    "IDDepositoRef" integer,
    "OraInizioManovra" integer,
    "DaDeposito" boolean,
    "DeltaInizioRispettoTreno" integer,
    "TDSMinimo" integer,
    "DurataManovra" integer,
    "IDComposizione" integer,
    "IDRotabili" integer[],
    "IDTreno" integer,
    "Passaggio" integer,
    "Arrivo" boolean
);

CREATE TABLE "tblPercorsoArcoAllungamento_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "IDTipoAllungamento" integer,
    "Allungamento" integer
);

CREATE TABLE "tblPercorsoArco_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "IDArco" integer,
    "TempoPercorrenzaMinimo" integer,
    "TempoPercorrenzaAggiunto" integer,
    "TempoPercorrenzaSupplementare" integer,
    "TempoPercorrenzaUlteriore" integer,
    "VelocitaImpostazione" integer,
    "VelocitaMassima" integer,
    "ServiceCode" text
);

CREATE TABLE "tblPercorsoLocalitaAllungamento_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "IDTipoAllungamento" integer,
    "Allungamento" integer
);

CREATE TABLE "tblPercorsoLocalita_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Passaggio" integer,
    "TipoPassaggio" text,
    "IDLocalita" integer,
    "IDBinario" integer,
    "Arrivo" integer,
    "Partenza" integer,
    "ArrivoPubblicato" integer,
    "PartenzaPubblicata" integer,
    "TempoDiSostaMinimo" integer,
    "TempoDiSostaAddizionale" integer,
    "TempoDiSostaSupplementare" integer,
    "OrarioInterpolato" boolean
);

CREATE TABLE "tblPeriodicitaCodici_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDServizio" integer,
    "Codice" boolean[],
    "Progressivo" integer,
    "OffsetPeriodicita" integer
);

CREATE TABLE "tblPeriodicitaFamiglia_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDFamiglia" integer,
    "DaPassaggio" integer,
    "IDServizio" integer
);

CREATE TABLE "tblPeriodicitaServizio_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDServizio" integer,
    "Descrizione" text,
    "IDScenario" integer,
    "NomeBreve" text,
    "DaGiorno" integer,
    "AGiorno" integer
);

CREATE TABLE "tblPeriodicitaSpeciale_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDServizio" integer,
    "Sequenza" integer,
    "Includi" boolean,
    "DaGiorno" integer,
    "AGiorno" integer
);

CREATE TABLE "tblPeriodicitaTreno_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "DaPassaggio" integer,
    "Bitmask" boolean[],
    "IDServizio" integer
);

CREATE TABLE "tblRotabileTreno_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "DaPassaggio" integer,
    "Progressivo" integer,
    "IDRotabile" integer
);

CREATE TABLE "tblTDSMinimo_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTipoLocalita" integer,
    "IDCategoriaTreno" integer,
    "TDSMinimoPunta" integer,
    "TDSMinimoMorbida" integer,
    "TDSPianificato" integer,
    "DeltaTDSGiro" integer,
    "IDScenario" integer
);

CREATE TABLE "tblTrenoCorrispondente_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDCorrispondenza" integer,
    "IDTreno" integer,
    "Passaggio" integer,
    "InArrivo" boolean,
    "CorrispondenzaPasseggeri" boolean
);

CREATE TABLE "tblTrenoFamiglia_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Tipo" character(1) NOT NULL DEFAULT 'G',
    "IDFamiglia" integer,
    "ProgressivaTrenoFamiglia" integer,
    "ProgressivaTrenoFamigliaSimmetrico" integer,
    "DaPassaggioFamiglia" integer,
    "APassaggioFamiglia" integer,
    "Numero" text
);

CREATE TABLE "tblTrenoSingolo_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "Tipo" character(1) NOT NULL DEFAULT 'S',
    "IDCategoriaTreno" integer,
    "IDGestore" integer,
    "BufferPrima" integer,
    "UtenteBlocco" text,
    "RTCTime" bigint,
    "RTCFolder" text,
    "DatiCalcoloTDP" text,
    "AllungamentiCalcolati" boolean
);

CREATE TABLE "tblTreno_Storico" (
    "IDVersioneOrarioDa" integer NOT NULL,
    "IDVersioneOrarioA" integer NOT NULL,
    "IDTreno" integer,
    "IDScenario" integer,
    "Tipo" character(1),
    "IDCollezione" integer,
    "Nome" text,
    "Attivo" boolean,
    "Colore" text
);

-- ---------------------------------------------------------------------------------------------
-- Initial data
-- ---------------------------------------------------------------------------------------------

-- every element is named in the mandatory code type with the lowest ID, so one must exist
INSERT INTO "tblTipoCodice" ("Descrizione", "Obbligatorio") VALUES ('Name', true);
