package io.validate.memberme.model;

/**
 * One stamp of a stamp card's log.
 */
public class Log {
    public String qty, date, org_name;
}
