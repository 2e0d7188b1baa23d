package com.sylador.pitest.kotlin.inlining.smap;

/**
 * One line-section entry: the file id it names and its line mapping.
 */
class FileIdLinePair {
    final int fileId;
    final LineRange line;

    FileIdLinePair(int fileId, LineRange line) {
        this.fileId = fileId;
        this.line = line;
    }
}
