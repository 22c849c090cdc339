package bd.nexus.msbam;

/**
 * The two pseudoautosomal regions of a chromosome, 1-based and inclusive.
 */
public class MsBamChromPar {

   public final int par1Start;
   public final int par1End;
   public final int par2Start;
   public final int par2End;

   public MsBamChromPar(final int par1Start, final int par1End, final int par2Start, final int par2End) {
      this.par1Start = par1Start;
      this.par1End = par1End;
      this.par2Start = par2Start;
      this.par2End = par2End;
   }
}
