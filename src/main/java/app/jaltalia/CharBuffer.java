/*
 * Ring buffer where head marks the oldest char and size counts the chars after it, so add, peek
 * and poll never shift the array; DecodeState reads size directly.
 */
package app.jaltalia;

/** A first-in first-out queue of chars with a fixed capacity. */
final class CharBuffer {
    private final char[] chars;

    private int head;

    int size;

    CharBuffer(int capacity) {
        chars = new char[capacity];
    }

    void add(char c) {
        // Writes after the last char and wraps: with capacity 4, head 3 and size 2 it writes index
        // 1; callers keep size within capacity.
        chars[(head + size) % chars.length] = c;
        size++;
    }

    char peek() {
        return chars[head];
    }

    char poll() {
        char c = chars[head];
        head = (head + 1) % chars.length;
        size--;
        return c;
    }

    void clear() {
        head = 0;
        size = 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            builder.append(chars[(head + i) % chars.length]);
        }
        return builder.toString();
    }
}
