// Stands in for hdf-java 2.6.1's ncsa.hdf.object.h5.H5CompoundDS (its native libraries are served by no
// registry), reading through the pure-Java io.jhdf reader. read() gives a Vector holding one array per
// compound member (String[], short[], int[], long[], float[], double[], ...) for the records selected
// by getStartDims()[0] and getSelectedDims()[0], which the caller may change between reads.
package ncsa.hdf.object.h5;

import io.jhdf.api.Dataset;
import io.jhdf.object.datatype.CompoundDataType;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Datatype;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class H5CompoundDS {
	private final Dataset dataset;
	private String[] memberNames;
	private long[] dims, startDims, selectedDims;
	private Map<String, Object> data;

	H5CompoundDS(Dataset dataset) {
		this.dataset = dataset;
	}

	public String getFullName() {
		return dataset.getPath();
	}

	/** Loads the member names and the shape; the selection then covers every record. */
	public void init() throws HDF5Exception {
		try {
			List<CompoundDataType.CompoundDataMember> members = ((CompoundDataType) dataset.getDataType()).getMembers();
			memberNames = new String[members.size()];
			for (int i = 0; i < memberNames.length; i++)
				memberNames[i] = members.get(i).getName();
			int[] shape = dataset.getDimensions();
			dims = new long[shape.length];
			for (int i = 0; i < shape.length; i++)
				dims[i] = shape[i];
			startDims = new long[dims.length];
			selectedDims = dims.clone();
		}
		catch (RuntimeException ex) {
			throw new HDF5Exception("Unable to read " + getFullName(), ex);
		}
	}

	public void getMetadata() throws HDF5Exception {
		init();
	}

	public int getRank() {
		return dims.length;
	}

	public long[] getDims() {
		return dims;
	}

	public long[] getStartDims() {
		return startDims;
	}

	public long[] getSelectedDims() {
		return selectedDims;
	}

	public int getMemberCount() {
		return memberNames.length;
	}

	public String[] getMemberNames() {
		return memberNames;
	}

	public Datatype[] getMemberTypes() {
		Datatype[] types = new Datatype[memberNames.length];
		for (int i = 0; i < types.length; i++)
			types[i] = new Datatype();
		return types;
	}

	@SuppressWarnings("unchecked")
	public Object read() throws HDF5Exception {
		try {
			if (data == null)
				data = (Map<String, Object>) dataset.getData();
			int start = (int) startDims[0], count = (int) selectedDims[0];
			Vector<Object> result = new Vector<>();
			for (String name : memberNames) {
				Object all = data.get(name);
				Object part = Array.newInstance(all.getClass().getComponentType(), count);
				System.arraycopy(all, start, part, 0, count);
				result.add(part);
			}
			return result;
		}
		catch (RuntimeException ex) {
			throw new HDF5Exception("Unable to read " + getFullName(), ex);
		}
	}
}
