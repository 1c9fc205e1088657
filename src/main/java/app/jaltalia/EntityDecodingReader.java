/*
 * Passes a character stream through a DecodeState machine that gathers entity text in two buffers.
 * Characters the machine holds back are emitted later, one per call, from entityBuffer while the
 * reader is in a flushing state. The single-character read drives the machine and loops until the
 * state yields a character or input ends. The bulk read calls it once per slot.
 */
package app.jaltalia;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public final class EntityDecodingReader extends FilterReader {
    private DecodeState state = DecodeState.NORMAL;

    private CharBuffer nameBuffer = new CharBuffer(32);

    private CharBuffer entityBuffer = new CharBuffer(32);

    public EntityDecodingReader(Reader in) {
        super(in);
    }

    @Override public final int read() throws IOException {
        int result;
        do {
            if (state == DecodeState.FLUSHING_WITHIN_AMP) {
                if (entityBuffer.size == 1) {
                    // last time was &, need to re-process as an amp
                    if (entityBuffer.peek() == '&') {
                        state = DecodeState.IN_AMP;
                    } else {
                        return entityBuffer.poll();
                    }
                } else {
                    if (entityBuffer.size > 0) {
                        return entityBuffer.poll();
                    }
                    state = DecodeState.NORMAL;
                }
            } else if (state == DecodeState.FLUSHING) {
                if (entityBuffer.size > 0) {
                    return entityBuffer.poll();
                }
                state = DecodeState.NORMAL;
            }
            // Reached only after any flushing is done, so buffered characters always come out
            // before new input is consumed.
            result = in.read();
            if (result != -1) {
                state = state.next((char) result, nameBuffer, entityBuffer);
            } else {
                // At end of input, states that report flushesAtEnd move their partial entity into
                // entityBuffer, so the held-back characters are still returned on later calls.
                if (state.flushesAtEnd()) {
                    DecodeState.flush(entityBuffer);
                }
                // Choosing FLUSHING keeps the loop running so the next pass returns a buffered
                // character; NORMAL ends it, and -1 is returned.
                state = entityBuffer.size > 0 ? DecodeState.FLUSHING : DecodeState.NORMAL;
            }
        } while (state == DecodeState.FLUSHING
                || state == DecodeState.FLUSHING_WITHIN_AMP
                || state.repeatsRead());
        return result;
    }

    @Override public final int read(char[] buffer, int offset, int count)
            throws IOException {
        int end = count + offset;
        int i = offset;
        for (; i < end; i++) {
            int c = read();
            if (c == -1) {
                break;
            } else {
                buffer[i] = (char) c;
            }
        }
        // Gives -1 only when no character was stored, as Reader requires at end of stream; a count
        // of 0 also yields -1 because nothing is read.
        return i - offset > 0 ? i - offset : -1;
    }
}
