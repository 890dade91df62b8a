// Stand-in for the WorldGuard API (not the real library): the "<flag>-group" companion flag holding a RegionGroup.
package com.sk89q.worldguard.protection.flags;

public class RegionGroupFlag extends Flag<RegionGroup> {

    public RegionGroupFlag(String name) {
        super(name);
    }
}
