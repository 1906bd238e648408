// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * A player: profile, inventory and equipment, abilities from the game mode, permissions, and the
 * messages sent to it (kept in order in {@link #getReceivedMessages()} so a test can read them).
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final List<ReceivedMessage> receivedMessages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;
    private PermissionSet permissions = PermissionSet.NONE;
    private boolean permanentlyInvulnerable;
    /** The menu the player has open (its own inventory when null). */
    @Nullable public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Minecraft's players also get attack speed, luck and interaction-range attributes, which
        // this stub leaves out.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    // ---- identity ----

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(gameProfile.id(), gameProfile.name());
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    // ---- game mode, abilities, permissions ----

    public Abilities getAbilities() {
        return abilities;
    }

    protected GameType getGameType() {
        return gameType;
    }

    /** Sets the game mode and the abilities it gives. */
    protected void setGameType(GameType type) {
        this.gameType = type;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        if (!abilities.mayfly) abilities.flying = false;
        if (type == GameType.SPECTATOR) abilities.flying = true;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public boolean isPermanentlyInvulnerable() {
        return permanentlyInvulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.permanentlyInvulnerable = invulnerable;
    }

    @Override
    public boolean isInvulnerableToBase(DamageSource source) {
        // Invulnerability from abilities blocks all damage here; Minecraft lets damage that is
        // tagged to bypass invulnerability, such as falling into the void, through.
        return super.isInvulnerableToBase(source) || permanentlyInvulnerable || abilities.invulnerable;
    }

    // ---- messages ----

    /** A message as the player received it: chat or action-bar overlay. */
    public record ReceivedMessage(Component text, boolean overlay) {
    }

    public List<ReceivedMessage> getReceivedMessages() {
        return Collections.unmodifiableList(receivedMessages);
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(new ReceivedMessage(message, false));
    }

    public void sendOverlayMessage(Component message) {
        receivedMessages.add(new ReceivedMessage(message, true));
    }

    public void displayClientMessage(Component message, boolean overlay) {
        receivedMessages.add(new ReceivedMessage(message, overlay));
    }

    // ---- inventory and equipment ----

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot, stack);
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Throws a stack out in front of the player as an item entity (server side only). */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = throwRandomly ? new Vec3(random.nextDouble() - 0.5, 0.2, random.nextDouble() - 0.5)
                : getLookAngle();
        item.setDeltaMovement(look.scale(0.3).add(0.0, 0.1, 0.0));
        sl.addFreshEntity(item);
        return item;
    }

    /**
     * A left click on an entity: NeoForge's {@code AttackEntityEvent} may cancel it; otherwise
     * the target is hurt by the player's attack damage.
     */
    public void attack(Entity target) {
        // Minecraft's attack also scales damage by the attack cooldown and adds crits, knockback,
        // sweeps and enchantment bonuses; here the target just takes the attack damage attribute.
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (level() instanceof ServerLevel sl) {
            target.hurtServer(sl, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    /** A right click on an entity at a point on it. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        if (isSpectator()) return InteractionResult.PASS;
        // Unlike Minecraft, this stub does not fall back to the held item's use on a living entity
        // when the entity's own interaction does nothing.
        return entity.interact(this, hand, location);
    }

    /** Opens a menu; only a server player does, so this gives no container id. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        return OptionalInt.empty();
    }

    // ---- saving ----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Only the selected slot is saved and read; Minecraft also keeps the inventory and
        // abilities in the save.
        int slot = input.getIntOr("SelectedItemSlot", 0);
        if (slot >= 0 && slot < Inventory.SELECTION_SIZE) inventory.setSelectedSlot(slot);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }
}
