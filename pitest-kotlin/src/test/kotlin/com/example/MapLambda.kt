/*
 * Standard-library map with a lambda, both inlined into plusOne.
 */
package com.example

fun plusOne(l: List<Int>) = l.map { it + 1 }
