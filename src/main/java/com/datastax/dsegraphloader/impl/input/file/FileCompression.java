/*
 * Chooses how a raw byte stream is decompressed before it is parsed. Each constant wraps the given
 * stream in its own way, and NONE returns the stream unchanged.
 */
package com.datastax.dsegraphloader.impl.input.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.tukaani.xz.XZInputStream;

public enum FileCompression {

    NONE {
        @Override
        public InputStream newInputStream(InputStream file) {
            return file;
        }
    },
    GZIP {
        @Override
        public InputStream newInputStream(InputStream file) {
            try {
                // GZIPInputStream reads the gzip header as soon as it is built, so a file that is
                // not gzip fails here, and the IOException is rethrown unchecked.
                return new GZIPInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    },
    XZIP {
        @Override
        public InputStream newInputStream(InputStream file) {
            try {
                return new XZInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    };

    public abstract InputStream newInputStream(InputStream file);

    public static FileCompression ofNullable(Object o) {
        // Null means NONE, and other names match regardless of case, so "gzip" gives GZIP. An
        // unknown name makes valueOf throw IllegalArgumentException.
        return null == o ? NONE : valueOf(o.toString().toUpperCase());
    }
}
