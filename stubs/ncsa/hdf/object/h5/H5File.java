// Stands in for hdf-java 2.6.1's ncsa.hdf.object.h5.H5File (its native libraries are served by no
// registry), reading through the pure-Java io.jhdf reader. open() builds the object tree: a
// DefaultMutableTreeNode per group and data set, whose user object is an H5CompoundDS for a compound
// data set and the object's path otherwise.
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class H5File {
	private final String fileName;
	private HdfFile file;
	private DefaultMutableTreeNode root;

	public H5File(String fileName, int access) {
		this.fileName = fileName;
	}

	public void open() throws HDF5Exception {
		try {
			file = new HdfFile(new File(fileName));
			root = node(file);
		}
		catch (RuntimeException ex) {
			close();
			throw new HDF5Exception("Unable to open " + fileName, ex);
		}
	}

	private static DefaultMutableTreeNode node(Node object) {
		if (object instanceof Dataset && ((Dataset) object).isCompound())
			return new DefaultMutableTreeNode(new H5CompoundDS((Dataset) object));
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(object.getPath());
		if (object instanceof Group)
			for (Node child : (Group) object)
				node.add(node(child));
		return node;
	}

	public TreeNode getRootNode() {
		return root;
	}

	public void close() throws HDF5Exception {
		if (file != null)
			file.close();
		file = null;
	}
}
