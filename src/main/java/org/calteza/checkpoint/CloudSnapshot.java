package org.calteza.checkpoint;

/**
 * Counts of the check-ins in the cloud database, as the status page shows them.
 */
public interface CloudSnapshot {
    int numCheckins();
    int numDNS();
    int numDNF();
    // OK check-ins at one checkpoint
    int checkpointCount(int checkpoint);
    // false when no data could be had
    boolean available();
}
