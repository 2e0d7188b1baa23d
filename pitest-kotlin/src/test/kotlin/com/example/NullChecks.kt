/*
 * Elvis operator applied to a platform-typed call and to a list element.
 */
package com.example

import java.util.Optional

fun orNone(o: Optional<String>) = o.get() ?: "none"

fun firstOrNone(s: String?, l: List<String?>): String {
    s ?: return "none"
    return l[0] ?: "none"
}
