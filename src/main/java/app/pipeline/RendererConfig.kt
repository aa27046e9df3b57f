package app.pipeline

/** How a GL renderer is set up. */
class RendererConfig
