/*
 * Parses the process's stdout as JSON positions through an IAEParser created by consumeJson,
 * exposing its header and closing it when done.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEHeader;
import bd.dbentities.io.iae.gson.IAEParser;
import bd.dbentities.io.iae.gson.IAEPosition;

import com.google.gson.ExclusionStrategy;

import java.io.IOException;
import java.io.InputStream;

class VcfCmdJsonConsumer {

    private IAEParser parser;
    private final ExclusionStrategy exclusionStrategy;

    VcfCmdJsonConsumer(ExclusionStrategy exclusionStrategy) {
        this.exclusionStrategy = exclusionStrategy;
    }

    /**
     * Valid only after consumeJson, which creates the parser.
     */
    public IAEHeader getHeader() {
        return parser.getHeader();
    }

    Iterable<IAEPosition> consumeJson(InputStream in) throws IOException {
        parser = new IAEParser();
        return parser.beginPositions(in, exclusionStrategy, false);
    }

    void close() throws IOException {
        // Does nothing if consumeJson never ran; otherwise ends the positions before closing.
        if (parser != null) {
            parser.endPositions();
            parser.close();
        }
    }
}
