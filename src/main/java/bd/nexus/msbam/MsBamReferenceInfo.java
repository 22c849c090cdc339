/*
 * Bundles the reference config with the bin groups read from the reference file.
 */
package bd.nexus.msbam;

public class MsBamReferenceInfo {

   public final MsBamConfig config;
   final MsBamBinGroups refBinGroups;

   MsBamReferenceInfo(final MsBamConfig config, final MsBamBinGroups refBinGroups) {
      this.config = config;
      this.refBinGroups = refBinGroups;
   }
}
