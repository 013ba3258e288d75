package com.quabevik.aqua.homepackbuzz.stats.domain.event;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every stats event: where, in which language and by which user it happened, and when.
 */
public abstract class Event implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Country, language and date are filled in by submit; the submit shown does not set userId.
	 */
	private String country;
	/**
	 * Holds only the language, with no country part, as submit sets it.
	 */
	private Locale language;
	private Long userId;
	private Date date;
	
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
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
}
