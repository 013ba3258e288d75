/*
 * Value key of name, category and detail for use in hash maps and sets. Two keys are equal when
 * each of the three fields is either null in both or equal by equals. The owner reference takes no
 * part in equality or hashing.
 */
package jp.co.weltalin.android.yssens;

class TripleKey {
	
	final BeaconSender owner;
	public String name;
	public String category;
	public String detail;
	
	public TripleKey(BeaconSender owner) {
		this.owner = owner;
		this.name = "";
		this.category = "";
		this.detail = "";
	}
	public TripleKey(BeaconSender owner, String name, String category, String detail) {
		this(owner);
		this.name = name;
		this.category = category;
		this.detail = detail;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		} else if(obj == null) {
			return false;
		} else if(getClass() != obj.getClass()) {
			return false;
		}
		TripleKey pairObj = (TripleKey) obj;
		// First pass: a field that is null on one side only makes the keys unequal. The second
		// pass compares only fields that are non-null on both sides.
		if(this.name == null && pairObj.name != null) {
			return false;
		} else {
			if(this.category == null && pairObj.category != null) {
				return false;
			} else {
				if(this.detail == null && pairObj.detail != null) {
					return false;
				} else {
					if(pairObj.name == null && this.name != null) {
						return false;
					} else {
						if(pairObj.category == null && this.category != null) {
							return false;
						} else {
							if(pairObj.detail == null && this.detail != null) {
								return false;
							}
						}
					}
				}
			}
		}
		if((this.name != null && pairObj.name != null) &&
		   (!this.name.equals(pairObj.name))) {
			return false;
		} else {
			if((this.category != null && pairObj.category != null) &&
			   (!this.category.equals(pairObj.category))) {
				return false;
			} else {
				if((this.detail != null && pairObj.detail != null) &&
				   (!this.detail.equals(pairObj.detail))) {
					return false;
				}
			}
		}
		return true;
	}
	@Override
	public int hashCode() {
		// Null fields are written as "null", so equal keys always get equal hashes; ("a","bc","")
		// and ("ab","c","") also share a hash, which only causes a collision.
		String joinedStr = this.name + this.category + this.detail;
		return joinedStr.hashCode();
	}

}
