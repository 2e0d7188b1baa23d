package com.sylador.pitest.annotation;

public class SourceAnnotationMother {

    /**
     * Every field is set to a fixed value, so a test can change only the field it checks and rely
     * on the rest.
     */
    public static SourceAnnotation anAnnotation() {
        SourceAnnotation annotation = new SourceAnnotation();
        annotation.setFile("AFile.java");
        annotation.setAnnotationLevel(AnnotationLevel.INFO);
        annotation.setMessage("A message");
        annotation.setTitle("A title");
        annotation.setLine(42);
        return annotation;
    }

}
