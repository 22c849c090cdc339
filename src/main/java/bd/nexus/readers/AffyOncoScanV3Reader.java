package bd.nexus.readers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import ncsa.hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.h5.H5CompoundDS;
import ncsa.hdf.object.h5.H5File;

/**
 * Open, read and interpret the Affymetrix OncoScan v3 HDF5 files.
 */
public class AffyOncoScanV3Reader {
	private H5File h5file;
	private H5CompoundDS h5DS;
	private Datatype[] dataTypes;
	private String[] columnNames;

	/** The readable data */
	private int numColumns;
	/**
	 * Rows are read in chunks: chunkPosition is the first record not yet loaded, position the row
	 * inside the current chunk, chunkSize the rows loaded.
	 */
	private int numRecords;
	private int position;
	private int chunkPosition;
	private int chunkSize;
	/**
	 * One array per column, each holding chunkSize values for the current chunk.
	 */
	private Vector data;

	List<Object> result;
	/**
	 * Open a Dataset for reading.
	 *
	 * @param fileName    is the name of the HDF5 file containing the Dataset.
	 * @param datasetName is the full path of the Dataset in the HDF5 file.
	 */
	private void open(String fileName, String datasetName) throws HDF5Exception {
		Pair<H5File, H5CompoundDS> fileDs = openCompoundDS(fileName, datasetName);
		if (fileDs == null) throw new CompletionException("Dataset " + datasetName + " was not found in " + fileName);
		h5file = fileDs.first;
		h5DS = fileDs.second;

		h5DS.getMetadata();
		int rank = h5DS.getRank();

		// A rank of zero or less means the dataset has not been initialised, so its shape is set
		// up before dims are read.
		if (rank <= 0) {
			h5DS.init();
		}

		numColumns = h5DS.getMemberCount();
		dataTypes = h5DS.getMemberTypes();
		columnNames = h5DS.getMemberNames();

		// The record count is the product of all dims; a dimension over the int range is truncated
		// by the cast.
		numRecords = 1;
		long[] dims = h5DS.getDims();
		for (int i = 0; i < dims.length; i++)
			numRecords *= (int)dims[i]; // only 1 dimension is expected.

		// Loads the first chunk so hasNext() is valid straight after open.
		read();
	}

