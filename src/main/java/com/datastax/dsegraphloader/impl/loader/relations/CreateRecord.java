/*
 * Common view of each pending create record: its element type, and an existence that callers may
 * read and replace.
 */
package com.datastax.dsegraphloader.impl.loader.relations;

import com.datastax.dsegraphloader.impl.loader.element.ElementType;
import com.datastax.dsegraphloader.impl.mapping.Loader;

public interface CreateRecord {

    public ElementType getType();

    public Loader.Existence getExistence();

    public void updateExistence(Loader.Existence existence);

}
