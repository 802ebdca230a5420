/*
 * Answers the exit command with a fixed goodbye reply and nothing else.
 */
package com.valleto.director.command;

public class ExitCommandHandler extends DirectorCommandBase {
	
	@Override
	public String executeCommand() {
		return "Goodbye...";
	}
}