	/**
	 * Open a H5DS for reading.
	 * Caller is liable for closing H5File.
	 *
	 * @param fileName    is the name of the HDF5 file containing the H5DS.
	 * @param datasetName is the full path of the H5DS in the HDF5 file.
	 */
	static private Pair<H5File, H5CompoundDS> openCompoundDS(String fileName, String datasetName)
		throws HDF5Exception {
		// The native HDF5 libraries must be loaded before any H5File is opened.
		System.loadLibrary("jhdf");
		System.loadLibrary("jhdf5");

		H5File h5file = new H5File(fileName, HDF5Constants.H5F_ACC_RDONLY);
		try {
			h5file.open();
		}
		catch (Exception ex) {
			// Runtime errors pass through unchanged; checked errors become a CompletionException
			// naming the file.
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex; // avoid double wrapping for non IO errors.
			throw new CompletionException("Opening of " + fileName + " as a HDF5 file failed");
		}

		DefaultMutableTreeNode root = (DefaultMutableTreeNode)h5file.getRootNode();
		if (root == null) {
			closeH5File(h5file);
			throw new CompletionException("file corrupted: " + fileName);
		}

		// Walks the whole tree and returns the first compound dataset whose full name matches
		// exactly.
		Enumeration nodes = root.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			Object obj = node.getUserObject();
			if (obj instanceof H5CompoundDS) {
				H5CompoundDS ds = (H5CompoundDS)obj;
				String name = ds.getFullName();
				if (name.equals(datasetName))
					return Pair.create(h5file, ds);
			}
		}
		// No match closes the file here, so a null result leaves nothing open for the caller.
		closeH5File(h5file);
		return null;
	}

	private boolean hasNext() {
		return position < chunkSize;
	}

	private void getNext() throws HDF5Exception {
		// When the chunk is exhausted read() loads the next one and resets position to 0; past the
		// last record chunkSize becomes 0 and hasNext() fails.
		if (chunkSize == ++position) { // current chunk exhausted, load the next one
			read();
		}
	}

	private short getShort(int i) {
		short[] a = (short[])data.get(i);
		return a[position];
	}

	private int getInt(int i) {
		int[] a = (int[])data.get(i);
		return a[position];
	}

	private long getLong(int i) {
		long[] a = (long[])data.get(i);
		return a[position];
	}

	private float getFloat(int i) {
		float[] a = (float[])data.get(i);
		return a[position];
	}

	private String getString(int i) {
		String[] a = (String[])data.get(i);
		return a[position];
	}

	private void printValue(PrintWriter w, int i) {
		Object o = data.get(i);
		// Values of any other array type print nothing, leaving an empty cell.
		if (o instanceof short[]) w.print(getShort(i));
		else if (o instanceof int[]) w.print(getInt(i));
		else if (o instanceof long[]) w.print(getLong(i));
		else if (o instanceof float[]) w.print(getFloat(i));
		else if (o instanceof String[]) w.print(getString(i));
	}

	private void print(File f) throws HDF5Exception, IOException {
		print(f, columnNames, columnNames, null);
	}

	private static class Converter {
		protected AffyOncoScanV3Reader reader;
		protected String[] namesIn;
		protected String[] namesOut;
		protected int[] indexes;

		private void setup(AffyOncoScanV3Reader reader, String[] namesIn, String[] namesOut) {
			this.reader = reader;
			this.namesIn = namesIn;
			this.namesOut = namesOut;
			indexes = reader.findColumnNames(namesIn);
		}

		private void printValue(PrintWriter w, int i) {
		}
	}

	private void print(File f, String[] namesIn, String[] namesOut, Converter converter) throws HDF5Exception,
		IOException {
		if (namesIn == null || namesOut == null)
			throw new CompletionException(f.getName() + " can not be created.");
		if (converter != null)
			converter.setup(this, namesIn, namesOut);

		PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(f)));
		try {
			for (int i = 0; i < namesOut.length; i++) {
				if (i > 0)
					w.print("\t");
				w.print(namesOut[i]);
			}
			w.println();

			// Columns not found get index -1 and are written as empty cells, keeping the tab
			// layout.
			int[] indexes = findColumnNames(namesIn);
			while (hasNext()) {
				for (int i = 0; i < namesOut.length; i++) {
					if (i > 0)
						w.print("\t");
					// A converter, when given, writes every cell and the index lookup is not used.
					if (converter != null)
						converter.printValue(w, i);
					else if (indexes[i] != -1)
						printValue(w, indexes[i]);
				}
				w.println();
				getNext();
			}
		}
		finally {
			w.close();
		}
	}

	private int findColumnName(String name) {
		for (int i = 0; i < columnNames.length; i++)
			if (columnNames[i].equals(name))
				return i;
		return -1;
	}

	private int[] findColumnNames(String[] names) {
		int[] indexes = new int[names.length];
		for (int i = 0; i < names.length; i++)
			indexes[i] = findColumnName(names[i]);
		return indexes;
	}

	/**
	 * Only resolves the column indexes of the given names; no file is written.
	 */
	private void createTextFile(File f, String[] names) {
		findColumnNames(names);
	}

	/**
	 * Read a number of records from the dataset
	 *
	 * @throws HDF5Exception
	 */
	private void read() throws HDF5Exception {
		// The start and selected dims are changed in place to choose which records h5DS.read()
		// returns.
		long[] startDims = h5DS.getStartDims();
		long[] selectedDims = h5DS.getSelectedDims();
		chunkSize = 10000;

		// The last chunk is cut to the records left; e.g. 25000 records load as 10000, 10000, then
		// 5000.
		if ((chunkPosition + chunkSize) > numRecords) {
			chunkSize = numRecords - chunkPosition;
		}

		// With no records left no read is made, and the previous data is kept.
		if (chunkSize > 0) {
			startDims[0] = chunkPosition;
			selectedDims[0] = chunkSize;
			data = (Vector)h5DS.read();
		}
		chunkPosition += chunkSize;
		position = 0;
	}

	private static void closeH5File(H5File h5file) {
		try {
			h5file.close();
		}
		catch (HDF5Exception ex) {
			throw new CompletionException(ex);
		}
	}

	/**
	 * Open a file containing a KeyVals root node and return the value of the node.
	 *
	 * @param fileName    is the name of the file containing the KeyVals root node.
	 * @param keyvalsPath is the full path of the KeyVals root node in the file.
	 * @return the value of the KeyVals root node.
	 */
	static private Object getObjectNode(String fileName, String keyvalsPath) throws HDF5Exception {
		H5File h5File = null;
		Object result = null;

		try {
			Pair<H5File, H5CompoundDS> fileDs = openCompoundDS(fileName, keyvalsPath);
			if (fileDs != null) {
				h5File = fileDs.first;
				H5CompoundDS ds = fileDs.second;
				ds.init();
				result = ds.read();
			}
		}
		finally {
			if (h5File != null) {
				try {
					h5File.close();
				}
				catch (HDF5Exception closeException) {
					// A close error after a successful read is only printed, so the data is still
					// returned.
					if (result != null) // ignore error closing file with data read successfully
						closeException.printStackTrace();
					else
						throw new CompletionException(closeException);
				}
			}
		}

		return result;
	}

	/**
	 * Returns an empty string on success, otherwise a message; errors are not thrown.
	 */
	public String readDataSet(String fileName, String dataSetName, File outfile) {
		String retMessage = "";
		try {
			open(fileName, dataSetName);
			print(outfile);
		}
		catch (HDF5Exception h5e) {
			retMessage = "HDF5 error while reading file " + fileName + ". Dataset: " + dataSetName;
		}
		catch (IOException ioe) {
			String msg = ioe.getMessage();
			retMessage = (msg != null && msg.length() > 0) ? msg : "End of File";
		}
		finally {
			try {
				if (h5file != null)
					h5file.close();
			}
			catch (HDF5Exception ex) {
				// A close error is reported only when no earlier error has set a message.
				if (retMessage.isEmpty()) {
					String closeMsg = ex.getMessage();
					retMessage = (closeMsg == null || closeMsg.isEmpty()) ? "Error closing " + fileName : closeMsg;
				}
			}
		}
		return retMessage;
	}

	/**
	 * Method reads gender specified in keyVals of *.cnchp file
	 *
	 * @param fileName the file to read the gender from
	 * @return gender from file or "Unspecifed" if can't extract
	 */
	public String readGender(String fileName) {
		H5File h5File = null;
		String gender = "Unspecifed";

		try {
			// The key names are the first array of the vector and the values the second, matched
			// by index.
			Object object = getObjectNode(fileName, "/Dset_IO_HDF5_Gdh/_&keyvals");
			if ((object != null) && (object instanceof Vector)) {
				Vector v = (Vector)object;
				if (v.size() >= 2) {
					Object _names = v.get(0);
					Object _values = v.get(1);

					if ((_names instanceof String[]) && (_values instanceof String[])) {
						String names[] = (String[])_names;
						String values[] = (String[])_values;
						int ind = -1; //default index
						// The search starts at index 1, so the entry at index 0 is never matched.
						for (int i = 1; i < names.length && ind < 0; i++) {
							if ("affymetrix-chipsummary-Y-gender-call".equals(names[i])) {
								ind = i;
							}
						}
						// The default is kept when the key is missing or no value sits at its
						// index.
						if (ind >= 0 && values.length > ind)
							gender = values[ind];
					}
				}
			}
		}
		catch (HDF5Exception hdf5ex) {
			throw new CompletionException(hdf5ex, " when getting gender from " + fileName);
		}
		return gender;
	}
}
