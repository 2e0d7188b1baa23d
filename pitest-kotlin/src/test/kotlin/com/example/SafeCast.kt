/*
 * Safe cast with as?, which yields null when a is not a String.
 */
package com.example

fun asText(a: Any) = a as? String
