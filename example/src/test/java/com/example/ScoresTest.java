/*
 * Checks podium ranking, the list after the winner, the all-pass rule and the doubling sequence.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import org.junit.jupiter.api.Test;

class ScoresTest {

    private final Scores scores = new Scores();

    @Test
    void ranksTheBestDistinctPositiveScores() {
        // The repeated 9 and the negative -1 are both dropped.
        assertEquals(List.of(9, 7), scores.podium(List.of(7, 9, 9, -1)));
        assertEquals(List.of(4, 3, 2), scores.podium(List.of(1, 2, 3, 4)));
        // The podium [4, 3, 2] without its first entry.
        assertEquals(List.of(3, 2), scores.afterWinner(List.of(1, 2, 3, 4)));
    }

    @Test
    void passesOnlyIfEveryScorePasses() {
        // Fails because 1 is below the pass mark 3.
        assertFalse(scores.allPassed(List.of(5, 1), 3));
    }

    @Test
    void doubles() {
        assertEquals(List.of(1, 2, 4), scores.doublings(3));
    }
}
