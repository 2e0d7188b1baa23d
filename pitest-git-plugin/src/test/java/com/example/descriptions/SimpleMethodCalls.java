/*
 * foo prints the int sum of its arguments, then calls an empty static method of a package-private
 * class.
 */
package com.example.descriptions;

public class SimpleMethodCalls {
    public void foo(int x, int y) {
        sideEffect(add(x, y));

        AnotherClass.sideEffect();
    }

    public int add(int x, int y) {
        return x + y;
    }

    public void sideEffect(int x) {
       System.out.println(x);
    }
}
