/*
 * Callback for note values; NoteDetector sends stable medians, or -1 when pitch stops.
 */
package com.lordavel.practicebox;

public interface NoteNotifier {
    void notePlayed(int note);
}
