package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Breaks up words that are too long to wrap, so they cannot stretch a page: a word (a run of
 * non-whitespace characters) longer than the maximum word length gets the break string inserted
 * after every chunk of the chunk length. When HTML is skipped, tags do not count as characters
 * and are never split, and an entity such as &amp;amp; counts as one character.
 */
public class WordBreakerFormatter extends Format {
    private int _maxWordLength;
    private int _chunkLength;
    private boolean _skipHtml;
    private String _breakString;

    /**
     * Breaks words longer than maxWordLength into pieces of that length, separated by a space,
     * skipping HTML tags and entities.
     */
    public WordBreakerFormatter(int maxWordLength) {
        this(maxWordLength, maxWordLength, true, " ");
    }

    public WordBreakerFormatter(int maxWordLength, int chunkLength, boolean skipHtml, String breakString) {
        _maxWordLength = Math.max(1, maxWordLength);
        _chunkLength = Math.max(1, chunkLength);
        _skipHtml = skipHtml;
        _breakString = breakString;
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        if (object == null) {
            return buffer;
        }
        String text = object.toString();
        int length = text.length();
        int i = 0;
        while (i < length) {
            if (Character.isWhitespace(text.charAt(i))) {
                buffer.append(text.charAt(i));
                i++;
                continue;
            }
            // find the end of the word and its visible length
            int end = i;
            int visible = 0;
            while (end < length && !Character.isWhitespace(text.charAt(end))) {
                int unitEnd = _unitEnd(text, end);
                if (!_isTag(text, end)) {
                    visible++;
                }
                end = unitEnd;
            }
            if (visible <= _maxWordLength) {
                buffer.append(text, i, end);
            } else {
                int count = 0;
                int j = i;
                while (j < end) {
                    int unitEnd = _unitEnd(text, j);
                    if (!_isTag(text, j)) {
                        if (count == _chunkLength) {
                            buffer.append(_breakString);
                            count = 0;
                        }
                        count++;
                    }
                    buffer.append(text, j, unitEnd);
                    j = unitEnd;
                }
            }
            i = end;
        }
        return buffer;
    }

    /** @return true if a complete HTML tag starts at the index and tags are skipped */
    private boolean _isTag(String text, int index) {
        return _skipHtml && text.charAt(index) == '<' && text.indexOf('>', index) != -1;
    }

    /**
     * @return the index after the unit starting at index: a whole tag or entity when HTML is
     *         skipped, else one character
     */
    private int _unitEnd(String text, int index) {
        char c = text.charAt(index);
        if (_skipHtml) {
            if (c == '<') {
                int close = text.indexOf('>', index);
                if (close != -1) {
                    return close + 1;
                }
            } else if (c == '&') {
                int semicolon = text.indexOf(';', index);
                if (semicolon != -1 && semicolon - index <= 10) {
                    boolean isEntity = semicolon - index > 1;
                    for (int k = index + 1; k < semicolon && isEntity; k++) {
                        isEntity = Character.isLetterOrDigit(text.charAt(k)) || text.charAt(k) == '#';
                    }
                    if (isEntity) {
                        return semicolon + 1;
                    }
                }
            }
        }
        return index + 1;
    }

    /**
     * The inserted breaks cannot be told apart from the text's own, so parsing returns the text
     * as it is.
     */
    public Object parseObject(String source, ParsePosition position) {
        String text = source.substring(position.getIndex());
        position.setIndex(source.length());
        return text;
    }
}
