/*
 * Hooks that adapt mapping behaviour: error reporting, lambda conversion, default element
 * existence, label name normalization and default key fields per label. DEFAULT is a shared
 * DefaultImpl, which throws IllegalArgumentException on errors, rejects lambda objects, uses
 * MAYBE, and adjusts the case of a label's first letter.
 */
package com.datastax.dsegraphloader.impl.mapping;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public interface LoadingCustomizer {

    LoadingCustomizer DEFAULT = new DefaultImpl();

    void error(String message, Object... arguments);

    /**
     * Called by the Object-taking overloads of the mapping classes to obtain the Consumer that
     * configures a nested mapping.
     */
    Consumer convert2Lambda(Object lambda);

    Loader.Existence defaultElementExistence();

    String adjustVertexLabelName(String labelFieldValue);

    String adjustEdgeLabelName(String labelFieldValue);

    Map<String, String> keyFields(String labelName);

    public static class DefaultImpl implements LoadingCustomizer {


        @Override
        public void error(String message, Object... arguments) {
            // The arguments fill the %s placeholders of the message through String.format.
            throw new IllegalArgumentException(String.format(message,arguments));
        }

        @Override
        public Consumer convert2Lambda(Object consumer) {
            throw new UnsupportedOperationException("Unrecognized consumer lambda: " + consumer);
        }

        @Override
        public Loader.Existence defaultElementExistence() {
            return Loader.Existence.MAYBE;
        }

        @Override
        public String adjustVertexLabelName(String labelFieldValue) {
            // Example: "person" becomes "Person". The value must be non-empty, since charAt(0) on
            // an empty string throws StringIndexOutOfBoundsException.
            if (!Character.isUpperCase(labelFieldValue.charAt(0))) {
                labelFieldValue = Character.toUpperCase(labelFieldValue.charAt(0)) + labelFieldValue.substring(1);
            }
            return labelFieldValue;
        }

        @Override
        public String adjustEdgeLabelName(String labelFieldValue) {
            // Example: "Knows" becomes "knows"; the same non-empty requirement holds.
            if (!Character.isLowerCase(labelFieldValue.charAt(0))) {
                labelFieldValue = Character.toLowerCase(labelFieldValue.charAt(0)) + labelFieldValue.substring(1);
            }
            return labelFieldValue;
        }

        @Override
        public Map<String, String> keyFields(String labelName) {
            // An empty map means that VertexImportImpl finds no default key fields for any label,
            // so only keys declared on the mapping itself are used.
            return Collections.EMPTY_MAP;
        }
    }
}
