/*
 * Declares an empty public class and an empty package-private top-level class in one source file.
 */
package com.example;

public class HasNonPublicClass {
}

class NotPublic {
}
