/*
 * Collects the column header texts for Illumina data as constants, with their spaces and capitals
 * exactly as written, for example Log R Ratio and B Allele Freq, so other code can refer to them
 * by name.
 */
package bd.nexus.datatype;

public class IlluminaFileTypeConstants {

    public static final String ILLUM_NAME = "Sample Name";
    public static final String ILLUM_ID = "Sample ID";
    public static final String CHR = "Chr";
    public static final String POS = "Position";
    public static final String LR = "Log R Ratio";
    public static final String B_ALLELE_FREQ = "B Allele Freq";
    public static final String GC_SCORE = "GC Score";
    public static final String START = "Start";
    public static final String END = "End";
    public static final String SNP_NAME = "SNP Name";

}
