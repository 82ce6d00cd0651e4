package com.dalvirel.event;

/*
    Signals that the language has changed.
*/
public class LanguageChangedEvent {
}
