// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

/** A few ints a menu keeps in step between server and client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
