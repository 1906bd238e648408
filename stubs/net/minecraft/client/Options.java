// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client options: the vanilla key mappings (USB-HID defaults: W 26, S 22, A 4, D 7, Space 44,
 * left Ctrl 224 sprint, left Shift 225 sneak, E 8 inventory, Q 20 drop, left mouse attack), the
 * registered mappings and the camera type. {@link #save()} keeps a snapshot of the bindings in
 * memory, as the options file would.
 */
public class Options {
    public final KeyMapping keyUp = vanilla("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = vanilla("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = vanilla("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = vanilla("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = vanilla("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = vanilla("key.sneak", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = vanilla("key.sprint", 224, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = vanilla("key.inventory", 8, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyDrop = vanilla("key.drop", 20, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0,
            KeyMapping.Category.GAMEPLAY);

    /** Every mapping the controls screen lists: the vanilla ones, then the registered ones. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp, keyLeft, keyDown, keyRight,
            keyJump, keyShift, keySprint, keyInventory, keyDrop, keyAttack));

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<String, String> saved = new LinkedHashMap<>();
    private int saveCount;

    private static KeyMapping vanilla(String name, int code, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, code, category);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    /** Writes every listed mapping's binding ("key" or "key:MODIFIER") to the saved snapshot. */
    public void save() {
        saved.clear();
        for (KeyMapping m : keyMappings) {
            String value = m.getKey().getName();
            if (m.getKeyModifier() != net.neoforged.neoforge.client.settings.KeyModifier.NONE) {
                value += ":" + m.getKeyModifier();
            }
            saved.put("key_" + m.getName(), value);
        }
        saveCount++;
    }

    /** What the last {@link #save()} wrote. */
    public Map<String, String> savedOptions() {
        return Map.copyOf(saved);
    }

    public int saveCount() {
        return saveCount;
    }
}
