/*
 * Receives the result of one asynchronous region request and hands it through a one-slot queue.
 * The requesting thread waits on that queue with a timeout. If the put is interrupted, the value
 * is dropped, and the waiting side ends by timing out.
 */
package bd.nexus.eventautomaticclassification;

import bd.nexus.RegionManager;

import java.util.concurrent.ArrayBlockingQueue;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.util.Fun;

class RegionManagerGetRegionCallback implements Fun<ValuedGenome<RegionManager.RegionValue>, Void> {

	public ArrayBlockingQueue<ValuedGenome<RegionManager.RegionValue>> blockingQueue = new ArrayBlockingQueue<>(1);

	@Override
	public Void eval(ValuedGenome<RegionManager.RegionValue> val) {
		try { this.blockingQueue.put(val); } catch (InterruptedException ignored) {}
		return null;
	}
}
