package monitor;

import support.ObjectMonitor;

/**
 * The reading engine's object monitor, which also takes in its media players.
 */
public class MediaPlayerObjectMonitor extends ObjectMonitor {
}
