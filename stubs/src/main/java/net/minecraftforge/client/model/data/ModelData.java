/* Stand-in for Forge's ModelData: extra per-block data for baked models (always empty here). */
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }

    public static ModelData.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public ModelData build() {
            return EMPTY;
        }
    }
}
