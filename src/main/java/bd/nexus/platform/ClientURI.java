package bd.nexus.platform;

import java.net.URI;

/**
 * The location of a sample's data file as this program can open it (e.g. a file: URI).
 */
public class ClientURI {
    private final URI uri;

    public ClientURI(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
