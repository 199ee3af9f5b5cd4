#version 150

// The machine bloom's last step: the blurred glow (GlowSampler) added onto the scene (DiffuseSampler).
uniform sampler2D DiffuseSampler;
uniform sampler2D GlowSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb + texture(GlowSampler, texCoord).rgb, 1.0);
}
