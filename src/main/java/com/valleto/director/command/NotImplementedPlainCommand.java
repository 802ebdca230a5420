/*
 * Works like NotImplementedCommand, but its incompleteness message is the fixed "<type> error
 * [incomplete]" text instead of one looked up through getApiString.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;

public class NotImplementedPlainCommand extends DirectorCommandBase {

  @Override
  public String executeCommand() throws DataException {
    throw new DataException(String.format("%s not implemented yet", String.valueOf(getCmdType()).toLowerCase()));
  }

  @Override
  public String validate() {
    if (tokens.length < 2) {
      return String.format("%s error [incomplete]", String.valueOf(getCmdType()).toLowerCase());
    }
    return null;
  }

}
