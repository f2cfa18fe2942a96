/*
 * Reads a text stream line by line and turns each line into one record through the subclass's
 * convertLine. getData skips the first line when hasHeader is set, and getHeader opens a second,
 * separate stream to convert that same first line. Each iterator owns its reader, and closing the
 * iterator releases the stream.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.datastax.dsegraphloader.impl.input.AutoClosableIterator;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicLineFileInput<E> extends BasicFileInput<E> {

    private static final Logger log = LoggerFactory.getLogger(BasicLineFileInput.class);

    protected final boolean hasHeader;

    protected BasicLineFileInput(File file, boolean hasHeader, FileCompression compression) {
        super(file.toURI(), compression);
        this.hasHeader = hasHeader;
    }

    protected BasicLineFileInput(String filename, boolean hasHeader, FileCompression compression) {
        super(filename, compression);
        this.hasHeader = hasHeader;
    }

    protected abstract E convertLine(String line);

    private AutoClosableIterator<E> getDataInternal() throws IOException {

        // The reader decodes with the platform default charset.
        final BufferedReader br = new BufferedReader(new InputStreamReader(super.getInputStream()));

        return new AutoClosableIterator<E>() {
            // Holds one line read ahead: hasNext fills it, and next takes it and clears it.
            String nextLine = null;

            @Override
            public void close() throws Exception {
                if (br != null) {
                    br.close();
                }

            }

            @Override
            public boolean hasNext() {
                // A line is read only when none is cached, so calling hasNext several times in a
                // row does not skip lines.
                if (nextLine == null) {
                    try {
                        nextLine = br.readLine();
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so read failures
                        // surface as unchecked ones.
                        throw new RuntimeException(e);
                    }
                }

                return nextLine != null;
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("Reached end of file");
                }

                String line = nextLine;
                // Clearing the cache makes the next hasNext read a new line instead of returning
                // this one again.
                nextLine = null;
                return convertLine(line);
            }
        };
    }

    @Override
    public AutoClosableIterator<E> getData() throws IOException {
        AutoClosableIterator<E> iter = getDataInternal();

        // For an empty file nothing is skipped, and the iterator is simply empty.
        if (hasHeader && iter.hasNext()) {
            iter.next();
        }

        return iter;
    }

    protected E getHeader() {
        // This check sits outside the try, so a file without a header gets the
        // IllegalArgumentException directly.
        Preconditions.checkArgument(this.hasHeader, "File does not have a header");

        try (AutoClosableIterator<E> data = getDataInternal()) {
            Preconditions.checkArgument(data.hasNext(), "File is empty - header cannot be read");
            return data.next();
        } catch (Exception e) {
            // This also catches the empty-file check above, so that case reaches the caller as a
            // RuntimeException whose cause is the IllegalArgumentException.
            throw new RuntimeException("Could not open data", e);
        }
    }
}
