/*
 * Suspend functions and a suspend lambda, which compile with continuation parameters.
 */
package com.example

suspend fun two() = 2

suspend fun three() = two() + 1

val lambda: suspend () -> Int = { two() * 2 }
