/*
 * Wraps one batch of server-side annotations so that it serializes as an object holding an
 * annotations list, which is the body the server upload posts.
 */
package com.sylador.pitest.bitbucket.api.json.server;

import com.sylador.pitest.bitbucket.codeinsights.api.server.json.Annotation;

import java.util.List;

public class RestBulkAddInsightAnnotationRequest {

    private final List<Annotation> annotations;

    public RestBulkAddInsightAnnotationRequest(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }
}
