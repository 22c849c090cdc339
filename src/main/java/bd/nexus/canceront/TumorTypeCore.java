/*
 * Tumor-type node carrying only a code and children, used for the WHO tree.
 */
package bd.nexus.canceront;

public class TumorTypeCore extends AbstractTumorTypeCore<TumorTypeCore> {

    public TumorTypeCore(String code) {
        super(code);
    }
    public TumorTypeCore() {
    }
}
