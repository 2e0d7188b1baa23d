/*
 * Builds dotted initials, such as "A.L.", from two names, or "" if either is empty.
 */
package com.example;

public class Names {

    public String initials(String first, String last) {
        if (first.isEmpty() || last.isEmpty()) {
            return "";
        }
        return first.charAt(0) + "." + last.charAt(0) + ".";
    }
}
