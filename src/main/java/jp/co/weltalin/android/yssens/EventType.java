/*
 * Event kinds, each printed as a short code by toString; the queue consumer skips DUMMY.
 */
package jp.co.weltalin.android.yssens;

 
enum EventType {
	EVENT,
	CLICK,
	LINKVIEWS,
	DUMMY;

	public String toString() {
		switch(this) {
		case EVENT: 
			return("ev");
		case CLICK: 
			return("cl");
		case LINKVIEWS: 
			return("lv");
		case DUMMY: 
			return("dummy");
		default: 
			return("");
		}
	}
}
