/*
 * Base for debug dumps: subclasses write their results to a PrintStream, and the File overload
 * opens the file, delegates to that method, then closes the file stream.
 */
package bd.nexus.hpo.sap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

abstract class GeneSignificanceCalcDebug {
	abstract void writeCalculationResults(PrintStream stream);

	void writeCalculationResults(File outFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(outFile);
		PrintStream stream = new PrintStream(fos);
		writeCalculationResults(stream);
		fos.close();
	}
}
