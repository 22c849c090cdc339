/*
 * Singly linked node that pairs a BafCounter with a position; callers chain nodes through
 * setNextCounter, and calcBaf delegates to the wrapped counter.
 */
package bd.nexus.operations.bam.baf;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class QueuedBafCounter {
    @Getter private final BafCounter counter;
    @Getter private final int position;
    @Getter QueuedBafCounter nextCounter = null;

    void setNextCounter(final QueuedBafCounter nextCounter) {
        this.nextCounter = nextCounter;
    }

    double calcBaf() {
        return counter.calcBaf();
    }
}
