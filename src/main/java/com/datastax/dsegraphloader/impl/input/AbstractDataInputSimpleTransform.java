/*
 * Adapts one-record-to-one-map transforms to the iterable form that getDataTransformer returns:
 * each input yields a one-element list holding the subclass's map.
 */
package com.datastax.dsegraphloader.impl.input;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractDataInputSimpleTransform<E> extends AbstractDataInput<E> {

    public abstract Function<E, Map<String, Object>> getDataTransformerInternal();

    @Override
    public Function<E, Iterable<Map<String, Object>>> getDataTransformer() {
        Function<E, Map<String, Object>> transform = getDataTransformerInternal();
        return (input -> Collections.singletonList(transform.apply(input)));
    }
}
