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
     * Returns the next run of digits as an int, skipping non-digits before it and consuming one
     * character after it; 0 once input runs out. Example: "12,34" yields 12, then 34, then 0.
     */
    public final int nextInt() {
        final Tokenizer tokenizer = this;
        String parsedString = null;
        int startedAt = tokenizer.position;
        if (startedAt >= tokenizer.input.length()) {
            parsedString = "0";
        } else {
            while (!TrafficUtils.isDigit(tokenizer.input.charAt(startedAt))) {
                ++startedAt;
                if (startedAt >= tokenizer.input.length()) {
                    break;
                }
            }
            if (startedAt >= tokenizer.input.length()) {
                parsedString = "0";
            } else {
                tokenizer.position = startedAt;
                boolean ok = true;
                while (tokenizer.position < tokenizer.input.length()) {
                    if (!TrafficUtils.isDigit(tokenizer.input.charAt(tokenizer.position))) {
                        parsedString = tokenizer.input.substring(startedAt, tokenizer.position);
                        ++tokenizer.position;
                        ok = false;
                        if (AppConfig.debugLogging) {
                            Log.debug("Next parse chunk : " + parsedString);
                            break;
                        }
                        break;
                    }
                    ++tokenizer.position;
                }
                if (ok) {
                    parsedString = tokenizer.input.substring(startedAt);
                    // The last run reached the end, so input is emptied and later calls return 0.
                    tokenizer.input = "";
                    if (AppConfig.debugLogging) {
                        Log.debug("Next parse chunk : " + parsedString);
                    }
                }
            }
        }
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        final int returnedValue = Integer.parseInt(parsedString);
        if (AppConfig.debugLogging) {
            Log.debug("Int value : " + returnedValue);
        }
        return returnedValue;
    }
}
