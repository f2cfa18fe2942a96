// Stand-in for the DSE graph server that the driver stand-in talks to (see README: stubs/). It runs in
// the same JVM: one server per contact point, holding its graphs by name in memory, so every cluster
// and session of the JVM that names the same contact point sees the same graphs. A statement is a
// Groovy script, run with the bindings graph, g, schema, system and the statement's named values;
// what it returns becomes the rows.
package com.datastax.driver.dse;

import com.datastax.bdp.graph.api.model.Schema;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.datastax.driver.dse.graph.GraphNode;
import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;
import com.datastax.shaded.tinkerpop.gremlin.structure.Vertex;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;

class GraphServer {
    private static final Map<String, GraphServer> SERVERS = new ConcurrentHashMap<>();
    /** The first commit's schema API, bound as `schema` when the loader's classes are on the classpath. */
    private static final String SCHEMA_API = "com.datastax.bdp.graph.api.schema.Schema";

    private final Map<String, ServerGraph> graphs = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends Script>> scripts = new ConcurrentHashMap<>();
    private final GroovyShell shell;

    private GraphServer() {
        ImportCustomizer imports = new ImportCustomizer();
        imports.addStarImports("com.datastax.shaded.tinkerpop.gremlin.structure",
            "com.datastax.shaded.tinkerpop.gremlin.process.traversal",
            "com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph", "com.datastax.bdp.graph.api.model");
        imports.addStaticStars("com.datastax.shaded.tinkerpop.gremlin.structure.T",
            "com.datastax.shaded.tinkerpop.gremlin.process.traversal.dsl.graph.__");
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.addCompilationCustomizers(imports);
        shell = new GroovyShell(GraphServer.class.getClassLoader(), new Binding(), configuration);
    }

    static GraphServer at(InetSocketAddress address) {
        return SERVERS.computeIfAbsent(address.getHostString() + ":" + address.getPort(), a -> new GraphServer());
    }

    GraphResultSet execute(String graphName, GraphStatement statement) {
        Binding binding = new Binding(new HashMap<>(statement.getValues()));
        binding.setVariable("system", new SystemGraphs());
        ServerGraph graph = null;
        if (graphName != null) {
            graph = graphs.get(graphName);
            if (graph == null) throw new InvalidQueryException("Graph " + graphName + " does not exist");
            binding.setVariable("graph", graph);
            binding.setVariable("g", graph.tinker().traversal());
            binding.setVariable("schema", schemaApi(graph.schemaModel()));
        }
        try {
            Script script = InvokerHelper.createScript(compile(statement.getQueryString()), binding);
            synchronized (graph == null ? this : graph) {
                List<GraphNode> rows = rows(script.run());
                if (graph != null) graph.indexVertexIndexKeys();
                return new GraphResultSet(rows);
            }
        } catch (CompilationFailedException e) {
            throw new SyntaxError(e.getMessage(), e);
        } catch (DriverException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new InvalidQueryException(String.valueOf(e.getMessage()), e);
        }
    }

    private Class<? extends Script> compile(String query) {
        return scripts.computeIfAbsent(query, q -> shell.parse(q).getClass());
    }

    private static Object schemaApi(Schema model) {
        try {
            return Class.forName(SCHEMA_API).getConstructor(Schema.class).newInstance(model);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each element of a returned list, array or iterator is a row; anything else is one row. */
    private static List<GraphNode> rows(Object result) {
        List<GraphNode> rows = new ArrayList<>();
        Iterator<?> values;
        if (result == null) return rows;
        else if (result instanceof Iterator) values = (Iterator<?>) result;
        else if (result instanceof Iterable) values = ((Iterable<?>) result).iterator();
        else if (result instanceof Object[]) values = Arrays.asList((Object[]) result).iterator();
        else values = List.of(result).iterator();
        values.forEachRemaining(v -> rows.add(new GraphNode(v)));
        return rows;
    }

    /** The `system` binding: graphs by name. */
    public class SystemGraphs {
        public GraphDefinition graph(String name) {
            return new GraphDefinition(name);
        }
    }

    public class GraphDefinition {
        private final String name;
        private boolean ifNotExists;

        GraphDefinition(String name) {
            this.name = name;
        }

        public GraphDefinition ifNotExists() {
            ifNotExists = true;
            return this;
        }

        public boolean exists() {
            return graphs.containsKey(name);
        }

        public void create() {
            if (graphs.putIfAbsent(name, new ServerGraph()) != null && !ifNotExists)
                throw new InvalidQueryException("Graph " + name + " already exists");
        }
    }
}
