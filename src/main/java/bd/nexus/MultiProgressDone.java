/*
 * Progress tracker that also holds named sub-trackers, added and looked up by name.
 */
package bd.nexus;

import legacy.bd.framework.ProgressDone;

public interface MultiProgressDone extends ProgressDone {
	public ProgressDone getSubProgress(String name);

	public void addSubProgress(String name, ProgressDone progress);
}
