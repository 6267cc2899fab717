/*
 * Holds a single directory-watching importer thread in a static field. startWatcher creates and
 * starts a thread only when none is held. endWatcher stops it and clears the field, so a later
 * start creates a fresh thread.
 */
package com.cymelia.importazioni.Vecturis;

import com.cymelia.base.TrenoBase;

import java.nio.file.Path;

public class VecturisWatchDir {
    private static VecturisWatchDirThread vecturisWatchDirThread;


    private VecturisWatchDir(){

    }

    public static boolean inizializzato(){
        return vecturisWatchDirThread != null;
    }

    public static void startWatcher(TrenoBase tb, int idTipoCodice, Path dir) {
        if(vecturisWatchDirThread == null){
            vecturisWatchDirThread = new VecturisWatchDirThread(tb, idTipoCodice, dir);
            vecturisWatchDirThread.setName("vecturisWatchDirThread");
            vecturisWatchDirThread.start();
        }
    }

    public static void endWatcher() {
        if(vecturisWatchDirThread != null){
            vecturisWatchDirThread.termina();
        }
        vecturisWatchDirThread = null;
    }


}
