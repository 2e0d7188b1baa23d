package com.sylador.pitest.summary.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The class results of one or more simplified.json files taken together.
 */
public class MutationsDocument {

    private List<SimplifiedClassResult> classResults = new ArrayList<>();

    public List<SimplifiedClassResult> getClassResults() {
        return classResults;
    }

    public void setClassResults(List<SimplifiedClassResult> classResults) {
        this.classResults = classResults;
    }
}
