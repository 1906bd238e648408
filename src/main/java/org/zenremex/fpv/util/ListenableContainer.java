/*
 * A SimpleContainer that calls each registered listener with itself whenever it is marked changed,
 * after the base class has handled the change.
 */
package org.zenremex.fpv.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class ListenableContainer extends SimpleContainer {
    private final List<Consumer<Container>> listeners = new ArrayList<>();

    public ListenableContainer(int size) {
        super(size);
    }

    public void addListener(Consumer<Container> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Container> listener) {
        listeners.remove(listener);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Loops over a snapshot so a listener can add or remove listeners, itself included, during
        // the callback.
        for (Consumer<Container> listener : List.copyOf(listeners)) {
            listener.accept(this);
        }
    }
}
