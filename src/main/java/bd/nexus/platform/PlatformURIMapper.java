package bd.nexus.platform;

import bd.domainentities.core.DbURI;

import java.net.URI;

/**
 * Maps where the database keeps a file to a location this program can open.
 */
public class PlatformURIMapper {

    /** The stored URI text, e.g. file:/data/s1.json.gz, names the file as it is. */
    public static ClientURI clientUri(DbURI dbUri) {
        return new ClientURI(URI.create(dbUri.uri()));
    }
}
