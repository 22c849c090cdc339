// Stands in for hdf-java 2.6.1's ncsa.hdf.hdf5lib.HDF5Constants (its native libraries are served by no
// registry): the file access flag the callers pass to H5File.
package ncsa.hdf.hdf5lib;

public class HDF5Constants {
	public static final int H5F_ACC_RDONLY = 0;
}
