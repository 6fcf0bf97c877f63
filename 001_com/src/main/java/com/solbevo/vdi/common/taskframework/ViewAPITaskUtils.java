package com.solbevo.vdi.common.taskframework;

import com.solbevo.vdi.vlsi.messages.Message;
import com.solbevo.vdi.vlsi.messages.MessageAttribute;
import com.solbevo.vdi.vlsi.messages.MessageId;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for Tasks that will be returned to View API clients
 *
 */
public class ViewAPITaskUtils {

    // Public variables used for the Task

    public static final String VIEW_API_VISIBLE = "VIEW_API_VISIBLE";
	/**
	 * These names are keys in the task's public vars, so TaskController.search can match tasks on
	 * them.
	 */
	public static final String TASK_CATEGORY = "TASK_CATEGORY";
	public static final String TASK_KIND = "TASK_KIND";
	public static final String TASK_CANCELLABLE = "TASK_CANCELLABLE";

	// Result value key holding the message id of the result message
	public static final String TASK_RESULT_MESSAGE_ID = "MESSAGE_ID";

	// Result lifespan for View API tasks: one day
	public static final long VIEW_API_TASK_RESULT_LIFESPAN_MS = 86400000L;

	/**
	 * Not instantiable; every member is static.
	 */
	private ViewAPITaskUtils() {}

	/**
	 * @param category
	 * @param kind
	 * @return A handy predefined map for Tasks that will be returned to a VIEW_API Client
	 */
	public final static Map<String, String> createViewAPIVars(String category, String kind, boolean cancellable) {
		Map<String, String> vars = new HashMap<String, String>();
		// Booleans are stored as the strings true or false because public vars map String to
		// String.
		vars.put(ViewAPITaskUtils.VIEW_API_VISIBLE, Boolean.toString(true));
		// A null category or kind is stored as a null value, which HashMap permits.
		vars.put(ViewAPITaskUtils.TASK_CATEGORY, category);
		vars.put(ViewAPITaskUtils.TASK_CANCELLABLE, Boolean.toString(cancellable));
		vars.put(ViewAPITaskUtils.TASK_KIND, kind);
		return vars;
	}

	public final static Result createResult(Result.ResultCode code, Message message) {
		// Checked first, because message.toString() and getMessageId() below would otherwise fail
		// with a NullPointerException.
		if (message == null) throw new IllegalArgumentException("Message cannot be null");
		Result result = new Result(code, message.toString());

		result.addResultValue(ViewAPITaskUtils.TASK_RESULT_MESSAGE_ID, message.getMessageId().toString());
		// Attributes are added after the message id and keyed by their enum name, so an attribute
		// named MESSAGE_ID would share that entry's key.
		for (Map.Entry<MessageAttribute, Object> entry : message.entrySet()) {
			result.addResultValue(entry.getKey().name(), entry.getValue().toString());
		}
		return result;
	}

	public final static Result createResult(Result.ResultCode code, MessageId messageId) {
		// Wraps the id in a new Message and delegates to the overload above.
		return createResult(code, new Message(messageId));
	}
}
