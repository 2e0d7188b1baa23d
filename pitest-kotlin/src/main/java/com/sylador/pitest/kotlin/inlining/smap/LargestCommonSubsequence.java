package com.sylador.pitest.kotlin.inlining.smap;

import java.util.List;
import java.util.function.BiPredicate;

public class LargestCommonSubsequence {
    /**
     * Finds the largest common run of contiguous elements between 2 lists whose part in list one
     * covers targetIndex. Both results are empty when no such run exists.
     *
     * @param a List one
     * @param b List two
     * @param compare rough equality comparison
     * @param targetIndex an index in list one that must be covered by the result
     * @param <T> a type
     * @return the subsequences
     */
    public static <T> MatchingPair<T> find(List<T> a, List<T> b, BiPredicate<T, T> compare, int targetIndex) {
        // Dynamic programming over contiguous runs. n[b_i] is the length of the run ending at a_i
        // and b_i, built from the previous row l.
        int max = 0;
        int[] n = null;
        int endIndex = -1;
        int endIndexB = -1;
        for (int a_i = 0; a_i < a.size(); a_i++) {
            int[] l = n;
            n = new int[b.size()];
            for (int b_i = 0; b_i < b.size(); b_i++) {
                if (compare.test(a.get(a_i), b.get(b_i))) {
                    if (a_i == 0 || b_i == 0) {
                        n[b_i] = 1;
                    } else {
                        n[b_i] = l[b_i - 1] + 1;
                    }
                    if (max < n[b_i]) {
                        // Only runs covering targetIndex in list one can become the best. E.g. a
                        // run of 3 ending at a_i=5 covers 3..5, so targetIndex 4 qualifies and 6
                        // does not.
                        int left = a_i - n[b_i] + 1;
                        int right = a_i + 1;
                        if (left <= targetIndex && right > targetIndex) {
                            max = n[b_i];
                            endIndex = a_i;
                            endIndexB = b_i;
                        }
                    }
                }

            }
        }
        // With no run, max stays 0 and both end indices -1, giving subList(0, 0) on each list: the
        // empty results the doc promises.
        return new MatchingPair<>(
                a.subList(endIndex - max + 1, endIndex + 1),
                b.subList(endIndexB - max + 1, endIndexB + 1));
    }
}
