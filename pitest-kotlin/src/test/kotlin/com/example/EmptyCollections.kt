/*
 * Returns an empty list from emptyList(), with no branches or arithmetic.
 */
package com.example

fun names(): List<String> = emptyList()
