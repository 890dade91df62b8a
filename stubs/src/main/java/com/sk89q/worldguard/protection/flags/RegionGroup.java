// Stand-in for the WorldGuard API (not the real library): the players a flag value applies to.
package com.sk89q.worldguard.protection.flags;

public enum RegionGroup {
    MEMBERS,
    OWNERS,
    NON_MEMBERS,
    NON_OWNERS,
    ALL
}
