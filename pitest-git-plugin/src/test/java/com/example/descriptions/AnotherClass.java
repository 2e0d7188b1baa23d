/*
 * Package-private class whose one static method has an empty body.
 */
package com.example.descriptions;

class AnotherClass {
   static void sideEffect() {

   }
}
