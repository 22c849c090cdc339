// Stand-in for the Nirvana annotator (outside program, no registry serves it): see the class comment.
package nirvana;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEHeader;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the Nirvana variant annotator, an outside program that no registry serves.
 * It has NO annotation sources: it reads a VCF on standard input and writes Nirvana JSON on
 * standard output, a header and then one position per record with its alleles, quality, filters,
 * samples and variants (trimmed alleles and variant type), but no transcripts, frequencies or
 * other annotation. Arguments are ignored. Run as: java -cp CLASSPATH nirvana.Nirvana
 */
public class Nirvana {

    public static void main(String[] args) throws IOException {
        Gson gson = new Gson();
        try (VCFIterator records = new VCFIteratorBuilder().open(System.in);
             JsonWriter out = new JsonWriter(new BufferedWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8)))) {
            out.beginObject().name("header");
            gson.toJson(new IAEHeader("Nirvana stand-in (no annotation sources)", "0.0.0", Collections.emptyList()), IAEHeader.class, out);
            out.name("positions").beginArray();
            while (records.hasNext()) {
                gson.toJson(position(records.next()), IAEPosition.class, out);
                out.flush();
            }
            out.endArray().endObject();
        }
    }

    private static IAEPosition position(VariantContext vc) {
        IAEPosition position = new IAEPosition();
        position.setChromosome(vc.getContig());
        position.setPosition(vc.getStart());
        position.setRefAllele(vc.getReference().getDisplayString());
        List<String> altAlleles = new ArrayList<>();
        List<IAEVariant> variants = new ArrayList<>();
        for (Allele alt : vc.getAlternateAlleles()) {
            altAlleles.add(alt.getDisplayString());
            variants.add(variant(vc, alt));
        }
        position.setAltAlleles(altAlleles);
        position.setVariants(variants);
        if (vc.hasLog10PError()) position.setQuality(vc.getPhredScaledQual());
        if (vc.filtersWereApplied()) position.setFilters(vc.isFiltered() ? new ArrayList<>(vc.getFilters()) : Collections.singletonList("PASS"));
        List<IAESample> samples = new ArrayList<>();
        for (Genotype g : vc.getGenotypesOrderedByName()) {
            IAESample sample = new IAESample();
            List<String> indexes = new ArrayList<>();
            for (Allele a : g.getAlleles()) indexes.add(a.isNoCall() ? "." : Integer.toString(vc.getAlleleIndex(a)));
            sample.setGenotype(String.join(g.isPhased() ? "|" : "/", indexes));
            if (g.hasDP()) sample.setTotalDepth(g.getDP());
            if (g.hasAD()) {
                List<Integer> ad = new ArrayList<>();
                for (int d : g.getAD()) ad.add(d);
                sample.setAlleleDepths(ad);
            }
            samples.add(sample);
        }
        position.setSamples(samples);
        return position;
    }

    /** One shared leading base of an insertion, deletion, indel or MNV is trimmed off; "-" marks an empty allele. */
    private static IAEVariant variant(VariantContext vc, Allele alt) {
        IAEVariant variant = new IAEVariant();
        String ref = vc.getReference().getBaseString();
        String bases = alt.getBaseString();
        int begin = vc.getStart();
        String type;
        if (alt.isSymbolic()) {
            type = SeqVarConstants.UNKNOWN();
            bases = alt.getDisplayString();
        } else if (ref.length() == bases.length()) {
            type = ref.length() == 1 ? SeqVarConstants.SNV() : SeqVarConstants.MNV();
        } else if (ref.length() == 1 && bases.startsWith(ref)) {
            type = SeqVarConstants.INSERTION();
        } else if (bases.length() == 1 && ref.startsWith(bases)) {
            type = SeqVarConstants.DELETION();
        } else {
            type = SeqVarConstants.INDEL();
        }
        if (!alt.isSymbolic() && ref.length() + bases.length() > 2 && ref.charAt(0) == bases.charAt(0)) {
            ref = ref.substring(1);
            bases = bases.substring(1);
            begin++;
        }
        variant.setBegin(begin);
        variant.setEnd(alt.isSymbolic() ? vc.getEnd() : begin + ref.length() - 1);
        variant.setRefAllele(ref.isEmpty() ? "-" : ref);
        variant.setAltAllele(bases.isEmpty() ? "-" : bases);
        variant.setVariantType(type);
        return variant;
    }
}
