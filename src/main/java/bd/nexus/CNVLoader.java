/*
 * Reads tab-separated copy-number-variant files into a ValuedGenome of regions, each valued by its
 * variation type. It also records each row's other columns as annotations keyed by chromosome
 * region. loadCNVs inspects the header to pick a column layout and checks the required columns. It
 * then streams the rows through a CnvParser into create, which builds the region list and fills
 * the caller's annotation Creator as it goes. Creator.create produces an ExplicitAnnotationMap
 * that answers lookups by key and by tag, and CnvAnnotTableModel shows chosen annotation columns
 * for a list of regions as a Swing table.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.DefaultTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.FileFormatException;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.Array;
import legacy.bd.util.Fun;
import legacy.bd.util.MappingIterable;
import legacy.bd.util.Maps;
import legacy.bd.util.SmallMap;

/**
 * A class to read and process custom CNVs into ValuedRegion lists.
 * 
 * Also provides access to annotations for the CNVs, and provides an explicit table model to view these.
 */
public class CNVLoader {

	/**
	 * Supplies the chromosome names that create uses to filter rows and that loadCNVs uses to
	 * build the chromosome lookup.
	 */
	private OrganismInfo organism;

	/**
	 * A mapping between chromosome regions and arbitrary annotations.
	 * 
	 * Purpose: (1) chromosome annotations, (2) chromosome->symbol->annotation (3) annotation->chromosome
	 */
	public static class ExplicitAnnotationMap<T> {

		/**
		 * Per-key map from annotation name to raw value; a value may hold several tags when
		 * compositeAnnotations is set.
		 */
		private final Map<T, Map<String, String>> underlying;
		/**
		 * Union of annotation names across all keys, kept sorted, which getAnnotationNames
		 * reorders for display.
		 */
		private final TreeSet<String> annotationNames;
		/**
		 * When true, extractTags splits values on ", " into separate tags; otherwise a whole value
		 * is one tag.
		 */
		private final boolean compositeAnnotations;

		private ExplicitAnnotationMap(
				Map<T, Map<String, String>> annots,
				TreeSet<String> annotNames,
				boolean hasComposite) {
			this.underlying = annots;
			this.annotationNames = annotNames;
			this.compositeAnnotations = hasComposite;
		}

		/**
		 * Returns null for a key with no annotations.
		 */
		public Map<String, String> get(T symbol) {
			return underlying.get(symbol);
		}

		/**
		 * For specified keys, finds annotations for specified annotation type. Keys without an annotation map to an empty set.
		 */
		public Map<T, Set<String>> getAnnotations(String kind, Set<T> keys) {
			// Every requested key gets an entry, so the result has keys.size() entries even where
			// getValue returns null.
			Map<T, Set<String>> result = new HashMap<>(2 * keys.size());
			for (T key : keys) {
				String s = getValue(key, kind);
				result.put(key, extractTags(s));
			}
			return result;
		}

		/**
		 * Inverts the per-key tag sets through Maps.setInvert over all keys, giving tag to keys.
		 */
		public Map<String, Set<T>> termToSymbol(String kind) {
			return Maps.setInvert(getAnnotations(kind));
		}

		public Map<String, Set<T>> termToSymbol(String kind, Set<T> symbols) {
			return Maps.setInvert(getAnnotations(kind, symbols));
		}

		public Map<T, Set<String>> getAnnotations(String kind) {
			return getAnnotations(kind, allKeys());
		}

		/**
		 * Finds all keys that contain given annotation for given kind.
		 */
		public Set<T> getKeysWithAnnotation(String kind, String value) {
			Set<T> result = new HashSet<>();
			// Scans every key, so the cost grows with the size of the map.
			for (T key : allKeys()) {
				Map<String, String> annots = get(key);
				String s = annots.get(kind);
				if (s == null) {
					continue;
				}
				// A cheap substring test rejects most values before extractTags splits them. A
				// substring match alone is not enough, since value "abc" also sits inside tag
				// "abcd", so the exact tag test below decides.
				if (!s.contains(value)) {
					continue;
				}
				if (extractTags(s).contains(value)) {
					result.add(key);
				}
			}
			return result;
		}

