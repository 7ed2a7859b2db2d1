/*
 * Maps the bootstrap state in a RuntimeStateBootstrapper.MigrationPlan onto a gate decision that
 * says whether runtime services may start, and keeps the plan with the decision so callers can act
 * on it.
 */
package com.multi.appspace.runtime.server.state;

public final class BootstrapGate {
    private BootstrapGate() {}

    /**
     * Each BootstrapState maps to a same-named GateState, except READY, which becomes
     * ALLOW_SERVICES; BLOCKED and any other value fall to the default and become BLOCKED.
     */
    public static GateDecision evaluate(RuntimeStateBootstrapper.MigrationPlan plan) {
        if (plan == null) throw new IllegalArgumentException("plan == null");
        switch (plan.state) {
            case READY:
                return new GateDecision(GateState.ALLOW_SERVICES, plan);
            case FRESH_REQUIRED:
                return new GateDecision(GateState.NEEDS_FRESH_INITIALIZATION, plan);
            case MIGRATION_REQUIRED:
                return new GateDecision(GateState.NEEDS_MIGRATION, plan);
            case RETRY_MIGRATION:
                return new GateDecision(GateState.RETRY_MIGRATION, plan);
            case SOURCE_CHANGED:
                return new GateDecision(GateState.SOURCE_CHANGED, plan);
            default:
                return new GateDecision(GateState.BLOCKED, plan);
        }
    }

    public enum GateState {
        ALLOW_SERVICES,
        NEEDS_FRESH_INITIALIZATION,
        NEEDS_MIGRATION,
        RETRY_MIGRATION,
        BLOCKED,
        SOURCE_CHANGED
    }

    public static final class GateDecision {
        public final GateState state;
        public final RuntimeStateBootstrapper.MigrationPlan plan;

        private GateDecision(GateState state, RuntimeStateBootstrapper.MigrationPlan plan) {
            this.state = state;
            this.plan = plan;
        }

        /**
         * Only ALLOW_SERVICES counts as allowed; every other state, including SOURCE_CHANGED, must
         * be handled before services start.
         */
        public boolean isAllowed() {
            return state == GateState.ALLOW_SERVICES;
        }
    }
}
