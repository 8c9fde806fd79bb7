package com.beldavel.LLActivity;

/**
 * The game's callback: the managers answer through it with the values of each event.
 */
public interface ILLLibSetCallback {
    void OnCallback(Object... args);
}
