/*
 * Finds the most recently modified entry in the home directory's manuals/command or manuals/user
 * folder and reports whether one exists.
 */
package com.valleto.director.services;

import com.valleto.common.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ManualDocumentLocator extends DirectorServiceBase
{
	public File getDocument(boolean manual)
	{
		String location = getConfigService().getHomeDir() + File.separator + "manuals" + File.separator;
		location = location + (manual ? "command" : "user");

		File file = null;
		File folder = new File(location);
		File latestFile = null;
		// A missing folder, or one with no entries, gives null.
		if (folder.exists())
		{
			List<File> listOfFiles = new ArrayList(Arrays.asList(folder.listFiles()));
			for (Iterator iterator = listOfFiles.iterator(); iterator.hasNext();)
			{
				file = (File) iterator.next();
				if (latestFile == null || latestFile.lastModified() < file.lastModified())
				{
					latestFile = file;
				}

			}
			if (!Utils.checkNullEmpty(latestFile))
			{
				// The result is rebuilt from the folder path and the entry's name.
				latestFile = new File(location + File.separator + latestFile.getName());
			}
		}
		return latestFile;
	}

	public boolean isDocumentExists(boolean manual)
	{
		// Repeats the full folder scan on every call.
		return getDocument(manual) != null;
	}
}
