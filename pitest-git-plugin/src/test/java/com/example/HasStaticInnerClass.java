/*
 * Declares a public class holding one empty private static nested class.
 */
package com.example;

public class HasStaticInnerClass {
   private static class AnotherClass {
   }
}
