package com.lordavel.practicebox;

/**
 * Receives the timer id so one handler can tell timers apart.
 */
public interface TimerEvent {
    void run(int timerId);
}
