/*
 * Holds the thread-list response, whose threads sit under "value".
 */
package com.sylador.pitest.azure.json;

import java.util.List;

public class Threads {
    private List<AzureThread> value;

    public List<AzureThread> getValue() {
        return value;
    }

    public void setValue(List<AzureThread> value) {
        this.value = value;
    }
}
