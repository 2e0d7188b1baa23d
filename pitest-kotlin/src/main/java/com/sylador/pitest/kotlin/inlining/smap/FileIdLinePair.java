/*
 * One parsed SMAP line entry: its file id and its line range.
 */
package com.sylador.pitest.kotlin.inlining.smap;

class FileIdLinePair {
    final int fileId;
    final LineRange lines;

    FileIdLinePair(int fileId, LineRange lines) {
        this.fileId = fileId;
        this.lines = lines;
    }
}
