/*
 * Public entry point: each execute call builds a fresh UploaderWorker from the stored encode style
 * and the given api, then hands it the annotations and the summary message. Because the api is
 * passed per call, one uploader can serve several hosts.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.SourceAnnotation;

import java.io.IOException;
import java.util.List;

public class PRUploader {
    private final EncodeStyle style;

    public PRUploader(EncodeStyle style) {
        this.style = style;
    }

    public void execute(GitProviderApi api, List<SourceAnnotation> annotations, String changeRequestMessage, boolean deleteOldSummaries) throws IOException {
        UploaderWorker worker = new UploaderWorker(api, deleteOldSummaries, style);
        worker.execute(annotations, changeRequestMessage);
    }
}
