// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.permissions;

/** What a player or command source may do: an operator level from 0 (none) to 4 (owner). */
public final class PermissionSet {
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet ALL = new PermissionSet(4);

    private final int level;

    private PermissionSet(int level) {
        this.level = level;
    }

    public static PermissionSet forLevel(int level) {
        return new PermissionSet(Math.max(0, Math.min(4, level)));
    }

    public int level() {
        return level;
    }

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionSet p && p.level == level;
    }

    @Override
    public int hashCode() {
        return level;
    }

    @Override
    public String toString() {
        return "PermissionSet[level=" + level + "]";
    }
}
