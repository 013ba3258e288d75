/*
 * Packs a batch of events into a compact JSON shape and rebuilds events from it. serialize groups
 * events by country, language, user id and device id. Each group becomes an Item whose CommonPart
 * holds that key plus merged device info, and whose IndividualParts hold each event's type index
 * and its other field values, read by reflection. deserialize reverses this: each IndividualPart
 * creates an event of its type and fills its fields, then the group's CommonPart writes the shared
 * values onto it. Short property names keep the payload small, and unknown properties are ignored
 * when reading.
 */
package com.quabevik.aqua.homepackbuzz.stats.domain.event.transport;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.DeviceEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkApplyEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.IconpackApkInstallEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.HomepackDownloadEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app.HomepackAppAlreadyInstalledEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app.HomepackAppFakeClickEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app.HomepackAppFakeInstalledEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app.HomepackAppFakedEvent;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.homepack.app.HomepackAppLaunchEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.util.ReflectionUtils;

/**
 * 여러개의 {@link Event}를 한번에 serialize & deserialize 할때 사용되는 형식.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class EventsSerializedForm implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * After serialize the item order follows HashMap iteration, not the order of the input events.
	 */
	@JsonProperty("items")
	@JsonDeserialize(contentAs=Item.class)
	@JsonSerialize(contentAs=Item.class)
	private List<Item> items;
	
	public EventsSerializedForm() {
	}
	
	/**
	 * Copies into a new list, so the form does not keep the HashMap's live values view.
	 */
	private EventsSerializedForm(Collection<Item> items) {
		this.items = new ArrayList<Item>(items);
	}
	
	public List<Item> getItems() {
		return items;
	}
	
	public void setItems(List<Item> items) {
		this.items = items;
	}
	
	public static EventsSerializedForm serialize(Collection<? extends Event> events) {
		// Grouping relies on Key.equals and hashCode, which compare all four shared fields and
		// treat null equal to null.
		Map<Item.CommonPart.Key, Item> commonPartToItem = new HashMap<Item.CommonPart.Key, Item>();
		
		for(Event event : events) {
			// Events with equal country, language, user id and device id share one Item. For
			// example, three events from one user's device plus one from another device give two
			// Items, holding 3 and 1 individual parts.
			Item.CommonPart.Key commonPartKey = new Item.CommonPart.Key(event);
			Item item = commonPartToItem.get(commonPartKey);
			if(item == null) {
				item = new Item(new Item.CommonPart(commonPartKey, new LinkedHashMap<String, String>()), new ArrayList<Item.IndividualPart>());
				commonPartToItem.put(commonPartKey, item);
			}
			
			Item.IndividualPart individualPart = new Item.IndividualPart(event);
			item.individualParts.add(individualPart);
			
			// Device info from every event in a group is merged into one map, and a later event's
			// entry wins on a key clash. On deserialize, each DeviceEvent in the group receives
			// that merged map.
			if(event instanceof DeviceEvent)
				item.commonPart.deviceInfo.putAll(((DeviceEvent)event).getDeviceInfo());
		}
		
		// Within an Item, events keep their input order.
		return new EventsSerializedForm(commonPartToItem.values());
	}
	
	/**
	 * Returns events grouped item by item, so their order can differ from the order given to
	 * serialize.
	 */
	public static Collection<Event> deserialize(EventsSerializedForm form) {
		List<Event> events = new ArrayList<Event>();
		
		for(Item item : form.items) {
			for(Item.IndividualPart individualPart : item.individualParts) {
				Event event;
				try {
					// Any failure here, including an out-of-range type index such as -1, is
					// rethrown as IllegalStateException.
					event = individualPart.createEvent();
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
				
				// Runs after the individual fields are set, so the shared values are written last.
				// All DeviceEvents in one Item get the same deviceInfo map instance.
				item.commonPart.copyToEvent(event);
				events.add(event);
			}
		}
		
		return events;
	}
	
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;

		@JsonProperty("c")
		private CommonPart commonPart;
	
		@JsonProperty("i")
		@JsonDeserialize(contentAs=IndividualPart.class)
		@JsonSerialize(contentAs=IndividualPart.class)
		private List<IndividualPart> individualParts;
		
		public Item() {
		}
		
		private Item(CommonPart commonPart, List<IndividualPart> individualParts) {
			this.commonPart = commonPart;
			this.individualParts = individualParts;
		}

		/**
		 * Hash and equality depend only on commonPart; individualParts are ignored.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((commonPart == null) ? 0 : commonPart.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Item))
				return false;
			Item other = (Item) obj;
			// Each empty branch means "matches". Two non-null equal values pass, two nulls pass by
			// reference, and anything else returns false.
			if (commonPart != null && commonPart.equals(other.commonPart)) ;
			else if (commonPart == other.commonPart) ;
			else return false;
			return true;
		}

		public CommonPart getCommonPart() {
			return commonPart;
		}

		public void setCommonPart(CommonPart commonPart) {
			this.commonPart = commonPart;
		}

		public List<IndividualPart> getIndividualParts() {
			return individualParts;
		}

		public void setIndividualParts(List<IndividualPart> individualParts) {
			this.individualParts = individualParts;
		}

		/**
		 * Equality and hash use only the key; deviceInfo does not affect them.
		 */
		@JsonIgnoreProperties(ignoreUnknown=true)
		public static class CommonPart implements Serializable {
			private static final long serialVersionUID = 1L;

			@JsonProperty("k")
			private Key key;
		
			@JsonProperty("di")
			@JsonDeserialize(contentAs=String.class, keyAs=String.class)
			@JsonSerialize(contentAs=String.class, keyAs=String.class)
			private Map<String, String> deviceInfo;
			
			public CommonPart() {
			}
			
			private CommonPart(CommonPart.Key key, Map<String, String> deviceInfo) {
				this.key = key;
				this.deviceInfo = deviceInfo;
			}
			
			private void copyToEvent(Event obj) {
				// The key's fields are set first; deviceInfo is then set only on DeviceEvents.
				key.copyToEvent(obj);
				if(obj instanceof DeviceEvent)
					((DeviceEvent)obj).setDeviceInfo(deviceInfo);
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((key == null) ? 0 : key.hashCode());
				return result;
			}
			
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (!(obj instanceof CommonPart))
					return false;
				CommonPart other = (CommonPart) obj;
				if(key != null && key.equals(other.key)) ;
				else if(key == other.key) ;
				else return false;
				return true;
			}
			
			public Key getKey() {
				return key;
			}
		
			public void setKey(Key key) {
				this.key = key;
			}
		
			public Map<String, String> getDeviceInfo() {
				return deviceInfo;
			}
		
			public void setDeviceInfo(Map<String, String> deviceInfo) {
				this.deviceInfo = deviceInfo;
			}

			@JsonIgnoreProperties(ignoreUnknown=true)
			public static class Key implements Serializable {
				private static final long serialVersionUID = 1L;
				
				@JsonProperty("c")
				private String country;
				@JsonProperty("l")
				private Locale language;
				@JsonProperty("u")
				private Long userId;
				@JsonProperty("d")
				private String deviceId;
				
				public Key() {
					
				}
				
				public Key(Event obj) {
					this.country = obj.getCountry();
					this.language = obj.getLanguage();
					this.userId = obj.getUserId();
					// Non-device events get a null deviceId, so they group only by country,
					// language and user id.
					this.deviceId = (obj instanceof DeviceEvent) ? ((DeviceEvent)obj).getDeviceId() : null;  
				}
				
				public void copyToEvent(Event obj) {
					// Null values are written too, overwriting whatever the event held.
					obj.setCountry(country);
					obj.setLanguage(language);
					obj.setUserId(userId);
					if(obj instanceof DeviceEvent)
						((DeviceEvent)obj).setDeviceId(deviceId);
				}
				
				public String getCountry() {
					return country;
				}
			
				public void setCountry(String country) {
					this.country = country;
				}
			
				public Locale getLanguage() {
					return language;
				}
			
				public void setLanguage(Locale language) {
					this.language = language;
				}
			
				public Long getUserId() {
					return userId;
				}
			
				public void setUserId(Long userId) {
					this.userId = userId;
				}
			
				public String getDeviceId() {
					return deviceId;
				}
			
				public void setDeviceId(String deviceId) {
					this.deviceId = deviceId;
				}
				
				@Override
				public int hashCode() {
					// Combines the four fields with multiplier 31 and counts null as 0, matching
					// the fields equals compares.
					final int prime = 31;
					int result = 1;
					result = prime * result + ((country == null) ? 0 : country.hashCode());
					result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
					result = prime * result + ((language == null) ? 0 : language.hashCode());
					result = prime * result + ((userId == null) ? 0 : userId.hashCode());
					return result;
				}
				
				@Override
				public boolean equals(Object obj) {
					if (this == obj)
						return true;
					if (!(obj instanceof Key))
						return false;
					Key other = (Key) obj;
					if(country != null && country.equals(other.country)) ;
					else if(country == other.country) ;
					else return false;
					if(language != null && language.equals(other.language)) ;
					else if(language == other.language) ;
					else return false;
					if(userId != null && userId.equals(other.userId)) ;
					else if(userId == other.userId) ;
					else return false;
					if(deviceId != null && deviceId.equals(other.deviceId)) ;
					else if(deviceId == other.deviceId) ;
					else return false;
					return true;
				}
				
			}
		
		}

		@JsonIgnoreProperties(ignoreUnknown=true)
		public static class IndividualPart implements Serializable {
			private static final long serialVersionUID = 1L;
			
			/**
			 * The serialized type is an index into this list, so its order is part of the data
			 * format. Reordering or inserting entries changes the meaning of data already
			 * serialized.
			 */
			private static final List<Class<?>> EVENT_TYPES = Arrays.asList(
					HomepackApkInstallEvent.class,
					HomepackDownloadEvent.class,
					HomepackAppAlreadyInstalledEvent.class,
					HomepackAppFakeClickEvent.class,
					HomepackAppFakedEvent.class,
					HomepackAppFakeInstalledEvent.class,
					HomepackAppLaunchEvent.class,
					HomepackApkApplyEvent.class,
					IconpackApkInstallEvent.class
					);
			
			/**
			 * These names are carried once per group by CommonPart, so they are left out of each
			 * event's values. The field is package-private so FieldToValueCallback can read it.
			 */
			static final Collection<String> EXCLUDED_FIELD_NAMES = Arrays.asList("country", "language", "userId", "deviceId", "deviceInfo"); 
			
			@JsonProperty("t")
			private int type = -1;
			
			@JsonProperty("v")
			Map<String, Object> values = new HashMap<String, Object>();
			
			private IndividualPart(Event obj) {
				Class<?> eventType = obj.getClass(); 
				// indexOf matches the exact runtime class. A subclass not in the list gets -1,
				// which serializes fine but cannot be deserialized.
				this.type = EVENT_TYPES.indexOf(eventType);
				
				// COPYABLE_FIELDS skips static and final fields. doWithFields also walks
				// superclass fields.
				ReflectionUtils.doWithFields(eventType, new FieldToValueCallback(this, obj), ReflectionUtils.COPYABLE_FIELDS);
			}
			
			public IndividualPart() {
			}
			
			private Event createEvent() throws InstantiationException, IllegalAccessException {
				Class<?> eventType = EVENT_TYPES.get(type); 
				// Requires an accessible no-argument constructor on the event class.
				Event event = (Event)eventType.newInstance();
				
				// After a JSON round trip, values holds JSON-decoded types, which
				// ValueToFieldCallback adapts to each field's declared type.
				ReflectionUtils.doWithFields(eventType, new ValueToFieldCallback(this, event), ReflectionUtils.COPYABLE_FIELDS);
				return event;
			}
			
			public int getType() {
				return type;
			}
		
			public void setType(int type) {
				this.type = type;
			}
		
			public Map<String, Object> getValues() {
				return values;
			}
		
			public void setValues(Map<String, Object> values) {
				this.values = values;
			}
		}
		
		
	}
	
}
