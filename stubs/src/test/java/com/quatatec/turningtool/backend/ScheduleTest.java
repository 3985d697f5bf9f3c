package com.quatatec.turningtool.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.sakaiproject.api.app.scheduler.SchedulerManager;
import org.sakaiproject.component.cover.ComponentManager;

import com.quatatec.turningtool.logic.SiteSettingsHandler;
import com.quatatec.turningtool.model.TtSiteSettings;

/** Site settings and the reminder's cron trigger in Quartz. */
public class ScheduleTest extends Backend {

    private static TtSiteSettings settings(String siteId, boolean warn, int minute, int hour, String dayOfWeek) {
        TtSiteSettings settings = new TtSiteSettings();
        settings.setSiteId(siteId);
        settings.setSendEmailWarnings(warn);
        settings.setEmailWarningScheduleMinute(minute);
        settings.setEmailWarningScheduleHour(hour);
        settings.setEmailWarningScheduleDayOfWeek(dayOfWeek);
        return settings;
    }

    @Test
    public void siteSettingsAreSavedAndFound() {
        logic.saveSiteSettings(settings("CHEM201", true, 15, 9, "TUE"));
        TtSiteSettings found = logic.findSiteSettings("CHEM201");
        assertEquals(Boolean.TRUE, found.getSendEmailWarnings());
        assertEquals(Integer.valueOf(15), found.getEmailWarningScheduleMinute());
        assertEquals(Integer.valueOf(9), found.getEmailWarningScheduleHour());
        assertEquals("TUE", found.getEmailWarningScheduleDayOfWeek());
        assertNull(logic.findSiteSettings("PROJ1"));
    }

    @Test
    public void theReminderTriggerFollowsTheSiteSettings() throws Exception {
        SiteSettingsHandler handler = ComponentManager.get(SiteSettingsHandler.class);
        Scheduler quartz = ComponentManager.get(SchedulerManager.class).getScheduler();
        TriggerKey trigger = TriggerKey.triggerKey("trigger:deviceIdEmailReminder:BIO101", "DEFAULT");

        logic.saveSiteSettings(settings("BIO101", true, 30, 8, "MON"));
        TtSiteSettings settings = logic.findSiteSettings("BIO101");
        handler.processSiteSettings(settings);
        assertEquals("0 30 8 ? * MON", cron(quartz, trigger));
        JobKey job = quartz.getTrigger(trigger).getJobKey();
        assertEquals("detail:deviceIdEmailReminder:BIO101", job.getName());
        assertEquals("BIO101", quartz.getJobDetail(job).getJobDataMap().getString("siteId"));

        settings.setEmailWarningScheduleHour(17);
        settings.setEmailWarningScheduleDayOfWeek("FRI");
        logic.saveSiteSettings(settings);
        handler.processSiteSettings(logic.findSiteSettings("BIO101"));
        assertEquals("0 30 17 ? * FRI", cron(quartz, trigger));
        assertEquals(1, quartz.getTriggersOfJob(job).size());

        settings.setSendEmailWarnings(false);
        logic.saveSiteSettings(settings);
        handler.processSiteSettings(logic.findSiteSettings("BIO101"));
        assertFalse(quartz.checkExists(trigger));
    }

    private static String cron(Scheduler quartz, TriggerKey key) throws Exception {
        return ((CronTrigger) quartz.getTrigger(key)).getCronExpression().replace('\t', ' ');
    }
}
