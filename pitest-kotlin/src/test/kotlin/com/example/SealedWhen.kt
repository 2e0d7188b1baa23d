/*
 * Exhaustive when over a sealed class, first without a null branch and then with one.
 */
package com.example

sealed class Shape
class Circle : Shape()
class Square : Shape()

fun sides(s: Shape) = when (s) {
    is Circle -> 0
    is Square -> 4
}

fun sidesOrNone(s: Shape?) = when (s) {
    is Circle -> 0
    is Square -> 4
    null -> -1
}
