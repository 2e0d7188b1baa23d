/*
 * The inline function twice is copied into its callers: once in four, twice in ten.
 */
package com.example

inline fun twice(i: Int) = i * 2

fun four() = twice(2)

fun ten() = twice(2) + twice(3)
