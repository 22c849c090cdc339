/*
 * Keeps one builder per chromosome index, reached through chr, plus an extractor that turns a
 * builder into its finished list. extract applies it to each builder in index order and wraps the
 * lists in a ValuedGenome, so list i belongs to chromosome i. createFloatRegionsBuilder sets this
 * up for float region lists.
 */
package bd.common.genome.fast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builds a ValuedGenome through one list builder per chromosome index.
 */
public class ValuedGenomeBuilder<B> {
    private final List<B> builders = new ArrayList<>();
    private final Function<B, ?> extractor;

    private ValuedGenomeBuilder(List<B> builders, Function<B, ?> extractor) {
        // Copies the builder references into this list, so later changes to the caller's list do
        // not shift the index mapping.
        this.builders.addAll(builders);
        this.extractor = extractor;
    }

    public static ValuedGenomeBuilder<FloatValRegionListBuilder> createFloatRegionsBuilder(int chromCount, int initialCap) {
        List<FloatValRegionListBuilder> builders = new ArrayList<>();
        // Indexes 0 to chromCount - 1 are valid; chr with any other index throws from List.get.
        for (int i = 0; i < chromCount; i++) builders.add(new FloatValRegionListBuilder(initialCap));
        return new ValuedGenomeBuilder<>(builders, FloatValRegionListBuilder::extract);
    }

    public B chr(int chromIndex) {
        return builders.get(chromIndex);
    }

    /** The list type is that of the builders' extract. */
    @SuppressWarnings("unchecked")
    public <L> ValuedGenome<L> extract() {
        List<L> lists = new ArrayList<>();
        // L is not checked against what the extractor returns; for createFloatRegionsBuilder it
        // must be FloatValRegionList.
        for (B b : builders) lists.add((L) extractor.apply(b));
        return new ValuedGenome<>(lists);
    }
}
