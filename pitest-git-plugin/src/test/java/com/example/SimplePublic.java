/*
 * Declares a single empty public class.
 */
package com.example;

public class SimplePublic {

}
