/*
 * A not-null assertion in length, and a string template in greet.
 */
package com.example

fun length(s: String?) = s!!.length

fun greet(s: String) = "hi $s"
