/*
 * bufferedReader() and use {}: the inlined buffering and closing code in a caller.
 */
package com.example

import java.io.File

fun firstLine(f: File) = f.bufferedReader().use { it.readLine() }
