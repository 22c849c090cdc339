// Stands in for hdf-java 2.6.1's ncsa.hdf.object.Datatype (its native libraries are served by no
// registry): the type of a compound member; the callers only pass it along.
package ncsa.hdf.object;

public class Datatype {
}
