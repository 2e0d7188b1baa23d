/*
 * Data class destructuring: sum reads x and y through the generated component functions.
 */
package com.example

data class Point(val x: Int, val y: Int)

fun sum(p: Point): Int {
    val (x, y) = p
    return x + y
}
