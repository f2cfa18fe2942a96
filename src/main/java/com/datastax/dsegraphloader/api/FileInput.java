/*
 * File-backed data input whose default name is the base name of its URI path, e.g.
 * file:/data/people.csv.gz gives people.csv.
 */
package com.datastax.dsegraphloader.api;

import java.net.URI;

import org.apache.commons.io.FilenameUtils;

public interface FileInput<E> extends DataInput<E> {
    default String getFileName() {
        return this.getUri().getPath();
    }

    URI getUri();

    @Override
    default String getName() {
        return fileName2Name(this.getUri());
    }

    static String fileName2Name(URI file) {
        return FilenameUtils.getBaseName(file.getPath());
    }
}
