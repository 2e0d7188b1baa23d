/*
 * Tests price totals and discounts, including the zero result above one hundred percent.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class PricesTest {

    private final Prices prices = new Prices();

    @Test
    void addsPositivePrices() {
        // The -4 is filtered out, so only 2 + 3 are counted.
        assertEquals(5, prices.total(List.of(2, 3, -4)));
    }

    @Test
    void takesOffThePercentage() {
        assertEquals(90, prices.discounted(100, 10));
    }

    @Test
    void givesNothingAboveAHundredPercent() {
        assertEquals(0, prices.discounted(100, 150));
    }
}
