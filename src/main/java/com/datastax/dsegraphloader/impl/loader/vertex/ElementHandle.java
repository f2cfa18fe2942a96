/*
 * Marker type for anything the loader can address; NONE is a shared instance with no behaviour.
 */
package com.datastax.dsegraphloader.impl.loader.vertex;

public interface ElementHandle {

    public static final ElementHandle NONE = new ElementHandle() {};

}
