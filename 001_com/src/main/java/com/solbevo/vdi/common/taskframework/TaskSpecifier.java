package com.solbevo.vdi.common.taskframework;

public class TaskSpecifier {
	/**
	 * Sentinel time-to-live. The value -1 lies outside the positive millisecond range the defaults
	 * use.
	 */
	public static final long LIVE_FOREVER = -1;

	/**
	 * Default time to live for a Task result to leave around (10 minutes).
	 */
	public static final long DEFAULT_TIME_FOR_RESULT_TO_LIVE = 600000L;

	/**
	 * Default time to live for task to leave around once it stops running (10 minutes).
	 */
	public static final long DEFAULT_TIME_FOR_TASK_TO_LIVE = 600000L;

	/**
	 * A new specifier takes CURRENT_TASKFRAMEWORK_VERSION, 500, unless setTaskFrameworkVersion
	 * overrides it.
	 */
	public static int TASKFRAMEWORK_VERSION_4_5 = 1;

	public static int TASKFRAMEWORK_VERSION_5_0 = 500;
	/**
	 * Copied once at class initialisation; a later change to TASKFRAMEWORK_VERSION_5_0 does not
	 * update it.
	 */
	public static int CURRENT_TASKFRAMEWORK_VERSION = TASKFRAMEWORK_VERSION_5_0;

	// the time to live for the task_result.
	private long resultTimeToLive;


    // the time to live for the task, after the task and its result
    // are no longer in use.
    private long taskTimeToLive;

    // This the version to use when creating a task.
    private int  taskFrameworkVersion  = CURRENT_TASKFRAMEWORK_VERSION;

    // whether the task is locked down
    private boolean taskIsLockedDown = false;



    public long getResultTimeToLive() {return this.resultTimeToLive;}
    public long getTaskTimeToLive() {return this.taskTimeToLive;}
    public int  getTaskFrameworkVersion() {return this.taskFrameworkVersion;}



	public void setTaskFrameworkVersion(int p_taskFrameworkVersion) { this.taskFrameworkVersion = p_taskFrameworkVersion;}
    public void setTaskTimeToLive (long p_taskTimeToLive) { this.taskTimeToLive = p_taskTimeToLive;}
    public void setResultTimeToLive (long p_resultTimeToLive) { this.resultTimeToLive = p_resultTimeToLive;}


    public boolean isLockedDown() {return this.taskIsLockedDown;}
    /**
     * One-way: nothing in this class clears the flag again.
     */
    public void setLockedDown() {this.taskIsLockedDown = true;}


    /**
     * Both values are stored as given, so LIVE_FOREVER or any other negative value passes through.
     */
    public TaskSpecifier (long resultTimeToLive, long taskTimeToLive)
    {
    	this.resultTimeToLive = resultTimeToLive;
    	this.taskTimeToLive = taskTimeToLive;
    }


    /**
     * The task time to live falls back to 600000 ms, i.e. 10 minutes.
     */
    public TaskSpecifier (long resultTimeToLive)
    {
    	this.resultTimeToLive = resultTimeToLive;
    	this.taskTimeToLive = DEFAULT_TIME_FOR_TASK_TO_LIVE;
    }


    /**
     * Both lifetimes default to 600000 ms (10 × 60 × 1000).
     */
    public TaskSpecifier ()
    {
    	this.resultTimeToLive = DEFAULT_TIME_FOR_RESULT_TO_LIVE;
    	this.taskTimeToLive = DEFAULT_TIME_FOR_TASK_TO_LIVE;
    }
}
