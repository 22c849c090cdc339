package bd.nexus.methcn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import legacy.bd.util.CompletionException;

/**
 * Reads a methylation CN reference file (see {@link RefFileFormat}) part by part from one stream:
 * format, header, then probes. The magic and header lines are read byte by byte, so the stream is
 * left right after the part read.
 */
public class RefFileReader {

  public RefFileFormat readFileFormat(InputStream in) throws IOException {
    String line = readLine(in);
    RefFileFormat fileFormat = RefFileFormat.fromMagicHeaderLine(line);
    if (fileFormat == null)
      throw new CompletionException("Methylation CN reference has unrecognized magic header line (" + line + ")");
    return fileFormat;
  }

  public String readHeaderText(InputStream in, RefFileFormat fileFormat) throws IOException {
    String line = readLine(in);
    if (line == null)
      throw new CompletionException("Methylation CN reference has no header");
    return line;
  }

  public RefHeader readHeader(InputStream in, RefFileFormat fileFormat) throws IOException {
    return readHeader(readHeaderText(in, fileFormat), fileFormat);
  }

  public RefHeader readHeader(String headerText, RefFileFormat fileFormat) {
    return new Gson().fromJson(headerText, RefHeader.class);
  }

  public List<RefFileProbe> readProbes(InputStream in, RefFileFormat fileFormat) throws IOException {
    // The probes run to the end of the stream, so from here on it may be read ahead.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    List<RefFileProbe> probes = new ArrayList<>();
    String line;
    while ((line = reader.readLine()) != null) {
      String[] values = line.split("\t");
      if (values.length != 2)
        throw new CompletionException("Expected TargetID and median in methylation CN reference line (" + line + ")");
      probes.add(new RefFileProbe(values[0], Double.parseDouble(values[1])));
    }
    return probes;
  }

  /** Null at the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n')
      bytes.write(b);
    if (b == -1 && bytes.size() == 0)
      return null;
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
