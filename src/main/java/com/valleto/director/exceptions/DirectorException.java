/*
 * Checked exception that adds nothing to Exception; callers must declare or catch it.
 */
package com.valleto.director.exceptions;

public class DirectorException extends Exception
{
}
