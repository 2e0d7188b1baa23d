package com.sylador.pitest.bitbucket.api.json.server;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a pull request's activity feed. nextPageStart is null on the last page.
 */
public class Activities {

    private List<Value> values = new ArrayList<>();

    private Integer nextPageStart;

    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    public Integer getNextPageStart() {
        return nextPageStart;
    }

    public void setNextPageStart(Integer nextPageStart) {
        this.nextPageStart = nextPageStart;
    }
}
