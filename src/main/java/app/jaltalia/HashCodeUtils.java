/*
 * Folds a value into a running hash by multiplying by 37 and adding the value's hashCode. Arrays
 * are folded element by element, recursing into nested arrays, and an empty array leaves the hash
 * unchanged.
 */
package app.jaltalia;

import java.lang.reflect.Array;

public final class HashCodeUtils {

    public static int appendHash(int hash, Object affix) {
        if (affix == null) {
            return 37 * hash; // multiply by prime
        }
        if (affix.getClass().isArray()) {
            int length = Array.getLength(affix);
            for (int i = 0; i < length; i++) {
                // E.g. hash 1 with {a, b} gives 37 * (37 * 1 + a.hashCode()) + b.hashCode().
                hash = appendHash(hash, Array.get(affix, i));
            }
            return hash;
        } else {
            return affix.hashCode() + (37 * hash); // multiply by prime
        }
    }

}
