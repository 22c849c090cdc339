// Stands in for hdf-java 2.6.1's ncsa.hdf.hdf5lib.exceptions.HDF5Exception (its native libraries are
// served by no registry): a failure to open or read an HDF5 file, here carrying the io.jhdf error.
package ncsa.hdf.hdf5lib.exceptions;

public class HDF5Exception extends Exception {
	public HDF5Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
