/* Stand-in for Minecraft's Block: a block type with its state definition, default state and item; the hooks live in BlockBehaviour. */
package net.minecraft.world.level.block;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    /** stateDefinition. */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    @Nullable
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(Block::m_49966_, BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** getStateDefinition. */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** registerDefaultState. */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState. */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateForPlacement. */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy: after a player or mob placed this block. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** playerWillDestroy: a player is about to break this block. */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /** playerDestroy: after a player broke this block; drops its loot. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    /** appendHoverText: extra tooltip lines for this block's item. */
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** asItem. */
    @Override
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    /** getDescriptionId. */
    public String m_7705_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
            descriptionId = id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getName. */
    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    /** byItem. */
    public static Block m_49814_(@Nullable Item item) {
        return item instanceof net.minecraft.world.item.BlockItem blockItem ? blockItem.m_40614_() : Blocks.f_50016_;
    }

    /** popResource: spawn a stack as an item in the world at the block's centre (server side). */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (!level.f_46443_ && !stack.m_41619_()) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
        }
    }

    /** getDrops for a state in a level, with its block entity. */
    public static List<ItemStack> m_49874_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81461_, state)
                .m_287289_(LootContextParams.f_81462_, blockEntity)
                .m_287289_(LootContextParams.f_81455_, breaker)
                .m_287286_(LootContextParams.f_81463_, tool);
        return state.m_287290_(params);
    }

    /** dropResources: pop the state's drops at pos. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        if (!level.f_46443_) {
            for (ItemStack drop : m_49874_(state, level, pos, blockEntity, breaker, tool)) {
                m_49840_(level, pos, drop);
            }
        }
    }

    /** dropResources without a breaker. */
    public static void m_49892_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        m_49881_(state, level, pos, blockEntity, null, ItemStack.f_41583_);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
