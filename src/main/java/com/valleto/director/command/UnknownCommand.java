/*
 * Answers any unrecognized command with the language service's "unknown" string, formatted with
 * "Unknown".
 */
package com.valleto.director.command;

public class UnknownCommand extends DirectorCommandBase {

  @Override
  public String executeCommand() {
    return String.format(serviceManager.getLanguageService().getApiString("unknown"), "Unknown");
  }

}
