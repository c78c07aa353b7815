/*
 * A time-window constraint, fulfilled by comparing the current time against an optional start date
 * and an optional end date.
 */
package com.dratetro.cps.proximity;

import com.dratetro.cps.abstracts.ProximityConstraint;

import java.util.Date;

public class TimeProximityConstraint extends ProximityConstraint {

    private final Date to;
    private final Date from;

    /**
     * A null type throws; TO sets only the end date, and any other type (FROM) sets only the start
     * date.
     */
    public TimeProximityConstraint(final Date date, final ValidType type){
        if(type == null)
            throw new RuntimeException("Can not be instantiated without a Type.");
        if(type == ValidType.TO) {
            this.from = null;
            this.to = date;
        }
        else {
            this.from = date;
            this.to = null;
        }
    }

    public TimeProximityConstraint(final Date from, final Date to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected boolean hasValidData() {
        return this.to != null || this.from != null;
    }

    @Override
    protected boolean isFulfilled() {
        // The comparisons are strict, so the constraint is not fulfilled exactly at from or at to,
        // and a window with both dates null yields false.
        if (this.from != null && this.to == null)
            return new Date().after(this.from);
        else if (this.from == null && this.to != null)
            return new Date().before(this.to);
        else if (this.from != null && this.to != null) {
            Date now = new Date();
            return now.before(this.to) && now.after(this.from);
        }
        return false;
    }

    public enum ValidType{
        FROM,TO;
    }

}
