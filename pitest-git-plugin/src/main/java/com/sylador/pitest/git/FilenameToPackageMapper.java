/*
 * Builds, once, a lookup from package-relative source paths to the classes compiled from them,
 * then answers queries against it. makeForTargets asks the class path for each class name the
 * predicate accepts and loads its bytes. sourceFiles then reads the class file's source attributes
 * with ASM: the SourceFile name, or the outer class name when that is absent, plus any files
 * listed in an SMAP debug extension. Every file found gets the class added to its set, so nested
 * classes land under their outer file and one class may sit under several files. mapFileName is a
 * plain lookup on the finished map.
 */
package com.sylador.pitest.git;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassPath;

/**
 * Maps source files, as paths from a source root such as com/example/Foo.java, to the classes
 * compiled from them.
 */
public class FilenameToPackageMapper {

    /**
     * Keys look like com/example/Foo.java, with no source root in front; each value holds every
     * class traced to that file.
     */
    private final Map<String, Set<ClassName>> fileToClasses;

    /**
     * The map is kept as given, which lets tests build a mapper without a class path.
     */
    FilenameToPackageMapper(Map<String, Set<ClassName>> fileToClasses) {
        this.fileToClasses = fileToClasses;
    }

    public static FilenameToPackageMapper makeForTargets(Predicate<String> targets, ClassPath classPath) {
        Map<String, Set<ClassName>> map = new HashMap<>();
        for (String name : classPath.findClasses(targets)) {
            ClassName clazz = ClassName.fromString(name);
            // A class whose bytes cannot be read throws UncheckedIOException out of classData and
            // stops the whole build.
            for (String file : sourceFiles(clazz, classData(classPath, name))) {
                map.computeIfAbsent(file, f -> new HashSet<>()).add(clazz);
            }
        }
        return new FilenameToPackageMapper(map);
    }

    public Collection<ClassName> mapFileName(String fileName) {
        // Files with no known classes give an empty set rather than null, so callers can loop
        // without a check.
        return fileToClasses.getOrDefault(fileName, Collections.emptySet());
    }

    private static byte[] classData(ClassPath classPath, String name) {
        try {
            return classPath.getClassData(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Set<String> sourceFiles(ClassName clazz, byte[] bytes) {
        String packagePath = clazz.getPackage().asInternalName();
        // Classes in the default package have an empty internal package name, so no slash is
        // added; com/example gives com/example/.
        String prefix = packagePath.isEmpty() ? "" : packagePath + "/";
        Set<String> files = new HashSet<>();
        // Array slots let the anonymous visitor store its results, since a captured local cannot
        // be reassigned.
        String[] source = new String[2];
        if (bytes != null) {
            // Skipping code and frames leaves only the class-level attributes, which is all
            // visitSource needs.
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visitSource(String file, String debug) {
                    source[0] = file;
                    source[1] = debug;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        }

        if (source[0] != null) {
            // The attribute holds a bare name such as Foo.java, so the package path is put before
            // it.
            files.add(prefix + source[0]);
        } else {
            // without debug info the outer class name gives the file
            String simple = clazz.getNameWithoutPackage().asInternalName();
            int nested = simple.indexOf('$');
            // For example com/example/Outer$Inner gives Outer, so the file is
            // com/example/Outer.java.
            files.add(prefix + (nested == -1 ? simple : simple.substring(0, nested)) + ".java");
        }

        if (source[1] != null) {
            files.addAll(smapFiles(prefix, source[1]));
        }
        return files;
    }

    /**
     * Reads the *F section of a JSR-45 SMAP. An entry "+ id name" is followed by its path, whose
     * directory is the file's package; an entry "id name" is in the class's own package. An SMAP
     * without its sections is ignored.
     */
    private static Set<String> smapFiles(String prefix, String smap) {
        List<String> lines = List.of(smap.split("\r?\n"));
        int start = lines.indexOf("*F");
        boolean wellFormed = lines.get(0).equals("SMAP") && start != -1 && lines.contains("*L")
                && lines.contains("*E") && lines.stream().anyMatch(l -> l.startsWith("*S "));
        if (!wellFormed) {
            return Collections.emptySet();
        }
        Set<String> files = new HashSet<>();
        // Entries run until the next line starting with *, which begins the following section.
        for (int i = start + 1; i < lines.size() && !lines.get(i).startsWith("*"); i++) {
            String[] entry = lines.get(i).trim().split("\\s+");
            // For "+ 1 Foo.kt" followed by a/b/Foo.kt, the directory a/b/ is joined to the name; a
            // path with no slash gives substring(0, 0), so just the name. The ++i consumes the
            // path line so it is not read as an entry.
            if (entry[0].equals("+") && entry.length == 3 && i + 1 < lines.size()) {
                String path = lines.get(++i).trim();
                int slash = path.lastIndexOf('/');
                files.add(path.substring(0, slash + 1) + entry[2]);
            } else if (entry.length == 2) {
                // Lines of any other shape are skipped.
                files.add(prefix + entry[1]);
            }
        }
        return files;
    }
}
