/*
 * A NotePlayer whose start and stop do nothing and which never reports playing.
 */
package com.lordavel.practicebox;

public class SampleNotePlayer extends NotePlayer
{
    @Override
    public void start(){}

    @Override
    public void stop(){}

    @Override
    public boolean isPlaying(){return false;}
}
