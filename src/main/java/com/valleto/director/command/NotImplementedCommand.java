/*
 * Placeholder command: validation requires at least one argument after the command word, and
 * execution always throws a DataException naming the lowercase command type.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;

public class NotImplementedCommand extends DirectorCommandBase {


  @Override
  public String executeCommand() throws DataException {
    throw new DataException(String.format("%s not implemented yet", String.valueOf(getCmdType()).toLowerCase()));
  }

  @Override
  public String validate() {
    if (tokens.length < 2) {
      return String.format(getApiString("incomplete"), String.valueOf(getCmdType()).toLowerCase());
    }
    return null;
  }

}
