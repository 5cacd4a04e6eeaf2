/*
 * Kinds of task result; success is the only constant it declares.
 */
package com.tellalin.app.pokktsdk.enums;

public enum TaskResultType {
    TASK_RESULT_SUCCESS
}
