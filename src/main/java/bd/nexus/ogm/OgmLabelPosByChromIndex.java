/*
 * Label positions grouped by chromosome index. get returns an empty list for an index with no
 * labels, and getMaxChromIndex returns -1 when nothing has been added.
 */
package bd.nexus.ogm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OgmLabelPosByChromIndex {
  private final Map<Integer,List<OgmLabelPos>> map;
  
  OgmLabelPosByChromIndex(int nChromosomes) {
    map = new HashMap<>(nChromosomes);
  }
  
  int getMaxChromIndex() {
    return map.keySet().stream().mapToInt(i -> i).max().orElse(-1);
  }

  void add(int chromIndex, OgmLabelPos ogmLabelPos) {
    map.computeIfAbsent(chromIndex, ArrayList::new).add(ogmLabelPos);
  }

  List<OgmLabelPos> get(int chrIndex) {
    return map.getOrDefault(chrIndex, Collections.emptyList());
  }
}
