package com.solbevo.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Progress
{
    public static final String PHASE_PENDING = "PENDING";

    public static final String PHASE_ERROR = "ERROR";

    public static final String PHASE_RUNNING = "RUNNING";
    
    public static final String PHASE_COMPLETE = "COMPLETE";

    public static final String PHASE_CANCELLED = "CANCELLED";
    
    /**
     * -1 means completeness is indefinite; the setter accepts only -1 to 100.
     */
    private int pecentageComplete = -1;
    
    private Map<String, String> phases = new HashMap<String, String>();

    /**
     * Gets the percentage of completeness for the task, where -1 infers an indefinite amount of completeness.
     * 
     * @return the percentage complete
     */
    public int getPercentageComplete()
    {
        return pecentageComplete;
    }

    /**
     * Gets the phases for the task.
     * 
     * @return the phases, by name
     */
    public Map<String, String> getPhases()
    {
        // Returns the live map, so changes made by callers alter this progress.
        return phases;
    }

    /**
     * Sets the percentage complete, restricted to -1 and 0 to 100.
     * 
     * @param percentageComplete
     * @throws InvalidTaskStateException
     */
    public void setPercentageComplete(int percentageComplete)
            throws InvalidTaskStateException
    {
        // -1, 0 and 100 are accepted, -2 and 101 throw; on a throw the stored value is left
        // unchanged.
        if (percentageComplete > 100 || percentageComplete < -1)
        {
            throw new InvalidTaskStateException(percentageComplete + " is not a valid percentage state for a task");
        }
        this.pecentageComplete = percentageComplete;
    }

    /**
     * Adds a phase to the set of phases for a given task.
     * 
     * @param phaseName
     * @param phaseValue
     */
    public void addPhase(String phaseName, String phaseValue)
    {
        // Adding an existing phase name replaces its earlier value.
        phases.put(phaseName, phaseValue);
    }

    /**
     * Empty Default constructor
     */
    public Progress()
    {
    }
    
    /**
     * Makes a copy of the progress parameter
     * @param progress
     */
    public Progress(Progress progress)
    {
        // Phases are copied into this object's own map, so adding a phase to either copy later
        // does not affect the other.
        this.pecentageComplete = progress.getPercentageComplete();
        
        Map<String, String> phasesToCopy = progress.getPhases();
        Set<String> phaseNames = phasesToCopy.keySet();
        Iterator<String> iter = phaseNames.iterator();
        while (iter.hasNext())
        {
            String phaseName = iter.next();
            String phaseValue = phasesToCopy.get(phaseName);
            this.addPhase(phaseName, phaseValue);
        }
    }
}
