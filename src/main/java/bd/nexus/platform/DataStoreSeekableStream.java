/*
 * Backs the base class's block-reading seekable stream with a DataStore. The base class calls
 * loadContentLength once, lazily, for length() and eof(). For each block it reads, it calls
 * loadRange with the current position and the bytes left, capped at the request. It copies that
 * block and closes the resource before advancing its position.
 */
package bd.nexus.platform;

import bd.common.io.Outputable;
import bd.common.io.UserMessageException;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.io.NotFoundException;

import htsjdk.samtools.util.RuntimeIOException;

import java.io.InputStream;

import scala.Option;

/**
 * For use with htsjdk, delegating to a DataStore for reading,
 * uses the DataStore to read-once blocks of data.
 */
public class DataStoreSeekableStream extends RemoteSeekableStream {
  private final DataStore dataStore;
  private final Path path;

  public DataStoreSeekableStream(DataStore dataStore, Path path) {
    this.dataStore = dataStore;
    this.path = path;
  }

  @Override
  long loadContentLength() { 
  	try {
  		// A UserMessageException from the store is rethrown as the unchecked RuntimeIOException,
  		// because this override declares no checked exceptions.
  		return dataStore.streamLength(path); 
  	}
  	catch (UserMessageException e) {
  		throw new RuntimeIOException(e);
  	}
  }

  @Override
  StreamResource loadRange(long start, long length) {
  	// An empty Option means the store gave no content for this range, and that ends in
  	// NotFoundException rather than an end-of-stream result.
  	Option<Outputable> optOut = dataStore.stream(path, start, length);
  	if (optOut.isDefined()) {
  		final Outputable outputable = optOut.get();
	    return new StreamResource() {
	      @Override
	      public InputStream getStream() {
	        return outputable.toStreamable().inputStream();
	      }
	      @Override
	      public void close() {
	      }
	    };	    	
    } else
    	throw new NotFoundException();
  }

  @Override
  public String getSource() {
    // The source name is the key of the path's last entry.
    return path.entries().last().key();
  }

}
