/*
 * Copies one event's non-null field values, keyed by field name, into an IndividualPart's values
 * map, skipping the names the shared CommonPart carries.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.transport;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

class FieldToValueCallback implements ReflectionUtils.FieldCallback {
	final EventsSerializedForm.Item.IndividualPart part;
	private final Event event;
	
	FieldToValueCallback(EventsSerializedForm.Item.IndividualPart part, Event event) {
		this.part = part;
		this.event = event;
	}

	@Override
	public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
		
		if(EventsSerializedForm.Item.IndividualPart.EXCLUDED_FIELD_NAMES.contains(field.getName()))
			return;
		
		ReflectionUtils.makeAccessible(field);
		Object value = field.get(event);
		// Null values are left out, and reading back turns a missing name into null.
		if(value == null)
			return;

		// doWithFields visits the class before its superclasses, so a superclass field with the
		// same name overwrites the entry.
		part.values.put(field.getName(), value);
	}
	
}
