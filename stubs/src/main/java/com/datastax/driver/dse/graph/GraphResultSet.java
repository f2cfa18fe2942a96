// Stand-in for the DSE Java driver's GraphResultSet, written from the loader's calls (see README: stubs/).: the rows a graph statement returned.
package com.datastax.driver.dse.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphResultSet implements Iterable<GraphNode> {
    private final List<GraphNode> rows;

    public GraphResultSet(List<GraphNode> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public List<GraphNode> all() {
        return rows;
    }

    public GraphNode one() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Iterator<GraphNode> iterator() {
        return rows.iterator();
    }
}
