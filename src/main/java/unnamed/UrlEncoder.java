/*
 * Percent-encodes a string for a URL: ASCII letters, digits and a few marked characters pass
 * through, a space becomes '+', and any other character is converted to bytes in the requested
 * charset and written as %XX with uppercase hex digits. The static initializer fills the safe
 * table and chooses the fallback charset from the microedition.encoding property, or UTF-8 when
 * that is missing or blank. encode reuses one byte buffer and writer, emptying the buffer after
 * each encoded character so its bytes are read on their own.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
	/**
	 * Indexed by char code 0 to 255; encode tests c > 255 first so this lookup never goes out of
	 * range.
	 */
	private static boolean[] safeChars;
	private static String encoding = "";

	private UrlEncoder() {
	}
	
	public static String encode(String s, String charset) {
        boolean encode = false;
        boolean newWriter = false;
        StringBuffer sb = new StringBuffer(s.length());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10);
        OutputStreamWriter os = null;
        try {
            os = new OutputStreamWriter(buffer, charset);
        } catch (UnsupportedEncodingException e) {
            // if the given encoding isn't supported, use platform default
            charset = encoding;
            try {
                os = new OutputStreamWriter(buffer, encoding);
            } catch (UnsupportedEncodingException f) {
            }
        }

        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (c > 255 || !safeChars[c]) {
                // need to encode this character
                try {
                    // Set after a plain character, so the next encoded character starts in a fresh
                    // writer's initial state.
                    if (newWriter) {
                        // start a fresh writer after plain characters
                        os = new OutputStreamWriter(buffer, charset);
                        newWriter = false;
                    }
                    if (os != null) os.write(c);
                    // A high surrogate followed by a low one is written as a pair so the charset
                    // sees one code point; an unpaired high surrogate is written alone.
                    if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()) {
                        char d = s.charAt(i + 1);
                        if (d >= 0xDC00 && d <= 0xDFFF) {
                        	os.write(d);
                            i++;
                        }
                    }
                    // OutputStreamWriter can hold characters back, so without the flush the buffer
                    // might still be empty.
                    os.flush();
                } catch (IOException ioe) {
                    // On a write error the character is dropped from the output and the partial
                    // bytes are discarded.
                    buffer.reset();
                    continue;
                }
                byte[] bytes = buffer.toByteArray();

                for (int y=0; y<bytes.length; y++) {
                    sb.append('%');
                    // For byte 0xC3 (-61), >> 4 gives -4 and & 0xF gives 12, which toHexDigit maps
                    // to 'c' and the subtraction of 32 turns into 'C'; the low nibble 3 gives '3',
                    // so the output is "%C3".
                    char ch = (char)((bytes[y] >> 4) & 0xF);
                    if (isAsciiLetter(ch = toHexDigit(ch))) {
                        ch -= 32;
                    }
                    sb.append(ch);
                    ch = (char)(bytes[y] & 0xF);
                    if (isAsciiLetter(ch = toHexDigit(ch))) {
                        ch -= 32;
                    }
                    sb.append(ch);
                }

                buffer.reset();
                encode = true;
            } else {
                if (c == ' ') {
                    c = '+';
                    encode = true;
                }
                sb.append(c);
                newWriter = true;
            }
        }
        // The input comes back unchanged when every character was safe and no space was replaced.
        return (encode) ? sb.toString() : s;
    }
	
	private static boolean isAsciiLetter(char ch) {
        return ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'));
    }

	/**
	 * Values 0 to 9 map to '0' to '9' and 10 to 15 to 'a' to 'f' (87 + 10 is 'a'); anything else
	 * returns '\0'.
	 */
	private static char toHexDigit(int i) {
		if (i < 16 && i >= 0) {
			if (i < 10) {
				return (char) (48 + i);
			}
			return (char) (87 + i);
		}
		return '\0';
	}

	static {
		UrlEncoder.safeChars = new boolean[256];
		for (int i = 97; i <= 122; ++i) {
			UrlEncoder.safeChars[i] = true;
		}
		for (int j = 65; j <= 90; ++j) {
			UrlEncoder.safeChars[j] = true;
		}
		for (int k = 48; k <= 57; ++k) {
			UrlEncoder.safeChars[k] = true;
		}
		// A space is marked safe so it takes the plain branch, where it becomes '+' instead of
		// "%20".
		UrlEncoder.safeChars[32] = true;
		UrlEncoder.safeChars[45] = true;
		UrlEncoder.safeChars[95] = true;
		UrlEncoder.safeChars[46] = true;
		UrlEncoder.safeChars[42] = true;
		UrlEncoder.safeChars[61] = true;
		if ((UrlEncoder.encoding = System.getProperty("microedition.encoding")) == null
				|| UrlEncoder.encoding.trim().length() == 0) {
			UrlEncoder.encoding = "UTF-8";
		}
	}
}
