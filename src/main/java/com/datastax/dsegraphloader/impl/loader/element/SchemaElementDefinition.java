/*
 * Marker with no methods, implemented by concrete schema element definitions.
 */
package com.datastax.dsegraphloader.impl.loader.element;

public interface SchemaElementDefinition {

}
