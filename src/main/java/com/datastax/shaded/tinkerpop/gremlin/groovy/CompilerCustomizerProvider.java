/*
 * Interface whose create method supplies a Groovy CompilationCustomizer.
 */
package com.datastax.shaded.tinkerpop.gremlin.groovy;

import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public interface CompilerCustomizerProvider {
    CompilationCustomizer create();
}
