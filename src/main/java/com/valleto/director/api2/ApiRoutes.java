/*
 * Adds nothing to ApiBase; all its state and behaviour are inherited.
 */
package com.valleto.director.api2;

public class ApiRoutes extends ApiBase
{		
}
