/*
 * Immutable settings for the markdown summary: the row prefix for classes with and without
 * survivors, trailer text, and an enabled flag. The static methods give presets. The with-methods
 * return a new copy with one field changed and leave the original untouched.
 */
package com.sylador.pitest.summary;

public class SummaryConfig {

    private final String mutantEmoji;
    private final String killedEmoji;
    private final String trailerText;
    private final boolean enabled;

    public static SummaryConfig noEmojis() {
        return new SummaryConfig(true, "", "", "");
    }

    /**
     * The prefixes are GitHub emoji shortcodes, which render as emoji in GitHub markdown; the
     * trailer is empty.
     */
    public static SummaryConfig githubEmojis() {
        return new SummaryConfig(true,
                ":zombie:",
                ":100:",
                "");
    }

    /**
     * Argument order is enabled, then the prefix for rows with survivors, then the prefix for
     * fully killed rows, then the trailer. trailerText must not be null, since the listener calls
     * isEmpty on it.
     */
    public SummaryConfig(boolean enabled, String mutantEmoji, String killedEmoji, String trailerText) {
        this.enabled = enabled;
        this.mutantEmoji = mutantEmoji;
        this.killedEmoji = killedEmoji;
        this.trailerText = trailerText;
    }

    public String mutantEmoji() {
        return mutantEmoji;
    }

    public String killedEmoji() {
        return killedEmoji;
    }

    public String trailerText() {
        return trailerText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SummaryConfig withEnabled(boolean enabled) {
        return new SummaryConfig(
                enabled,
                this.mutantEmoji,
                this.killedEmoji,
                this.trailerText
        );
    }

    /**
     * For example, noEmojis().withTrailerText("x") keeps the empty prefixes. The summary then ends
     * with a newline followed by x.
     */
    public SummaryConfig withTrailerText(String trailerText) {
        return new SummaryConfig(
                this.enabled,
                this.mutantEmoji,
                this.killedEmoji,
                trailerText
        );
    }

}
