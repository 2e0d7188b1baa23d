package com.sylador.pitest.accelerator;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * JUnit Jupiter's default method order: by hash code of the name, then by name, then by the full
 * signature, so that every minion builds the same units in the same order.
 */
class JUnitLikeMethodComparator implements Comparator<Method> {

    @Override
    public int compare(Method m1, Method m2) {
        int result = Integer.compare(m1.getName().hashCode(), m2.getName().hashCode());
        if (result == 0) {
            result = m1.getName().compareTo(m2.getName());
            if (result == 0) {
                result = m1.toString().compareTo(m2.toString());
            }
        }
        return result;
    }
}
