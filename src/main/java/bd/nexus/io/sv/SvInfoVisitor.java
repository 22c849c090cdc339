/*
 * Visitor over vendor structural-variant info that returns a result type chosen by the caller.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

public interface SvInfoVisitor<T> {
    T visit(BnSvInfo bnSvInfo);
}
