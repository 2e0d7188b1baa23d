/*
 * Sums positive prices and applies whole-percent discounts using integer arithmetic.
 */
package com.example;

import java.util.List;

public class Prices {

    public int total(List<Integer> prices) {
        return prices.stream()
                .filter(p -> p > 0)
                .mapToInt(Integer::intValue)
                .sum();
    }

    public int discounted(int price, int percent) {
        if (percent > 100) {
            return 0;
        }
        // Integer division truncates: price 99 at 10 percent gives 99 - 990/100 = 99 - 9 = 90.
        return price - price * percent / 100;
    }
}
