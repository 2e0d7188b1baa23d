/*
 * Checks that FilenameToPackageMapper maps a source path such as com/example/Foo.java to every
 * compiled class that came from it. The first tests use a mapper over a no-argument ClassPath,
 * limited to names starting with com.example, and cover public, non-public and static inner
 * classes. The remaining tests rebuild the mapper over class files that FakeCompiler writes into a
 * temporary directory. They cover a missing debug file name, Kotlin SMAP data, and malformed or
 * empty SMAPs. makeForTargets takes a class-name predicate and the ClassPath to scan.
 */
package com.sylador.pitest.git;

import com.example.HasNonPublicClass;
import com.example.HasStaticInnerClass;
import com.example.SimplePublic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassPath;
import org.pitest.classpath.DirectoryClassPathRoot;

import static org.assertj.core.api.Assertions.assertThat;

class FilenameToPackageMapperTest {

    /**
     * The field is reassigned by the temporary-directory tests; the first tests rely on the
     * no-argument ClassPath to reach the com.example sample classes.
     */
    FilenameToPackageMapper underTest = FilenameToPackageMapper.makeForTargets(
            comDotExample(),
            testClassPath()
    );

    @Test
    void recognisesSimplePublicClassesByName() {
        final ClassName expected = ClassName.fromClass(SimplePublic.class);

        // asFileName turns com.example.SimplePublic into com/example/SimplePublic.java.
        assertThat(underTest.mapFileName(asFileName(expected))).contains(expected);

    }

    @Test
    void recognisesNonPublicClasses() {
        final ClassName publicClassInSameFile = ClassName.fromClass(HasNonPublicClass.class);
        // NotPublic is declared inside HasNonPublicClass's source file and cannot be referenced
        // from this package, so it is named by string.
        final ClassName nonPublic = ClassName.fromString("com.example.NotPublic");

        // One file name must map to both classes, because both were compiled from the same source
        // file.
        assertThat(underTest.mapFileName(asFileName(publicClassInSameFile))).contains(publicClassInSameFile, nonPublic);

    }

    @Test
    void recognisesStaticInnerClasses() {
        final ClassName publicClass = ClassName.fromClass(HasStaticInnerClass.class);
        // A static inner class compiles to its own class file, and its binary name joins the outer
        // and inner names with $.
        final ClassName inner = ClassName.fromString("com.example.HasStaticInnerClass$AnotherClass");

        assertThat(underTest.mapFileName(asFileName(publicClass))).contains(publicClass, inner);
    }

    @Test
    void infersFilenameWhenNoDebugFilenamePresentForSimpleClasses(@TempDir Path baseDir) throws IOException {
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        final ClassName simpleClass = ClassName.fromString("com.example.SimpleClass");
        // The binary has no SourceFile attribute, so the mapper must work out the file name from
        // the class name alone.
        compiler.createBinaryWithoutDebugFileName(asFileName(simpleClass));

        // The predicate accepts every name, and the classpath holds only the fake bin directory.
        underTest = FilenameToPackageMapper.makeForTargets(s -> true, new ClassPath(new DirectoryClassPathRoot(compiler.binDir().toFile())));

        assertThat(underTest.mapFileName(asFileName(simpleClass))).contains(simpleClass);
    }

    @Test
    void infersFilenameWhenNoDebugFilenamePresentForInnerClasses(@TempDir Path baseDir) throws IOException {
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        final ClassName outerClass = ClassName.fromString("com.example.OuterClass");
        final ClassName innerClass = ClassName.fromString("com.example.OuterClass$Inner$MoreInner");
        // Only the nested class's binary exists, so the mapper has to reach OuterClass.java from
        // the name OuterClass$Inner$MoreInner alone.
        compiler.createBinaryWithoutDebugFileName(asFileName(innerClass));

        underTest = FilenameToPackageMapper.makeForTargets(s -> true, new ClassPath(new DirectoryClassPathRoot(compiler.binDir().toFile())));

        assertThat(underTest.mapFileName(asFileName(outerClass))).contains(innerClass);
    }

    @Test
    void readsFilesNameFromSMap(@TempDir Path baseDir) throws IOException {
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // In this SMAP, the *F section lists file 2 as UsesKotlinComparison.kt with the path
        // com/example/UsesKotlinComparison, which differs from the class's own name HasSMap.
        final String smap =
                "SMAP\n" +
                "Comparisons.kt\n" +
                "Kotlin\n" +
                "*S Kotlin\n" +
                "*F\n" +
                "+ 1 Comparisons.kt\n" +
                "kotlin/comparisons/ComparisonsKt__ComparisonsKt$$thenByDescending$$1\n" +
                "+ 2 UsesKotlinComparison.kt\n" +
                "com/example/UsesKotlinComparison\n" +
                "*L\n" +
                "1#1,320:1\n" +
                "10#2,3:321\n" +
                "*E";
        final ClassName hasSmap = ClassName.fromString("com.example.HasSMap");
        compiler.createBinary(asFileName(hasSmap), smap);

        underTest = FilenameToPackageMapper.makeForTargets(s -> true, new ClassPath(new DirectoryClassPathRoot(compiler.binDir().toFile())));

        // The lookup uses the Kotlin path taken from the SMAP rather than anything derived from
        // HasSMap's name.
        assertThat(underTest.mapFileName("com/example/UsesKotlinComparison.kt")).contains(hasSmap);
    }

    @Test
    void ignoresInvalidSmap(@TempDir Path baseDir) throws IOException {
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // This SMAP lacks the *S, *F and *E sections, so its file line must not be taken as a file
        // entry and the lookup finds nothing.
        final String smap =
                "SMAP\n" +
                "+ UsesKotlinComparison.kt\n" +
                "com/example/UsesKotlinComparison\n";
        final ClassName hasSmap = ClassName.fromString("com.example.HasSMap");
        compiler.createBinary(asFileName(hasSmap), smap);

        underTest = FilenameToPackageMapper.makeForTargets(s -> true, new ClassPath(new DirectoryClassPathRoot(compiler.binDir().toFile())));

        assertThat(underTest.mapFileName("com/example/UsesKotlinComparison.kt")).isEmpty();
    }

    @Test
    void ignoresEmptySmap(@TempDir Path baseDir) throws IOException {
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // An empty SMAP must not stop the ordinary mapping through the debug file name
        // SimpleClass.java.
        final String smap = "";
        final ClassName simpleClass = ClassName.fromString("com.example.SimpleClass");
        compiler.createBinary(asFileName(simpleClass), smap);

        underTest = FilenameToPackageMapper.makeForTargets(s -> true, new ClassPath(new DirectoryClassPathRoot(compiler.binDir().toFile())));

        assertThat(underTest.mapFileName(asFileName(simpleClass))).contains(simpleClass);
    }

    /**
     * A prefix match on dotted names keeps the first mapper to the com.example sample classes.
     */
    private Predicate<String> comDotExample() {
        return s -> s.startsWith("com.example");
    }

    private String asFileName(ClassName clazz) {
        return clazz.asInternalName() + ".java";
    }

    private static ClassPath testClassPath() {
        return new ClassPath();
    }
}
