/*
 * Reads a CEL file's chip type and every cell intensity into a float array, using one static
 * FusionCELData reader for all calls. Each use of that reader runs inside a lock on it, so only
 * one thread reads at a time, and each path closes and clears it before leaving, including before
 * a CompletionException is thrown. index and value then look up intensities by (x, y) in row-major
 * order.
 */
package bd.nexus.io.affycel;

import affymetrix.fusion.cel.FusionCELData;

import java.io.File;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.ConsoleProgress;
import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;

public class CelData {
	public final String chipType;
	public final float[] probes;
	public final int rows;
	public final int cols;
	/**
	 * Shared by all instances and by getChipType; its file name and loaded state change on every
	 * read, hence the locks around each use.
	 */
	static final FusionCELData cel = new FusionCELData();

	/**
	 * Does a full read only to return the chip type.
	 */
	public static String getChipType(File celFile) {
		String fname = celFile.getAbsolutePath();
		String chipType;
		synchronized (cel) {
			cel.setFileName(fname);
			if (!cel.read()) {
				String error = cel.getError();

				String msg;
				if (error != null) {
					msg = "\n" + error;
				} else {
					msg = "\nCEL file '" + celFile.getName()
							+ "' may be corrupt.";
				}
				cel.close();
				cel.clear();
				throw new CompletionException("Unable to read cel file " + fname
						+ msg);
			}
			chipType = cel.getChipType();
			cel.close();
			cel.clear();
		}
		return chipType;
	}

	/**
	 * Uses a progress object that takes no action.
	 */
	public CelData(File celFile) {
		this(celFile, new AbsorbingProgressDone());
	}

	public CelData(File celFile, Progress progress) {
		String fname = celFile.getAbsolutePath();
		synchronized (cel) {
			cel.setFileName(fname);
			if (!cel.read()) {
				String error = cel.getError();

				String msg;
				if (error != null) {
					msg = "\n" + error;
				} else {
					msg = "\nCEL file '" + celFile.getName()
							+ "' may be corrupt.";
				}
				cel.close();
				cel.clear();
				throw new CompletionException("Unable to read cel file " + fname
						+ msg);
			}
			chipType = cel.getChipType();
			int countOfProbes = cel.getCells();
			probes = new float[countOfProbes];
			// One percent of the cell count, at least 1.
			int pcProbes = Math.max(1, countOfProbes / 100);
			int readProbes = 0;
			// Any exception while copying intensities is turned into a CompletionException, after
			// the reader has been released.
			try {
				for (int i = 0; i < probes.length; i++) {
					probes[i] = cel.getIntensity(i);
					readProbes++;
					if (readProbes % pcProbes == 0) {
					}
				}
			} catch (Exception ex) {
				String error = cel.getError();
				cel.close();
				cel.clear();
				throw new CompletionException(ex,
						"Unable to read cel file :" + fname + (error != null ? "\n" + error
								: ""));
			}
			// Taken before close and clear, since the reader's data is discarded after them.
			rows = cel.getRows();
			cols = cel.getCols();
			cel.close();
			cel.clear();
		}
	}

	/**
	 * No bounds check; e.g. cols 10, x 2, y 3 gives 32.
	 */
	public int index(int x, int y) {
		return cols * y + x;
	}

	public double value(int x, int y) {
		return probes[index(x, y)];
	}

	public static void main(String[] args) {
		File f = new File(args[0]);
		System.out.println("chip type = "
				+ new CelData(f, new ConsoleProgress(100)).chipType);
	}

}
