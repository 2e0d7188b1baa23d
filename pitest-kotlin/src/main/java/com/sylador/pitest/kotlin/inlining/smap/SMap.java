package com.sylador.pitest.kotlin.inlining.smap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.sequence.Context;

/**
 * A parsed SMAP. Only the first match of the parser is read; with none the SMAP holds no entries.
 */
public class SMap {

    private final List<Context> matches;

    public SMap(List<Context> matches) {
        this.matches = matches;
    }

    /**
     * One relocation per line entry, from the class holding the SMAP to the class of the file the
     * entry names (where the code is defined).
     */
    public List<Relocation> asRelocations(ClassName holder) {
        if (matches.isEmpty()) {
            return Collections.emptyList();
        }
        Context c = matches.get(0);
        List<IdToFile> files = c.retrieve(JSR045SMapParser.FILE.read()).orElse(Collections.emptyList());
        List<String> classes = c.retrieve(JSR045SMapParser.CLASS_NAME.read()).orElse(Collections.emptyList());
        Map<Integer, ClassName> idToClass = files.stream()
                .collect(Collectors.toMap(IdToFile::fileId, f -> ClassName.fromString(classes.get(files.indexOf(f))), (a, b) -> a));
        return c.retrieve(JSR045SMapParser.LINE_RANGES.read()).orElse(Collections.emptyList()).stream()
                .filter(l -> idToClass.containsKey(l.fileId))
                .map(l -> new Relocation(holder, idToClass.get(l.fileId), l.lines))
                .collect(Collectors.toList());
    }
}
