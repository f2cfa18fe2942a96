/*
 * Internal subtype of DataInput that adds no members; AbstractDataInput implements it.
 */
package com.datastax.dsegraphloader.impl.input;

import com.datastax.dsegraphloader.api.DataInput;

public interface DataInputInternal<E> extends DataInput<E> {

}
