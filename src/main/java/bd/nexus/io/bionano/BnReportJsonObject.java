/*
 * Gson target for a report whose fields are each wrapped in an object holding a single value. The
 * getters unwrap both levels, so a missing object along the path throws NullPointerException when
 * the getter runs.
 */
package bd.nexus.io.bionano;

import com.google.gson.annotations.SerializedName;

/**
 * Intermediate JSON class for GSON parsing
 */
@SuppressWarnings({
        "###TEMP### [CHECKSTYLE] [reason: lombok violations are false positives]",
        "###TEMP### [FINDBUGS] [reason: lombok violations are false positives]"
})
@lombok.Value
class BnReportJsonObject {
    private final BnJob job;
    // Maps the JSON key containing a space, which no Java field name can express.
    @SerializedName("CNV Statistics")
    private final BnCnvStatistics cnvStats;

    // Getters

    public int getJobId() {
        // Reads the job primary key from job.value.jobpk.value. If the key is missing, Gson leaves
        // the int at 0.
        return this.job.value.jobpk.value;
    }

    public String getSampleName() {
        return this.job.value.samplename.value;
    }

    public String getReference() {
        return this.job.value.reference.value;
    }

    public String getSex() {
        // Reached through the "CNV Statistics" object rather than job, unlike the other getters.
        return this.cnvStats.value.Sex.value;
    }

    public String getAccessVersion() {
        return this.job.value.access.value;
    }

    public String getSolveVersion() {
        return this.job.value.solve.value;
    }

    public String getJobType() {
        return this.job.value.operationname.value;
    }

    @lombok.Value
    private static class BnJob {
        private final BnJobValue value;
    }

    @lombok.Value
    private static class BnJobValue {
        private final BnWrappedInt jobpk;
        private final BnWrappedString samplename;
        private final BnWrappedString reference;
        private final BnWrappedString access;
        private final BnWrappedString solve;
        private final BnWrappedString operationname;

    }

    @lombok.Value
    private static class BnCnvStatistics {
        private final BnCnvStatsValue value;
    }

    @lombok.Value
    private static class BnCnvStatsValue {
        /**
         * The field is named Sex because, without an annotation, Gson matches the JSON key by
         * field name exactly.
         */
        private final BnWrappedString Sex;
    }

    @lombok.Value
    private static class BnWrappedInt {
        private final int value;
    }

    @lombok.Value
    private static class BnWrappedString {
        private final String value;
    }
}
