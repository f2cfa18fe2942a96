/*
 * Connects the graph loader to a DSE cluster through one session and runs every read and write as
 * a graph script. getSchema reads the current schema with three scripts and turns it into a
 * SchemaReference. updateSchema builds a schema script from definitions and may run it.
 * getOrCreateVertices and add send whole batches as named arguments to scripts stored as
 * resources. All execution goes through executeGraphQuery, which times each call for the optional
 * reporter and sorts driver errors into TemporaryException or LoadingException. close releases
 * both the session and the cluster passed to the constructor.
 */
package com.datastax.dsegraphloader.impl.loader.driver;

import com.datastax.bdp.graph.api.model.BasicValueType;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.VersionNumber;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryConsistencyException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseSession;
import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import com.datastax.driver.dse.graph.GraphNode;
import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;
import com.datastax.driver.dse.graph.SimpleGraphStatement;
import com.datastax.dsegraphloader.exception.LoadingException;
import com.datastax.dsegraphloader.exception.TemporaryException;
import com.datastax.dsegraphloader.impl.loader.element.EdgeLabelReference;
import com.datastax.dsegraphloader.impl.loader.element.IndexDefinition;
import com.datastax.dsegraphloader.impl.loader.element.PropertyKeyDefinition;
import com.datastax.dsegraphloader.impl.loader.element.Registration;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementDefinition;
import com.datastax.dsegraphloader.impl.loader.element.SchemaElementReference;
import com.datastax.dsegraphloader.impl.loader.element.SchemaReference;
import com.datastax.dsegraphloader.impl.loader.element.VertexLabelReference;
import com.datastax.dsegraphloader.impl.loader.relations.CreateAnonymousVertexRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreateEdgeRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreatePropertyRecord;
import com.datastax.dsegraphloader.impl.loader.relations.CreateRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.GetOrCreateVertexRecord;
import com.datastax.dsegraphloader.impl.loader.vertex.VertexHandle;
import com.datastax.dsegraphloader.impl.mapping.Loader;
import com.datastax.dsegraphloader.reporting.Reporter;
import com.datastax.dsegraphloader.reporting.SupportsReporting;
import com.datastax.dsegraphloader.util.ImmutableMultiBiMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DseGraphDriverImpl implements GraphDriver, SupportsReporting {

    private static final Logger log = LoggerFactory.getLogger(DseGraphDriverImpl.class);

    /**
     * Stays null until registerReporter is called, and every reporting call checks for null first,
     * so the driver also works without a reporter.
     */
    private Reporter reporter = null;

    private final DseCluster cluster;
    private final DseSession session;
    /**
     * Maps each schema value type to the Java classes that stand for it and is searched from class
     * to type. Several classes can share one type: Short and Byte both give Smallint, and
     * Timestamp and Instant both give Timestamp.
     */
    private final ImmutableMultiBiMap<BasicValueType, Class> basicValueMultiMap;

    /**
     * Key added to each vertex map sent to the add_vertex script; its value is the record's
     * existence name in lower case.
     */
    private static final String EXISTS_MARKER = "~exists";


    /**
     * Opens a new session on the given cluster; the driver then holds both and closes both in
     * close.
     */
    public DseGraphDriverImpl(DseCluster cluster) {
        this.cluster = cluster;
        this.session = cluster.newSession();

        Multimap<BasicValueType, Class> basicValueTypesMap = HashMultimap.create();
        basicValueTypesMap.put(BasicValueType.Boolean, Boolean.class);
        basicValueTypesMap.put(BasicValueType.Smallint, Short.class);
        basicValueTypesMap.put(BasicValueType.Smallint, Byte.class);
        basicValueTypesMap.put(BasicValueType.Bigint, Long.class);
        basicValueTypesMap.put(BasicValueType.Int, Integer.class);
        basicValueTypesMap.put(BasicValueType.Float, Float.class);
        basicValueTypesMap.put(BasicValueType.Double, Double.class);
        basicValueTypesMap.put(BasicValueType.Decimal, BigDecimal.class);
        basicValueTypesMap.put(BasicValueType.Varint, BigInteger.class);
        basicValueTypesMap.put(BasicValueType.Timestamp, Timestamp.class);
        basicValueTypesMap.put(BasicValueType.Timestamp, Instant.class);
        basicValueTypesMap.put(BasicValueType.Duration, Duration.class);
        basicValueTypesMap.put(BasicValueType.Text, String.class);
        basicValueTypesMap.put(BasicValueType.Uuid, UUID.class);
        basicValueTypesMap.put(BasicValueType.Inet, InetAddress.class);
        basicValueTypesMap.put(BasicValueType.Inet, Inet4Address.class);
        basicValueTypesMap.put(BasicValueType.Inet, Inet6Address.class);
        basicValueTypesMap.put(BasicValueType.Blob, SerialBlob.class);

        // geometry support
        basicValueTypesMap.put(BasicValueType.Point, Point.class);
        basicValueTypesMap.put(BasicValueType.Linestring, LineString.class);
        basicValueTypesMap.put(BasicValueType.Polygon, Polygon.class);

        // Wraps the multimap as an immutable structure, and getBasicTypeMethod reads it by class.
        basicValueMultiMap = new ImmutableMultiBiMap<>(basicValueTypesMap);
    }

    /**
     * Runs one script with named arguments. External vertex verification follows the flag, and
     * uniqueness verification is always turned off. NoHostAvailable and consistency failures
     * become TemporaryException, kept apart from all other failures. Those others become
     * LoadingException, which must be unchecked because only TemporaryException is declared;
     * syntax errors also log the script text. The finally block reports elapsed microseconds even
     * on failure, so 2,500,000 ns becomes 2500.
     */
    private GraphResultSet executeGraphQuery(String query, Map<String, Object> arguments, boolean verifyVertexIds) throws TemporaryException {
        GraphResultSet resultSet;
        long t1 = System.nanoTime();
        try {
            GraphStatement gs = new SimpleGraphStatement(query, arguments);
            gs.setGraphInternalOption("cfg.external_vertex_verify", String.valueOf(verifyVertexIds));
            gs.setGraphInternalOption("cfg.verify_unique", String.valueOf(Boolean.FALSE));
            resultSet = session.executeGraph(gs);
        } catch (NoHostAvailableException | QueryConsistencyException e) {
            throw new TemporaryException(e);
        } catch (SyntaxError e) {
            log.error(query);
            throw new LoadingException(e);
        } catch (Exception e) {
            throw new LoadingException(e);
        } finally {
            if (reporter != null) reporter.reportLoaderQueryTime((System.nanoTime() - t1) / 1000);
        }
        return resultSet;
    }

    /**
     * Shorthand for a script with no arguments and vertex verification on.
     */
    private GraphResultSet executeGraphQuery(String query) throws TemporaryException {
        return executeGraphQuery(query, Collections.emptyMap(), true);
    }


    /**
     * Copies an array node into a list of strings; a node that is not an array fails with
     * IllegalArgumentException.
     */
    private static List<String> asStringArray(GraphNode result) {
        Preconditions.checkArgument(result.isArray());
        List<String> list = new ArrayList<>(result.size());
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i).asString());
        }
        return list;
    }

    /**
     * Same as asStringArray one level deeper: each element must itself be an array of strings.
     */
    private static List<List<String>> asStringArrays(GraphNode result) {
        Preconditions.checkArgument(result.isArray());
        List<List<String>> lists = new ArrayList<>(result.size());
        for (int i = 0; i < result.size(); i++) {
            lists.add(asStringArray(result.get(i)));
        }
        return lists;
    }

    @Override
    public SchemaReference getSchema() throws TemporaryException {
        SchemaReference.Builder schema = new SchemaReference.Builder();
        GraphResultSet results;
        Iterator<GraphNode> resultIterator;
        GraphNode result;

        // vertex labels
        StringBuilder query = new StringBuilder();
        query.append("schema = graph.schemaModel();");
        query.append("List result = [];");
        query.append("schema.vertexLabels().forEach { vl -> ");
        // Each vertex label yields a four-element row: name, whether it has a standard id, its id
        // key names, and one key-name list per Materialized, Search or Secondary index. For
        // example, ['person', true, [], [['name']]] adds label person with one index on name.
        query.append("  result.add([vl.name(), vl.hasStandardId(), vl.idPropertyKeys().stream().map{it.name()}.collect(java.util" +
                ".stream.Collectors.toList()),vl.vertexIndices().stream().filter{it.getType().name()in['Materialized','Search'," +
                "'Secondary']}.map{ it.propertyKeys().stream().map{it.name()}.collect(java.util.stream.Collectors.toList()) }." +
                "collect(java.util.stream.Collectors.toList())]);");
        query.append("} ");
        // Ends the forEach statement so that the bare result on the last line is what the script
        // returns.
        query.append(System.getProperty("line.separator"));
        query.append("result;");

        results = executeGraphQuery(query.toString());
        resultIterator = results.all().iterator();

        while (resultIterator.hasNext()) {
            result = resultIterator.next();
            Preconditions.checkArgument(result.isArray());
            String vLabel = result.get(0).asString();
            schema.addVertexLabel(vLabel, result.get(1).asBoolean(), asStringArray(result.get(2)));
            // Each index's key list becomes its own addIndex call under the same label.
            Iterator<List<String>> indexIterator = asStringArrays(result.get(3)).iterator();
            while (indexIterator.hasNext()) {
                List<String> indexKeys = indexIterator.next();
                schema.addIndex(vLabel, indexKeys);
            }

        }

        // edge labels
        query = new StringBuilder();
        // Returns one flat list of names, so each result node is read directly as a string.
        query.append("graph.schemaModel().edgeLabels().stream().map{it.name()}.collect(java.util.stream.Collectors.toList())");
        results = executeGraphQuery(query.toString());
        resultIterator = results.all().iterator();
        while (resultIterator.hasNext()) {
            result = resultIterator.next();
            schema.addEdgeLabel(result.asString());
        }


        // Property keys
        query = new StringBuilder();
        // Rows are [name, cardinality name]. Cardinality.valueOf throws IllegalArgumentException
        // if the server returns a name that is not in the enum.
        query.append("graph.schemaModel().propertyKeys().stream().map{ [ it.name(), it.cardinality().name()]}" +
                ".collect(java.util.stream.Collectors.toList())");
        results = executeGraphQuery(query.toString());
        resultIterator = results.all().iterator();
        while (resultIterator.hasNext()) {
            result = resultIterator.next();
            Preconditions.checkArgument(result.isArray());
            schema.addPropertyKey(result.get(0).asString(), Cardinality.valueOf(result.get(1).asString()));
        }

        return schema.build();
    }

    /**
     * Builds an accessor such as schema.vertexLabel('person') from the reference's kind and its
     * escaped name.
     */
    private static String getSchemaElement(SchemaElementReference se) {
        StringBuilder s = new StringBuilder();
        s.append("schema.");
        switch (se.type()) {
            case VERTEX:
                s.append("vertexLabel");
                break;
            case EDGE:
                s.append("edgeLabel");
                break;
            case VERTEX_PROPERTY:
                s.append("propertyKey");
                break;
        }
        s.append("(").append(escape(se)).append(")");
        return s.toString();
    }

    /**
     * An empty list gives an empty string, so no .properties() call is written. Otherwise the
     * names, already escaped by the caller, are joined: 'a' and 'b' give .properties('a', 'b').
     */
    private static String toProperties(List<String> properties) {
        return properties.isEmpty() ? "" : ".properties(" + StringUtils.join(properties, ", ") + ")";
    }

    private static String escape(SchemaElementReference r) {
        return escape(r.name());
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes and newlines are not
     * doubled again. For example, it's becomes 'it\'s'.
     */
    private static String escape(String name) {
        String escaped = name.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        return "'" + escaped + "'";
    }

    /**
     * Appends .connection(parent, other) with both reference names escaped; the caller has already
     * written the edge label accessor.
     */
    private static void connection(final Registration reg, final StringBuilder query) {
        query.append(".connection(");
        query.append(escape(reg.getParent()));
        query.append(", ");
        query.append(escape(reg.getOther()));
        query.append(")");

    }

    /**
     * Finds the schema type for a Java class, for example Long gives Bigint, whose enum name
     * becomes the builder method in the script. A class with no entry throws RuntimeException
     * naming that class.
     */
    public BasicValueType getBasicTypeMethod(Class type) {
        BasicValueType valueType = basicValueMultiMap.getKey(type);
        if (valueType != null) {
            return valueType;
        } else {
            throw new RuntimeException(String.format("Did not recognize option [%s] when parsing type information for schema", type.getName()));
        }
    }

    @Override
    public String updateSchema(Collection<? extends SchemaElementDefinition> schemaElements, Collection<Registration> registrations, Collection<IndexDefinition> indexes, boolean dryRun) throws TemporaryException {
        StringBuilder query = new StringBuilder();
        Set<Registration> coveredRegistrations = new HashSet<>();

        for (PropertyKeyDefinition pKey : Iterables.filter(schemaElements, PropertyKeyDefinition.class)) {
            // For example, key age with type Integer gives
            // schema.propertyKey('age').Int().single().create().
            query.append(getSchemaElement(pKey)).append(".").append(getBasicTypeMethod(pKey.getType()).name()).append("()");
            // Every cardinality other than Multiple is written as single.
            if (pKey.cardinality() == Cardinality.Multiple) {
                query.append(".multiple()");
            } else {
                query.append(".single()");
            }
            query.append(".create()\n");
        }

        for (VertexLabelReference vlabel : Iterables.filter(schemaElements, VertexLabelReference.class)) {
            // Only labels with standard ids are accepted; any other fails with
            // IllegalArgumentException before anything runs, because the script is only sent at
            // the end.
            Preconditions.checkArgument(vlabel.hasStandardId(), "Unexpected vertex label definition: %s", vlabel);
            query.append(getSchemaElement(vlabel));

            // Property-key registrations whose parent is this label are folded into its create
            // call and marked as covered.
            List<String> properties = registrations.stream().filter(r -> r.forPropertyKey() && r.getParent().equals(vlabel)).map(r -> {
                coveredRegistrations.add(r);
                return escape(r.getChild());
            }).collect(Collectors.toList());
            query.append(toProperties(properties));
            query.append(".create()\n");

        }

        for (EdgeLabelReference elabel : Iterables.filter(schemaElements, EdgeLabelReference.class)) {
            query.append(getSchemaElement(elabel));

            List<String> properties = registrations.stream().filter(r -> r.forPropertyKey() && r.getParent().equals(elabel)).map(r -> {
                coveredRegistrations.add(r);
                return escape(r.getChild());
            }).collect(Collectors.toList());
            query.append(toProperties(properties));

            // Each edge-label registration for this edge adds a connection to the same create
            // call.
            registrations.stream().filter(r -> r.forEdgeLabel() && r.getChild().equals(elabel)).forEach(r -> {
                coveredRegistrations.add(r);
                connection(r, query);
            });
            query.append(".create()\n");
        }

        // Registrations not folded into a create call change elements that already exist, so they
        // end in add(). An edge one gives schema.edgeLabel(child).connection(parent, other).add(),
        // and a property one gives the parent accessor with .properties(child).add().
        for (Registration reg : Iterables.filter(registrations, r -> !coveredRegistrations.contains(r))) {
            if (reg.forEdgeLabel()) {
                query.append(getSchemaElement(reg.getChild()));
                connection(reg, query);
            } else {
                query.append(getSchemaElement(reg.getParent()));
                query.append(".properties(");
                query.append(escape(reg.getChild()));
                query.append(")");
            }
            query.append(".add()\n");
        }

        for (IndexDefinition index : indexes) {
            // Only single-key indexes are written. Each is materialized and named "by" plus the
            // key, so key name gives index byname.
            Preconditions.checkArgument(index.getIndexKeys().size() == 1, "Can only create indexes with a single indexed property, " +
                    "but given [%s]. Need to create index explicitly.", index.getIndexKeys());
            String indexKey = Iterables.getOnlyElement(index.getIndexKeys());
            String indexName = "by" + indexKey;
            query.append(getSchemaElement(index.getVertexLabel())).append(".index(").append(escape(indexName)).append(")");
            query.append(".materialized()");
            query.append(".by(").append(escape(indexKey)).append(")");
            query.append(".add()\n");
        }

        // With dryRun set, the script is only returned, for example to show it to the user.
        if (!dryRun) {
            executeGraphQuery(query.toString());
        }
        return query.toString();
    }

    @Override
    public List<Map> getOrCreateVertices(List<GetOrCreateVertexRecord> records) throws TemporaryException {
        List<Map> vertices = new ArrayList<>(records.size());
        for (GetOrCreateVertexRecord record : records) {
            Map<String, Object> vertexMap = record.getInternalVertexId().getValuesPlusLabelAsMap();
            vertexMap.put(EXISTS_MARKER, record.getExistence().name().toLowerCase());
            vertices.add(vertexMap);
        }

        final Map<String, Object> arguments = Collections.singletonMap("vertices", vertices);
        List<Map> resultIds = new ArrayList<>(records.size());
        String query = getQuery("add_vertex");
        GraphResultSet results = executeGraphQuery(query, arguments, true);

        final List<GraphNode> graphResults = results.all();
        Preconditions.checkArgument(records.size() == graphResults.size());
        for (GraphNode result : graphResults) {
            resultIds.add(result.as(Map.class));
        }
        if (reporter != null) reporter.reportVertexAdded(vertices.size());
        return resultIds;
    }

    /**
     * Reads the resource named name plus .groovy, relative to this class's package. An IOException
     * is rethrown as a RuntimeException.
     */
    public String getQuery(String name) {
        try (InputStream in = getClass().getResourceAsStream(name + ".groovy")) {
            return IOUtils.toString(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void add(List<CreateRecord> additions) throws TemporaryException {
        List<String> anonymous = new ArrayList<>();
        List<List> properties = new ArrayList<>();
        List<List> edges = new ArrayList<>();

        for (CreateRecord record : additions) {
            if (record instanceof CreateAnonymousVertexRecord) {
                int position = anonymous.size();
                CreateAnonymousVertexRecord vrecord = (CreateAnonymousVertexRecord) record;
                anonymous.add(vrecord.label);
                vrecord.setIdentifier(new PositionalVertexHandle(position));
            } else if (record instanceof CreatePropertyRecord) {
                final CreatePropertyRecord precord = (CreatePropertyRecord) record;
                // Each property tuple is: vertex locator, key, value, properties, uniqueness keys,
                // and whether the record's existence is ABSENT.
                final ArrayList args = new ArrayList(6);
                args.add(getVertexLocator(precord.vertex));
                args.add(precord.key);
                args.add(precord.value);
                args.add(precord.getProperties());
                args.add(precord.getUniquenessKeys());
                args.add(record.getExistence() == Loader.Existence.ABSENT);
                properties.add(args);
            } else {
                // Any record that is neither an anonymous vertex nor a property is cast to an
                // edge; any other type throws ClassCastException.
                final CreateEdgeRecord erecord = (CreateEdgeRecord) record;
                // Each edge tuple is: out-vertex locator, label, in-vertex locator, properties,
                // uniqueness keys, and the ABSENT flag.
                final ArrayList args = new ArrayList(6);
                args.add(getVertexLocator(erecord.out));
                args.add(erecord.label);
                args.add(getVertexLocator(erecord.in));
                args.add(erecord.getProperties());
                args.add(erecord.getUniquenessKeys());
                args.add(record.getExistence() == Loader.Existence.ABSENT);
                edges.add(args);
            }
        }

        final Map<String, Object> arguments = new HashMap<>(3);
        arguments.put("anonymous", anonymous);
        arguments.put("properties", properties);
        arguments.put("edges", edges);

        // External vertex verification is switched off for this script, unlike the vertex script.
        executeGraphQuery(getQuery("add_relation"), arguments, false);
        if (reporter != null) reporter.reportRelationAdded(anonymous.size(), properties.size(), edges.size());
    }

    private static Object getVertexLocator(VertexHandle vh) {
        // An anonymous vertex gives its Integer position in the batch; any other handle gives its
        // vertex id map.
        return vh instanceof CreateAnonymousVertexRecord ? ((PositionalVertexHandle) ((CreateAnonymousVertexRecord) vh).getIdentifier()).position : vh.getVertexId();
    }

    @Override
    public void close() {
        // Closes the cluster, then the session.
        cluster.close();
        session.close();
    }

    /**
     * Handle that refers to an anonymous vertex only by its index in the batch's anonymous list.
     */
    private static final class PositionalVertexHandle implements VertexHandle {

        final int position;

        private PositionalVertexHandle(int position) {
            this.position = position;
        }

        @Override
        public Map<String, Object> getVertexId() {
            // A positional handle has no id map, so asking for one always throws.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int maxSuggestedParallelRequests() {
        // Suggests six requests per host known to the metadata, so 3 hosts give 18.
        int numHosts = cluster.getMetadata().getAllHosts().size();
        return numHosts * 6;
    }

    @Override
    public Set<VersionNumber> dseVersions() {
        Set<Host> hosts = cluster.getMetadata().getAllHosts();
        // Collects each host's DSE version into a set, so hosts with the same version count once.
        return hosts.stream().map(Host::getDseVersion).collect(Collectors.toSet());
    }

    @Override
    public void registerReporter(Reporter reporter) {
        // Keeps only the first reporter; later calls are ignored.
        if (this.reporter == null) this.reporter = reporter;
    }
}
