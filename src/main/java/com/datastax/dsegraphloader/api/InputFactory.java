/*
 * Marker interface with no members; Graph implements it.
 */
package com.datastax.dsegraphloader.api;

public interface InputFactory {

}
