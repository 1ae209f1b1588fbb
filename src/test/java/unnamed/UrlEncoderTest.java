/*
 * Checks UrlEncoder.encode on UTF-8 text: safe characters kept, space as a plus, all others
 * percent-escaped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UrlEncoderTest {
    @Test
    public void encodesByTheRulesOfItsComment() {
        String plain = "Az09-_.*=";
        // A string with nothing to escape comes back as the same instance.
        assertSame(plain, UrlEncoder.encode(plain, "UTF-8"));
        assertEquals("a+b", UrlEncoder.encode("a b", "UTF-8"));
        assertEquals("%C3%A9%2F", UrlEncoder.encode("\u00e9/", "UTF-8"));
        assertEquals("%E4%BD%A0x", UrlEncoder.encode("\u4f60x", "UTF-8"));
    }
}
