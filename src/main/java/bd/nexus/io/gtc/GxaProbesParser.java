/*
 * Decrypts an AES/CBC stream using the key and IV arrays held in the class. It reads the plaintext
 * as tab-delimited records with a header row and collects the non-empty values of the REMOVE-LIST
 * and MUST-HAVE columns into two sets of probe names. All work happens in the constructor. The
 * getters return the sets themselves, so a caller's changes are seen by every other caller.
 */
package bd.nexus.io.gtc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public class GxaProbesParser {
	private static final byte[] GXA_PROBES_IV = {
			0x35, 0x56, 0x03, (byte) 0xd0, 0x0d, (byte) 0x9b, 0x6f, 0x74,
			(byte) 0xd2, (byte) 0xb8, (byte) 0xd3, 0x7c, (byte) 0x95, (byte) 0xfb, 0x02, 0x2c
	};
	private static final byte[] GXA_PROBES_SK = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	private static final String REMOVE_LIST_COL = "REMOVE-LIST";
	private static final String REQUIRE_LIST_COL = "MUST-HAVE";
	private final HashSet<String> removeProbes = new HashSet<>();
	private final HashSet<String> requireProbes = new HashSet<>();

	public GxaProbesParser(InputStream encInput) throws IOException, GeneralSecurityException {
		final Cipher cipher = createCipher();
		// Closing the CipherInputStream also closes encInput.
		try (InputStream plainInput = new CipherInputStream(encInput, cipher)) {
			// Plaintext is read with the platform default charset, and record.get throws if either
			// column is missing from the header. Duplicate names collapse in the sets, and one row
			// can add to both.
			CSVParser csvParser = new CSVParser(new InputStreamReader(plainInput), CSVFormat.TDF.withHeader());
			csvParser.forEach(record -> {
				String removeName = record.get(REMOVE_LIST_COL);
				String requireName = record.get(REQUIRE_LIST_COL);
				if (!removeName.isEmpty()) removeProbes.add(removeName);
				if (!requireName.isEmpty()) requireProbes.add(requireName);
			});
		}
	}

	private Cipher createCipher() throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec secretKeySpec = new SecretKeySpec(GXA_PROBES_SK, "AES");
		// Only the first block-size bytes of the IV array are used, which is 16 for AES.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(GXA_PROBES_IV, 0, cipher.getBlockSize());

		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		return cipher;
	}

	public HashSet<String> getRemoveProbes() {
		return removeProbes;
	}

	public HashSet<String> getRequireProbes() {
		return requireProbes;
	}
}
