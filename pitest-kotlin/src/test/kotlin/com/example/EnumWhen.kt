/*
 * Exhaustive when over an enum, written with no else branch.
 */
package com.example

enum class Colour { RED, GREEN }

fun warm(c: Colour) = when (c) {
    Colour.RED -> true
    Colour.GREEN -> false
}
