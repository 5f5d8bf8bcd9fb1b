// Stand-in for the Bukkit API: a player places the item in hand as a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placedBlock;
    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    /**
     * Takes only block, item and player; Bukkit's constructor also takes replaced state, block
     * against and canBuild.
     */
    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand, Player player) {
        this.placedBlock = placedBlock;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlock() {
        return placedBlock;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
