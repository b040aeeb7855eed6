package com.bravelin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a delimited text file (comma- or tab-separated). A field may be put in double
 * quotes to hold the separator, line breaks or doubled double quotes. Every row read has exactly
 * the given number of fields: missing fields are empty strings and surplus ones are dropped. Blank
 * lines are skipped.
 */
public class CSVReader {
    private BufferedReader _reader;
    private char _separator;
    private int _numColumns;
    private boolean _isFirstChar = true;

    public CSVReader(Reader reader, char separator, int numColumns) {
        _reader = new BufferedReader(reader);
        _separator = separator;
        _numColumns = numColumns;
    }

    private int _read() throws IOException {
        int c = _reader.read();
        if (_isFirstChar) {
            _isFirstChar = false;
            // a byte order mark is not part of the data
            if (c == '\uFEFF') {
                c = _reader.read();
            }
        }
        return c;
    }

    /**
     * @return the fields of the next row, or null at the end of the file
     */
    public String[] getLine() throws IOException {
        List<String> fields;
        do {
            fields = _readRow();
            if (fields == null) {
                return null;
            }
        } while (fields.size() == 1 && fields.get(0).length() == 0);

        String[] row = new String[Math.max(_numColumns, 0)];
        for (int i = 0; i < row.length; i++) {
            row[i] = i < fields.size() ? fields.get(i) : "";
        }
        return row;
    }

    /** @return the fields of the next physical row, or null at the end of the file */
    private List<String> _readRow() throws IOException {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean readAny = false;
        int c;
        while ((c = _read()) != -1) {
            readAny = true;
            if (inQuotes) {
                if (c == '"') {
                    _reader.mark(1);
                    int next = _reader.read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        inQuotes = false;
                        if (next != -1) {
                            _reader.reset();
                        }
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"' && field.length() == 0) {
                inQuotes = true;
            } else if (c == _separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r') {
                    _reader.mark(1);
                    if (_reader.read() != '\n') {
                        _reader.reset();
                    }
                }
                fields.add(field.toString());
                return fields;
            } else {
                field.append((char) c);
            }
        }
        if (!readAny) {
            return null;
        }
        fields.add(field.toString());
        return fields;
    }

    public void close() throws IOException {
        _reader.close();
    }
}
