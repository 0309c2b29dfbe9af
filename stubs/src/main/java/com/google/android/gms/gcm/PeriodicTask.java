// Stands in for GCM Network Manager's PeriodicTask (com.google.android.gms.gcm.PeriodicTask): keeps period and flex in seconds.
package com.google.android.gms.gcm;

public final class PeriodicTask extends Task {
    public final long period, flex;

    private PeriodicTask(Builder b) {
        super(b.tag, b.service, b.persisted, b.requiredNetwork, b.requiresCharging, b.updateCurrent);
        period = b.period;
        flex = b.flex;
    }

    public static final class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private boolean persisted, requiresCharging, updateCurrent;
        private int requiredNetwork;
        private long period = -1, flex = -1;

        public Builder setService(Class<? extends GcmTaskService> s) { service = s; return this; }
        public Builder setFlex(long seconds) { flex = seconds; return this; }
        public Builder setPeriod(long seconds) { period = seconds; return this; }
        public Builder setPersisted(boolean p) { persisted = p; return this; }
        public Builder setRequiredNetwork(int n) { requiredNetwork = n; return this; }
        public Builder setRequiresCharging(boolean c) { requiresCharging = c; return this; }
        public Builder setUpdateCurrent(boolean u) { updateCurrent = u; return this; }
        public Builder setTag(String t) { tag = t; return this; }
        /**
         * Unlike GCM, whose build() throws IllegalArgumentException when service or period is
         * unset, this one checks nothing; unset period and flex stay -1.
         */
        public PeriodicTask build() { return new PeriodicTask(this); }
    }
}
