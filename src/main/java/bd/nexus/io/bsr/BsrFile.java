/*
 * Constants shared by reader and writer: the magic header and the format version number.
 */
package bd.nexus.io.bsr;

import java.nio.charset.StandardCharsets;

class BsrFile {

    static final byte[] FILE_FORMAT_MAGIC = "BAF_SNP_RESOURCE".getBytes(StandardCharsets.US_ASCII);

    static final int FILE_FORMAT_VERSION = 0;
}
