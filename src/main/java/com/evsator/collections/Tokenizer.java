/*
 * Pulls successive integers out of one string, one per nextInt call. Each call skips the
 * characters TrafficUtils.isDigit rejects and parses the run that isDigit accepts, advancing
 * position past that run.
 */
package com.evsator.collections;

import com.evsator.ui.AppConfig;

public final class Tokenizer {

    private String input;
    private int position;

    /**
     * Creates a new Tokenizer.
     */
    Tokenizer(String input) {
        this.input = input;
        this.position = 0;
    }

    /**
     * Returns 0 once no digit is left. If isDigit accepts 0-9, "12,5" gives 12 and moves position
     * past the comma to 3; the next call gives 5, and because that run reaches the end, input
     * becomes "". Every later call then gives 0.
     */
    public final int nextInt() {
        String parsedString = null;
        int startedAt = this.position;
        if (startedAt >= this.input.length()) {
            parsedString = "0";
        } else {
            while (!TrafficUtils.isDigit(this.input.charAt(startedAt))) {
                ++startedAt;
                if (startedAt >= this.input.length()) {
                    break;
                }
            }
            if (startedAt >= this.input.length()) {
                parsedString = "0";
            } else {
                this.position = startedAt;
                boolean ok = true;
                while (this.position < this.input.length()) {
                    if (!TrafficUtils.isDigit(this.input.charAt(this.position))) {
                        parsedString = this.input.substring(startedAt, this.position);
                        // The separator after the run is consumed as well.
                        ++this.position;
                        ok = false;
                        if (AppConfig.debugLogging) {
                            Log.debug("Next parse chunk : " + parsedString);
                            break;
                        }
                        break;
                    }
                    ++this.position;
                }
                if (ok) {
                    parsedString = this.input.substring(startedAt);
                    this.input = "";
                    if (AppConfig.debugLogging) {
                        Log.debug("Next parse chunk : " + parsedString);
                    }
                }
            }
        }
        // A run too long for an int makes Integer.parseInt throw NumberFormatException.
        final int returnedValue = Integer.parseInt(parsedString);
        if (AppConfig.debugLogging) {
            Log.debug("Int value : " + returnedValue);
        }
        return returnedValue;
    }
}
