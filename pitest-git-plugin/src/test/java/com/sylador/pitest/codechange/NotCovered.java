/*
 * Empty package-private class in the test package, declaring no members.
 */
package com.sylador.pitest.codechange;

class NotCovered {
}
