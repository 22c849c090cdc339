// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cel.FusionCELData (no registry serves
// that SDK). Reads the text CEL layout, version 3: sections [CEL], [HEADER] (Cols=, Rows=, DatHeader=
// holding "<chip type>.1sq") and [INTENSITY] (NumberCells=, CellHeader=, then one "X Y MEAN STDV
// NPIXELS" line per cell). The cell at (x, y) has index y * cols + x.
package affymetrix.fusion.cel;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FusionCELData {
	private String fileName;
	private String error;
	private String header;
	private Map<String, String> headerKeys;
	private float[] intensities;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean readHeader() {
		return read(false);
	}

	public boolean read() {
		return read(true);
	}

	private boolean read(boolean withCells) {
		clear();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line = in.readLine();
			if (line == null || !line.trim().equals("[CEL]")) {
				error = "The file " + fileName + " is not a text CEL file.";
				return false;
			}
			StringBuilder text = new StringBuilder();
			Map<String, String> keys = new HashMap<>();
			String section = "CEL";
			while ((line = in.readLine()) != null && !(line = line.trim()).equals("[INTENSITY]")) {
				if (line.startsWith("["))
					section = line;
				else if (section.equals("[HEADER]") && line.contains("=")) {
					keys.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
					text.append(line).append('\n');
				}
			}
			if (!keys.containsKey("Cols") || !keys.containsKey("Rows")) {
				error = "The file " + fileName + " has no Cols and Rows in its [HEADER] section.";
				return false;
			}
			headerKeys = keys;
			header = text.toString();
			if (!withCells)
				return true;
			if (line == null) {
				error = "The file " + fileName + " has no [INTENSITY] section.";
				return false;
			}
			intensities = new float[getRows() * getCols()];
			while ((line = in.readLine()) != null && !(line = line.trim()).startsWith("[")) {
				if (line.isEmpty() || line.contains("="))
					continue;
				String[] f = line.split("\\s+");
				intensities[Integer.parseInt(f[1]) * getCols() + Integer.parseInt(f[0])] = Float.parseFloat(f[2]);
			}
			return true;
		}
		catch (IOException | RuntimeException ex) {
			error = "Unable to read " + fileName + ": " + ex;
			return false;
		}
	}

	public String getError() {
		return error;
	}

	/**
	 * The chip type is the name before ".1sq" in the DatHeader value, e.g. "Mapping10K_Xba142" from
	 * "... Mapping10K_Xba142.1sq ...".
	 */
	public String getChipType() {
		String dat = headerKeys.getOrDefault("DatHeader", "");
		int end = dat.indexOf(".1sq");
		if (end < 0)
			return "";
		int start = end;
		while (start > 0 && dat.charAt(start - 1) > ' ')
			start--;
		return dat.substring(start, end);
	}

	public String getHeader() {
		return header;
	}

	public int getCols() {
		return Integer.parseInt(headerKeys.get("Cols").trim());
	}

	public int getRows() {
		return Integer.parseInt(headerKeys.get("Rows").trim());
	}

	public int getCells() {
		return intensities.length;
	}

	public float getIntensity(int index) throws UnsignedOutOfLimitsException {
		if (index < 0 || index >= intensities.length)
			throw new UnsignedOutOfLimitsException("Cell index " + index + " out of range");
		return intensities[index];
	}

	/** The file is read whole and closed by read(), so nothing is left open. */
	public void close() {
	}

	public void clear() {
		error = null;
		header = null;
		headerKeys = null;
		intensities = null;
	}
}
