/*
 * Serializable settings for one key: id, name and version, a title and media path, matching
 * options, and enable flags and content paths for the about, glossary, how-to and tutorial items.
 * SaxKeysParser calls a setter only for elements present in the XML, so the field initialisers
 * below are the values a key keeps when its document omits an element.
 */
package com.belbeza.lucid.mobile.app.model;

import java.io.Serializable;

public class Key implements Serializable {

	/**
	 * Boxed, so it can be null until set; Keys.getKey unboxes it and so needs every stored key to
	 * have an id.
	 */
	private Integer id;
	private String name;
	/**
	 * The parser sets this from the version attribute; it is 0 when never set.
	 */
	private int version;
	private String title;
	private String mediaPath;

	/**
	 * allowMisints and retainUncerts default to true, so a document must say false to turn them
	 * off.
	 */
	private boolean allowMisints = true;
	private boolean retainUncerts = true;
	/**
	 * Holds the int the parser takes from MatchingType, either ALL_STATES or ANY_STATE; the setter
	 * accepts any int without checking.
	 */
	private int matchingType = 0;
	
	/**
	 * Only enableAbout and enableBest start true; the other five enable flags start false and are
	 * turned on by the text true in the document.
	 */
	private boolean enableAbout = true;
	private boolean enableBest = true;
	private boolean enableDifferences = false;
	private boolean enableGlossary = false;
	private boolean enableHowto = false;
	private boolean enableReporting = false;
	private boolean enableTutorial = false;

	/**
	 * Paths stay null when their element is absent. Nothing here ties a path to its enable flag,
	 * so a flag can be true while its path is null.
	 */
	private String aboutPath;
	private String glossaryPath;
	private String howToPath;
	private String tutorialPath;

	public Key() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public boolean getAllowMisints() {
		return allowMisints;
	}

	public void setAllowMisints(boolean allowMisints) {
		this.allowMisints = allowMisints;
	}

	public boolean getRetainUncerts() {
		return retainUncerts;
	}

	public void setRetainUncerts(boolean retainUncerts) {
		this.retainUncerts = retainUncerts;
	}

	public int getMatchingType() {
		return matchingType;
	}

	public void setMatchingType(int matchingType) {
		this.matchingType = matchingType;
	}

	public boolean getEnableAbout() {
		return enableAbout;
	}

	public void setEnableAbout(boolean enableAbout) {
		this.enableAbout = enableAbout;
	}

	public boolean getEnableBest() {
		return enableBest;
	}

	public void setEnableBest(boolean enableBest) {
		this.enableBest = enableBest;
	}

	public boolean getEnableDifferences() {
		return enableDifferences;
	}

	public void setEnableDifferences(boolean enableDifferences) {
		this.enableDifferences = enableDifferences;
	}

	public boolean getEnableGlossary() {
		return enableGlossary;
	}

	public void setEnableGlossary(boolean enableGlossary) {
		this.enableGlossary = enableGlossary;
	}

	public boolean getEnableHowto() {
		return enableHowto;
	}

	public void setEnableHowto(boolean enableHowto) {
		this.enableHowto = enableHowto;
	}

	public boolean getEnableReporting() {
		return enableReporting;
	}

	public void setEnableReporting(boolean enableReporting) {
		this.enableReporting = enableReporting;
	}

	public boolean getEnableTutorial() {
		return enableTutorial;
	}

	public void setEnableTutorial(boolean enableTutorial) {
		this.enableTutorial = enableTutorial;
	}

	public String getAboutPath() {
		return aboutPath;
	}

	public void setAboutPath(String aboutPath) {
		this.aboutPath = aboutPath;
	}

	public String getGlossaryPath() {
		return glossaryPath;
	}

	public void setGlossaryPath(String glossaryPath) {
		this.glossaryPath = glossaryPath;
	}

	public String getHowToPath() {
		return howToPath;
	}

	public void setHowToPath(String howToPath) {
		this.howToPath = howToPath;
	}

	public String getTutorialPath() {
		return tutorialPath;
	}

	public void setTutorialPath(String tutorialPath) {
		this.tutorialPath = tutorialPath;
	}

	@Override
	public String toString() {

		// Prints every field in declaration order for logging, with null fields shown as null.
		String val = "Key[" + 
				"id=" + id + 
				",name=" + name + 
				",version=" + version + 
				",title=" + title + 
				",mediaPath=" + mediaPath + 
				",allowMisints=" + allowMisints + 
				",retainUncerts=" + retainUncerts + 
				",matchingType=" + matchingType + 
				",enableAbout=" + enableAbout + 
				",enableBest=" + enableBest + 
				",enableDifferences=" + enableDifferences + 
				",enableGlossary=" + enableGlossary + 
				",enableHowto=" + enableHowto + 
				",enableReporting=" + enableReporting + 
				",enableTutorial=" + enableTutorial + 
				",aboutPath=" + aboutPath + 
				",glossaryPath=" + glossaryPath + 
				",howToPath=" + howToPath + 
				",tutorialPath=" + tutorialPath + 
				"]";

		return val;
	}

}
