/*
 * A Quartz job that reads a "months" value from its merged job data and passes it to the analytics
 * service's clearData. Any exception, including a missing or non-integer "months" entry, is logged
 * and not passed back to the scheduler.
 */
package com.valleto.director.jobs;

import com.valleto.common.util.LogManager;
import com.valleto.director.services.DirectorServiceManager;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class DbCleanJob implements Job {

    public static String JOB_KEY = "dbCleanJob";
    private int months;


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try{
            JobKey key = context.getJobDetail().getKey();
            // The merged map combines job-detail and trigger data, with trigger entries taking
            // precedence.
            JobDataMap dataMap = context.getMergedJobDataMap();
            // If the key is absent, getInt throws, and the catch below logs it before any data is
            // cleared.
            setMonths(dataMap.getInt("months"));
            LogManager.logInfo("Instance " + key + " of DbRetentionJob with months: " + months + " is now running");

            DirectorServiceManager.getInstance().getAnalyticsService().clearData(months);

        }catch(Exception e){
            LogManager.logError("Error in PresetJob.execute",e);
        }
    }
    public int getMonths() {
        return months;
    }
    public void setMonths(int months) {
        this.months = months;
    }
}
