/*
 * Replies to its command with the fixed text "Server running".
 */
package com.valleto.director.command;

public class ServerStatusCommand extends DirectorCommandBase {
    @Override
    public String executeCommand() {
        return "Server running";
    }
}
