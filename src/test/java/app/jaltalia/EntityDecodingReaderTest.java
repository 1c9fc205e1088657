/*
 * Tests EntityDecodingReader by reading through a 4-character buffer, so that entities longer than
 * the buffer must decode correctly across separate read calls.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class EntityDecodingReaderTest {
    private static String decode(String text) throws IOException {
        EntityDecodingReader reader = new EntityDecodingReader(new StringReader(text));
        StringBuilder out = new StringBuilder();
        // Four characters is shorter than "&amp;", so most entities here are split between reads.
        char[] chunk = new char[4];
        int count;
        while ((count = reader.read(chunk, 0, chunk.length)) != -1) {
            out.append(chunk, 0, count);
        }
        return out.toString();
    }

    @Test
    public void decodesNamedAndNumericEntities() throws IOException {
        assertEquals("Tom & Jerry <b> \"hi\" it's", decode("Tom &amp; Jerry &lt;b&gt; &quot;hi&quot; it&apos;s"));
        assertEquals("caf\u00e9 \u2019 \u00a0", decode("caf&#233; &#x2019; &nbsp;"));
        assertEquals("Caf\u00e9 Hour \u00a9 \u2014 \u2665", decode("Caf&eacute; Hour &copy; &mdash; &hearts;"));
    }

    @Test
    public void leavesUnknownAndUnterminatedEntitiesAsTheyAre() throws IOException {
        // An unknown named entity, and one broken off by a space before any ';', both pass through
        // unchanged.
        assertEquals("&bogus; &foo bar", decode("&bogus; &foo bar"));
        // "&a" cut short by another '&' stays literal, and the entity that follows is still
        // decoded.
        assertEquals("&a<", decode("&a&lt;"));
        // An entity cut off by the end of input is emitted as it stands.
        assertEquals("x&am", decode("x&am"));
    }
}
