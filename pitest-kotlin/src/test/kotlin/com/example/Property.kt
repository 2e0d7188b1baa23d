/*
 * Mutable property with a compiler-generated getter and setter.
 */
package com.example

class Holder {
    var count: Int = 0
}
