/*
 * Decodes entities one char at a time: each state's next gets the char plus the name and output
 * buffers and returns the state that follows. NORMAL reacts only to '&'. IN_AMP collects a name,
 * and at ';' it swaps the raw text for the decoded chars when decode knows the name. Otherwise it
 * leaves the text raw.
 */
package app.jaltalia;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The states of EntityDecodingReader. In IN_AMP the output buffer holds the raw text read since
 * the '&' and the name buffer holds the entity name; the FLUSHING states hand out the output.
 */
enum DecodeState {
    NORMAL {
        @Override
        DecodeState next(char c, CharBuffer name, CharBuffer out) {
            // A char outside an entity leaves both buffers untouched.
            if (c != '&') {
                return NORMAL;
            }
            name.clear();
            out.add('&');
            return IN_AMP;
        }
    },
    IN_AMP {
        @Override
        DecodeState next(char c, CharBuffer name, CharBuffer out) {
            // "&amp;" leaves out holding "&", while "&zz;" leaves "&zz;" because decode returns
            // null.
            if (c == ';') {
                String decoded = decode(name.toString());
                if (decoded != null) {
                    out.clear();
                    for (int i = 0; i < decoded.length(); i++) {
                        out.add(decoded.charAt(i));
                    }
                } else {
                    out.add(';');
                }
                name.clear();
                return FLUSHING;
            }
            // A second '&' ends the first entity undecoded: out keeps its raw text and gets the
            // new '&'.
            if (c == '&') {
                out.add('&');
                name.clear();
                return FLUSHING_WITHIN_AMP;
            }
            // '#' counts only as the first name char, so "&#x41;" collects "#x41" while "&a#;"
            // stops at the '#'.
            if (name.size < MAX_NAME && (Character.isLetterOrDigit(c) || (c == '#' && name.size == 0))) {
                name.add(c);
                out.add(c);
                return IN_AMP;
            }
            // Any other char, or a name char past MAX_NAME, ends the entity raw with that char
            // kept.
            out.add(c);
            name.clear();
            return FLUSHING;
        }

        @Override
        boolean repeatsRead() {
            return true;
        }

        @Override
        boolean flushesAtEnd() {
            return true;
        }
    },
    FLUSHING,
    FLUSHING_WITHIN_AMP;

    /** '&', the name and one terminator fit in the reader's 32-char buffers. */
    private static final int MAX_NAME = 29;

    /**
     * FLUSHING and FLUSHING_WITHIN_AMP keep this default, which stays in the same state whatever
     * the char.
     */
    DecodeState next(char c, CharBuffer name, CharBuffer out) {
        return this;
    }

    boolean repeatsRead() {
        return false;
    }

    boolean flushesAtEnd() {
        return false;
    }

    /** An entity cut off by the end of input stays as it was read. */
    static void flush(CharBuffer out) {
    }

    private static String decode(String name) {
        // "#x" or "#X" means hex and a plain "#" means decimal, so "#x41" and "#65" both give "A".
        if (name.startsWith("#")) {
            try {
                int code = name.startsWith("#x") || name.startsWith("#X")
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // apos is XML's; the HTML 4 table holds the other names. An unknown name stays raw
        if (name.equals("apos")) return "'";
        String entity = "&" + name + ";";
        String decoded = StringEscapeUtils.unescapeHtml4(entity);
        // unescapeHtml4 returns an unknown entity unchanged, so equality means the name was not
        // decoded.
        return decoded.equals(entity) ? null : decoded;
    }
}
