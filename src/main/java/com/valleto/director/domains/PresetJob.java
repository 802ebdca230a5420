/*
 * Quartz job that, when fired, reads an id and a preset name from the merged job data and loads
 * that preset by passing a "preset load" command to CommandRouter.
 */
package com.valleto.director.domains;

import com.valleto.common.util.LogManager;
import com.valleto.director.command.CommandRouter;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class PresetJob implements Job {

    private long id;
    private String presetName;

    /**
     * Quartz's default job factory creates a new instance through this constructor for each
     * firing, so the id and preset fields do not carry over between runs.
     */
    public PresetJob() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Any failure, including a missing or wrongly typed data key, is caught below and only
        // logged, so Quartz never receives a JobExecutionException from this job.
        try {
            // Key for every scheduled job
            JobKey key = context.getJobDetail().getKey();

            // Retrieve the data map with input params        
            JobDataMap dataMap = context.getMergedJobDataMap(); 
            // copy all inputs to class variables
            setId(dataMap.getLong("id"));
            setPresetName(dataMap.getString("preset"));
            LogManager.logInfo("Instance " + key + " of PresetJob with id : " + this.id 
                    + " and preset:" + this.presetName + " is now running");


            // Use director's internal API to load and execute preset
            CommandRouter.getInstance().parseCommand("preset load " + this.presetName).handle();
            LogManager.logInfo("Executing preset " + this.presetName);
        } catch (Exception e) {
            LogManager.logError("Error in PresetJob.execute",e);
        }
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
