package video

class VideoStreamer
