/*
 * Converts a structural-variant event into the event form used by automatic classification. It
 * takes the type name and effective regions from the vendor-specific info through visitors, and
 * turns each fusion's break ends into confidence regions on the given organism. The resulting Java
 * lists are wrapped as Scala iterables for the SvDtEvent constructor.
 */
package bd.nexus;

import bd.nexus.eventautomaticclassification.api.DtSvFusion;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvInfoVisitor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.JavaConversions;

public class SvDtUtil {

    private static String getSvTypeName(SvEvent svEvent) {
        // The visitor returns the name of the Bionano (BNG) type enum constant when the vendor
        // info is BnSvInfo.
        return svEvent.getVendorSvInfo().accept(new SvInfoVisitor<String>() {
            @Override
            public String visit(BnSvInfo bnSvInfo) {
                return bnSvInfo.getBngType().name();
            }
        });
    }

    private static List<ChromosomeRegion> getSvRegions(OrganismInfo organism, SvEvent svEvent) {
        SvEffectiveRegionVisitor svEffectiveRegionVisitor = new SvEffectiveRegionVisitor(svEvent, organism);
        return svEvent.getVendorSvInfo().accept(svEffectiveRegionVisitor);
    }

    private static List<DtSvFusion> getDtSvFusions(OrganismInfo organism, SvEvent svEvent) {
        List<SvFusion> fusions = svEvent.getSvFusions();
        return fusions.stream()
                .map(svFusion -> createDtSvFusion(organism, svFusion))
                .collect(Collectors.toList());
    }

    private static DtSvFusion createDtSvFusion(OrganismInfo organism, SvFusion svFusion) {
        // Each break end contributes one confidence region, in the fusion's break-end order.
        Collection<ChromosomeRegion> bndRegions = svFusion.getBreakEnds().stream()
                .map(bnd -> bnd.createConfidenceRegion(organism))
                .collect(Collectors.toList());
        scala.collection.Iterable<ChromosomeRegion> bndIterable = JavaConversions.collectionAsScalaIterable(bndRegions);
        return new DtSvFusion(bndIterable);
    }

    public static SvDtEvent asDtSvEventDetails(OrganismInfo organism, SvEvent svEvent) {
        String bngTypeName = getSvTypeName(svEvent);
        List<ChromosomeRegion> regions = getSvRegions(organism, svEvent);
        List<DtSvFusion> fusions = getDtSvFusions(organism, svEvent);
        // Regions and fusions keep the order in which the visitor and the event produced them.
        return new SvDtEvent(
                bngTypeName,
                svEvent.getUid(),
                JavaConversions.collectionAsScalaIterable(regions),
                JavaConversions.collectionAsScalaIterable(fusions));
    }

}
