/*
 * Input format details; prefersYuv says whether the input asks for YUV.
 */
package app.pipeline

class InputInfo(val prefersYuv: Boolean)
