package com.cymelia.main;

import java.io.File;

/**
 * A PostgreSQL bin folder found by PostgreSqlHelper, with its rank: the lower the rank, the
 * better the folder matches the server version (sorting puts the best first).
 */
class FeasibleBinFolder implements Comparable<FeasibleBinFolder> {

    private final File folder;
    private final int rank;

    FeasibleBinFolder(File folder, int rank) {
        this.folder = folder;
        this.rank = rank;
    }

    File getFolder() {
        return folder;
    }

    @Override
    public int compareTo(FeasibleBinFolder other) {
        // A lower rank sorts first; equal ranks compare as 0 whatever their folders.
        return Integer.compare(rank, other.rank);
    }
}