		public Set<T> allKeys() {
			return underlying.keySet();
		}

		/**
		 * Turns a raw value into a tag set; null gives an empty set. With composite on, "a, b"
		 * gives {a, b}, " x " gives {x}, and "  " gives the empty set.
		 */
		private Set<String> extractTags(String s) {
			if (s == null) {
				return Collections.emptySet();
			}
			if (compositeAnnotations) {
				String[] elems = s.split(", ");
				// A lone element is trimmed before use, while elements of a longer split are kept
				// as they are once blank ones are dropped.
				if (elems.length == 1) {
					String val = elems[0].trim();
					if (val.length() == 0) {
						return Collections.emptySet();
					} else {
						return Collections.singleton(val);
					}
				}
				Set<String> tags = new HashSet<>(2 * elems.length);
				for (String e : elems) {
					if (!e.trim().equals("")) {
						tags.add(e);
					}
				}
				return tags;
			} else {
				return Collections.singleton(s);
			}
		}

		/**
		 * Null when either the key or the annotation name is absent.
		 */
		public String getValue(T key, String annotName) {
			Map<String, String> extAnnot = get(key);
			return extAnnot == null ? null : extAnnot.get(annotName);
		}

		public static final String NAME = "Name";
		public static final String DESCRIPTION = "Description";
		public static final String LOCUS_LINK_ID = "LocusLink ID";
		public static final String GENE_SYMBOL = "Gene Symbol";

		/**
		 * Returns annotation column names, placing most useful names near front for display purposes.
		 */
		public String[] getAnnotationNames() {
			// Starts from the sorted names, so {Description, Gene Symbol, LocusLink ID, Name}
			// becomes [Name, Description, Gene Symbol, LocusLink ID].
			ArrayList<String> allColumns = new ArrayList<>(annotationNames);

			int dest = 0;
			int index = allColumns.indexOf(NAME);
			if (index >= 0) {
				allColumns.add(dest++, allColumns.remove(index));
			}

			index = allColumns.indexOf(DESCRIPTION);
			if (index >= 0) {
				// dest is 1 only if Name was moved, so Description lands right after Name, or
				// first when Name is absent.
				allColumns.add(dest, allColumns.remove(index));
			}

			index = allColumns.indexOf(LOCUS_LINK_ID);
			if (index >= 0) {
				// LocusLink ID goes to the end rather than the front.
				allColumns.remove(index);
				allColumns.add(LOCUS_LINK_ID);
			}

			return allColumns.toArray(new String[0]);
		}

		public static <T> ExplicitAnnotationMap<T> merge(Collection<ExplicitAnnotationMap<T>> maps) {
			// No maps yields an empty composite map; a single map is returned as the same
			// instance.
			if (maps.isEmpty()) {
				return new ExplicitAnnotationMap<T>(new HashMap<T, Map<String, String>>(0), new TreeSet<String>(), true);
			}
			if (maps.size() == 1) {
				return maps.iterator().next();
			}

			Map<T, Map<String, String>> underlying = new HashMap<>();
			TreeSet<String> annotNames = new TreeSet<>();
			for (ExplicitAnnotationMap<T> map : maps) {
				// A key present in several maps keeps the annotations of the last map iterated;
				// the merged map always treats values as composite.
				underlying.putAll(map.underlying);
				annotNames.addAll(map.annotationNames);
			}
			return new ExplicitAnnotationMap<>(underlying, annotNames, true);
		}

		@Override
		public String toString() {
			return getClass().getName() + Array.toString(getAnnotationNames());
		}

		/**
		 * Collects annotations per key and builds an ExplicitAnnotationMap from them. Names and
		 * values pass through getCached, so equal strings share one instance.
		 */
		public static class Creator<T extends Comparable<T>> {
			HashMap<T, Map<String, String>> underlying = new HashMap<>(1000);
			TreeSet<String> annotationNames = new TreeSet<>();
			private boolean compositeAnnotations;
			/**
			 * Pool of every name and value seen, so a repeated string maps back to its first
			 * instance.
			 */
			private Map<String, String> cached = new HashMap<>(1000);
			/**
			 * allChars counts the characters of every string passed to getCached, while realChars
			 * counts only those first added to the pool; the gap between them shows how much
			 * sharing occurred.
			 */
			public int allChars, realChars;

