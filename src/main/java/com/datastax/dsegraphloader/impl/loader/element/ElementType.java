/*
 * The three kinds of schema element a reference can name.
 */
package com.datastax.dsegraphloader.impl.loader.element;

public enum ElementType {
    VERTEX, EDGE, VERTEX_PROPERTY;
}
