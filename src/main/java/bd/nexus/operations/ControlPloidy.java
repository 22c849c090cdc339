/*
 * Gives the number of copies of X and Y, and of their pseudoautosomal (PAR) parts, assumed for the
 * control sample in copy number calculations. Each constant implements the abstract X and Y rules.
 * The PAR methods fall back to those same rules, and only FROM_GENDER_PAR_AWARE overrides them.
 * fromFileType picks a constant by matching a file type name against known type names, and falls
 * back to FROM_GENDER when none match.
 */
package bd.nexus.operations;

import bd.nexus.datatype.AffyCelFileType;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.GTCFileType;
import bd.nexus.datatype.GxACytoFileType;
import bd.nexus.datatype.IlluminaFileType;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;

import legacy.bd.cgh.model.Gender;

/**
 * Used to codify the ways in which ploidy is derived for the
 * control (i.e. normal) sample. Used in the copy number
 * calculation.
 */
public enum ControlPloidy {

  /**
   * Fixed values, whatever the gender: two X copies and one Y copy.
   */
  SNP_ARRAY {
    int ploidyForX(Gender controlGender) { return 2; }
    int ploidyForY(Gender controlGender) { return 1; }
  },

  /**
   * Treats X and Y like autosomes, with two copies each for any gender.
   */
  AUTOSOMAL {
    int ploidyForX(Gender controlGender) { return 2; }
    int ploidyForY(Gender controlGender) { return 2; }
  },

  FROM_GENDER {
    // Only Male gives one X copy; Female, any other value and null give two.
    int ploidyForX(Gender controlGender) { return controlGender == Gender.Male ? 1 : 2; }
    int ploidyForY(Gender controlGender) {
      // Male gives 1 and Female gives 0, but any other value, including null, gives 2, so an
      // unknown control gender is treated as diploid.
      return controlGender == Gender.Male ? 1 :
             controlGender == Gender.Female ? 0 :
             2;
    }
  },

  FROM_GENDER_PAR_AWARE {
    int ploidyForX(Gender controlGender) {
      return FROM_GENDER.ploidyForX(controlGender);
    }
    int ploidyForY(Gender controlGender) {
      return FROM_GENDER.ploidyForY(controlGender);
    }
    int ploidyForParX(Gender controlGender) { return 2; }
    // In PAR Y the gender only matters when it is absent: null gives 2, and every known gender,
    // Male included, gives 0.
    int ploidyForParY(Gender controlGender) { return controlGender == null ? 2 : 0; }
  };

  abstract int ploidyForX(Gender controlGender);
  abstract int ploidyForY(Gender controlGender);

  /**
   * Default PAR rules reuse the non-PAR rules, so for SNP_ARRAY, AUTOSOMAL and FROM_GENDER a PAR
   * has the same ploidy as the rest of the chromosome.
   */
  int ploidyForParX(Gender controlGender) { return ploidyForX(controlGender); }
  int ploidyForParY(Gender controlGender) { return ploidyForY(controlGender); }

  public static ControlPloidy fromFileType(String fileTypeName) {
    // equals is called on fileTypeName, so a null name throws NullPointerException rather than
    // falling through to FROM_GENDER.
    if (fileTypeName.equals(AffyCelFileType.NAME()) ||
        fileTypeName.equals(IlluminaFileType.NAME()) ||
        fileTypeName.equals(GTCFileType.NAME()) ||
        fileTypeName.equals(GxACytoFileType.NAME())) {
      return ControlPloidy.SNP_ARRAY;
    }
    if (fileTypeName.equals(BAMSelfRefFileType.NAME()) ||
        fileTypeName.equals(OgmBamSelfRefFileType.NAME())) {
      return ControlPloidy.AUTOSOMAL;
    }
    if (fileTypeName.equals(BAMMultiscaleFileType.NAME()) ||
        fileTypeName.equals(OgmBamMsrFileType.NAME())) {
      return ControlPloidy.FROM_GENDER_PAR_AWARE;
    }
    return ControlPloidy.FROM_GENDER;
  }
}
