package com.lordavel.practicebox;

/**
 * Receives the answer timer's length in milliseconds; 0 stops the timer.
 */
public interface TimerEvent {
    void run(int timerLength);
}
