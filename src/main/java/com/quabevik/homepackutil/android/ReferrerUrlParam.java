/*
 * Holds six campaign values and renders them as a referrer query string with utm_ keys. The nested
 * Builder collects the values one setter at a time, and create() passes them to the constructor in
 * the same order. Instances cannot change once built, and values left unset stay null.
 */
package com.quabevik.homepackutil.android;

import android.text.TextUtils;

public class ReferrerUrlParam {
	
	private final String campaignSource;
	private final String campaignMedium;
	private final String campaignTerm;
	private final String campaignContent;
	private final String campaignName;
	private final String campaignBuzz;
	
	public ReferrerUrlParam(String campaignSource, String campaignMedium, String campaignTerm,
			String campaignContent, String campaignName, String campaignBuzz) {
		this.campaignSource = campaignSource;
		this.campaignMedium = campaignMedium;
		this.campaignTerm = campaignTerm;
		this.campaignContent = campaignContent;
		this.campaignName = campaignName;
		this.campaignBuzz = campaignBuzz;
	}
	
	/**
	 * Each value is appended only when TextUtils.isEmpty reports it non-null and non-empty, in a
	 * fixed key order and with no URL encoding; for example, source "app" and term "x" give
	 * "utm_source=app&utm_term=x".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		if (!TextUtils.isEmpty(campaignSource))
			builder.append("utm_source=" + campaignSource);
		if (!TextUtils.isEmpty(campaignMedium))
			builder.append("&utm_medium=" + campaignMedium);
		if (!TextUtils.isEmpty(campaignTerm))
			builder.append("&utm_term=" + campaignTerm);
		if (!TextUtils.isEmpty(campaignContent))
			builder.append("&utm_content=" + campaignContent);
		if (!TextUtils.isEmpty(campaignName))
			builder.append("&utm_campaign=" + campaignName);
		if (!TextUtils.isEmpty(campaignBuzz))
			builder.append("&utm_buzz=" + campaignBuzz);
		
		return builder.toString();
	}
	
	/**
	 * Setters return void, so calls cannot be chained; one Builder can call create() repeatedly,
	 * each time producing a new instance from its current fields.
	 */
	public static class Builder {
		private String campaignSource;
		private String campaignMedium;
		private String campaignTerm;
		private String campaignContent;
		private String campaignName;
		private String campaignBuzz;
		
		public void setCampaignSource(String campaignSource) {
			this.campaignSource = campaignSource;
		}
		public void setCampaignMedium(String campaignMedium) {
			this.campaignMedium = campaignMedium;
		}
		public void setCampaignTerm(String campaignTerm) {
			this.campaignTerm = campaignTerm;
		}
		public void setCampaignContent(String campaignContent) {
			this.campaignContent = campaignContent;
		}
		public void setCampaignName(String campaignName) {
			this.campaignName = campaignName;
		}
		public void setCampaignBuzz(String campaignBuzz) {
			this.campaignBuzz = campaignBuzz;
		}
		
		public ReferrerUrlParam create() {
			return new ReferrerUrlParam(campaignSource, campaignMedium, campaignTerm,
					campaignContent, campaignName, campaignBuzz);
		}
	}
}
