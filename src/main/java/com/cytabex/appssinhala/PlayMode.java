package com.cytabex.appssinhala;

/**
 * How an episode is played by default: streamed from its URI, or downloaded to the cache first.
 * Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
