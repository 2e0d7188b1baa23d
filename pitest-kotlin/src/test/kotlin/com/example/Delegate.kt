/*
 * Interface delegation: Delegating forwards name() to the Named instance it wraps.
 */
package com.example

interface Named {
    fun name(): String
}

class Delegating(named: Named) : Named by named
