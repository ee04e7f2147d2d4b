/*
 * Declares a recorder that can be started, stopped and queried, and holds a settable note notifier
 * that subclasses can reach.
 */
package com.lordavel.practicebox;

abstract public class NoteRecorder
{
    protected NoteNotifier mNotifier;

    public void setNotifier(NoteNotifier n)
    {
        mNotifier = n;
    }

    abstract public void start();
    abstract public void stop();
    abstract public boolean isRecording();
}
