package com.sylador.pitest.bitbucket.api.json.cloud;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of Cloud comments. next links to the following page and is null on the last one.
 */
public class Comments {

    private List<Value> values = new ArrayList<>();

    private URI next;

    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    public URI getNext() {
        return next;
    }

    public void setNext(URI next) {
        this.next = next;
    }
}
