package com.datastax.dsegraphloader.impl.input;

import java.util.Iterator;

/**
 * A <tt>AutoClosable</tt> is used to provide {@link Iterator} that should be closed after their use
 * (e.g. a filesystem based iterator which holds a handle on a resource until being closable)
 *
 */
public interface AutoClosableIterator<E> extends AutoCloseable, Iterator<E> {

}
