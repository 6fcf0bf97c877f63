package com.solbevo.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Map;

/**
 * This interface represents the representation of a Task that allows access to all the functionality of a Task.
 * The Task represents the external representation of the run time Task associated with Task Implementation.
 * The Task interface will be passed into the Task Implementation upon its creation.
 * @see TaskImpl
 */
public interface Task {
	/**
	 * This enumeration represents the high-level state of the Task that can be queried by an outside entity.
	 *
	 * There are several basic states in which the Task can be in:
	 *
	 * <ul>
	 * <li>OFF_EXECUTOR: The task has not yet been submitted to an executor.</li>
	 * <li>ON_EXECUTOR: The task has been submitted and should be running (or for internal states, 'active').</li>
	 * <li>CANCELLED
	 * <li>QUIESCED_ON_EXECUTOR: the cluster controller has signalled the task to quiesce.
	 * <li>QUIESCED_OFF_EXECUTOR: the task has signalled that it has finished quiescing.</li>
	 * <li>FAILED
	 * <li>FINISHED</li>
	 * </ul>
	 */
    public enum State {
    	/**
    	 * The task has not yet been submitted to an executor.
    	 */
    	OFF_EXECUTOR(0),

    	/**
    	 * The task has been submitted and should be running (or for internal states, 'active').
    	 */
    	ON_EXECUTOR(1),

    	/**
    	 * Terminal: isTerminalState returns true for it, as for FAILED and FINISHED.
    	 */
    	CANCELLED(2),

    	/**
    	 * The cluster controller has signalled the task to quiesce, and quiesce is in progress.
    	 */
    	QUIESCED_ON_EXECUTOR(3),

    	/**
    	 * The task has signalled that it has finished quiescing.  Quiescing is permitted
    	 * to arbitrarily restart this task, generally on a different node.
    	 */
    	QUIESCED_OFF_EXECUTOR(4),

    	/**
    	 * Terminal, like CANCELLED and FINISHED.
    	 */
    	FAILED(5),

    	/**
    	 * Terminal. The numbers in parentheses are stored in the LDAP task store, so existing
    	 * values must not change and any new state needs its own unused number.
    	 */
    	FINISHED(6);

    	/**
    	 * create a state based upon an int state number
    	 * @param ldap_value the int state number
    	 */
    	State(int ldap_value) {
    		this.ldap_value = ldap_value;
    	}

    	/**
    	 * Retrieves the state integer as used by LDAP.
    	 *
    	 * The states of a task are stored as follows in the LDAP task store:
    	 *
    	 * 0  OFF_EXECUTOR
    	 * 1 ON_EXECUTOR
    	 * 2 CANCELLED
    	 * 3 QUIESCED_ON_EXECUTOR
    	 * 4 QUIESCED_OFF_EXECUTOR
    	 * 5 FAILED
    	 * 6 FINISHED
    	 *
    	 * @return the ldap state value
    	 */
    	public int getLdapValue() {
    		return ldap_value;
    	}

    	/**
    	 * Convert an integer state representing one of the possible TaskStates to that state.
    	 * @param state the integer state to convert
    	 * @return the TaskState that corresponds to that state, if any.
    	 * @throws TaskValueNotSetException if the state is not set
    	 */
    	public static State int2State(int state) throws TaskValueNotSetException {
    		// Lazy double-checked initialisation. The unsynchronized read is the fast path once
    		// the map exists, and the second check under syncObject stops two threads from each
    		// building it.
    		if (lookup == null) {
    	    	synchronized (syncObject) {
    	    		if (lookup == null) {
	    	    		// The map is filled in a local and published only when complete, so a
	    	    		// thread passing the first check never sees a half-built map. The volatile
	    	    		// on lookup makes the filled entries visible to that thread.
	    	    		Map<Integer, State> tmpLookup = new HashMap<Integer, State> ();
	    	    		// Every constant must be listed here; a state left out cannot be converted
	    	    		// back from its own LDAP value.
	    	    		tmpLookup.put(OFF_EXECUTOR.getLdapValue(), OFF_EXECUTOR);
	    	    		tmpLookup.put(ON_EXECUTOR.getLdapValue(), ON_EXECUTOR);
	    	    		tmpLookup.put(CANCELLED.getLdapValue(), CANCELLED);
	    	    		tmpLookup.put(QUIESCED_ON_EXECUTOR.getLdapValue(), QUIESCED_ON_EXECUTOR);
	    	    		tmpLookup.put(QUIESCED_OFF_EXECUTOR.getLdapValue(), QUIESCED_OFF_EXECUTOR);
	    	    		tmpLookup.put(FAILED.getLdapValue(), FAILED);
	    	    		tmpLookup.put(FINISHED.getLdapValue(), FINISHED);
	            		lookup = tmpLookup;
    	    		}
    	    	}
    		}
    		// The int is boxed for the lookup. Any number without a state, e.g. 7 or -1, yields
    		// null here.
    		State taskState = lookup.get(state);
    		// An unknown number is reported as an exception and is never returned as null.
    		if (taskState == null) {
    			throw new TaskValueNotSetException("State " + state + " is not a defined state.");
    		} else {
    			return taskState;
    		}
    	}

