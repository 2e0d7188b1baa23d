/*
 * lateinit property: the compiler checks that name was initialised before it is read.
 */
package com.example

class LateInit {
    lateinit var name: String
    fun length() = name.length
}
