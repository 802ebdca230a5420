package com.valleto.common.services;

import com.valleto.common.domains.PresetEvent;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.util.Date;
import java.util.Properties;
import java.util.stream.Collectors;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Timed jobs on Quartz: scheduled presets, the daily clean-up of old report rows and the closing of
 * idle TCP connections. The job classes belong to the product and are named here.
 */
public class CommonEventSchedularService extends CommonAbstractService {

    public static final String PRESET_JOB = "com.valleto.director.domains.PresetJob";
    public static final String DB_CLEAN_JOB = "com.valleto.director.jobs.DbCleanJob";
    public static final String DB_CLEAN_JOB_KEY = "dbCleanJob";

    private Scheduler scheduler;

    /** Starts the scheduler and the clean-up job for the retention period in months. */
    public void init(int dbRetentionMonths) {
        try {
            Properties props = new Properties();
            props.put("org.quartz.scheduler.instanceName", "DirectorScheduler");
            // One thread: presets due at the same time run one after another, in priority order.
            props.put("org.quartz.threadPool.threadCount", "1");
            props.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            props.put("org.quartz.scheduler.skipUpdateCheck", "true");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            scheduler.start();
            startDbCleanJob(dbRetentionMonths);
        }
        catch (SchedulerException e) {
            LogManager.logError("Error starting the scheduler", e);
        }
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Job> jobClass(String name) throws ClassNotFoundException {
        return (Class<? extends Job>) Class.forName(name);
    }

    /**
     * Schedules a preset event: at "HH:mm" on its days (1 = Sunday ... 7 = Saturday, all days when none
     * are set), or, with interval, every HH hours and mm minutes from now. Of events due at the same
     * time, the lower priority number (the earlier place in the rearranged list) runs first. Returns
     * null when it cannot be scheduled.
     */
    public JobKey startJob(PresetEvent event) {
        try {
            String[] time = Utils.getString(event.getTime()).split(":");
            int hours = Utils.getInt(time[0]);
            int minutes = time.length > 1 ? Utils.getInt(time[1]) : 0;
            JobKey key = JobKey.jobKey("presetJob_" + event.getId());
            JobDetail job = JobBuilder.newJob(jobClass(PRESET_JOB)).withIdentity(key).usingJobData("id", event.getId())
                    .usingJobData("preset", event.getPresetName()).build();
            TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity("presetTrigger_" + event.getId())
                    .withPriority(Trigger.DEFAULT_PRIORITY - event.getPriority());
            Trigger trigger;
            if (event.isInterval()) {
                int everyMinutes = hours * 60 + minutes;
                if (everyMinutes <= 0) {
                    return null;
                }
                trigger = builder.startAt(new Date(System.currentTimeMillis() + everyMinutes * 60000L)).withSchedule(
                        SimpleScheduleBuilder.repeatMinutelyForever(everyMinutes)).build();
            }
            else {
                String days = Utils.checkNullEmpty(event.getDays()) ? "*"
                        : event.getDays().stream().map(String::valueOf).collect(Collectors.joining(","));
                trigger = builder.withSchedule(CronScheduleBuilder
                        .cronSchedule(String.format("0 %d %d ? * %s", minutes, hours, days))).build();
            }
            scheduler.scheduleJob(job, trigger);
            return key;
        }
        catch (Exception e) {
            LogManager.logError("Error scheduling preset event " + event.getName(), e);
            return null;
        }
    }

    public boolean deleteJob(JobKey jobKey) {
        try {
            return jobKey != null && scheduler.deleteJob(jobKey);
        }
        catch (SchedulerException e) {
            LogManager.logError("Error deleting job " + jobKey, e);
            return false;
        }
    }

    /** Runs now and then daily, deleting report rows older than the given months. */
    public JobKey startDbCleanJob(int months) {
        try {
            JobKey key = JobKey.jobKey(DB_CLEAN_JOB_KEY);
            scheduler.deleteJob(key);
            JobDetail job = JobBuilder.newJob(jobClass(DB_CLEAN_JOB)).withIdentity(key).usingJobData("months", months)
                    .build();
            scheduler.scheduleJob(job, TriggerBuilder.newTrigger().startNow()
                    .withSchedule(SimpleScheduleBuilder.repeatHourlyForever(24)).build());
            return key;
        }
        catch (Exception e) {
            LogManager.logError("Error scheduling the report clean-up", e);
            return null;
        }
    }

    /** Runs the job every 30 seconds. */
    public void startCloseUnusedTelnetManagersJob(Class<? extends Job> jobClass) {
        try {
            JobKey key = JobKey.jobKey("closeUnusedTelnetManagers");
            scheduler.deleteJob(key);
            scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(key).build(), TriggerBuilder.newTrigger()
                    .startNow().withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(30)).build());
        }
        catch (SchedulerException e) {
            LogManager.logError("Error scheduling the closing of idle connections", e);
        }
    }
}
