/*
 * Splits a string into tokens separated by any character of a delimiter set, moving one position
 * forward through the source. hasMoreTokens skips delimiters and caches where the next token
 * starts, and nextToken reuses that start instead of scanning again. countTokens scans ahead on
 * its own without moving the position. The Enumeration methods forward to these two.
 */
package lib.com.sp.common.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A string tokenizer that splits on a set of delimiter characters.
 *
 */
public final class DelimiterTokenizer implements Enumeration {



    /**
     * Index where the next scan begins; after nextToken it rests on the delimiter, or on length,
     * that ended the returned token.
     */
    private int pos = 0;
    private String source;
    private String delimiters;
    private int length;
    private boolean returnDelimiters;
    private boolean peeked = false;
    /**
     * Start found by the last hasMoreTokens call, or -1 once nextToken has used it.
     */
    private int nextStart = -1;
    /**
     * Highest delimiter char, so a source char above it counts as a non-delimiter without an
     * indexOf search; with delimiters ",;" it is ';', so 'a' is passed at once.
     */
    private char maxDelimiter;

    private void computeMaxDelimiter() {

        if (delimiters == null) {

            // With no delimiter set, scanning fails anyway, since skipDelimiters throws
            // NullPointerException.
            maxDelimiter = 0;
            return;

        }

        char m = 0;

        for (int i = 0; i < delimiters.length(); i++) {

            char c = delimiters.charAt(i);

            if (m < c) {

                m = c;

            }

        }

        maxDelimiter = m;

    }

    private DelimiterTokenizer(String str, String delim, boolean returnDelims) {

        source = str;
        // A null source throws NullPointerException here.
        length = str.length();
        delimiters = delim;
        returnDelimiters = returnDelims;
        computeMaxDelimiter();

    }

    public DelimiterTokenizer(String s, String delimiters) {

        this(s, delimiters, false);

    }

    public DelimiterTokenizer(String s, char delimiter) {

        this(s, String.valueOf(delimiter), false);

    }

    /* 
    * Set the starting position for scanning to skip leading delimiters.
    * Return the position of first non-delimiter or length.
    */
    private int skipDelimiters(int startPos) {

        if (delimiters == null) {

            throw new NullPointerException();

        }

        int position = startPos;

        // When delimiters are returned as tokens nothing is skipped, so startPos comes back
        // unchanged.
        while (!returnDelimiters && position < length) {

            char c = source.charAt(position);

            if (c > maxDelimiter || delimiters.indexOf(c) < 0) {

                return position;

            }

            position++;

        }

        return position;

    }

    /* 
    * Scan past the token starting at the given position. Return the position
    * of the first delimiter after the token, or length; when delimiters are
    * returned as tokens, a delimiter at the start forms a token of its own.
    */
    private int findTokenEnd(int startPos) {

        int position = startPos;

        while (position < length) {

            char c = source.charAt(position);

            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) {

                break;

            }

            position++;

        }

        // Only when the scan stopped at once on a delimiter; charAt needs startPos below length,
        // which callers check first.
        if (returnDelimiters && startPos == position) {

            char c = source.charAt(position);

            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) {

                position++;

            }

        }

        return position;

    }

    public final boolean hasMoreTokens() {

        nextStart = skipDelimiters(pos);

        if (nextStart < length) {

            return true;

        }

        return false;

    }

    public final String nextToken() {

        // For "a,,b" with ",", after "a" pos is 1; the scan skips to 3, the token ends at 4,
        // giving "b".
        pos = (nextStart >= 0 && !peeked) ? nextStart : skipDelimiters(pos);

        peeked = false;

        // Clearing the cache makes the next call rescan from the new pos.
        nextStart = -1;

        if (pos >= length) {

            throw new NoSuchElementException();

        }

        int start = pos;

        pos = findTokenEnd(pos);

        return source.substring(start, pos);

    }

    public final boolean hasMoreElements() {

        return hasMoreTokens();

    }

    public final Object nextElement() {

        return nextToken();

    }

    public final int countTokens() {

        int count = 0;

        // Works on a local position, so pos and the cache stay as they were; for "a,,b" from the
        // start it counts 2.
        for (int position = pos; position < length;) {

            position = skipDelimiters(position);

            if (position >= length) {

                return count;

            }

            position = findTokenEnd(position);

            count++;

        }

        return count;

    }

}
