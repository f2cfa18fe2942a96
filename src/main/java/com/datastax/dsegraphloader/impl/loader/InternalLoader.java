package com.datastax.dsegraphloader.impl.loader;

import com.datastax.dsegraphloader.impl.mapping.Loader;

/**
 * This Loader extends the general Loader interface by completion method
 * to notify the loader that all elements for that particular loader
 * have been processed.
 */
public interface InternalLoader<Element> extends Loader<Element> {

    /**
     * Notifies this loader that all elements for that stage of processing
     * have been handled.
     */
    void completeLoad();

}
