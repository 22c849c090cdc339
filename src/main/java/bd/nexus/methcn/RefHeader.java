package bd.nexus.methcn;

/**
 * The JSON header of a methylation CN reference file, e.g. {"config":{"genomeBuild":"hg38"}}.
 */
public class RefHeader {

  public static class Config {
    private String genomeBuild;

    public String getGenomeBuild() {
      return genomeBuild;
    }
  }

  private Config config;

  public Config getConfig() {
    return config;
  }
}
