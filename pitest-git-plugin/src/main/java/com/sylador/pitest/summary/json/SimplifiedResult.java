/*
 * A mutable Jackson bean for one mutant in flat form: detection status, file, class, line,
 * description, mutator, method name and descriptor, plus source path, id and url. Serializer fills
 * it from a MutationResult and reads it back to rebuild one. The JSON property names come from the
 * accessor names, not the private fields.
 */
package com.sylador.pitest.summary.json;

import org.pitest.mutationtest.DetectionStatus;

public final class SimplifiedResult {

    /**
     * Jackson writes the enum constant's name, e.g. "KILLED", and reads it back by that name.
     */
    private DetectionStatus status;
    /**
     * The accessors are named getFilename and setFilename, so the JSON property is "filename", not
     * "fileName".
     */
    private String fileName;
    private String mutatedClass;
    /**
     * A primitive int, so a JSON object without this property reads back as 0.
     */
    private int lineNumber;
    private String description;
    private String mutator;
    private String methodDesc;
    private String methodName;
    private String id;
    /**
     * The source file's path relative to the git root, as the gitci annotations give it.
     */
    private String sourcePath;
    private String url;

    public String getMutator() {
        return mutator;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public String getMethodName() {
        return methodName;
    }

    public DetectionStatus getStatus() {
        return status;
    }

    public void setStatus(DetectionStatus status) {
        this.status = status;
    }

    public String getFilename() {
        return fileName;
    }

    public void setFilename(String filename) {
        this.fileName = filename;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMutator(String mutator) {
        this.mutator = mutator;
    }

    public void setMethodName(String name) {
        this.methodName = name;
    }

    public void setMethodDesc(String methodDesc) {
        this.methodDesc = methodDesc;
    }

    public String getMutatedClass() {
        return mutatedClass;
    }

    public void setMutatedClass(String mutatedClass) {
        this.mutatedClass = mutatedClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Null when the locator finds no path for the class and file; Jackson then writes null.
     */
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
