/*
 * Tallies surviving and killed mutants per mutated class while pitest reports results, then writes
 * a single markdown report and closes the writer. handleMutationResult adds counts into two maps
 * keyed by class. runEnd picks a headline from the totals, writes a table with the classes that
 * have the most survivors first, and appends the trailer text if there is any. Each result adds
 * its class to both maps, so they always hold the same keys. runEnd must be the last call, because
 * it closes the writer.
 */
package com.sylador.pitest.summary;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.util.Unchecked;

public class MutantSummaryListener implements MutationResultListener {

    private final Writer out;
    private final SummaryConfig config;
    /**
     * Counts of mutants whose status is not detected, per class.
     */
    private final Map<ClassName, Long> surviving = new HashMap<>();
    private final Map<ClassName, Long> killed = new HashMap<>();

    public MutantSummaryListener(SummaryConfig config, Writer out) {
        this.config = config;
        this.out = out;
    }

    @Override
    public void runStart() {

    }

    @Override
    public void handleMutationResult(ClassMutationResults classMutationResults) {
        // The same mutation list is split in two passes by isDetected, so survivors plus dead
        // equals that class's mutation count.
        long survivors = classMutationResults.getMutations().stream().filter(r -> !r.getStatus().isDetected()).count();
        long dead = classMutationResults.getMutations().stream().filter(r -> r.getStatus().isDetected()).count();
        // Seeding zero means compute's lambda never gets a null v to unbox. A class reported twice
        // has its counts summed rather than replaced.
        surviving.putIfAbsent(classMutationResults.getMutatedClass(), 0L);
        killed.putIfAbsent(classMutationResults.getMutatedClass(), 0L);
        surviving.compute(classMutationResults.getMutatedClass(), (k, v) -> v + survivors);
        killed.compute(classMutationResults.getMutatedClass(), (k, v) -> v + dead);
    }

    @Override
    public void runEnd() {
        // Both totals are zero when no results arrived or every class had an empty mutation list.
        // In that case only this line is written, with no table.
        if (noMutants()) {
            write("Looks good. No mutations were possible for these changes.");
        } else {
            runEndWithMutants();
        }

        if (!config.trailerText().isEmpty()) {
            write("\n" + config.trailerText());
        }
        closeOutput();
    }

    private void runEndWithMutants() {
        // For example, 0 surviving and 5 killed gives "All 5 mutations ... were killed". 2
        // surviving and 3 killed gives the two bullet lines instead.
        if (allKilled()) {
            write("Looks good. All " + killed() + " mutations in this change were killed.\n");
        } else {
            write("- Surviving mutants in this change: " + surviving() + "\n");
            write("- Killed mutants in this change: " + killed() + "\n");
        }


        write("\n|class|surviving|killed|\n");
        write("|---|---|---|\n");
        // killed has the same keys as surviving, so killCount is never null here.
        for (Map.Entry<ClassName, Long> each : sortByMostSurvivors(surviving.entrySet())) {
            Long killCount = killed.get(each.getKey());
            String zombie = zombieIfSurvivingMutants(each.getValue());
            // With the noEmojis config the prefix is empty, giving a row like
            // |`com.example.Foo`|2|3|.
            write("|" + zombie + "`" + each.getKey().asJavaName() + "`|" + each.getValue() + "|" + killCount + "|\n");
        }
    }

    /**
     * Sorts the entries by survivor count, highest first. Ties keep the unspecified order in which
     * the HashMap iterates them.
     */
    private Iterable<? extends Map.Entry<ClassName, Long>> sortByMostSurvivors(Set<Map.Entry<ClassName, Long>> entrySet) {
        return entrySet
                .stream()
                .sorted(byEntryValue().reversed())
                .collect(Collectors.toList());
    }

    private Comparator<Map.Entry<ClassName, Long>> byEntryValue() {
        return Comparator.comparingLong(Map.Entry::getValue);
    }

    private String zombieIfSurvivingMutants(Long value) {
        if (value != 0) {
            return config.mutantEmoji();
        }
        return config.killedEmoji();
    }

    /**
     * Sums the counts over all classes; an empty map gives 0.
     */
    private long surviving() {
        return surviving.values().stream().reduce(0L, Long::sum);
    }

    private long killed() {
        return killed.values().stream().reduce(0L, Long::sum);
    }

    private boolean allKilled() {
        return surviving() == 0 && killed() != 0;
    }

    private boolean noMutants() {
        return surviving() == 0 && killed() == 0;
    }

    /**
     * IOException is rethrown unchecked because the listener interface methods don't declare it.
     */
    private void write(String msg) {
        try {
            out.write(msg);
        } catch (IOException e) {
            throw Unchecked.translateCheckedException(e);
        }
    }

    private void closeOutput() {
        try {
            out.close();
        } catch (IOException e) {
            throw  Unchecked.translateCheckedException(e);
        }
    }

}
