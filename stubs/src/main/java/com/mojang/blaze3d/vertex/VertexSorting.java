/* Stand-in for Mojang's VertexSorting: how translucent quads are ordered (opaque here). */
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
}
