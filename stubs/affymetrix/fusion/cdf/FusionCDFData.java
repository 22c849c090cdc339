// Stands in for the Affymetrix Fusion SDK's affymetrix.fusion.cdf.FusionCDFData (no registry serves
// that SDK). Reads the text (GCOS ASCII) CDF layout: [CDF], [Chip] (Name=, Cols=), optional [QCn]
// sections (skipped), then per probe set a [UnitN] section (Name=, NONE for a unit named by its
// first block) and its [UnitN_BlockM] groups, each with CellHeader= naming the tab-separated columns
// (X, Y, PBASE, TBASE among them) and one CellK= line per cell. Probe sets are indexed in file order.
package affymetrix.fusion.cdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FusionCDFData {
	private String fileName;
	private String error;
	private String chipType;
	private FusionCDFFileHeader header;
	private List<String> names;
	private List<List<List<FusionCDFProbeInformation>>> units;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean read() {
		clear();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line = in.readLine();
			if (line == null || !line.trim().equals("[CDF]")) {
				error = "The file " + fileName + " is not a text CDF file.";
				return false;
			}
			names = new ArrayList<>();
			units = new ArrayList<>();
			String section = "";
			List<String> cellHeader = null;
			List<FusionCDFProbeInformation> group = null;
			int cols = 0;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					section = line;
					if (section.matches("\\[Unit\\d+\\]")) {
						names.add(null);
						units.add(new ArrayList<>());
					} else if (section.matches("\\[Unit\\d+_Block\\d+\\]")) {
						group = new ArrayList<>();
						units.get(units.size() - 1).add(group);
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String key = line.substring(0, eq), value = line.substring(eq + 1);
				if (section.equals("[Chip]") && key.equals("Name"))
					chipType = value;
				else if (section.equals("[Chip]") && key.equals("Cols"))
					cols = Integer.parseInt(value.trim());
				else if (section.startsWith("[Unit") && key.equals("Name")) {
					int last = names.size() - 1;
					if (names.get(last) == null || names.get(last).equals("NONE"))
						names.set(last, value);
				} else if (section.contains("_Block") && key.equals("CellHeader"))
					cellHeader = Arrays.asList(value.split("\t"));
				else if (section.contains("_Block") && key.matches("Cell\\d+")) {
					String[] f = value.split("\t");
					FusionCDFProbeInformation cell = new FusionCDFProbeInformation();
					cell.x = Integer.parseInt(f[cellHeader.indexOf("X")]);
					cell.y = Integer.parseInt(f[cellHeader.indexOf("Y")]);
					cell.pbase = f[cellHeader.indexOf("PBASE")].charAt(0);
					cell.tbase = f[cellHeader.indexOf("TBASE")].charAt(0);
					group.add(cell);
				}
			}
			if (chipType == null)
				chipType = new File(fileName).getName().replaceFirst("\\.[^.]*$", "");
			header = new FusionCDFFileHeader(cols, units.size());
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

	public String getChipType() {
		return chipType;
	}

	public FusionCDFFileHeader getHeader() {
		return header;
	}

	public String getProbeSetName(int index) {
		return names.get(index);
	}

	public void getProbeSetInformation(int index, FusionCDFProbeSetInformation info) {
		info.groups = units.get(index);
	}

	public void clear() {
		error = null;
		chipType = null;
		header = null;
		names = null;
		units = null;
	}
}
