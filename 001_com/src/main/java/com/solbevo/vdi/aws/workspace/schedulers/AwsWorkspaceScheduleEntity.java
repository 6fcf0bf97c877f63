package com.solbevo.vdi.aws.workspace.schedulers;

import java.time.DayOfWeek;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One power schedule of an AWS WorkSpaces pool: the days it applies to, its time zone, and the
 * times (HH:mm, in that zone) at which the pool's workspaces are resumed and suspended. Days are
 * lower-case day names ("monday"); "all" stands for every day of the week.
 */
public class AwsWorkspaceScheduleEntity {

    private static final String ALL_DAYS = "all";

    private final Set<String> daysOfTheWeek;
    private final String timezone;
    private final String resumeTime;
    private final String suspendTime;

    public AwsWorkspaceScheduleEntity(Set<String> days, String timezone, String resumeTime, String suspendTime) {
        Set<String> expanded = new HashSet<>(days);
        if (expanded.remove(ALL_DAYS)) {
            for (DayOfWeek day : DayOfWeek.values()) {
                expanded.add(day.name().toLowerCase());
            }
        }
        this.daysOfTheWeek = Collections.unmodifiableSet(expanded);
        this.timezone = timezone;
        this.resumeTime = resumeTime;
        this.suspendTime = suspendTime;
    }

    public Set<String> getDaysOfTheWeek() {
        return daysOfTheWeek;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getResumeTime() {
        return resumeTime;
    }

    public String getSuspendTime() {
        return suspendTime;
    }

    @Override
    public String toString() {
        return daysOfTheWeek + "-" + timezone + "-" + resumeTime + "-" + suspendTime;
    }
}
