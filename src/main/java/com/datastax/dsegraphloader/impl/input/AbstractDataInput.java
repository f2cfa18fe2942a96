/*
 * Gives every data input map, filter and flatMap by wrapping it in a FunctionalDataInputWrapper.
 * The wrapper's transformer runs this input's transformer and then the added step; the input
 * itself is left unchanged.
 */
package com.datastax.dsegraphloader.impl.input;

import com.datastax.dsegraphloader.api.DataInput;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class AbstractDataInput<E> implements DataInputInternal<E> {
    @Override
    public DataInput<E> flatMap(Function<Map<String, Object>, Iterable<Map<String, Object>>> flatMap) {
        return FunctionalDataInputWrapper.ofFlatMap(this, flatMap);
    }
    @Override
    public DataInput<E> map(Function<Map<String, Object>, Map<String, Object>> map) {
        return FunctionalDataInputWrapper.ofMap(this, map);
    }
    @Override
    public DataInput<E> filter(Predicate<Map<String, Object>> filter) {
        return FunctionalDataInputWrapper.ofFilter(this, filter);
    }
}
