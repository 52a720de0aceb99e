package org.calteza.checkpoint;

/**
 * Interface responsible for acting on data entry from a keypad or speech,
 * specifically a rider number.
 */

public interface DataEntryListener {
    void stopSpeechRecognition();
    /**
     * Receives a rider number already parsed from keypad or speech input.
     */
    void reportRiderNumber(int parsedRiderNumber);
}
