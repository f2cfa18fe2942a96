package com.datastax.dsegraphloader.impl.loader.driver;

import com.datastax.driver.core.VersionNumber;
import com.datastax.dsegraphloader.exception.TemporaryException;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend used by the loader to read and change the schema and to write vertices, edges and
 * properties in batches.
 */
public interface GraphDriver {

    SchemaReference getSchema() throws TemporaryException;

    /**
     * Updates the schema based on the provided changes or throws an exception if the changes are not allowed.
     * If dryRun is false, then the updated schema will be the new one for the driver when an exception doesn't occur,
     * if dryRun is true, the schema under the driver should not change
     * @param schemaElements
     * @param registrations
     * @param indexes
     * @param dryRun
     * @return A summary of the schema update
     */
    String updateSchema(Collection<? extends SchemaElementDefinition> schemaElements,
                        Collection<Registration> registrations,
                        Collection<IndexDefinition> indexes,
                        boolean dryRun) throws TemporaryException;

    /**
     *
     * @param vertices
     * @return a map of list of fields containing the identifier field value(s) in the order specified in AnonymousVertexType
     * @throws TemporaryException
     */
    List<Map> getOrCreateVertices(List<GetOrCreateVertexRecord> vertices) throws TemporaryException;

    /**
     * Writes edge and property records. Records marked ABSENT may skip the existence lookup.
     */
    void add(List<CreateRecord> additions) throws TemporaryException;

    void close();

    /**
     * How many requests callers should run at once; 1 unless an implementation overrides it.
     */
    default int maxSuggestedParallelRequests() {
        return 1;
    }

    /**
     * Retrieve the DSE versions for the system. There can be more than one in case of a
     * mixed-version cluster. The packaging (OSS/DSE) as well as the workload are not returned.
     * @return the version number for this system and nodes of this system, or none if version
     * number is not available (OSS)
     */
    Set<VersionNumber> dseVersions();
}
