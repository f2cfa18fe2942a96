package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.util.GroovyUtil;

import groovy.lang.Closure;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;

/***
 * A data input that is used as input for the data mapper to load data into a graph database.
 *
 *
 * @param <E>   The datatype of the elements that constitute this input (either vertex or edge implementations)
 */
public interface DataInput<E> extends DataSource {

    /**
     * Returns the class of the input objects in this input
     */
    Class<E> getInputType();

    /**
     * Returns the function used to transform the raw input objects (e.g. a Cassandra row) into a map
     * where the keys are converted to property keys of the elements and the values to integer, string, and
     * other supported property values.
     */
    Function<E,Iterable<Map<String,Object>>> getDataTransformer();

    /**
     * Returns a list of {@link Runnable}s that load data from this input
     * into the provided queue. The given {@link InputFailure} is used for reporting any failures during the
     * transformation.
     *
     * @param queue The queue to load data into
     * @param loadingFailure Failure report mechanism
     * @param playingTimeout The longest amount of time to load anything into the queue
     */
    List<? extends Runnable> getDataLoaders(BlockingQueue<E> queue, InputFailure<E> loadingFailure,
                                            long playingTimeout);

    /**
     * Same as {@link #getDataLoaders(BlockingQueue, InputFailure, long)} but without a timeout
     */
    default List<? extends Runnable> getDataLoaders(BlockingQueue<E> queue, InputFailure<E> loadingFailure) {
        // Long.MAX_VALUE stands for no limit. An implementation that adds the timeout to a clock
        // reading would overflow long, so this value has to be compared rather than added.
        return getDataLoaders(queue, loadingFailure, Long.MAX_VALUE);
    }

    /***
     * Return this DataInput's name.
     * @return human friendly name
     */
    String getName();


    /***
     * (filter, transform, map, and expand) define mapping functions used to transform the input objects as they are read from their sources.
     * Filter removes all input items that don't pass the filter criteria. For example, filter{it.age>5}.
     *
     * @param filter The predicate to apply to each input item
     * @return The resulting DataInput for method-chaining
     */
    DataInput<E> filter(Predicate<Map<String,Object>> filter);

    /***
     * Same as {@link #filter(Predicate)} and uses supplied {@link Closure}
     *
     * @param filter The closure defining how to filter
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> filter(Closure filter) {
        // The closure is adapted to a Predicate, so both overloads reach the single abstract
        // filter and implementers override only the Predicate form.
        return filter(GroovyUtil.convert2Predicate(filter));
    }

    /***
     * Transform replaces each input item with the result of applying the given function to it.
     * Same as {@link #map(Function)}.
     *
     * @param transformation The transformation function to apply to each input item in order to transform it
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> transform(Function<Map<String,Object>,Map<String,Object>> transformation) {
        // transform is only an alias that always delegates to map, so implementations override map
        // and both names behave the same.
        return map(transformation);
    }

    /***
     * Same as {@link #transform(Function)} and uses supplied {@link Closure}
     *
     * @param transformation The closure defining the transformation
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> transform(Closure transformation) {
        // Calls map directly and skips transform(Function), so overriding transform(Function)
        // alone does not affect closure callers.
        return map(GroovyUtil.convert2Function(transformation));
    }

    /***
     * Same as {@link #transform(Function)}
     * @return The resulting DataInput for method-chaining
     */
    DataInput<E> map(Function<Map<String, Object>, Map<String, Object>> map);

    /***
     * Same as {@link #transform(Function)} and uses supplied {@link Closure}
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> map(Closure map) {
        // After conversion through GroovyUtil, the closure ends up in map(Function).
        return map(GroovyUtil.convert2Function(map));
    }

    /***
     * Expand splits input items into multiple each. For example, if the input items are vertices then expand could split them into vertex - edge - vertex sequences.
     * Expand can be used to transform an input into an arbitrary number of output values.
     *
     * @param expansion The function used to expand input items into output items
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> expand(Function<Map<String, Object>, Iterable<Map<String, Object>>> expansion) {
        // Alias of flatMap. An empty Iterable drops the item, so expand can also act as a filter;
        // several returned maps yield several items.
        return flatMap(expansion);
    }

    /***
     * Same as {@link #expand(Function)} but using a {@link Closure}
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> expand(Closure expansion) {
        // Calls flatMap directly, just as transform(Closure) calls map, so overriding
        // expand(Function) alone does not change closure-based expansion.
        return flatMap(GroovyUtil.convert2Function(expansion));
    }

    /***
     * Same as {@link #expand(Function)}
     * @return The resulting DataInput for method-chaining
     */
    DataInput<E> flatMap(Function<Map<String, Object>, Iterable<Map<String, Object>>> flatMap);

    /***
     * Same as {@link #expand(Function)} but using a {@link Closure}
     * @return The resulting DataInput for method-chaining
     */
    default DataInput<E> flatMap(Closure flatMap) {
        // The converted closure must yield an Iterable of maps for each input item, as
        // flatMap(Function) expects.
        return flatMap(GroovyUtil.convert2Function(flatMap));
    }


    /**
     * A mechanism to report failures that were encountered when loading data from the input
     */
    interface InputFailure<E> {

        /**
         * The supplied input item raised an exception for the given reason.
         */
        void encounteredFailure(Exception reason, E row) throws RuntimeException;

    }

}
