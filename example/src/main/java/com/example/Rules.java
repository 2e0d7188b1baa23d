/*
 * Name and VIP checks built from composed predicates, plus label joining, an exact margin and a
 * lower bound.
 */
package com.example;

import java.util.function.Predicate;

public class Rules {

    public boolean validName(String name) {
        Predicate<String> notBlank = s -> !s.isBlank();
        Predicate<String> shortEnough = s -> s.length() <= 10;
        // Both predicates must hold, so a name of exactly 10 characters is valid and 11 is not.
        return notBlank.and(shortEnough).test(name);
    }

    public boolean vip(String name) {
        Predicate<String> admin = s -> s.equals("root");
        Predicate<String> owner = s -> s.startsWith("boss");
        // True for exactly root, or for any name starting with boss.
        return admin.or(owner).test(name);
    }

    public String label(String first, String last) {
        return String.join(" ", first, last);
    }

    public int margin(int price, int cost) {
        // Throws ArithmeticException on int overflow instead of wrapping.
        return Math.subtractExact(price, cost);
    }

    public int atLeast(int value, int floor) {
        return Math.max(value, floor);
    }
}
