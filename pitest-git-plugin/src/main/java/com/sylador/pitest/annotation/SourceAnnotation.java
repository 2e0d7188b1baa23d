/*
 * Jackson bean for one annotation: file, line, title, message and the level held as a string.
 * Unknown JSON properties are ignored, and equality compares all five fields.
 */
package com.sylador.pitest.annotation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One entry of annotations.json. The level is held as the GitHub string, which readers turn back
 * into an AnnotationLevel with fromJsonString.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceAnnotation {

    private String file;
    private int line;
    private String title;
    private String message;
    /**
     * Read and written under annotation_level. Because the setter is ignored, reading JSON fills
     * this field directly with the level string.
     */
    @JsonProperty("annotation_level")
    private String annotationLevel;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("annotation_level")
    public String getAnnotationLevel() {
        return annotationLevel;
    }

    /**
     * Takes the enum but stores githubString(), so the getter returns that string rather than the
     * enum; a null level throws.
     */
    @JsonIgnore
    public void setAnnotationLevel(AnnotationLevel level) {
        this.annotationLevel = level.githubString();
    }

    /**
     * equals and hashCode are final, so no subclass can override them and make the instanceof
     * check unsymmetric.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceAnnotation)) {
            return false;
        }
        SourceAnnotation that = (SourceAnnotation) o;
        // Objects.equals lets unset fields compare equal as nulls; an unset line is 0.
        return line == that.line
                && Objects.equals(file, that.file)
                && Objects.equals(title, that.title)
                && Objects.equals(message, that.message)
                && Objects.equals(annotationLevel, that.annotationLevel);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(file, line, title, message, annotationLevel);
    }
}
