/*
 * Loads a reference for the log-ratio classes from the reference's stored stream. Header lines are
 * read first; the first line identifies the file format and the whole set rebuilds the config. The
 * bin groups are then read from the rest of the same stream. A missing stream, an unknown magic
 * line or an IOException is reported as a CompletionException.
 */
package bd.nexus.msbam;

import bd.common.io.Outputable;
import bd.domainentities.core.BamReference;
import bd.nexus.operations.bam.MultiscaleRefBamConsumer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

public class MsBamRefReader {

   public MsBamReferenceInfo read(final BamReference reference, final OrganismInfo organism) {

      final Option<Outputable> refStreamOption = reference.streamRefFile();
      if ( !refStreamOption.isDefined() ) {
         throw new CompletionException( "Missing MultiScale BAM reference (" + reference.getName() + ")" );
      }

      MsBamConfig config;
      MsBamBinGroups refBinGroups;

      // read header fields and reference data
      try ( final DataInputStream inputStream = new DataInputStream( refStreamOption.get().toStreamable().inputStream() ) ) {
         // Reading the header first leaves the stream positioned at the start of the bin-group
         // data.
         final ArrayList<String> headerLines = MsBamFileUtil.headerLinesFromInputStream( inputStream );
         final MsBamBinGroups.FileFormat fileFormat = MsBamBinGroups.FileFormat.fromMagicHeaderLine( headerLines.get( 0 ) );
         if ( fileFormat == null ) {
            throw new CompletionException( "MultiScale BAM reference has unrecognized magic header line (" + headerLines.get( 0 ) + ")" );
         }

         // reconstruct config from header-lines
         config = MsBamConfig.fromLines( headerLines );

         // The organism is converted for the bin groups, and the config read above must already
         // exist at this point.
         refBinGroups = new MsBamBinGroups( config, MultiscaleRefBamConsumer.getMsBamOrganism( organism ) );
         refBinGroups.readFromDataInputStream( inputStream, fileFormat, config );

      } catch ( IOException e ) {
         // Only the exception's message is carried into the CompletionException.
         throw new CompletionException( "MultiScale BAM: unable to read reference (" + reference.getName() + "): " + e.getMessage() );
      }

      return new MsBamReferenceInfo( config, refBinGroups );
   }
}
