/*
 * Renderer input formats; GlRenderer starts with DEFAULT.
 */
package gl

enum class InputFormat { DEFAULT, YUV }