			public Creator(OrganismInfo organismInfo, boolean hasComposite) {
				this.compositeAnnotations = hasComposite;
				this.organismInfo = organismInfo;
			}

			public ExplicitAnnotationMap<T> create() {
				return new ExplicitAnnotationMap<T>(new SmallMap<T, Map<String, String>>(underlying), annotationNames, compositeAnnotations);
			}

			/**
			 * Setting a key twice replaces its earlier annotations, but the names from both calls
			 * stay in annotationNames.
			 */
			public void setAnnotations(T key, Map<String, String> annots) {
				Map<String, String> cachedMap = new HashMap<>(2 * annots.keySet().size());
				for (String name : annots.keySet()) {
					cachedMap.put(getCached(name), getCached(annots.get(name)));
				}
				underlying.put(key, new SmallMap<>(cachedMap));
				annotationNames.addAll(cachedMap.keySet());
			}

			/**
			 * Returns the first instance stored for an equal string. Passing "Gain" three times
			 * adds 12 to allChars and 4 to realChars.
			 */
			private String getCached(String text) {
				allChars += text.length();
				String result = cached.get(text);
				if (result == null) {
					cached.put(text, text);
					realChars += text.length();
					return text;
				}
				return result;
			}

			/**
			 * Read by loadCNVs when it constructs the parser.
			 */
			OrganismInfo organismInfo;
		}

	}

	/**
	 * Has one row per region in vrList and one column per known CNV annotation name that the map
	 * contains.
	 */
	public static class CnvAnnotTableModel extends DefaultTableModel {

		// version 1 column names
		public static final String PUBMED_ID = "PubMedID";
		public static final String VARIATION_ID = "VariationID";
		public static final String REFERENCE = "Reference";
		public static final String METHOD_PLATFORM = "Method/platform";
		public static final String GAIN = "Gain";
		public static final String LOSS = "Loss";
		public static final String TOTAL_GAIN_LOSS_INV = "TotalGainLossInv";
		public static final String SAMPLE_SIZE = "SampleSize";

		// version 2 column names
		public static final String PUBMED_ID_V2 = "pubmedid";
		public static final String VARIATION_ID_V2 = "variantaccession";
		public static final String REFERENCE_V2 = "reference";
		public static final String METHOD_PLATFORM_V2 = "method";
		public static final String GAIN_V2 = "observedgains";
		public static final String LOSS_V2 = "observedlosses";
		public static final String TOTAL_GAIN_LOSS_INV_V2 = "TotalGainLossInv";
		public static final String SAMPLE_SIZE_V2 = "samplesize";

		private String[] columns;
		private ArrayList<String> columnList;
		private ExplicitAnnotationMap<ChromosomeRegion> annotMap;
		private ValuedRegionList<String> vrList;

		public CnvAnnotTableModel(ExplicitAnnotationMap<ChromosomeRegion> annotationMap, ValuedRegionList<String> relevantCNVs) {
			this.annotMap = annotationMap;
			this.vrList = relevantCNVs;

			columnList = new ArrayList<>();
			// Only version 1 names are listed, in this display order; retainAll drops those the
			// annotation map never saw and keeps the order of the rest.
			columnList.addAll(Arrays.asList(new String[] { VARIATION_ID, REFERENCE, METHOD_PLATFORM, GAIN, LOSS, TOTAL_GAIN_LOSS_INV,
					SAMPLE_SIZE, PUBMED_ID }));
			columnList.retainAll(Arrays.asList(annotationMap.getAnnotationNames()));
			columns = columnList.toArray(new String[0]);
		}

		@Override
		public int getRowCount() {
			// DefaultTableModel's constructor asks for the row count before vrList is set.
			return vrList == null ? 0 : vrList.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columns[columnIndex];
		}

