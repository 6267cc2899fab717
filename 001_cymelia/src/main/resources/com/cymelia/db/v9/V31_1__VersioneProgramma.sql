-- Version of the program that the database now serves (TrenoMain.versioneProgramma), read by
-- MenuMain when it connects; keep it last, after the Java migrations up to V31.
INSERT INTO "tblVersioni" ("IDProgramma", "IDVersione") VALUES (9, '9.31')
    ON CONFLICT ("IDProgramma") DO UPDATE SET "IDVersione" = EXCLUDED."IDVersione";
