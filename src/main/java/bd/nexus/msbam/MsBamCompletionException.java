package bd.nexus.msbam;

import legacy.bd.util.CompletionException;

/**
 * A MultiScale BAM failure that stops processing with a message for the user.
 */
public class MsBamCompletionException extends CompletionException {

   public MsBamCompletionException(final String message) {
      super( message );
   }
}