			/**
			 * QUIESCED_OFF_EXECUTOR is not terminal because a quiesced task may be restarted,
			 * generally on another node. TaskController.delete is documented to accept only tasks
			 * for which this returns true.
			 */
			public static boolean isTerminalState(State state)
			{
				// A null state matches none of the three and yields false.
				return state == CANCELLED || state == FAILED || state == FINISHED;
			}

    	/**
    	 * Only the constructor assigns it.
    	 */
    	private int ldap_value;
    	/**
    	 * State and Transition each keep their own lock and cache; they share neither.
    	 */
    	static Object syncObject = new Object();
    	/**
    	 * Stays null until the first int2State call. The volatile is required for the
    	 * double-checked pattern above to be correct.
    	 */
    	static volatile Map<Integer, State> lookup = null;
    }

    /**
     * This enumeration represents the transitional state of the Task that can be queried by an outside entity.
     * The Transition state can be used to see if a particular state change has been requested.
     * Task Implementation is not required to honor a cancel or quiesce request, but often will.
     *
     * <ul>
     * <li>NONE: no pending transition</li>
     * <li>CANCEL_PENDING: A cancel has been requested.</li>
     * <li>QUIESCE_PENDING: A quiesce has been requested.</li>
     * </ul>
     */
    public enum Transition {
    	/**
    	 * no pending transition
    	 */
    	NONE(0),

    	/**
    	 * A cancel has been requested.
    	 */
    	CANCEL_PENDING(1),

    	/**
    	 * A quiesce has been requested.
    	 */
    	QUIESCE_PENDING(2);

    	/**
    	 * create a transition based upon an int transition number
    	 * @param ldap_value the int transition number
    	 */
    	private Transition(int ldap_value) {
    		this.ldap_value = ldap_value;
    	}

    	/**
    	 * retrieves the int representation of the transition
    	 * @return the int representation of the transition
    	 */
    	public int getLdapValue() {
    		return ldap_value;
    	}

    	/**
    	 * Convert an integer state representing one of the possible TaskTransitions to that transition.
    	 * @param transition the integer transition to convert
    	 * @return the TaskTransition that corresponds to that transition, if any.
    	 * @throws TaskValueNotSetException if the transition is not set
    	 */
    	public static Transition int2Transition(int transition) throws TaskValueNotSetException {
    		// Same double-checked lazy build as State.int2State, with a separate lock and map.
    		if (lookup == null) {
    	    	synchronized (syncObject) {
    	    		if (lookup == null) {
	    	    		// List every Transition constant here; an unlisted one cannot be read back
	    	    		// from its number.
	    	    		Map<Integer, Transition> tmpLookup = new HashMap<Integer, Transition> ();
	    	    		tmpLookup.put(NONE.getLdapValue(), NONE);
	    	    		tmpLookup.put(CANCEL_PENDING.getLdapValue(), CANCEL_PENDING);
	    	    		tmpLookup.put(QUIESCE_PENDING.getLdapValue(), QUIESCE_PENDING);
	            		lookup = tmpLookup;
    	    		}
    	    	}
    		}
    		// Undefined numbers, such as 3, give null here and become an exception below.
    		Transition taskTransition = lookup.get(transition);
    		if (taskTransition == null) {
    			throw new TaskValueNotSetException("Transition value " + transition + " is not a defined transition.");
    		} else {
    			return taskTransition;
    		}
    	}


    	/**
    	 * Returned by getLdapValue and mapped back by int2Transition, so each constant needs a
    	 * distinct number.
    	 */
    	private int ldap_value;
    	static Object syncObject = new Object();
    	static volatile Map<Integer, Transition> lookup = null;
    }

    /**
     * gets the ID for the task
     * @return the id of the task
     */
    public String getId();

    /**
     * retrieves the state of the task
     * @return the state of the task
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public State getState() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * retrieves the transition of the task
     * @return the transition of the task
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public Transition getTransition() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * retrieves the progress of the run.
     * @return the Progress object which indicates the number of elapsed steps of the total steps the Task has to process.
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public Progress getProgress() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * request that a cancel of the Task occur.
     * Generally the TaskImpl implements the cancel in an implementation specific way.
     * @throws InvalidTaskStateException
     * @throws TaskNotFoundException
     */
    public void cancel() throws InvalidTaskStateException, TaskNotFoundException;

