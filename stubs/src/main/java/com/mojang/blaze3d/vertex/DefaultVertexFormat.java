/* Stand-in for Mojang's DefaultVertexFormat: the vertex layouts the game declares. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** BLOCK. */
    public static final VertexFormat f_85811_ = new VertexFormat("block");
    /** POSITION_COLOR_NORMAL. */
    public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal");
    /** NEW_ENTITY. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
