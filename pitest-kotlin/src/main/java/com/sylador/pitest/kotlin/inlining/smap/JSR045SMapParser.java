/*
 * Parses the text of a Kotlin JSR-045 source map into an SMap. The text is split into lines and
 * run through one sequence query whose match steps record file entries, path lines and line ranges
 * into list slots on a Context; every matching context is then handed to SMap. Each recording step
 * copies the slot's current list and appends to the copy, so the list held by the incoming context
 * is left as it was.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pitest.sequence.Context;
import org.pitest.sequence.Match;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.Result;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.SequenceQuery;
import org.pitest.sequence.Slot;
import org.pitest.sequence.SlotRead;

public class JSR045SMapParser {
    private static final boolean DEBUG = false;

    static final Slot<List<IdToFile>> FILE = Slot.createList(IdToFile.class);
    static final Slot<List<String>> CLASS_NAME = Slot.createList(String.class);
    static final Slot<List<FileIdLinePair>> LINE_RANGES = Slot.createList(FileIdLinePair.class);

    private static final Pattern LINE_INFO_PATTERN =
            Pattern.compile("([0-9]++)(#[0-9]++)?+(,[0-9]++)?+:([0-9]++)(,[0-9]++)?+");
    /**
     * Expected layout: the SMAP header, any one line (the generated file name in JSR-045), the
     * default stratum line Kotlin, the Kotlin stratum with its file and line sections, an optional
     * end marker, then any number of debug sections.
     */
    private static final SequenceMatcher<String> SMAP = QueryStart.match(eq("SMAP"))
            .then(QueryStart.any(String.class))
            .then(eq("Kotlin"))
            .then(eq("*S Kotlin"))
            .then(eq("*F"))
            .oneOrMore(fileSectionEntry())
            .then(eq("*L").and(debug("line stanza")))
            .oneOrMore(lineEntry())
            .zeroOrMore(QueryStart.match(eq("*E").and(debug("E"))))
            .zeroOrMore(debugSection())
            .compile();


    public static SMap parse(String smap) {
        // \\R splits on any line break, so both LF and CRLF text parse.
        List<String> lines = Arrays.asList(smap.split("\\R"));
        List<Context> matches = SMAP.contextMatches(lines, Context.start(DEBUG));
        return new SMap(matches);
    }

    /**
     * A KotlinDebug stratum is matched in full, but its line entries are only validated, never
     * stored.
     */
    private static SequenceQuery<String> debugSection() {
        return QueryStart.match(eq("*S KotlinDebug"))
                .then(eq("*F"))
                .oneOrMore(fileSectionEntry())
                .then(eq("*L").and(debug("debug line stanza")))
                .oneOrMore(ignoredLineMatch())
                .then(eq("*E"));
    }

    private static SequenceQuery<String> lineEntry() {
        return QueryStart.match(lineMatch(true).and(debug("line entry")));
    }

    /**
     * With store false the line is only checked against the pattern; with store true a matching
     * entry is appended to LINE_RANGES.
     */
    private static Match<String> lineMatch(boolean store) {
        return (c, s) -> {
            Matcher matcher = LINE_INFO_PATTERN.matcher(s);

            if (!matcher.matches()) {
                return Result.result(false, c);
            } else {
                if (!store) {
                    return Result.result(true, c);
                }
                int inputStartLine = Integer.parseInt(matcher.group(1));
                final String repeatCountString = matcher.group(3);
                int repeatCount = 1;
                if (repeatCountString != null) {
                    repeatCount = Integer.parseInt(repeatCountString.replace(",", ""));
                }
                List<FileIdLinePair> previous = c.retrieve(LINE_RANGES.read()).orElse(Collections.emptyList());
                // Group 2 includes the '#' marker, which is stripped before parsing. Without it the
                // entry keeps the file id of the entry before it, 0 for the first. The output line
                // increment in group 5 is read but not stored.
                int fileId = matcher.group(2) == null
                        ? (previous.isEmpty() ? 0 : previous.get(previous.size() - 1).fileId)
                        : Integer.parseInt(matcher.group(2).replace("#", ""));
                int outputStartLine = Integer.parseInt(matcher.group(4));
                List<FileIdLinePair> entries = new ArrayList<>(previous);
                entries.add(new FileIdLinePair(fileId, new LineRange(inputStartLine, outputStartLine, repeatCount)));
                return Result.result(true, c.store(LINE_RANGES.write(), entries));
            }
        };
    }

    /**
     * A file entry spans two lines: a '+ id name' line, then a path line, which is any line not
     * starting with *L.
     */
    private static SequenceQuery<String> fileSectionEntry() {
        return QueryStart.match(filename()
                .and(store(FILE))
                .and(debug("filename")))
                .then(filePath()
                        .and(storeClass(CLASS_NAME)
                                .and(debug("filepath"))));
    }

    private static Match<String> store(Slot<List<IdToFile>> slot) {
        return (context, text) -> {
            // Splits on single spaces, so '+ 1 Foo.kt' gives id 1 and name Foo.kt; a name
            // containing spaces keeps only its first word, and a non-numeric id throws
            // NumberFormatException.
            String[] parts = text.split(" ");
            IdToFile entry = new IdToFile(Integer.parseInt(parts[1]), parts[2]);
            List<IdToFile> current = context.retrieve(slot.read()).orElse(Collections.emptyList());
            List<IdToFile> entries = new ArrayList<>(current);
            entries.add(entry);
            return Result.result(true, context.store(slot.write(), entries));
        };
    }

    private static Match<String> storeClass(Slot<List<String>> slot) {
        return (context, text) -> {
            List<String> current = context.retrieve(slot.read()).orElse(Collections.emptyList());
            List<String> lines = new ArrayList<>(current);
            lines.add(text);
            return Result.result(true, context.store(slot.write(), lines));
        };
    }

    private static Match<String> filename() {
        return (c, s) -> Result.result(s.startsWith("+ "), c);
    }

    private static Match<String> filePath() {
        return (c, s) -> Result.result(!s.startsWith("*L"), c);
    }

    private static Match<String> eq(SlotRead<String> slot) {
        return (c, s) -> Result.result(c.retrieve(slot).isPresent() && c.retrieve(slot).get().equals(s), c);
    }

    private static Match<String> eq(String s) {
        return (c, n) -> Result.result(n.equals(s), c);
    }

    /**
     * Always succeeds, so chaining it with and only adds a report of the matched line.
     */
    private static Match<String> debug(String msg) {
        return (c, s) -> {
            c.debug(msg, s);
            return Result.result(true, c);
        };
    }

    private static SequenceQuery<String> ignoredLineMatch() {
        return QueryStart.match(lineMatch(false).and(debug("debug line entry")));
    }


}
