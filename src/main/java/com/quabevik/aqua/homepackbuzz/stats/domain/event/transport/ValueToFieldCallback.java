/*
 * Writes an IndividualPart's stored values back onto a new event, field by field. Numbers decoded
 * from JSON are converted to the field's declared type first.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.transport;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;

import java.lang.reflect.Field;
import java.util.Date;

import org.springframework.util.ReflectionUtils;

class ValueToFieldCallback implements ReflectionUtils.FieldCallback {
	final EventsSerializedForm.Item.IndividualPart part;
	private final Event event;
	
	ValueToFieldCallback(EventsSerializedForm.Item.IndividualPart part, Event event) {
		this.part = part;
		this.event = event;
	}

	@Override
	public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
		ReflectionUtils.makeAccessible(field);
		// A missing name yields null, which is set as is. Fields with excluded names get null here
		// and are then set by CommonPart.copyToEvent afterwards.
		Object value = part.values.get(field.getName());
		
		// JSON decoding gives Integer, Long or Double regardless of the field's type. For example,
		// a Date written as the number 1000 becomes new Date(1000L), and a long field read back as
		// Integer 5 becomes 5L. Other numeric types such as short pass through unchanged.
		if(value instanceof Number) {
			Class<?> type = field.getType();
			Number number = (Number) value;
			if(type == Date.class)
				value = new Date(number.longValue());
			else if(type == Long.TYPE || type == Long.class)
				value = number.longValue();
			else if(type == Integer.TYPE || type == Integer.class)
				value = number.intValue();
			else if(type == Double.TYPE || type == Double.class)
				value = number.doubleValue();
			else if(type == Float.TYPE || type == Float.class)
				value = number.floatValue();
		}
		
		field.set(event, value);
	}
	
}
