/*
 * Serves two PDF guides over HTTP and reports whether each one exists. Building the object
 * registers the routes, so route setup happens as a side effect of construction. Each handler asks
 * the documents service held by the inherited director for a file, passing false for the user's
 * guide and true for the commands guide. Failures are logged and turned into an empty body or
 * false, so no route lets an exception escape to Spark.
 */
package com.valleto.director.api2;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import spark.Spark;

public class DocumentRoutes extends ApiBase
{
	public DocumentRoutes()
	{
		Spark.get("/api/v2/showUsersGuide", (req, res) -> 
		{
			try
			{
				File file = director.getDocumentsService().getDocument(false);
				// An absent document yields an empty body with no PDF headers set.
				if (Utils.checkNullEmpty(file))
				{
					return "";
				}		
				res.raw().setContentType("application/pdf");
				// Marks the bytes as a download named after the file on disk.
				res.raw().setHeader("Content-Disposition", "attachment; filename=" + file.getName());
		
				return Files.readAllBytes(Paths.get(file.getAbsolutePath()));
			} 
			catch (Exception e) 
			{
				LogManager.logError("Error in showUsersGuide", e);
				return "";
			}	
		});
		
		Spark.get("/api/v2/showCommandsGuide", (req, res) -> 
		{
			try
			{
				File file = director.getDocumentsService().getDocument(true);
				if (Utils.checkNullEmpty(file))
				{
					return "";
				}		
				res.raw().setContentType("application/pdf");
				res.raw().setHeader("Content-Disposition", "attachment; filename=" + file.getName());
		
				return Files.readAllBytes(Paths.get(file.getAbsolutePath()));
			} 
			catch (Exception e) 
			{
				LogManager.logError("Error in showCommandManual", e);
				return "";
			}	
		});
		
		Spark.get("/api/v2/usersGuideExists", (req, res) -> 
		{
			try
			{
				File file = director.getDocumentsService().getDocument(false);
				return !Utils.checkNullEmpty(file);
			} 
			catch (Exception e) 
			{
				LogManager.logError("Error in usersGuideExists", e);
			}						
			return false;
		});
		
		Spark.get("/api/v2/commandsGuideExists", (req, res) -> 
		{
			try
			{
				File file = director.getDocumentsService().getDocument(true);
				return !Utils.checkNullEmpty(file);
			} 
			catch (Exception e) 
			{
				LogManager.logError("Error in usersGuideExists", e);
			}						
			return false;
		});
	}

	
}
