/*
 * Holds one class's flat results. The no-argument constructor gives Jackson an empty list to start
 * from when reading. getResults defines the "results" property, and by Jackson's default use of
 * collection getters as setters it is the list that gets filled.
 */
package com.sylador.pitest.summary.json;

import java.util.ArrayList;
import java.util.List;

public class SimplifiedClassResult {

    private final List<SimplifiedResult> results;

    public SimplifiedClassResult() {
        this(new ArrayList<>());
    }

    public SimplifiedClassResult(List<SimplifiedResult> results) {
        this.results = results;
    }

    public List<SimplifiedResult> getResults() {
        return results;
    }

}
