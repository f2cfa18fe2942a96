package com.datastax.dsegraphloader.util;

import com.google.common.base.Preconditions;

import groovy.lang.Closure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Groovy utility functions
 */
public class GroovyUtil {

    /**
     * Converts a Groovy closure to a Java consumer that applies the closure to its argument
     */
    public static Consumer convert2Consumer(final Closure closure) {
        // With DELEGATE_FIRST, unqualified names in the closure resolve against the element first.
        // The closure is shared, so its delegate is the latest argument.
        return (e) -> {
            closure.setResolveStrategy(Closure.DELEGATE_FIRST);
            closure.setDelegate(e);
            closure.call(e);
        };
    }

    /**
     * Converts a Groovy closure to a Java function that applies the closure to its argument
     */
    public static Function convert2Function(final Closure closure) {
        return (e) -> closure.call(e);
    }

    /**
     * Converts a Groovy closure to a Java predicate that applies the closure to its argument.
     * The closure is expected to return a boolean value which this method validates and returns.
     */
    public static Predicate convert2Predicate(final Closure closure) {
        return (e) -> {
            final Object res = closure.call(e);
            // A null or non-Boolean result raises IllegalArgumentException that names the value.
            Preconditions.checkArgument(res != null && res instanceof Boolean, "Invalid return value of predicate [%s] - must return a boolean", res);
            return (Boolean) res;
        };
    }
}
