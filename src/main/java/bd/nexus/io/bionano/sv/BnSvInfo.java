/*
 * Immutable vendor details attached to an SV event: base ID, type, percent BNG and a molecule
 * count that may be null. accept hands this object to the visitor.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.io.sv.VendorSvInfo;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class BnSvInfo implements VendorSvInfo {
    String smapId;
    BngType bngType;
    double pcntBng;
    Integer molCount;

    @Override
    public <T> T accept(SvInfoVisitor<T> svInfoVisitor) {
        return svInfoVisitor.visit(this);
    }
}
