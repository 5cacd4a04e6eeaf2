/*
 * Task outcome with final fields; Lombok generates the two-argument constructor, getType and
 * getMessages.
 */
package com.tellalin.app.pokktsdk.model;

import com.tellalin.app.pokktsdk.enums.TaskResultType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TaskResult {

    private final TaskResultType type;

    private final String[] messages;
}
