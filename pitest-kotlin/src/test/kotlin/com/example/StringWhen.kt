/*
 * when over string constants, with an else branch for unmatched values.
 */
package com.example

fun number(s: String) = when (s) {
    "one" -> 1
    "two" -> 2
    "three" -> 3
    else -> 0
}
