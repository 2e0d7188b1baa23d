/*
 * Default argument: greeting calls hello through the compiler-generated hello$default method.
 */
package com.example

fun hello(name: String = "you") = "hello " + name

fun greeting() = hello()
