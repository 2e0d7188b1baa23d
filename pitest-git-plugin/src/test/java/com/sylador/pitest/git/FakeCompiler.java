/*
 * Writes fake source and class files under a root directory, so tests can map changed files to
 * compiled classes without a real compiler. makeCompiler creates src/main/java and bin first, and
 * the create methods then write into those trees. Every class file is the same empty public
 * interface named not/important, differing only in whether it carries a debug source name and
 * which SMAP it holds. Source files contain numbered filler lines.
 */
package com.sylador.pitest.git;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class FakeCompiler {
    private final Path src;
    private final Path dest;

    public FakeCompiler(Path src, Path dest) {
        this.src = src;
        this.dest = dest;
    }

    public static FakeCompiler makeCompiler(Path root) throws IOException {
        final Path src = root.resolve("src/main/java");
        Files.createDirectories(src);

        final Path bin = root.resolve("bin");
        Files.createDirectories(bin);

        return new FakeCompiler(src, bin);
    }

    /**
     * filePath is relative, such as com/example/Foo.java, and the same path is used for both the
     * binary and the source tree.
     */
    public Path createSourceAndBinary(String filePath, int lines) throws IOException {
        createBinary(filePath);

        final Path fullSourcePath = src.resolve(filePath);
        return createFileSource(fullSourcePath, lines);
    }

    public Path srcDir() {
        return src;
    }

    public Path binDir() {
        return dest;
    }



    private Path createFileSource(Path fullSourcePath, int lines) throws IOException {
        Files.createDirectories(fullSourcePath.getParent());
        return Files.write(fullSourcePath, irrelevantContents(lines));
    }

    public Path createBinaryWithoutDebugFileName(String javaFile) throws IOException {
        return doCreateBinary(javaFile, null, false);
    }

    public Path createBinary(String javaFile) throws IOException {
        return doCreateBinary(javaFile, null, true);
    }

    public Path createBinary(String javaFile, String smap) throws IOException {
        return doCreateBinary(javaFile, smap, true);
    }

    private Path doCreateBinary(String javaFile, String smap, boolean addDebug) throws IOException {
        // For example, com/example/Foo.java becomes bin/com/example/Foo.class; replace swaps every
        // ".java" occurrence in the path, not only the suffix.
        final Path path = dest.resolve(javaFile.replace(".java", ".class"));
        Files.createDirectories(path.getParent());

        // The debug file name is the text after the last slash, so com/example/Foo.java gives
        // Foo.java; a path with no slash gives lastIndexOf of -1 and so uses the whole string.
        Files.write(path,
                makeJavaClass(javaFile.substring(javaFile.lastIndexOf("/") + 1), smap, addDebug),
                StandardOpenOption.CREATE);

        return path;
    }



    /**
     * The internal class name is always not/important whatever the path, so tests can tell
     * binaries apart only by their location and debug attributes.
     */
    private byte[] makeJavaClass(String debugFileName, String smap, boolean addDebug) {
        // public interface not.important {}
        ClassWriter cw = new ClassWriter(Opcodes.ASM9);
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC + Opcodes.ACC_INTERFACE, "not/important", null, "java/lang/Object", new String[] {  });
        // Skipping visitSource leaves the class with no SourceFile attribute, which is the case
        // createBinaryWithoutDebugFileName produces; a null smap means no debug extension is
        // written.
        if(addDebug) {
            cw.visitSource(debugFileName, smap);
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * lines=3 gives "notimportant 0\nnotimportant 1\nnotimportant 2" with no trailing newline, and
     * lines=0 gives an empty file.
     */
    private byte[] irrelevantContents(int lines) {
        return IntStream.range(0,lines)
                .mapToObj(i -> "notimportant " + i)
                .collect(Collectors.joining("\n"))
                .getBytes();
    }
}
