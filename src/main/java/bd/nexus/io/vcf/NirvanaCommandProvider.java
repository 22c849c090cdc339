/*
 * Maps an organism's build to the configured annotation command line, read from properties whose
 * names carry the command prefix; the lazily created instance loads them from JVM system
 * properties.
 */
package bd.nexus.io.vcf;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

public class NirvanaCommandProvider {

    private static final String NIRVANA_COMMAND_KEY_PREFIX = "nirvana.command.";

    private static NirvanaCommandProvider instance = null;

    public static NirvanaCommandProvider getInstance() {
        if (instance == null) {
            instance = new NirvanaCommandProvider();
            // The commands are read from the JVM's system properties, where the program's other
            // dotted settings (e.g. bam.validation.stringency) live.
            instance.setCommands(System.getProperties());
        }
        return instance;
    }

    private static Map<String, String> buildCommands = Collections.emptyMap();

    public void setCommands(Properties properties) {
        // Keeps only prefixed names and replaces the static map, so a later call on any instance
        // changes what all instances return.
        buildCommands = properties.stringPropertyNames().stream()
                .filter(name -> name.startsWith(NIRVANA_COMMAND_KEY_PREFIX))
                .collect(Collectors.toMap(Function.identity(), properties::getProperty));
    }

    public String getCommand(OrganismInfo organism) {
        // An unconfigured build yields null.
        String configKey = NIRVANA_COMMAND_KEY_PREFIX + organism.build();
        return buildCommands.get(configKey);
    }
}
