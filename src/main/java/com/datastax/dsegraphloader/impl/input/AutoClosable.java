/*
 * Marker subtype of AutoCloseable that adds no methods.
 */
package com.datastax.dsegraphloader.impl.input;

public interface AutoClosable extends AutoCloseable {

}
