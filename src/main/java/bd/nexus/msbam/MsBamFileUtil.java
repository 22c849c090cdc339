package bd.nexus.msbam;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the text header of a MultiScale BAM reference file.
 */
class MsBamFileUtil {

   /**
    * Reads US-ASCII lines ended by '\n' up to and including the first empty line, which ends the
    * header; the stream is left at the first byte of the binary bin groups.
    */
   static ArrayList<String> headerLinesFromInputStream(final DataInputStream inputStream) throws IOException {
      final ArrayList<String> headerLines = new ArrayList<>();
      final ByteArrayOutputStream line = new ByteArrayOutputStream();
      while ( true ) {
         final int b = inputStream.read();
         if ( b == -1 ) {
            throw new EOFException( "end of file within header" );
         }
         if ( b != '\n' ) {
            line.write( b );
         } else if ( line.size() == 0 ) {
            return headerLines;
         } else {
            headerLines.add( line.toString( StandardCharsets.US_ASCII ) );
            line.reset();
         }
      }
   }
}
