/* Stand-in for Mojang's DefaultVertexFormat: the vertex layouts the game declares. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** BLOCK. */
    public static final VertexFormat f_85811_ = new VertexFormat("block");
    /** NEW_ENTITY. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
