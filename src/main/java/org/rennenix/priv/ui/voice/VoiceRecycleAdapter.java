/*
 * Declares an empty public class with no fields or methods.
 */
package org.rennenix.priv.ui.voice;

public class VoiceRecycleAdapter {
}
