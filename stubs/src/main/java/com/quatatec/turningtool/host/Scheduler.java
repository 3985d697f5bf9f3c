// Stands in for Sakai: the job scheduler service (SchedulerManager) over a real Quartz 2.2 scheduler with a
// RAMJobStore, and its registry of Spring bean jobs (SpringJobBeanWrapper.init registers with it).
package com.quatatec.turningtool.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.sakaiproject.api.app.scheduler.JobBeanWrapper;
import org.sakaiproject.api.app.scheduler.SchedulerManager;

public class Scheduler {

    private final org.quartz.Scheduler quartz;
    /** Bean jobs by job name (SpringJobBeanWrapper's jobName). */
    private final Map<String, JobBeanWrapper> beanJobs = new ConcurrentHashMap<String, JobBeanWrapper>();

    public Scheduler() throws SchedulerException {
        Properties p = new Properties();
        p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "SakaiStandInScheduler");
        p.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
        p.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
        p.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
        p.setProperty("org.quartz.threadPool.threadCount", "2");
        quartz = new StdSchedulerFactory(p).getScheduler();
        quartz.start();
    }

    public void destroy() throws SchedulerException {
        quartz.shutdown(true);
    }

    public SchedulerManager schedulerManager() {
        return new Answers("SchedulerManager")
                .on("getScheduler", a -> quartz)
                .on("registerBeanJob", a -> beanJobs.put((String) a[0], (JobBeanWrapper) a[1]))
                .on("getJobBeanWrapper", a -> beanJobs.get(a[0]))
                .on("getBeanJobs", a -> new HashMap<String, JobBeanWrapper>(beanJobs))
                .as(SchedulerManager.class);
    }
}
