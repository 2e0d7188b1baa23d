/*
 * Uppercases names: null labels as NONE, and shout appends "!".
 */
package com.example

fun label(name: String?): String = name?.uppercase() ?: "NONE"

fun shout(name: String) = name.uppercase() + "!"
