/*
 * Reads only a CEL file's header, with a new FusionCELData for each call, to obtain its chip type,
 * and prints the header to standard output. The finally block closes and clears the reader whether
 * reading succeeds or a CompletionException is thrown.
 */
package bd.nexus.io.affycel;

import affymetrix.fusion.cel.FusionCELData;

import java.io.File;

import legacy.bd.util.CompletionException;

public class CelHeader {
	public final String chipType;

	public CelHeader(File celFile) {
		String fname = celFile.getAbsolutePath();
		FusionCELData cel = new FusionCELData();
		cel.setFileName(fname);
		try {
		if (!cel.readHeader()) {
			String error = cel.getError();
			String msg;
			if (error != null) {
				msg = "\n" + error;
			} else {
				msg = "\nCEL file '" + celFile.getName() + "' may be corrupt.";
			}
			throw new CompletionException("Unable to read cel file header "
					+ fname + msg);
		}
		this.chipType = cel.getChipType();
		System.out.println("Header: " + cel.getHeader());
		} finally {
			cel.close();
			cel.clear();
		}
	}

	/**
	 * Prints the chip type and the elapsed milliseconds for reading the header.
	 */
	public static void main(String[] args) {
		long time = System.currentTimeMillis();
		File f = new File(args[0]);
		System.out.println("chip type = " + new CelHeader(f).chipType);
		System.out.println("Time: " + (System.currentTimeMillis() - time));
	}

}
