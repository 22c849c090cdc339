/*
 * Immutable holder of seven values from a sample report. It is filled either from a parsed report
 * object or directly through the public constructor.
 */
package bd.nexus.io.bionano;

/**
 * Container for info which needs to be extracted from sample (BXDxxxxx) report
 * in Bionano Access application
 */
public class BnSampleInfo {
    private final int jobId;
    private final String sampleName;
    private final String reference;
    private final String sex;
    private final String accessVersion;
    private final String solveVersion;
    private final String jobType;

    /**
     * Calls every getter immediately, so a report missing any nested object fails here during
     * parsing rather than later.
     */
    BnSampleInfo(BnReportJsonObject parsedJson) {
        this.jobId = parsedJson.getJobId();
        this.sampleName = parsedJson.getSampleName();
        this.reference = parsedJson.getReference();
        this.sex = parsedJson.getSex();
        this.accessVersion = parsedJson.getAccessVersion();
        this.solveVersion = parsedJson.getSolveVersion();
        this.jobType = parsedJson.getJobType();
    }

    /**
     * Lets callers outside the package build an instance without JSON, because the report object
     * and its constructor are package-private.
     */
    public BnSampleInfo(int jobId, String sampleName, String reference, String sex, String accessVersion,
            String solveVersion, String jobType) {
        this.jobId = jobId;
        this.sampleName = sampleName;
        this.reference = reference;
        this.sex = sex;
        this.accessVersion = accessVersion;
        this.solveVersion = solveVersion;
        this.jobType = jobType;
    }

    public int getJobId() {
        return this.jobId;
    }

    public String getSampleName() {
        return this.sampleName;
    }

    public String getReference() {
        return this.reference;
    }

    public String getSex() {
        return this.sex;
    }

    public String getAccessVersion() {
        return this.accessVersion;
    }

    public String getSolveVersion() {
        return this.solveVersion;
    }

    public String getJobType() {
        return this.jobType;
    }
}
