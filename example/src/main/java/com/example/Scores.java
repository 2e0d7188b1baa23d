/*
 * Ranks scores and builds integer sequences with streams, and afterWinner reuses the podium
 * ranking.
 */
package com.example;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Scores {

    public List<Integer> podium(List<Integer> scores) {
        // Drops negative scores and duplicates, sorts in descending order and keeps at most three,
        // so [7, 9, 9, -1] gives [9, 7].
        return scores.stream()
                .filter(s -> s >= 0)
                .distinct()
                .sorted(Comparator.reverseOrder())
                .limit(3)
                .collect(Collectors.toList());
    }

    public List<Integer> afterWinner(List<Integer> scores) {
        return podium(scores).stream().skip(1).collect(Collectors.toList());
    }

    public boolean allPassed(List<Integer> scores, int pass) {
        // An empty list passes, because allMatch is true when there are no elements.
        return scores.stream().allMatch(s -> s >= pass);
    }

    public List<Integer> doublings(int n) {
        return Stream.iterate(1, i -> i * 2).limit(n).collect(Collectors.toList());
    }
}
