/*
 * Quartz job that, each time the scheduler fires it, asks the shared service manager's TCP sending
 * service to close the connections that service treats as unused.
 */
package com.valleto.director.domains;

import com.valleto.common.util.LogManager;
import com.valleto.director.services.DirectorServiceManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CloseUnusedTelnetManagers implements Job
{
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		try
		{
			context.getJobDetail().getKey();
			DirectorServiceManager.getInstance().getSendTcpService().closeUnusedTcpConnections();			
		} catch (Exception e)
		{
			LogManager.logError("Error in CloseUnusedTelnetManagers.execute", e);
		}
	}
}
