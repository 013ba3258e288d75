package com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;

import java.util.Collection;

/**
 * Keeps events on the device until they are sent.
 */
public interface EventRepository {
    void add(Event event);

    void add(Collection<Event> events);

    Collection<Event> getAll();

    /**
     * flush returns without contacting the server while this is 0.
     */
    long getDataSize();

    void clear();
}
