/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sylador.pitest.accelerator;

class Canary {

}
