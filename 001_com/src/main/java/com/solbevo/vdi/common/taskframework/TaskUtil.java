/*
 * Adds no members; it exposes what it inherits from TaskAccess.
 */
package com.solbevo.vdi.common.taskframework;

import com.solbevo.vdi.common.taskmanager.TaskAccess;

public class TaskUtil extends TaskAccess {
}
