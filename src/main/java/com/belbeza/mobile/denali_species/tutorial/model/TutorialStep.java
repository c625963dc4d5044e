package com.belbeza.mobile.denali_species.tutorial.model;

/**
 * One tutorial page: the action-bar title and the page path relative to the tutorial base path.
 */
public class TutorialStep {

    private String title;
    private String path;

    /**
     * Either value may be null when the step element lacks that attribute.
     */
    public TutorialStep(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