    /**
     * gets the result of the run, if there is one.
     * @return the Result if there is one, else null
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public Result getResult() throws TaskValueNotSetException, TaskNotFoundException;

	/**
	 * Add a TaskListener to be fired when the task state changes
	 * @param listener to add
	 * @throws TaskValueNotSetException
	 * @throws TaskNotFoundException
	 */
	public void addListener(TaskListener listener) throws TaskValueNotSetException, TaskNotFoundException;

	/**
	 * removes a listener from the listeners to be fired when the task state changes
	 * @param listener the TaskListener to remove
	 * @throws TaskValueNotSetException
	 * @throws TaskNotFoundException
	 */
	public void removeListener(TaskListener listener) throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * Submit the task to a specific executor type and instance with the specified parameters.  Takes the
     * task from the OFF_EXECUTOR state to the ON_EXECUTOR state.  This allows clients to submit with a specific
     * executor when appropriate.
     * @param executor type of the executor to submit the task to.
     * @param instance instance name of the executor to submit the task to.
     * @param parameters that may be needed for startup (generally NULL).
     * @throws NoSuchExecutorException
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void submit(String executor, String instance, ExecutorParameters parameters) throws NoSuchExecutorException, InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * Submit the task to a generic executor with default execution parameters.  This allows clients to ignore details about
     * the executor if they don't care how or where their task runs.  Takes the Task from the OFF_EXECUTOR state to
     * the ON_EXECUTOR state.
     * @param type of the executor to submit the task to, or NULL for the default generic executor.
     * @throws NoSuchExecutorException
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void submit(String type) throws NoSuchExecutorException, InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * retrieves the submitted executor types that can be run
     * @return the executor tyoes as an Array of String representations of the types.
     */
    public String[] getExecutorTypes();

    /**
     * retrieves the specified submitted executor instances
     * @param type the type of executor instances to retrieve
     * @return the executor instances by name as an Array of String representations of the types.
     * @throws NoSuchExecutorException
     */
    public String[] getExecutorInstances(String type) throws NoSuchExecutorException;

    /**
     * retrieves the current executor type that the Task is submitted / running under.
     * @return the string contains the executor type
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public String getExecutorType() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * retrieves the current executor instance (name) that the Task is submitted / running under.
     * @return the string contains the executor instance name
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public String getExecutorInstance() throws TaskValueNotSetException, TaskNotFoundException;

    /**
     * add a single public variable to the public_vars in the tasks public data
     * @param key the public variable name
     * @param value the value that corresponds
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     * @see #addPublicVars(Map)
     */
    public void addPublicVar(String key, String value) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * add a multiple public variables to the public_vars in the tasks public data
     * @param publicVars the public variables to be added to the public data.
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void addPublicVars(Map<String, String> publicVars) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * remove a single public variable to the public_vars in the tasks public data
     * @param key the public variable name to remove
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void removePublicVar(String key) throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;


    /**
     * retrieves a public variable to the public_vars in the tasks public data
     * @param varName the public variable name to retrieve
     * @return the public variable string
     * @throws TaskNotFoundException
     */
    public String getPublicVar(String varName) throws TaskNotFoundException;

    /**
     * retriecves a Map of all the public_vars in the tasks public data
     * @return the public variables in the tasks public data that are accessible via getPublicVar.
     * @throws TaskNotFoundException
     */
    public Map<String, String> getPublicVars() throws TaskNotFoundException;

    /**
     * Request that the task be gracefully shutdown.
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     * @throws TaskNotFoundException
     */
    public void requestFinish() throws InvalidTaskStateException, TaskValueNotSetException, TaskNotFoundException;

    /**
     * Delete the task from persisted memory.
     * @throws TaskNotFoundException
     * @throws InvalidTaskStateException
     */
    public void delete() throws TaskNotFoundException, InvalidTaskStateException;

    /**
     * Wait for the state to change
     * @throws InvalidTaskStateException
     * @throws InterruptedException
     */
    public void waitForStateChange(long timeout) throws InvalidTaskStateException, InterruptedException;

    /**
     * if this task crashes / goes away how long should we wait until we clean it up.
     * @param timeToLive
     * @throws TaskNotFoundException
     * @throws InvalidTaskStateException
     * @throws TaskValueNotSetException
     */
    public void setTaskTimeToLive (long timeToLive) throws TaskNotFoundException, InvalidTaskStateException, TaskValueNotSetException;

    String getObjectGuid() throws TaskNotFoundException, TaskValueNotSetException;
}
