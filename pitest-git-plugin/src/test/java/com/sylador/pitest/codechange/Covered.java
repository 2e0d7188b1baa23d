package com.sylador.pitest.codechange;

/**
 * Fixture class used by other tests
 *
 */
class Covered {

}
