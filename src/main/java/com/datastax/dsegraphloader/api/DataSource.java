/*
 * Marker type shared by the loader's data sources; it declares no methods.
 */
package com.datastax.dsegraphloader.api;

public interface DataSource {
}
