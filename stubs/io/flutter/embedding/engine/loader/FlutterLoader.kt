// Stand-in for Flutter's engine loader, which no registry here serves.
package io.flutter.embedding.engine.loader

class FlutterLoader
