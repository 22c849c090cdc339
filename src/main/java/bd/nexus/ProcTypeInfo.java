/*
 * Holds the processing settings found for a sample. That is either an NCN processing type alone,
 * or the DNA, file and SNV processing types, with null for any type not found.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.settings.ncn.NCNProcessingType;

import scala.Option;

public class ProcTypeInfo {
	public final DNAProcessingType dnaProcType;
	public final FileProcessingType fileProcType;
	public final SNVProcessingType snvProcType;
	public final NCNProcessingType ncnProcessingType;

	private ProcTypeInfo(Option<DNAProcessingType> dnaProcOption, Option<FileProcessingType> fileProcOption,
			Option<SNVProcessingType> snvProcOption) {
		// Empty options become null fields, so callers test each field for null.
		dnaProcType = dnaProcOption.isDefined() ? dnaProcOption.get() : null;
		fileProcType = fileProcOption.isDefined() ? fileProcOption.get() : null;
		snvProcType = snvProcOption.isDefined() ? snvProcOption.get() : null;
		ncnProcessingType = null;
	}

	private ProcTypeInfo(NCNProcessingType ncnProcessingType) {
		dnaProcType = null;
		fileProcType = null;
		snvProcType = null;
		this.ncnProcessingType = ncnProcessingType;
	}

	/**
	 * All four fields are null; empty returns this one shared instance.
	 */
	private static ProcTypeInfo emptySingleton = new ProcTypeInfo(Option.empty(), Option.empty(), Option.empty());

	public static ProcTypeInfo empty() {
		return emptySingleton;
	}

	public static ProcTypeInfo create(Sample sample) {
		// Samples with NCN settings take only this branch, and their other three types stay null.
		if (sample.dnaData().hasNCNSettings()) {
			Option<NCNProcessingType> ncnSettingOption =
					DNAProcessingTypes.getNCNProcessingSettings(sample.dnaData().streamNCNSettings(), "nexus copy number sample",
							"[not defined]");
			// Assumes the lookup found a setting; Scala's Option.get throws NoSuchElementException
			// on an empty option.
			return new ProcTypeInfo(ncnSettingOption.get());

		}

		Option<DNAProcessingType> opt = DNAProcessingTypes.getDNAProcessingType(sample);
		Option<FileProcessingType> fopt = FileProcessingTypes.getFileProcessingType(sample.dnaData());
		Option<SNVProcessingType> sopt = SNVProcessingTypes$.MODULE$.getProcessingType(sample, NexusUser.user().systemDataStore());
		return new ProcTypeInfo(opt, fopt, sopt);
	}
}
