// Stand-in for the DSE Java driver's geometry type Polygon, written from the loader's calls (see README: stubs/).; the loader only tests values against it.
package com.datastax.driver.dse.geometry;

public class Polygon {
}
