package com.torletro.mediacloud.events;

/**
 * This abstract class is an event handler that handles MediaEvent
 * and its subclasses.
 */
public abstract class EventHandler<E extends MediaEvent> {
    /**
     * Kept so a dispatcher can match incoming events to this handler by their runtime class.
     */
    public Class<E> eventClass;

    public EventHandler(Class<E> eventClass) {
        this.eventClass = eventClass;
    }
    /**
     * Handle an event.
     */
    public abstract void handle(E event);
}
