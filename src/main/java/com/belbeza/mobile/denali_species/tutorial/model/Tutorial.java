/*
 * Holds a tutorial's base path and its ordered steps. The step list is created on the first
 * addStep, and the accessors treat a missing list as empty.
 */
package com.belbeza.mobile.denali_species.tutorial.model;

import java.util.ArrayList;
import java.util.List;

public class Tutorial {

    private String basePath;
    private List<TutorialStep> steps;

    public Tutorial(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public void addStep(TutorialStep step) {
        if (steps == null) {
            steps = new ArrayList<TutorialStep>();
        }
        steps.add(step);
    }

    public TutorialStep getStepAt(int idx) {
        // Out-of-range indexes return null instead of throwing. With three steps, getStepAt(3) and
        // getStepAt(-1) both return null.
        return ((idx >= 0) && (idx < getStepCount())) ? steps.get(idx) : null;
    }

    public int getStepCount() {
        return (steps != null) ? steps.size() : 0;
    }
}
