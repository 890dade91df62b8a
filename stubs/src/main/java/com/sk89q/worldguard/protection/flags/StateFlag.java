// Stand-in for the WorldGuard API (not the real library): an allow/deny flag with its "-group" companion flag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {

    public enum State {
        ALLOW,
        DENY
    }

    private final RegionGroupFlag regionGroupFlag;

    public StateFlag(String name) {
        super(name);
        this.regionGroupFlag = new RegionGroupFlag(name + "-group");
    }

    public RegionGroupFlag getRegionGroupFlag() {
        return regionGroupFlag;
    }
}