		// The variation, reference, method and pubmed columns are text; the others are numbers.
		private boolean isTextColumn(int columnIndex) {
			return Arrays.asList(VARIATION_ID, REFERENCE, METHOD_PLATFORM, PUBMED_ID).contains(columns[columnIndex]);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Numeric columns report Integer so that a JTable can pick number rendering for them.
			if (isTextColumn(columnIndex)) {
				return String.class;
			}
			return Integer.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// An unset list or an out-of-range row or column gives null instead of throwing.
			if (vrList == null) {
				return null;
			}
			if (rowIndex < 0 || rowIndex >= vrList.size()) {
				return null;
			}
			if (columnIndex < 0 || columnIndex >= columns.length) {
				return null;
			}
			ChromosomeRegion chrReg = vrList.get(rowIndex).getRegion();

			// Looks values up by the row's region, the same key that CnvParser.evaluate used when
			// storing annotations.
			String val = annotMap.getValue(chrReg, columns[columnIndex]);
			if (isTextColumn(columnIndex)) {
				return val;
			}
			// Blank numeric cells, such as the empty TotalGainLossInv stored for version 2 files,
			// show as null.
			if (val == null || "".equals(val.trim())) {
				return null;
			}
			return extractNumber(val);
		}

		/**
		 * Parses a string as an integer, ignoring a trailing percent sign.
		 * 
		 * @return an Integer, or null if the string is not a number
		 */
		private Integer extractNumber(String s) {
			s = s.trim();
			// " 45% " trims to "45%" and then to "45", giving 45, while "n/a" gives null.
			if (s.endsWith("%")) {
				s = s.substring(0, s.length() - 1);
			}
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				return null;
			}
		}

