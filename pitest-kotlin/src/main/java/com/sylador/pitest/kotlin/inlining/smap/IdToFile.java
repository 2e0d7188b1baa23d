/*
 * One SMAP file entry: its numeric id and the file name text.
 */
package com.sylador.pitest.kotlin.inlining.smap;

class IdToFile {
    final int fileId;
    final String file;

    IdToFile(int fileId, String file) {
        this.fileId = fileId;
        this.file = file;
    }

    int fileId() {
        return fileId;
    }
}
