// Stand-in for the Bukkit server API: block and item kinds, with whether a block is solid.
package org.bukkit;

public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), BEDROCK(true), STONE(true), DIRT(true), GRASS_BLOCK(true),
    NETHERRACK(true), SAND(true), GLASS(true), OAK_PLANKS(true), OAK_LOG(true), WATER(false), LAVA(false),
    FIRE(false), SOUL_FIRE(false), MAGMA_BLOCK(true), CACTUS(true), CAMPFIRE(true), SOUL_CAMPFIRE(true),
    BUBBLE_COLUMN(false), SWEET_BERRY_BUSH(false), WITHER_ROSE(false), POINTED_DRIPSTONE(true),
    POWDER_SNOW(false), SHORT_GRASS(false), TORCH(false),
    WOODEN_AXE(false), GOLDEN_AXE(false), STICK(false), BLAZE_ROD(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
