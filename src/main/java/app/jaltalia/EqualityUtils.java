/*
 * Null-aware equality: two nulls are equal, a null and a non-null are not, otherwise the first
 * argument's equals decides.
 */
package app.jaltalia;

public final class EqualityUtils {

    public static boolean equalObjects(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    public static boolean equalLongs(long l, long r) {
        return l == r;
    }

}
