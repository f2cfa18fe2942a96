/*
 * Static factories that wrap an index-based function, a supplier or a Groovy closure as a
 * FunctionDataInput; a closure is converted by GroovyUtil and passed on to the matching overload.
 */
package com.datastax.dsegraphloader.api;

import com.datastax.dsegraphloader.impl.input.inline.FunctionDataInput;
import com.datastax.dsegraphloader.util.GroovyUtil;

import groovy.lang.Closure;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class Generator {

    public static FunctionDataInput of(Function<Integer, Map> generator) {
        return new FunctionDataInput(generator);
    }

    public static FunctionDataInput of(Supplier<Map> generator) {
        return new FunctionDataInput(generator);
    }

    public static FunctionDataInput of(Closure closure) {
        return of(GroovyUtil.convert2Function(closure));
    }

}
