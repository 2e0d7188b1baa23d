package com.sylador.pitest.mutators;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the parameter list of a generic method signature into one type signature per parameter,
 * type arguments kept, for example (Ljava/util/List<TT;>;I)V gives Ljava/util/List<TT;>; and I.
 */
public class SignatureTokenizer {

    public List<String> tokeniseParams(String genericSignature) {
        List<String> params = new ArrayList<>();
        int i = genericSignature.indexOf('(') + 1;
        while (genericSignature.charAt(i) != ')') {
            int end = endOfType(genericSignature, i);
            params.add(genericSignature.substring(i, end));
            i = end;
        }
        return params;
    }

    private int endOfType(String s, int start) {
        int i = start;
        while (s.charAt(i) == '[') {
            i++;
        }
        char c = s.charAt(i);
        if (c != 'L' && c != 'T') {
            return i + 1;
        }
        int depth = 0;
        for (; ; i++) {
            char ch = s.charAt(i);
            if (ch == '<') {
                depth++;
            } else if (ch == '>') {
                depth--;
            } else if (ch == ';' && depth == 0) {
                return i + 1;
            }
        }
    }
}