		/**
		 * Finds a column name's position among the displayed columns with Array.find.
		 */
		public int getColumnIndex(String columnName) {
			return Array.find(columns, columnName);
		}
	}

	public CNVLoader(OrganismInfo organism) {
		this.organism = organism;
	}

	/**
	 * Turns rows into regions one at a time through rowConverter; any row the converter maps to
	 * null is skipped.
	 */
	private <T> ValuedGenome<T> create(
			Iterable<Map<String, String>> iter,
			Fun<Map<String, String>, ValuedRegion<T>> rowConverter,
			boolean checkKeyUniqueness) {
		MappingIterable<Map<String, String>, ValuedRegion<T>> source = MappingIterable.create(iter, rowConverter);
		Set<T> alreadyUsed = new HashSet<>(1000);
		// Used only when checkKeyUniqueness is set; entries on chromosomes the organism lacks are
		// then dropped.
		Set<String> chroms = new HashSet<>(Arrays.asList(organism.chromosomeNames()));

		ValuedRegionListBuilder<T> regions = ValuedRegionLists.create(organism, 1000);
		for (ValuedRegion<T> entry : source) {
			if (entry == null) {
				continue;
			}
			// With the check on, the first entry for each value wins and later ones with the same
			// value are skipped. loadCNVs passes false, so every row sharing a variation type is
			// kept.
			if (checkKeyUniqueness
					&& (alreadyUsed.contains(entry.getValue()) || !chroms.contains(entry.chromosome())))
			{
				continue;
			}
			regions.add(entry);
			if (checkKeyUniqueness) {
				alreadyUsed.add(entry.getValue());
			}
		}
		return new ValuedGenome<>(organism, regions.extract());
	}

	/**
	 * Maps one CNV file row to a region valued by its variation type and records the row's
	 * annotations. Subclasses differ only in chromosome lookup and extra annotations.
	 */
	private static abstract class CnvParser {
		protected String nameChr;
		protected String nameStart;
		protected String nameEnd;
		protected String nameVariationType;
		/**
		 * Chromosome name to index, built from the organism's chromosome names.
		 */
		protected Map<String, Integer> nameToInd;
		/**
		 * columnsIn[i] is the file column whose value is stored under the name columnsOut[i].
		 */
		protected String[] columnsIn;
		protected String[] columnsOut;
		/**
		 * Starts as the four required column names; loadCNVs removes the header's names and fails
		 * if any remain.
		 */
		public Set<String> missingColumns;
		OrganismInfo organismInfo;

		public CnvParser(OrganismInfo organismInfo,
				Map<String, Integer> nameToInd,
				String[] columnsIn,
				String[] columnsOut,
				String nameChr,
				String nameStart,
				String nameEnd,
				String nameVariationType)
		{
			this.organismInfo = organismInfo;
			this.nameToInd = nameToInd;
			this.columnsIn = columnsIn;
			this.columnsOut = columnsOut;
			this.nameChr = nameChr;
			this.nameStart = nameStart;
			this.nameEnd = nameEnd;
			this.nameVariationType = nameVariationType;
			this.missingColumns = new TreeSet<>(Arrays.asList(nameChr, nameStart, nameEnd, nameVariationType));
		}

		abstract Integer getChromosomeIndex(Map<String, String> val, String chrom);

		abstract void putExtra(Map<String, String> annots);

		public ValuedRegion<String> evaluate(Map<String, String> val,
				ExplicitAnnotationMap.Creator<ChromosomeRegion> annotCreator) {
			// An unknown chromosome gives null, which create skips, so that row yields neither a
			// region nor annotations.
			Integer intChr = getChromosomeIndex(val, nameChr);
			if (intChr == null) {
				return null;
			}
			// Start and end are parsed as doubles; a non-numeric value throws
			// NumberFormatException and ends the load.
			ValuedRegion<String> vr = ValuedRegions.create(organismInfo, intChr,
					Double.parseDouble(val.get(nameStart)),
					Double.parseDouble(val.get(nameEnd)), val.get(nameVariationType));
			Map<String, String> annots = new HashMap<>();
			// Copies only the columns present in the row. Because columnsOut is the version 1
			// list, a version 2 "observedgains" value is stored as "Gain".
			for (int i = 0; i < columnsIn.length; i++) {
				String v = val.get(columnsIn[i]);
				if (v != null) {
					annots.put(columnsOut[i], v);
				}
			}
			putExtra(annots);
			// Annotations are keyed by region, so when two rows share a region, the later row's
			// annotations remain.
			annotCreator.setAnnotations(vr.getRegion(), annots);
			return vr;
		}

		/**
		 * Wraps evaluate so create can apply it row by row through MappingIterable, filling
		 * annotCreator as the rows are read.
		 */
		public Fun<Map<String, String>, ValuedRegion<String>> createParser(
				final ExplicitAnnotationMap.Creator<ChromosomeRegion> annotCreator) {
			return new Fun<Map<String, String>, ValuedRegion<String>>() {

				@Override
				public ValuedRegion<String> eval(Map<String, String> val) {
					return evaluate(val, annotCreator);
				}
			};
		}
	}

	/**
	 * Version 1 layout, in which chromosome cells hold full organism chromosome names and no extra
	 * annotations are added.
	 */
	private static class CnvParserV1 extends CnvParser {
		public CnvParserV1(OrganismInfo organismInfo,
				Map<String, Integer> nameToInd,
				String[] columnsIn,
				String[] columnsOut,
				String nameChr,
				String nameStart,
				String nameEnd,
				String nameVariationType)
		{
			super(organismInfo, nameToInd, columnsIn, columnsOut, nameChr, nameStart, nameEnd, nameVariationType);
		}

		@Override
		Integer getChromosomeIndex(Map<String, String> val, String chrom) {
			// The chromosome cell must match an organism chromosome name exactly.
			return nameToInd.get(val.get(chrom));
		}

		@Override
		void putExtra(Map<String, String> annots) {
			// nothing to do
		}
	}

	/**
	 * Version 2 layout, in which chromosome cells lack the chr prefix and a blank TotalGainLossInv
	 * annotation is added.
	 */
	private static class CnvParserV2 extends CnvParser {
		public CnvParserV2(OrganismInfo organismInfo,
				Map<String, Integer> nameToInd,
				String[] columnsIn,
				String[] columnsOut,
				String nameChr,
				String nameStart,
				String nameEnd,
				String nameVariationType)
		{
			super(organismInfo, nameToInd, columnsIn, columnsOut, nameChr, nameStart, nameEnd, nameVariationType);
		}

		@Override
		Integer getChromosomeIndex(Map<String, String> val, String chrom) {
			// A cell of "1" is looked up as "chr1".
			return nameToInd.get("chr" + val.get(chrom));
		}

		@Override
		void putExtra(Map<String, String> annots) {
			// the total gain/loss value is always reported as empty
			annots.put("TotalGainLossInv", "");
		}
	}

	/**
	 * Reads the whole file into a genome, adding each row's annotations to annotCreator. Throws
	 * FileFormatException when a required column is missing.
	 */
	public ValuedGenome<String> loadCNVs(Reader reader,
			ExplicitAnnotationMap.Creator annotCreator)
			throws FileFormatException {

		TabbedKeyValueStream stream = new TabbedKeyValueStream(-1L, reader, null, true);
		try {
		Set<String> headerKeys = stream.keys();

		// The presence of the "variantaccession" column alone selects the version 2 layout and its
		// column names.
		boolean isV2 = headerKeys.contains(
				CnvAnnotTableModel.VARIATION_ID_V2);

		String[] columnsV1 = {
				CnvAnnotTableModel.REFERENCE,
				CnvAnnotTableModel.METHOD_PLATFORM,
				CnvAnnotTableModel.GAIN,
				CnvAnnotTableModel.LOSS,
				CnvAnnotTableModel.TOTAL_GAIN_LOSS_INV,
				CnvAnnotTableModel.PUBMED_ID,
				CnvAnnotTableModel.VARIATION_ID,
				CnvAnnotTableModel.SAMPLE_SIZE };

		String[] columnsV2 = {
				CnvAnnotTableModel.REFERENCE_V2,
				CnvAnnotTableModel.METHOD_PLATFORM_V2,
				CnvAnnotTableModel.GAIN_V2,
				CnvAnnotTableModel.LOSS_V2,
				CnvAnnotTableModel.TOTAL_GAIN_LOSS_INV_V2,
				CnvAnnotTableModel.PUBMED_ID_V2,
				CnvAnnotTableModel.VARIATION_ID_V2,
				CnvAnnotTableModel.SAMPLE_SIZE_V2
		};

		// Both layouts store annotations under version 1 names, which are the names
		// CnvAnnotTableModel displays.
		String[] columnsOut = columnsV1;

		Map<String, Integer> nameToInd = Maps.indexMap(organism.chromosomeNames());

		// note: parsers assume that columnsV1 and columnsV2 order will not change
		CnvParser parser = isV2
				? new CnvParserV2(annotCreator.organismInfo, nameToInd, columnsV2, columnsOut, "chr", "start", "end", "varianttype")
				: new CnvParserV1(annotCreator.organismInfo, nameToInd, columnsV1, columnsOut, "Chr", "Start", "End", "VariationType");

		// What remains after removing the header names are the required columns the file lacks; a
		// version 1 file without "End" leaves [End].
		parser.missingColumns.removeAll(headerKeys);
		if (!parser.missingColumns.isEmpty()) {
			throw new FileFormatException("Incorrect format for CNV file \"\".\n"
					+ "Missing required column(s) " + parser.missingColumns + ".\n"
					+ "Delete the file from the customcnv folder or correct it and restart Nexus");
		}

		// create reads every row before returning, so the finally block can close the stream
		// afterwards.
		return create(stream, parser.createParser(annotCreator), false);
		} finally {
			stream.close();
		}
	}

	/**
	 * Opens Organisms/<species>/<build>/<fileName> from the user's resource store and loads it as
	 * CNVs for that organism.
	 */
	public static ValuedGenome<String> load(OrganismInfo org, ExplicitAnnotationMap.Creator annotCreator,
			String fileName) throws FileFormatException {
		String species = org.species();
		String build = org.build();
		String path = "Organisms/" + species + "/" + build + "/" + fileName;

		CNVLoader loader = new CNVLoader(org);
		return loader.loadCNVs(
				NexusUser.user().resourceStore().stream(path).get().toStreamable().reader(),
				annotCreator);
	}

}
