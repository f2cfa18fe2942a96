/*
 * Layers a map, filter or flatMap step over another DataInput without changing that input. Each
 * factory turns its step into a function from an iterable of record maps to a new iterable.
 * getDataTransformer appends that function to the parent's transformer, so chained wrappers apply
 * their steps in the order they were added. Input type, name and data loaders all come from the
 * parent, so only the transformation differs. Further map, filter or flatMap calls wrap this
 * wrapper again.
 */
package com.datastax.dsegraphloader.impl.input;

import com.datastax.dsegraphloader.api.DataInput;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Wrapper around another <tt>DataInput</tt> to which it applies a function. This wrapper is necessary because
 * the transformation applied to the DataInput has to be of a certain type to make it possible to implode them
 * and applying <tt>map</tt>, <tt>flatMap</tt>, <tt>filter</tt> steps to an existing <tt>DataInput</tt> need to be turned
 * into that type. This way we can also implode those functional flows.
 *
 */
public class FunctionalDataInputWrapper<E> implements DataInput<E> {

    /**
     * Applied to the output of the parent's transformer; built by one of the three factories.
     */
    private final Function<Iterable<Map<String,Object>>, Iterable<Map<String,Object>>> function;
    private final DataInput<E> parent;


    /**
     * Private, so instances come only from the factories.
     */
    private FunctionalDataInputWrapper(DataInput<E> parent, Function<Iterable<Map<String,Object>>, Iterable<Map<String,Object>>> function) {
        this.parent = parent;
        this.function = function;
    }

    public static <E> FunctionalDataInputWrapper<E> ofFilter(DataInput<E> parent, Predicate<Map<String,Object>> filter) {
        Function<Iterable<Map<String,Object>>, Iterable<Map<String,Object>>> function =
                input -> {
                    // Checks the incoming collection eagerly, before Iterables.filter builds its
                    // lazy view.
                    verifyInputElement(input);
                    // The view evaluates the predicate only as it is iterated, so filtering
                    // happens when the result is consumed, not here.
                    return Iterables.filter(input, new com.google.common.base.Predicate<Map<String, Object>>() {
                        @Override
                        public boolean apply(@Nullable Map<String, Object> stringObjectMap) {
                            return filter.test(stringObjectMap);
                        }
                    });
                };
        return new FunctionalDataInputWrapper<>(parent, function);
    }

    public static <E> FunctionalDataInputWrapper<E> ofMap(DataInput<E> parent, Function<Map<String,Object>, Map<String,Object>> map) {
        Function<Iterable<Map<String,Object>>, Iterable<Map<String,Object>>> function =
                input -> {
                    verifyInputElement(input);
                    // This view is also lazy: each map is copied and transformed whenever the view
                    // is iterated, so iterating twice runs the function twice.
                    return Iterables.transform(input, new com.google.common.base.Function<Map<String, Object>, Map<String,Object>>() {
                        @Nullable
                        @Override
                        public Map<String, Object> apply(@Nullable Map<String,Object> stringObjectMap) {
                            //Make a copy to protect against mutability
                            Map copy = new HashMap(stringObjectMap);
                            Object e = map.apply(copy);
                            // Because of erasure, the typed function can still return a non-Map at
                            // runtime, so the result is checked before the cast.
                            Preconditions.checkArgument(e != null && e instanceof Map,
                                    "Invalid function return value: [%s]. This is likely due to an invalid transformation function which must return a Map.", e);
                            return (Map)e;
                        }
                    });
                };
        return new FunctionalDataInputWrapper<>(parent, function);
    }

    public static <E> FunctionalDataInputWrapper<E> ofFlatMap(DataInput<E> parent, Function<Map<String,Object>, Iterable<Map<String,Object>>> flatMap) {
        Function<Iterable<Map<String,Object>>, Iterable<Map<String,Object>>> function =
            input -> {
                verifyInputElement(input);
                // Unlike map and filter, flatMap builds its result eagerly into a list: two input
                // maps that each expand to three give a six-element list.
                List<Map<String, Object>> result = new ArrayList<>();
                for (Map<String, Object> element : input) {
                    Object output = flatMap.apply(element);
                    // Each expansion must itself be a non-null iterable of non-null maps before
                    // its elements are appended.
                    verifyInputElement(output);
                    Iterables.addAll(result, (Iterable<? extends Map<String,Object>>)output);
                }
                return result;
            };
        return new FunctionalDataInputWrapper<>(parent, function);
    }

    /**
     * Throws IllegalArgumentException unless element is a non-null Iterable whose every member is
     * a non-null Map; an empty iterable passes. It walks the whole collection, so on a lazy
     * upstream view it forces the upstream functions to run.
     */
    public static void verifyInputElement(Object element) {
        Preconditions.checkArgument(element!=null && element instanceof Iterable,
                "Invalid input collection encountered [%s]. This is likely due to an invalid transformation function which returns null or the wrong collection.", element);
        for (Object e : (Iterable<?>)element) {
            Preconditions.checkArgument(e!=null && e instanceof Map,
                    "Invalid input element encountered [%s]. This is likely due to an invalid transformation function - check the return value.", e);
        }
    }

    @Override
    public Class<E> getInputType() {
        return parent.getInputType();
    }

    @Override
    public Function<E, Iterable<Map<String, Object>>> getDataTransformer() {
        // The parent transform runs first and then this step, so for input.map(f).filter(p),
        // records are transformed by f before p sees them.
        return parent.getDataTransformer().andThen(function);
    }

    @Override
    public List<? extends Runnable> getDataLoaders(BlockingQueue<E> queue, DataInput.InputFailure<E> failureReporter, long prepLimit) {
        // Loading is the same as the parent's; only the transformer differs.
        return parent.getDataLoaders(queue, failureReporter, prepLimit);
    }

    @Override
    public String getName() {
        return parent.getName();
    }

    @Override
    public DataInput<E> flatMap(Function<Map<String, Object>, Iterable<Map<String, Object>>> flatMap) {
        // Wraps this wrapper, so the new step runs after the existing ones.
        return ofFlatMap(this, flatMap);
    }

    @Override
    public DataInput<E> map(Function<Map<String, Object>, Map<String, Object>> map) {
        return ofMap(this, map);
    }

    @Override
    public DataInput<E> filter(Predicate<Map<String, Object>> filter) {
        return ofFilter(this, filter);
    }
}
