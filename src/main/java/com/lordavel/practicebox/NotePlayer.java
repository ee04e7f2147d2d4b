/*
 * Abstract base for note players: subclasses implement start, stop and isPlaying, while the notes
 * are held as an int array that setNote wraps.
 */
package com.lordavel.practicebox;

public abstract class NotePlayer {

    /** Cents of the notes played */
    protected int[] mPlayedNotes = new int[1];

    abstract public void start();

    abstract public void stop();

    abstract public boolean isPlaying();

    public void setNote(int playedNote) {
        setNotes(new int[]{playedNote});
    }

    public void setNotes(int[] playedNotes) {
        mPlayedNotes = playedNotes;
    }

    public int[] getNotes() {
        return mPlayedNotes;
    }

    /**
     * If setNotes was given an empty array, this throws ArrayIndexOutOfBoundsException.
     */
    public int getNote() {
        // Always return the first one
        return mPlayedNotes[0];
    }
}
